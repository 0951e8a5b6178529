/*
 * Keeps up to MAX_LOCATIONS locations of seven strings each in the RMS store "Location", one
 * record per location, plus a single-flag "Contract" store. Each location method opens and closes
 * the store itself and works through the shared Location buffer. loadLocations copies records into
 * buffer rows, the buffer is edited in memory, and saveLocations deletes the whole store and
 * rewrites the rows so record IDs again run from 1. That rebuild is what lets loadLocations read
 * records by ID from 1 to the record count. Store errors are logged and swallowed, so failed calls
 * leave the data as it was or partly written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Store and load the localization database
 */

public final class LocationStore 
{
    /**
     * Capacity of both the buffer and the store. Once this many records exist, insertLocation
     * drops the oldest row.
     */
    private static final int MAX_LOCATIONS = 10;
    private static final String LocationStoreName = "Location";
    private static final String ContractStoreName = "Contract";

    /**
     * Location database.
     */
    private static RecordStore rs=null;
    /**
     * Working copy of the store, one row per record with fields in write order. Row k comes from
     * record k+1. Rows past the record count can keep stale data from earlier loads.
     */
    private String[][] Location = new String[MAX_LOCATIONS][7];
    
    /**
     * @param database name
     * @return A record store instance
     */
    private static RecordStore openStore(String database)
    {   
        // Creates the store if needed. On failure it logs and returns null, so the caller's next
        // call on it throws and lands in that caller's catch.
        RecordStore rs=null;
        try{
            rs = RecordStore.openRecordStore(database,true);
        }catch(RecordStoreException e)
        {e.toString();
        System.out.println("openDatabase"+e.toString());
        }
        return rs;
        
    }
    
