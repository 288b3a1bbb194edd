package fensaro.mengine;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RMS wrapper addressing records by zero-based index, where record ID = index + 1. Reads and
 * writes never throw; they set failed, which nothing here clears.
 */
public final class RecordStorage {
    private RecordStore store;
    private boolean failed;
    /**
     * Shared by every instance for boolean and int records, so calls must not overlap. It caps
     * those records at 1024 bytes, i.e. 256 ints.
     */
    private static byte[] buffer = new byte[1024];
    private static byte[] flagByte = new byte[] { 45 };

    /**
     * Opens a record store by name.
     *
     * @param storeName Record store name.
     * @param createIfNecessary Create the store when it does not exist.
     * @return Opened storage wrapper.
     */
    public static final RecordStorage open(final String storeName, final boolean createIfNecessary)
    {
        // Always returns a wrapper; when opening fails the store is null, so check isOpen.
        return new RecordStorage(storeName, createIfNecessary);
    }

    /**
     * Deletes a record store by name.
     *
     * @param storeName Record store name.
     * @return {@code true} when deletion succeeded, otherwise {@code false}.
     */
    public static final boolean delete(final String storeName)
    {
        boolean hasDeletionSucceeded = true;

        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException e) {
            hasDeletionSucceeded = false;
        }
        catch (RecordStoreException e) {
            hasDeletionSucceeded = false;
        }

