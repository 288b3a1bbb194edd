/*
 * Wraps a MIDP RecordStore as a file of numbered slots, where zero-based index n maps to record ID
 * n+1. Callers open a store with open, grow it one slot at a time with ensureRecord, then read and
 * write booleans, big-endian ints, int arrays or raw bytes through the shared readRecord and
 * writeRecord helpers. Errors are swallowed rather than thrown: a failed open leaves the store
 * null, and read or write errors set the public failed flag, which nothing in this class clears.
 * All instances share one static byte buffer for packing and unpacking values.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreFile {
    private RecordStore recordStore;
    /**
     * Set by readRecord or writeRecord on any caught error and never reset here, so one failure
     * stays visible to later checks.
     */
    public boolean failed;
    /**
     * Holds 1024 bytes, so writeInts fits at most 256 ints and readInts reads records of at most
     * 1024 bytes.
     */
    private static byte[] buffer;
    /**
     * Only ever passed with length 0, so its content is never stored.
     */
    private static byte[] emptyRecord;

    public static RecordStoreFile open(String name, boolean create) {
        return new RecordStoreFile(name, create);
    }

    public static boolean delete(String name) {
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            success = false;
        } catch (RecordStoreException e) {
            success = false;
        }
        return success;
    }

    private RecordStoreFile(String name, boolean create) {
        openStore(name, create);
    }

    /**
     * On any RecordStoreException recordStore stays null, so isOpen reports false and later reads
     * and writes fail through the caught NullPointerException.
     */
    private void openStore(String name, boolean create) {
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(name, create);
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    public final boolean close() {
        boolean success = true;
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        } catch (RecordStoreNotOpenException e) {
            success = false;
        } catch (RecordStoreException e) {
            success = false;
        }
        return success;
    }

    public final boolean isOpen() {
        if (this.recordStore != null) {
            return true;
        }
        return false;
    }

    /**
     * Appends one empty record only when index is the next slot to create. Example: records 1 to 3
     * exist, so the next ID is 4; ensureRecord(3) adds record 4, which index 3 maps to, while any
     * other index adds nothing.
     */
    public final void ensureRecord(int index) {
        try {
            this.recordStore.getNextRecordID();
            if (this.recordStore.getNextRecordID() - 1 == index) {
                this.recordStore.addRecord(emptyRecord, 0, 0);
            }
        } catch (RecordStoreNotOpenException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        } catch (NullPointerException e) {
            // no store: the open failed or it was closed
            return;
        }
    }

    public final boolean readBoolean(int index) {
        int length = readRecord(index, buffer, 0);
        // An empty record, as ensureRecord leaves it, reads as false.
        if (this.failed || length == 0) {
            return false;
        }
        if (buffer[0] == 1) {
            return true;
        }
        return false;
    }

    public final void writeBoolean(int index, boolean value) {
        buffer[0] = (value ? (byte)1 : (byte)0);
        writeRecord(index, buffer, 0, 1);
    }

    public final int readInt(int index) {
        int length = readRecord(index, buffer, 0);
        int result = 0;
        if (!this.failed) {
            if (length == 4) {
                // Big-endian: bytes 00 00 01 02 give 258; a record that is not exactly 4 bytes
                // reads as 0.
                result = ((buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff);
            }
        }
        return result;
    }

    public final void writeInt(int index, int value) {
        buffer[0] = (byte)(value >> 24 & 0xFF);
        buffer[1] = (byte)(value >> 16 & 0xFF);
        buffer[2] = (byte)(value >> 8 & 0xFF);
        buffer[3] = (byte)(value & 0xFF);
        writeRecord(index, buffer, 0, 4);
    }

    /**
     * If data is too small for the record, getRecord throws ArrayIndexOutOfBoundsException, which
     * readRecord catches, so failed is set and 0 is returned.
     */
    public final int readBytes(int index, byte[] data) {
        int length = readRecord(index, data, 0);
        return length;
    }

    public final void writeBytes(int index, byte[] data, int length) {
        writeRecord(index, data, 0, length);
    }

    public final int readInts(int index, int[] data) {
        int length = readRecord(index, buffer, 0);
        // length counts bytes, not ints: an 8-byte record fills data[0] and data[1], and the
        // returned value is 8.
        for (int i = 0; i < length; i += 4) {
            data[i / 4] = ((buffer[i + 0] & 0xff) << 24 | (buffer[i + 1] & 0xff) << 16 | (buffer[i + 2] & 0xff) << 8 | buffer[i + 3] & 0xff);
        }
        return length;
    }

    public final void writeInts(int index, int[] data, int length) {
        for (int i = 0; i < length; ++i) {
            buffer[i * 4 + 0] = (byte)(data[i] >> 24 & 0xFF);
            buffer[i * 4 + 1] = (byte)(data[i] >> 16 & 0xFF);
            buffer[i * 4 + 2] = (byte)(data[i] >> 8 & 0xFF);
            buffer[i * 4 + 3] = (byte)(data[i] & 0xFF);
        }
        // Each int takes 4 bytes, so 3 ints write a 12-byte record.
        writeRecord(index, buffer, 0, 4 * length);
    }

    // Indices are zero-based; record IDs start at 1.
    private int readRecord(int index, byte[] data, int offset) {
        // Converts the zero-based index to a record ID, since IDs start at 1.
        ++index;
        int length = 0;
        try {
            length = this.recordStore.getRecord(index, data, offset);
        } catch (RecordStoreNotOpenException e) {
            this.failed = true;
        } catch (InvalidRecordIDException e2) {
            this.failed = true;
        } catch (RecordStoreException e3) {
            this.failed = true;
        } catch (ArrayIndexOutOfBoundsException e4) {
            this.failed = true;
        } catch (NullPointerException e5) {
            this.failed = true;
        }
        return length;
    }

    private void writeRecord(int index, byte[] data, int offset, int length) {
        ++index;
        try {
            // setRecord needs the record to exist already; a slot never created by ensureRecord
            // sets failed.
            this.recordStore.setRecord(index, data, offset, length);
        } catch (RecordStoreNotOpenException e) {
            this.failed = true;
        } catch (InvalidRecordIDException e2) {
            this.failed = true;
        } catch (RecordStoreFullException e3) {
            this.failed = true;
        } catch (SecurityException e4) {
            this.failed = true;
        } catch (RecordStoreException e5) {
            this.failed = true;
        } catch (NullPointerException e6) {
            this.failed = true;
        }
    }

    static {
        RecordStoreFile.buffer = new byte[1024];
        RecordStoreFile.emptyRecord = new byte[] { 45 };
    }
}