    /**
     * Closes a record store.
     * @param rs the record store to close.
     */
    private static void closeStore(RecordStore rs)
    {
            System.out.println("close database ini");
        // A null store is skipped, so the callers can close a store whose open failed.
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            
            }
            
        }
        catch (RecordStoreException e)
         {System.out.println("close database"+e.toString());}
        System.out.println("close database fin");
    }
    
    /**
     * Inserts a new Location record.
     * When the store is full, the oldest location is dropped.
     */
    public final void insertLocation(String actualDate,String indexLocalization,String x,String y,String localizationzoom, String  coordsGeo, String coordsReal)
    {  
        System.out.println("insertLocaction ini");
        // The buffer is loaded first because the full-store branch shifts it and rewrites every
        // row.
        loadLocations();
        ByteArrayOutputStream baos=null;
        DataOutputStream os=null;
        baos = new ByteArrayOutputStream();
        os = new DataOutputStream(baos);
        RecordStore  rs= openStore(LocationStoreName);
        byte [] application_record = null;
        
        try
        {
           
            // Below capacity, the new location is just appended as the next record, and the buffer
            // is not changed.
            if (rs.getNumRecords()<MAX_LOCATIONS)
            {
                System.out.println("insertLocaction 1");
                 baos = new ByteArrayOutputStream();
                 os = new DataOutputStream(baos);
                  // write the attributes to the stream
                os.writeUTF(actualDate);
                os.writeUTF(indexLocalization);
                os.writeUTF(x);
                os.writeUTF(y);
                os.writeUTF(localizationzoom);
                os.writeUTF(coordsGeo);
                os.writeUTF(coordsReal);
                // get the record in byte form
                application_record = baos.toByteArray();
                os.close();
                rs.addRecord(application_record, 0, application_record.length);            
            }
            else
            {
                System.out.println("insertLocaction 2");
                // At capacity, row 0 (record 1) is dropped by moving rows 1 to 9 down one, and the
                // new location goes into row 9.
                for(int k=0;k<(MAX_LOCATIONS-1);k++){
                    Location[k][0]=Location[k+1][0];
                    Location[k][1]=Location[k+1][1];
                    Location[k][2]=Location[k+1][2];
                    Location[k][3]=Location[k+1][3];
                    Location[k][4]=Location[k+1][4];
                    Location[k][5]=Location[k+1][5];
                    Location[k][6]=Location[k+1][6];
                }
                System.out.println("insertLocaction 3");
                Location[MAX_LOCATIONS-1][0]=actualDate;
                Location[MAX_LOCATIONS-1][1]=indexLocalization;
                Location[MAX_LOCATIONS-1][2]=x;
                Location[MAX_LOCATIONS-1][3]=y;
                Location[MAX_LOCATIONS-1][4]=localizationzoom;
                Location[MAX_LOCATIONS-1][5]=coordsGeo;
                Location[MAX_LOCATIONS-1][6]=coordsReal;
                System.out.println("insertLocaction 4");
                // The store is closed before saveLocations deletes it, because RMS refuses to
                // delete a record store that is still open.
                closeStore(rs);
                System.out.println("insertLocaction 5");
                saveLocations(MAX_LOCATIONS);
                System.out.println("insertLocaction 6");
            }
        }
        catch (Exception e)
        {
            e.toString();
            System.out.println("insertLocaction exception"+e.toString());}
        System.out.println("insertLocaction 7");
        // Runs after both branches and after a failure. On the full-store path the store was
        // already closed at this point.
        closeStore(rs);
    }
    
    public final String[][] listLocations()
    {   
        RecordStore  rs= null;
        // The result always has MAX_LOCATIONS rows. Rows at or past the record count stay null.
        String[][] Result= new String [MAX_LOCATIONS][7];
        rs = openStore(LocationStoreName);
        try
        {
            
            int numLoc= rs.getNumRecords();
            loadLocations();
            for (int k=0;k<numLoc;k++)
            {
               // Rows come out reversed. With 3 records, buffer row 2, the last record, becomes
               // result row 0, and row 0 becomes result row 2.
               Result[numLoc-k-1][0] = Location[k][0];
               Result[numLoc-k-1][1] = Location[k][1];
               Result[numLoc-k-1][2] = Location[k][2];
               Result[numLoc-k-1][3] = Location[k][3];
               Result[numLoc-k-1][4] = Location[k][4];
               Result[numLoc-k-1][5] = Location[k][5];
               Result[numLoc-k-1][6] = Location[k][6];
            }
        }
        catch (Exception e)
        {System.out.println("listLocations exception"+e.toString());}
        closeStore(rs);
        return Result;
    }
    
    /**
     * Returns the current number of stored locations.
     * @return the number of records in the location store
     */
    
    public final int countLocations(){
        RecordStore  rs= null;
        int numloc = 0;
        rs = openStore(LocationStoreName);
        try{
            // Returns 0 when the store can't be opened or counted.
            numloc = rs.getNumRecords();
        }
        catch(Exception e){
            System.out.println("numLocations "+e.toString());
        }
        closeStore(rs);
        return numloc;
    
    }
    
      public final void deleteLocation(int index)
    {   
        int j;
        System.out.println(" BBDD deleteLocation(index) : "+index);
        RecordStore  rs= null;
        int nLoc=0;
        rs = openStore(LocationStoreName);
        try{
            
            // nLoc is the index of the last row and also the number of rows left after the delete.
            nLoc = rs.getNumRecords()-1;
            loadLocations();
            // index counts back from the last row. With 5 records nLoc is 4, and index 1 gives j
            // 3, so row 4 moves into row 3 and rows 0 to 3 are saved. Index 0 drops the last row
            // without shifting.
            j=nLoc-index;
            // The store is closed here so that saveLocations can delete and rebuild it.
            closeStore(rs);
            while (j<nLoc){
                
                Location[j][0] = Location[j+1][0];
                Location[j][1] = Location[j+1][1];
                Location[j][2] = Location[j+1][2];
                Location[j][3] = Location[j+1][3];
                Location[j][4] = Location[j+1][4];
                Location[j][5] = Location[j+1][5];
                Location[j][6] = Location[j+1][6];
                j++;
            }
            saveLocations(nLoc);
        }
        catch (Exception e)
        {System.out.println("deleteLocation exception "+e.toString());}
    }
    
 
    private void loadLocations(){
        System.out.println("loadLocations  ini ");
        RecordStore  rs =null;
         ByteArrayInputStream bais = null;
        DataInputStream is = null;
        rs=openStore(LocationStoreName);
        int  k=1;
       
        try
        {
            // Reads IDs 1 to the record count. This holds while records are only appended or
            // rebuilt by saveLocations. A null record leaves its row unchanged, and an exception
            // stops reading but keeps the rows already read.
            while (k<=rs.getNumRecords()){
                byte b[] = rs.getRecord(k);
                if (b!=null)
                {
                    bais = new ByteArrayInputStream(b);
                    is = new DataInputStream(bais);
                    Location[k-1][0] = is.readUTF();
                    Location[k-1][1] = is.readUTF();
                    Location[k-1][2] = is.readUTF();
                    Location[k-1][3] = is.readUTF();
                    Location[k-1][4] = is.readUTF();
                    Location[k-1][5] = is.readUTF();
                    Location[k-1][6] = is.readUTF();
                    is.close();
                }
                k++;
            }
        }
        catch(Exception e){
            System.out.println("loadLocations exception "+e.toString());
        }
        
        closeStore(rs);
        System.out.println("loadLocations  fin ");
    }
    
    private void saveLocations(int numLoc){
        System.out.println("updateLocations ini NumLoc:"+numLoc);

        RecordStore rs=null;
        DataOutputStream os=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        os = new DataOutputStream(baos);


        try 
        {
           
            System.out.println("updateLocations 0 ");
            // Deleting and reopening the store restarts record IDs at 1, so record k+1 holds row
            // k, matching loadLocations. If the delete throws, nothing is rewritten.
            RecordStore.deleteRecordStore(LocationStoreName);
            System.out.println("updateLocations 1 ");
            rs  = openStore(LocationStoreName);
            System.out.println("updateLocations 2 ");
            // Fields are written in the order loadLocations reads them. writeUTF throws on a null
            // field, which ends the rewrite in the catch with only the earlier rows stored.
            for (int k=0;k<numLoc;k++)
            {
                System.out.println("updateLocations 3   k "+k);
                // create a ByteArrayOutputStream and DataOutputStream
                baos = new ByteArrayOutputStream();
                System.out.println("updateLocations 4    ");
                os = new DataOutputStream(baos);
                System.out.println("updateLocations 5    ");
                // write the attributes to the stream
                os.writeUTF(Location[k][0]);
                System.out.println("updateLocations 6    ");
                os.writeUTF(Location[k][1]);
                System.out.println("updateLocations 7    ");
                os.writeUTF(Location[k][2]);
                System.out.println("updateLocations 8    ");
                os.writeUTF(Location[k][3]);
                System.out.println("updateLocations 9    ");
                os.writeUTF(Location[k][4]);
                System.out.println("updateLocations 10   ");
                os.writeUTF(Location[k][5]);
                System.out.println("updateLocations 11   ");
                os.writeUTF(Location[k][6]);
                System.out.println("updateLocations 12   ");
                // get the record in byte form
                byte [] application_record =baos.toByteArray();
                System.out.println("updateLocations 13   ");
                os.close();
                System.out.println("updateLocations 14   ");
                rs.addRecord(application_record, 0, application_record.length);
                System.out.println("updateLocations 15   ");

             }
            System.out.println("updateLocations 16 ");
            closeStore(rs);
            System.out.println("updateLocations 17 ");
        }
        catch (Exception e)
        {System.out.println("updateLocations exception "+e.toString());
        closeStore(rs);}
        System.out.println("updateLocations 18 ");
            
    }
    
    /**
     * Acceptance is recorded as one more record in the Contract store. Each call adds a record,
     * and only the count matters to isContractPending.
     */
    public final void acceptContract(){   
        ByteArrayOutputStream baos=null;
        DataOutputStream os=null;
        baos = new ByteArrayOutputStream();
        os = new DataOutputStream(baos);
        byte [] application_record = null;
        RecordStore  rs= null;
        rs = openStore(ContractStoreName);
        
        try{
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            // write the attributes to the stream
            os.writeUTF("Contract");
            // get the record in byte form
            application_record = baos.toByteArray();
            os.close();
            rs.addRecord(application_record, 0, application_record.length); 
        
        }catch(Exception e){System.out.println("acceptContract"+e.toString());} 
        
        closeStore(rs);
    }
    
    /**
     * The contract counts as pending while the Contract store has no records. If the store can't
     * be opened, the count stays 0 and this returns true.
     */
    public final boolean isContractPending()
    {
        System.out.println("**** showContract()****");
        RecordStore  rs= null;
        rs = openStore(ContractStoreName);
        int ncontract =0;
        try
        {
            ncontract =  rs.getNumRecords();
        }
        catch(Exception e)
        {       
                   
        }
        closeStore(rs);
        if (ncontract>=1){
             System.out.println("**** showContract()**** NO");
            return false;
        }
        System.out.println("**** showContract()**** SI");
        return true;
    
    }
    
}
