import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive's record store, in the emulator's record store: at most ten locations, listed
 * newest first, the oldest overwritten. The app waits at its contract meanwhile.
 */
public class LocationStoreTest
{
	private final LocationStore store = new LocationStore();

	@BeforeClass
	public static void startEmulator() throws Exception
	{
		// Starts the emulator so that RecordStore works. Port 1 is never contacted, because the
		// contract is never accepted.
		Phone.launch(1);
	}

	@Before
	public void emptyTheArchive() throws Exception
	{
		try
		{
			// "Location" is the store that LocationStore uses. Deleting it gives each test an
			// empty archive.
			RecordStore.deleteRecordStore("Location");
		}
		catch (RecordStoreNotFoundException e)
		{
			// nothing archived yet
		}
	}

	@Test
	public void locationsAreListedNewestFirstWithTheirSevenColumns()
	{
		insert("A", "B", "C");
		assertEquals(3, store.countLocations());
		String[][] listed = store.listLocations();
		assertArrayEquals(row("C"), listed[0]);
		assertArrayEquals(row("B"), listed[1]);
		assertArrayEquals(row("A"), listed[2]);
		// The returned array has more rows than are stored. Unused rows have null columns.
		assertNull(listed[3][0]);
	}

	@Test
	public void eachInsertPastTenDropsTheOldest()
	{
		insert("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
		assertEquals(10, store.countLocations());
		String[][] listed = store.listLocations();
		// Of twelve inserts, 12 down to 3 remain: 1 and 2 were dropped, the oldest first.
		for (int i = 0; i < 10; i++) assertArrayEquals(row("" + (12 - i)), listed[i]);
	}

	@Test
	public void deletingRemovesTheRowAtItsListedPosition()
	{
		insert("A", "B", "C", "D");
		store.deleteLocation(0);
		assertNames("C", "B", "A");
		// Of C, B, A, position 2 is A, the oldest.
		store.deleteLocation(2);
		assertNames("C", "B");
		store.deleteLocation(1);
		assertNames("C");
		store.deleteLocation(0);
		assertEquals(0, store.countLocations());
	}

	private void insert(String... names)
	{
		for (String name : names)
		{
			String[] row = row(name);
			store.insertLocation(row[0], row[1], row[2], row[3], row[4], row[5], row[6]);
		}
	}

	/** The seven columns of one location, each telling its name and place. */
	private static String[] row(String name)
	{
		return new String[] { name, name + " date", name + " text", name + " x", name + " precision", name + " map", name + " streets" };
	}

	private void assertNames(String... names)
	{
		assertEquals(names.length, store.countLocations());
		String[][] listed = store.listLocations();
		for (int i = 0; i < names.length; i++) assertArrayEquals(row(names[i]), listed[i]);
	}
}