        return hasDeletionSucceeded;
    }

    private RecordStorage(final String storeName, final boolean createIfNecessary)
    {
        this.openStore(storeName, createIfNecessary);
    }

    private void openStore(final String storeName, final boolean createIfNecessary)
    {
        this.store = null;

        try {
            this.store = RecordStore.openRecordStore(storeName, createIfNecessary);
        }
        catch (RecordStoreFullException e) {}
        catch (RecordStoreNotFoundException e) {}
        catch (RecordStoreException e) {}
    }

    /**
     * Closes the open record store.
     *
     * @return {@code true} when the store was closed successfully, otherwise {@code false}.
     */
    public final boolean close()
    {
        boolean isClosed = true;

        try {
            if (this.store != null) {
                this.store.closeRecordStore();
                this.store = null;
            }
        }
        catch (RecordStoreNotOpenException e) {
            isClosed = false;
        }
        catch (RecordStoreException e) {
            isClosed = false;
        }

        return isClosed;
    }

    /**
     * Checks whether the record store is currently open.
     *
     * @return {@code true} when the store is open, otherwise {@code false}.
     */
    public final boolean isOpen()
    {
        if (this.store != null) {
            return true;
        }
        return false;
    }

    /**
     * Adds an empty record when the given index is the next one to be created.
     *
     * @param recordIndex Expected record index.
     * @param len Unused.
     */
    public final void ensureRecord(final int recordIndex, final int len)
    {
        // getNextRecordID is the ID the next addRecord will receive, so a record is added only
        // when it will land at recordIndex. Example: an empty store returns 1, so index 0 gets a
        // record. Calling this for each index in order creates records before setRecord, which
        // accepts only existing IDs.
        try {
            if (this.store.getNextRecordID() - 1 == recordIndex) {
                // Zero bytes are written, so the content of flagByte is never stored.
                this.store.addRecord(RecordStorage.flagByte, 0, 0);
            }
        }
        catch (RecordStoreNotOpenException e) {}
        catch (RecordStoreException e) {}
    }

    /**
     * Checks whether any read or write has failed.
     *
     * @return {@code true} when an operation failed, otherwise {@code false}.
     */
    public final boolean hasFailed()
    {
        return this.failed;
    }

    /**
     * Reads a boolean value from a stored record.
     *
     * @param recordIndex Record index.
     * @return Stored boolean value.
     */
    public final boolean readBoolean(final int recordIndex)
    {
        final int length = this.readRecord(recordIndex, RecordStorage.buffer, 0);

        // An empty record, as ensureRecord leaves it, reads as false.
        if (this.failed || length == 0) {
            return false;
        }

        // Only a stored 1 reads as true.
        if (RecordStorage.buffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Writes a boolean value to a stored record.
     *
     * @param recordIndex Record index.
     * @param value Boolean value to store.
     */
    public final void writeBoolean(final int recordIndex, final boolean value)
    {
        RecordStorage.buffer[0] = (byte)(value ? 1 : 0);
        this.writeRecord(recordIndex, RecordStorage.buffer, 0, 1);
    }

    /**
     * Reads an integer value from a stored record.
     *
     * @param recordIndex Record index.
     * @return Stored integer value, or {@code 0} when it cannot be read.
     */
    public final int readInt(final int recordIndex)
    {
        final int length = this.readRecord(recordIndex, RecordStorage.buffer, 0);
        int value;

        // Only records of exactly 4 bytes are decoded; others read as 0.
        if (this.failed || length != 4) {
            value = 0;
        }
        else {
            // Big-endian: bytes 00 00 01 2C give 300.
            value = ((RecordStorage.buffer[0] & 0xFF) << 24 | (RecordStorage.buffer[1] & 0xFF) << 16 | (RecordStorage.buffer[2] & 0xFF) << 8 | (RecordStorage.buffer[3] & 0xFF));
        }

        return value;
    }

    /**
     * Writes an integer value to a stored record.
     *
     * @param recordIndex Record index.
     * @param value Integer value to store.
     */
    public final void writeInt(final int recordIndex, final int value)
    {
        // Big-endian, matching readInt and readInts.
        RecordStorage.buffer[0] = (byte)(value >> 24 & 0xFF);
        RecordStorage.buffer[1] = (byte)(value >> 16 & 0xFF);
        RecordStorage.buffer[2] = (byte)(value >> 8 & 0xFF);
        RecordStorage.buffer[3] = (byte)(value & 0xFF);
        this.writeRecord(recordIndex, RecordStorage.buffer, 0, 4);
    }

    /**
     * Reads bytes from a stored record.
     *
     * @param recordIndex Record index.
     * @param outputBuffer Destination buffer.
     * @return Number of bytes read.
     */
    public final int readBytes(final int recordIndex, final byte[] outputBuffer)
    {
        // outputBuffer must hold the whole record; otherwise failed is set and 0 is returned.
        return this.readRecord(recordIndex, outputBuffer, 0);
    }

    /**
     * Writes bytes into a stored record.
     *
     * @param recordIndex Record index.
     * @param data Source data.
     * @param length Number of bytes to write.
     */
    public final void writeBytes(final int recordIndex, final byte[] data, final int length)
    {
        this.writeRecord(recordIndex, data, 0, length);
    }

    /**
     * Reads integer values from a stored record.
     *
     * @param recordIndex Record index.
     * @param outputValues Destination array.
     * @return Number of bytes read.
     */
    public final int readInts(final int recordIndex, final int[] outputValues)
    {
        // Returns a byte count, not a value count: a 12-byte record fills outputValues[0..2] and
        // returns 12.
        final int recordLength = this.readRecord(recordIndex, RecordStorage.buffer, 0);

        for (int bytePos = 0; bytePos < recordLength; bytePos += 4) {
            final int byte0 = (RecordStorage.buffer[bytePos + 0] & 0xFF) << 24;
            final int byte1 = (RecordStorage.buffer[bytePos + 1] & 0xFF) << 16;
            final int byte2 = (RecordStorage.buffer[bytePos + 2] & 0xFF) << 8;
            final int byte3 = RecordStorage.buffer[bytePos + 3] & 0xFF;

            outputValues[bytePos / 4] = (byte0 | byte1 | byte2 | byte3);
        }
        return recordLength;
    }

    /**
     * Writes integer values to a stored record.
     *
     * @param recordIndex Record index.
     * @param values Source values.
     * @param valueCount Number of values to write.
     */
    public final void writeInts(final int recordIndex, final int[] values, final int valueCount)
    {
        for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
            RecordStorage.buffer[valueIndex * 4 + 0] = (byte)(values[valueIndex] >> 24 & 0xFF);
            RecordStorage.buffer[valueIndex * 4 + 1] = (byte)(values[valueIndex] >> 16 & 0xFF);
            RecordStorage.buffer[valueIndex * 4 + 2] = (byte)(values[valueIndex] >> 8 & 0xFF);
            RecordStorage.buffer[valueIndex * 4 + 3] = (byte)(values[valueIndex] & 0xFF);
        }
        // valueCount above 256 does not fit the shared buffer.
        this.writeRecord(recordIndex, RecordStorage.buffer, 0, 4 * valueCount);
    }

    private int readRecord(int recordIndex, final byte[] outputBuffer, final int recordOffset)
    {
        // Record IDs start at 1
        recordIndex += 1;
        int recordLength = 0;

        try {
            recordLength = this.store.getRecord(recordIndex, outputBuffer, recordOffset);
        }
        catch (RecordStoreNotOpenException e) {
            this.failed = true;
        }
        catch (InvalidRecordIDException e) {
            this.failed = true;
        }
        catch (RecordStoreException e) {
            this.failed = true;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            this.failed = true;
        }

        // 0 on any failure, which looks like an empty record unless hasFailed is checked.
        return recordLength;
    }

    private void writeRecord(int recordIndex, final byte[] sourceBuffer, final int recordOffset, final int recordLength) {
        recordIndex += 1;
        try {
            // setRecord only replaces existing records; a missing ID sets failed instead of
            // creating it.
            this.store.setRecord(recordIndex, sourceBuffer, recordOffset, recordLength);
        }
        catch (RecordStoreNotOpenException e) {
            this.failed = true;
        }
        catch (InvalidRecordIDException e) {
            this.failed = true;
        }
        catch (RecordStoreFullException e) {
            this.failed = true;
        }
        catch (SecurityException e) {
            this.failed = true;
        }
        catch (RecordStoreException e) {
            this.failed = true;
        }
    }
}
