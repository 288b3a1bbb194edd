/*
 * Keeps named record stores in memory, each a vector of byte arrays indexed by record id, and
 * copies them to the device's RMS only when writeStores is called. The first openRecordStore call
 * runs readRMS. It rebuilds the static name-to-store map using the layout given by the first byte
 * of record 1 of a default RMS store: 0 means one real RMS store per proxy store, and 3 means all
 * stores are packed into that one record. The record methods that call checkOpen need a positive
 * open count, so each open should be balanced by closeRecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ProxyRecordStore
{
  public static boolean debugLogging = false;
  /**
   * Maps each store name to its ProxyRecordStore; every static method uses it, and readRMS
   * rebuilds it.
   */
  private static Hashtable stores = new Hashtable();

  /**
   * Set when the store leaves the map through deleteRecordStore or clearRecordStores; once set,
   * checkOpen throws, so references still held stop working.
   */
  private boolean deleted = false;
  /**
   * Raised by each openRecordStore call and lowered by closeRecordStore; at zero checkOpen throws,
   * and deleteRecordStore refuses a store while it is above zero.
   */
  private int openCount = 0;
  /**
   * Element i holds the bytes of record i, or null where readRMS got no data; the size is always
   * one more than the highest record id.
   */
  private Vector records = new Vector();
  private String storeName;

  /**
   * Names the real RMS store whose record 1 holds the layout marker and, in layout 3, all packed
   * data.
   */
  private static String defaultStoreName = "ProxyRecordStore";
  private static boolean initialized = false;

  /**
   * Opens a record store, reading the RMS content on first use.
   * @throws RecordStoreNotFoundException
   * @throws IllegalArgumentException
   */
  public static ProxyRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
    throws RecordStoreNotFoundException, IllegalArgumentException
  {
    // Loading runs before the name is checked, so even an invalid first call loads the saved
    // stores.
    if (!initialized) {
      readRMS();
      initialized = true;
    }

    if (debugLogging) {
      System.out.println(new StringBuffer().append("openRecordStore ").append(recordStoreName).append(" create? ").append(createIfNecessary).toString());
    }

    int k;
    // Only the length is checked; for example, a 33-character name throws here.
    if (((k = recordStoreName.length()) < 1) || (k > 32))
    {
      throw new IllegalArgumentException("Illegal recordStoreName, must be between 1 and 32 chars inclusive");
    }
    ProxyRecordStore store;
    // A repeated open returns the same instance, so every caller shares its records and open
    // count.
    if ((store = (ProxyRecordStore)stores.get(recordStoreName))
      == null)
    {
      if (createIfNecessary == true)
      {
        store = new ProxyRecordStore(recordStoreName);
        stores.put(recordStoreName, store);
      }
      else
      {
        throw new RecordStoreNotFoundException(new StringBuffer().append("openRecordStore() did not find record ").append(recordStoreName).append(" and was not requested to create it").toString());
      }

    }

    // Counting each open lets several users each close once; the store stays usable until the
    // count falls back to zero.
    store.openCount += 1;

    return store;
  }

  /**
   * @throws RecordStoreNotFoundException
   * @throws RecordStoreException
   */
  public static void deleteRecordStore(String recordStoreName) throws RecordStoreNotFoundException, RecordStoreException {
    if (debugLogging) {
      System.out.println("deleteRecordStore");
    }
    ProxyRecordStore store;
    if ((store = (ProxyRecordStore)stores.get(recordStoreName)) == null)
    {
      throw new RecordStoreNotFoundException(new StringBuffer().append("RecordStore ").append(recordStoreName).append(" does not exist").toString());
    }if (store.openCount > 0) {
      throw new RecordStoreException(new StringBuffer().append("RecordStore ").append(recordStoreName).append(" is open").toString());
    }
    // The flag makes any reference still held fail checkOpen. RMS is not touched until
    // writeStores: layout 0 clears every RMS store, and layout 3 rewrites record 1 without this
    // name.
    store.deleted = true;
    stores.remove(recordStoreName);
  }

  private ProxyRecordStore(String recordStoreName) {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("RecordStore Constructor ").append(recordStoreName).toString());
    }
    this.storeName = recordStoreName;

    // Record ids start at 1, so index 0 holds a placeholder
    this.records.addElement(null);
  }

  /**
   * @throws RecordStoreNotOpenException
   */
  public final int getNextRecordID() throws RecordStoreNotOpenException
  {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("getNextRecordID return=").append(this.records.size()).append(" from store ").append(this.storeName).toString());
    }
    checkOpen();
    // Ids are handed out in order, so the next id is the vector size; for a store holding records
    // 1 and 2 the size is 3, and 3 is returned.
    return this.records.size();
  }

  /**
   * Adds a copy of the given bytes as a new record.
   */
  public final int addRecord(byte[] data, int offset, int numBytes)
  {
    if (debugLogging) {
      System.out.println("addRecord(byte[],int,int)");
    }

    // Copies numBytes bytes from offset offset. A negative length or an out-of-range source
    // throws before anything is added.
    byte[] arrayOfByte = new byte[numBytes];
    // No open or deleted check runs here, so the record is added whatever the open count is.
    System.arraycopy(data, offset, arrayOfByte, 0, numBytes);
    this.records.addElement(arrayOfByte);
    // The new record's id is its index, one less than the size.
    return this.records.size() - 1;
  }

  /**
   * @throws RecordStoreNotOpenException
   * @throws InvalidRecordIDException
   */ 
  public final int getRecord(int recordId, byte[] buffer, int offset)
    throws RecordStoreNotOpenException, InvalidRecordIDException
  {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("getRecord(buffer,offset) ").append(recordId).append(" from store ").append(this.storeName).toString());
    }

    // The length returned is that of the stored record, and because the bytes are a copy, later
    // changes to buffer do not reach the store.
    byte[] arrayOfByte = getRecordBytes(recordId);
    // The caller's buffer must hold the whole record from offset offset, or arraycopy throws.
    System.arraycopy(arrayOfByte, 0, buffer, offset, arrayOfByte.length);

    return arrayOfByte.length;
  }

  /**
   * Returns a copy of the record.
   * @throws RecordStoreNotOpenException
   * @throws InvalidRecordIDException
   */
  private byte[] getRecordBytes(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException
  {
    int m;
    if (debugLogging) {
      System.out.println(new StringBuffer().append("getRecord ").append(recordId).append(" from store ").append(this.storeName).toString());
    }

    // checkOpen throws before any lookup, so a closed store reports not-open even for an id that
    // does not exist.
    checkOpen();
    try {
      Object localObject;
      // Id 0 hits the placeholder and is reported as deleted, as is any id whose data readRMS
      // could not read.
      if ((localObject = this.records.elementAt(recordId)) == null)
      {
        throw new InvalidRecordIDException(new StringBuffer().append("Invalid index ").append(recordId).append(", Record already deleted").toString());
      }m = ((byte[])localObject).length;
      byte[] arrayOfByte = new byte[m];
      System.arraycopy((byte[])localObject, 0, arrayOfByte, 0, ((byte[])localObject).length);
      return arrayOfByte;
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
      // Vector.elementAt throws this for a negative id or one at or past the size, for example id
      // 5 in a store of size 3.
      throw new InvalidRecordIDException(new StringBuffer().append("Invalid index ").append(recordId).toString());
    }
  }

  /**
   * @throws RecordStoreNotOpenException
   * @throws InvalidRecordIDException
   */
  public final void setRecord(int recordId, byte[] newData, int offset, int numBytes)
    throws RecordStoreNotOpenException, InvalidRecordIDException
  {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("setRecord ").append(recordId).append(" from store ").append(this.storeName).toString());
    }

    checkOpen();
    // Bounds are checked directly here instead of by catching the Vector exception; id 0, the
    // placeholder, is rejected as not existing.
    if ((recordId <= 0) || (recordId >= this.records.size())) {
      throw new InvalidRecordIDException(new StringBuffer().append("Invalid index ").append(recordId).append(", Record doesn't exist").toString());
    }
    // A null entry cannot be overwritten, so an id whose data is null stays unusable.
    if (this.records.elementAt(recordId) == null) {
      throw new InvalidRecordIDException(new StringBuffer().append("Invalid index ").append(recordId).append(", Record already deleted").toString());
    }
    // The stored array is a new copy of the given range, so the caller may reuse newData
    // afterwards.
    byte[] arrayOfByte = new byte[numBytes];
    System.arraycopy(newData, offset, arrayOfByte, 0, numBytes);
    this.records.setElementAt(arrayOfByte, recordId);
  }

  /**
   * @throws RecordStoreNotOpenException
   */
  public final void closeRecordStore()
    throws RecordStoreNotOpenException
  {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("closeRecordStore ").append(this.storeName).append("open=").append(this.openCount).toString());
    }

    // checkOpen throws at a zero count, so the count never goes below zero and an extra close
    // throws instead.
    checkOpen();
    this.openCount -= 1;
  }

  /**
   * @throws RecordStoreNotOpenException
   */
  private void checkOpen() throws RecordStoreNotOpenException {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("checkOpen from store ").append(this.storeName).append(" open=").append(this.openCount).toString());
    }

    // The deleted test runs first, so a deleted store reports that message whatever its open
    // count.
    checkDeleted();
    if (this.openCount == 0)
      throw new RecordStoreNotOpenException("RecordStore not open");
  }

  /**
   * @throws RecordStoreNotOpenException
   */
  private void checkDeleted() throws RecordStoreNotOpenException {
    if (debugLogging) {
      System.out.println(new StringBuffer().append("checkdeleted from store ").append(this.storeName).append(" deleted=").append(this.deleted).toString());
    }

    if (this.deleted)
      throw new RecordStoreNotOpenException("Cannot modify a deleted RecordStore");
  }

  /**
   * Write current record stores information into RMS
   */
  public static void writeStores(byte writeType) {
	if(debugLogging)
	   System.out.println(new StringBuffer().append("writeRMS type==").append(writeType).toString());

    // Masking with ~3 keeps all but the two low bits, so any value outside 0 to 3 is rejected; 4
    // leaves 4, and a negative byte sign-extends to a nonzero value.
    if ((writeType & 0xFFFFFFFC) != 0) {
      throw new IllegalArgumentException(new StringBuffer().append("Invalid writeType ").append(writeType).toString());
    }
    switch (writeType) {
    case 0:
      // Layout 0 starts from an empty RMS, so stores no longer in the map also vanish from the
      // device, and each rewritten store numbers its records from 1 again.
      clearRMS();

      RecordStore localRecordStore0 = null;
      // Record 1 of the default store becomes the single byte 0, the marker readRMS uses to choose
      // layout 0.
      try { (localRecordStore0 = RecordStore.openRecordStore(defaultStoreName, true))
          .addRecord(new byte[] { 0 }, 0, 1); }
      catch (Exception localException) {
      }
      finally {
        try {
          localRecordStore0.closeRecordStore(); } catch (Exception localException2) {
        }
      }
      Enumeration localEnumeration0 = stores.elements();
      while (localEnumeration0.hasMoreElements()) {
        ProxyRecordStore store = (ProxyRecordStore)localEnumeration0.nextElement();
        if (debugLogging) {
          System.out.println("Writing RecordStore");
          System.out.println(store.toString());
        }
        // Open stores are still written; the warning only reports that their users have not closed
        // them.
        if (store.openCount != 0) {
          System.out.println(new StringBuffer().append("WARNING! RecordStore ").append(store.storeName).append(" open==").append(store.openCount).toString());
        }

        RecordStore localRecordStore2 = null;
        try {
          localRecordStore2 = RecordStore.openRecordStore(store.storeName, true);

          // Index 0 is the placeholder, so writing starts at 1; a null entry is added as an empty
          // record, so each later record keeps its id.
          for (int i = 1; i < store.records.size(); i++)
          {
            byte[] arrayOfByte1 = (byte[])store.records.elementAt(i);
            localRecordStore2.addRecord(arrayOfByte1, 0, arrayOfByte1 != null ? arrayOfByte1.length : 0);
          }
        }
        catch (Exception localException4)
        {
          // A failure ends this store partway, but the loop goes on with the next store.
          System.out.println(new StringBuffer().append("Failed writing RecordStore ").append(store.storeName).toString());
        }
        finally
        {
          try
          {
            localRecordStore2.closeRecordStore(); } catch (Exception localException5) { 
          }
        }
      }
      return;
    case 3:
      RecordStore localRecordStore1 = null;
      try {
        localRecordStore1 = RecordStore.openRecordStore(defaultStoreName, true);
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        // The first byte of the packed record is the layout marker 3 that readRMS checks.
        localDataOutputStream.write(writeType);

        Enumeration localEnumeration1 = stores.elements();

        while (localEnumeration1.hasMoreElements()) {
          ProxyRecordStore localProxyRecordStore1 = (ProxyRecordStore)localEnumeration1.nextElement();
          if (debugLogging) {
            System.out.println("Writing RecordStore");
            System.out.println(localProxyRecordStore1.toString());
          }
          // Each store is written as its name in modified UTF-8, an int giving the packed length,
          // then the packed bytes; readRMS reads this sequence until readUTF reaches end of
          // stream.
          localDataOutputStream.writeUTF(localProxyRecordStore1.storeName);

          Vector localVector = localProxyRecordStore1.records;

          // The placeholder is not counted, so j is the number of real records; a store of size 3
          // packs 2.
          int j = localVector.size() - 1;
          if (debugLogging) {
            System.out.println(new StringBuffer().append("num records = ").append(j).toString());
          }
          byte[][] arrayOfByte = new byte[j][];

          for (int k = 0; k < j; k++) {
            // Shifting by one drops the placeholder, so record id k+1 lands in slot k.
            arrayOfByte[k] = ((byte[])localVector.elementAt(k + 1));
          }
          byte[] arrayOfByte2 = packRecords(arrayOfByte);
          localDataOutputStream.writeInt(arrayOfByte2.length);
          localDataOutputStream.write(arrayOfByte2);
          if (debugLogging) {
            System.out.println(new StringBuffer().append("record Complete packedData.length=").append(arrayOfByte2.length).toString());
          }

        }

        localDataOutputStream.flush();
        byte[] arrayOfByte1 = localByteArrayOutputStream.toByteArray();
        // Overwrites record 1 whenever it exists, as readRMS reads only record 1.
        if (localRecordStore1.getNumRecords() >= 1) {
          localRecordStore1.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
        } else {
          localRecordStore1.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        }
      }
      catch (Exception localException6)
      {
      }
      finally {
        try {
          localRecordStore1.closeRecordStore(); } catch (Exception localException7) {
        }
      }
      return;
    // Types 1 and 2 pass the mask check but have no branch, so they fall through to the exception
    // below.
    case 1:
    case 2:
    }
    throw new IllegalStateException("Method unsupported");
  }

  private static byte[][] unpackRecords(byte[] packed)
  {
    // Returns null if the count cannot be read; if a later read fails, the array filled so far is
    // returned with its remaining slots null.
    byte[][] arrayOfByte1 = (byte[][])null;

    try {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(packed);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      int j = localDataInputStream.readInt();
      if (debugLogging) {
        System.out.println(new StringBuffer().append("split: recordCount ").append(j).toString());
      }
      arrayOfByte1 = new byte[j][];
      for (int k = 0; k < arrayOfByte1.length; k++) {
        int i;
        // A length of 0 leaves the slot null, so an empty record and a null record both come back
        // as null.
        if ((i = localDataInputStream.readInt()) != 0) {
          if (debugLogging) {
            System.out.println(new StringBuffer().append("split: record length=").append(i).toString());
          }
          // Example: the ints 2 and 2, bytes 7 and 8, then the int 0 give a two-slot array holding
          // {7, 8} and null.
          byte[] arrayOfByte2 = new byte[i];
          localDataInputStream.readFully(arrayOfByte2);
          arrayOfByte1[k] = arrayOfByte2;
        } else if (debugLogging) {
          System.out.println("split: null record");
        }
      }
      localDataInputStream.close();
    } catch (Exception localException0) {
    }
    return arrayOfByte1;
  }

  private static byte[] packRecords(byte[][] recordData)
  {
    byte[] arrayOfByte = null;
    try {
      int i = recordData.length;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // Layout: an int record count, then for each record an int length and that many bytes, where
      // length 0 stands for null.
      localDataOutputStream.writeInt(i);
      if (debugLogging) {
        System.out.println(new StringBuffer().append("pack: recordCount ").append(i).toString());
      }

      for (int k = 0; k < i; k++) {
        byte[] arrayOfByte2 = recordData[k];
        if (debugLogging) {
          System.out.println(new StringBuffer().append("packing Array index ").append(k).toString());
        }
        if (arrayOfByte2 == null) {
          if (debugLogging) {
            System.out.println("null record");
          }
          // Only the length is written for a null, and unpackRecords reads it back as null.
          localDataOutputStream.writeInt(0);
        }
        else
        {
          if (debugLogging) {
            System.out.println(new StringBuffer().append("record length = ").append(arrayOfByte2.length).toString());
          }
          localDataOutputStream.writeInt(arrayOfByte2.length);
          localDataOutputStream.write(arrayOfByte2);
        }
      }

      localDataOutputStream.flush();
      // Example: records {7, 8} and null give 4 + 4 + 2 + 4 = 14 bytes.
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
    } catch (Exception localException1) {
    }
    return arrayOfByte;
  }

  /**
   * Clear all the record stores from RMS.
   */
  private static void clearRMS() {
    if (debugLogging) {
      System.out.println("clearRMS");
    }
    String[] arrayOfString;
    // listRecordStores returns null when the suite has no stores, and then nothing is deleted.
    if ((arrayOfString = RecordStore.listRecordStores()) != null)
    {
      for (int i = 0; i < arrayOfString.length; i++) {
        String str = arrayOfString[i];
        try
        {
          // Every store of the suite is deleted, the default store included; a store that cannot
          // be deleted, such as one still open, is reported and left in place.
          RecordStore.deleteRecordStore(str);
        } catch (Exception localException0) {
          System.out.println(new StringBuffer().append("Failed to delete RecordStore ").append(str).toString());
        }
      }
    }
  }

  /**
   * Read RMS content into ProxyRecordStore
   */
  private static void readRMS() {
	if(debugLogging)
       System.out.println("readRMS");
    // Any stores already in the map are marked deleted and dropped before loading.
    clearRecordStores();

    RecordStore localRecordStore = null;
    // The value stays -1 when the default store or its record 1 is missing; the mask check below
    // then throws, and the outer catch prints a failure, leaving the map empty.
    byte b0 = -1;
    byte[] arrayOfByte1 = null;
    try {
      localRecordStore = RecordStore.openRecordStore(defaultStoreName, false);
      arrayOfByte1 = localRecordStore.getRecord(1);

      // Only the first byte is kept as the layout marker; layout 3 reads the whole array again
      // below.
      b0 = arrayOfByte1[0];
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
    finally {
      try {
        localRecordStore.closeRecordStore(); } catch (Exception localException2) {
      }
    }
    try {
      if ((b0 & 0xFFFFFFFC) != 0) {
        throw new IllegalArgumentException(new StringBuffer().append("Invalid storeType ").append(b0).toString());
      }
      switch (b0) {
      case 0:
        String[] arrayOfString;
        if ((arrayOfString = RecordStore.listRecordStores()) != null) {
          for (int i = 0; i < arrayOfString.length; i++) {
            RecordStore localRecordStore1 = null;
            ProxyRecordStore store = null;
            String str = arrayOfString[i];
            // The default store holds only the layout marker, which writeStores writes anew.
            if (str.equals(defaultStoreName)) {
              continue;
            }
            try
            {
              localRecordStore1 = RecordStore.openRecordStore(str, false);

              store = new ProxyRecordStore(str);
              // getNextRecordID bounds the loop, so ids from 1 up to the last one issued are
              // visited; an id whose getRecord fails is stored as null, keeping later records at
              // the same id.
              int m = localRecordStore1.getNextRecordID();

              for (int j = 1; j < m; j++) {
                byte[] arrayOfByte2 = null;
                try {
                  arrayOfByte2 = localRecordStore1.getRecord(j);
                } catch (Exception localException5) {
                }
                store.records.addElement(arrayOfByte2);
              }
            }
            catch (Exception localException3)
            {
            }
            finally
            {
              try {
                localRecordStore1.closeRecordStore(); } catch (Exception localException6) {
              }
            }
            // store stays null only if the RMS open failed; a failure while reading records still
            // keeps the store with what was read.
            if (store != null) {
              if (debugLogging) {
                System.out.println("Reading RecordStore");
                System.out.println(store.toString());
              }
              stores.put(str, store);
            }
          }
        }

        break;
      case 3:
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte1);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

        // Skips the marker byte already read into b0.
        localDataInputStream.read();
        boolean endReached = false;
        while (endReached == false) {
          String str;
          try
          {
            // End of stream while reading a name marks the end of the data; any other failure goes
            // to the outer handler, which leaves the stores read so far in the map.
            str = localDataInputStream.readUTF();
          } catch (EOFException localEOFException) {
            endReached = true;
            continue;
          }
          if (debugLogging) {
            System.out.println(new StringBuffer().append("Reading packed RecordStore ").append(str).toString());
          }
          // Records are added after the placeholder, so slot m of the unpacked array becomes
          // record id m + 1.
          ProxyRecordStore store = new ProxyRecordStore(str);
          int k = localDataInputStream.readInt();
          if (debugLogging) {
            System.out.println(new StringBuffer().append("Reading packed dataLength ").append(k).toString());
          }
          byte[] arrayOfByte3 = new byte[k];
          localDataInputStream.readFully(arrayOfByte3);

          byte[][] arrayOfByte = unpackRecords(arrayOfByte3);
          for (int m = 0; m < arrayOfByte.length; m++) {
            store.records.addElement(arrayOfByte[m]);
          }
          if (debugLogging) {
            System.out.println("Reading RecordStore");
            System.out.println(store.toString());
          }
          stores.put(str, store);
        }
        break;
      case 1:
      case 2:
      default:
        // Values 1 and 2 pass the mask check but have no reader; the exception is caught below,
        // and nothing is loaded.
        throw new IllegalStateException("Method unsupported");
      }
    }
    catch (Exception localException1)
    {
      System.out.println(new StringBuffer().append("readRMS failed ").append(localException1).toString());
    }
    return;
  }

  /**
   * Clear all the record stores and make them marked as delete.
   */
  private static void clearRecordStores() {
    if (debugLogging) {
      System.out.println("clearRecordStore");
    }
    Enumeration localEnumeration;
    for (localEnumeration = stores.elements(); localEnumeration.hasMoreElements(); ) {
      ProxyRecordStore store = (ProxyRecordStore)localEnumeration.nextElement();
      // Marking them stops references held elsewhere from using stores that are no longer in the
      // map.
      store.deleted = true;
    }
    stores.clear();
  }

  public final String toString() {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(this.storeName)
      .append(" open ").append(this.openCount)
      .append(" deleted ").append(this.deleted)
      .append('\n');
    Vector localVector = this.records;

    // After a header with the name, open count and deleted flag, one line is written per record id
    // from 1 on, giving the record length or null.
    for (int i = 1; i < localVector.size(); i++) {
      byte[] arrayOfByte = (byte[])localVector.elementAt(i);
      localStringBuffer.append(i).append(' ');
      if (arrayOfByte != null)
        localStringBuffer.append(arrayOfByte.length);
      else {
        localStringBuffer.append("null");
      }
      localStringBuffer.append('\n');
    }
    return localStringBuffer.toString();
  }
}
