/**
 * Holds a label, a count and a six-slot array of location entries.
 */
public final class LocationBatch {
  public String label = "";
  public int count = 0;
  public LocationEntry[] entries = null;
  
  public LocationBatch() {
    this.entries = new LocationEntry[6];
  }
}
