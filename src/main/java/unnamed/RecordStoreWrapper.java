/*
 * Presents a ProxyRecordStore as slots of small values, where a caller's id n is store record n +
 * 1. Booleans take one byte and ints four big-endian bytes, all passed through one static
 * 1024-byte buffer shared by every instance. Store exceptions are caught: failed reads give 0 or
 * false, and failed reads and writes set the public error flag. Reads, writes and delete call the
 * store without a null check, so isOpen must be true before they are used.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper
{
        /**
         * Returns a wrapper even when opening failed; only isOpen tells the two apart.
         */
        public static RecordStoreWrapper open( String name, boolean isBackupNameGiven )
        {
                return new RecordStoreWrapper( name, isBackupNameGiven );
        }

        /**
         * Opens the store with false as the second argument and closes it at once; any store
         * exception, not only not-found, is reported as absent.
         */
        public static boolean exists( String recordStoreName )
        {
                try
                {
                        ProxyRecordStore.openRecordStore( recordStoreName, false ).closeRecordStore();
                        return true;
                }
                catch ( RecordStoreNotFoundException e )
                {
                        return false;
                }
                catch ( RecordStoreException e )
                {
                        return false;
                }
        }

        private RecordStoreWrapper( String recordStoreName, boolean isBackupNameGiven )
        {
                openStore( recordStoreName, isBackupNameGiven );
        }

        /**
         * Every exception is swallowed, so failure shows only as isOpen returning false;
         * isBackupNameGiven is passed straight through as the second argument to openRecordStore.
         */
        private void openStore( String recordStoreName, boolean isBackupNameGiven )
        {
                // Cleared first so that any exception from openRecordStore leaves the wrapper
                // closed and isOpen() false.
                recordStore = null;

                try
                {
                        recordStore = ProxyRecordStore.openRecordStore( recordStoreName, isBackupNameGiven );
                }
                catch ( RecordStoreFullException e )
                {
                        // pass
                }
                catch ( RecordStoreNotFoundException e )
                {
                        // pass
                }
                catch ( RecordStoreException e )
                {
                        // pass
                }
        }

        /**
         * Returns true when nothing was open. If closing throws, the nulling step is skipped, so
         * the reference is kept and isOpen still returns true.
         */
        public final boolean close()
        {
                boolean result;

                result = true;

                try
                {
                        if ( recordStore != null )
                        {
                                recordStore.closeRecordStore();
                                recordStore = null;
                        }
                }
                catch ( RecordStoreNotOpenException e )
                {
                        result = false;
                }
                catch ( RecordStoreException e )
                {
                        result = false;
                }

                return result;
        }

        public final boolean isOpen()
        {
                return recordStore != null ? true : false;
        }

        /**
         * The store is never shrunk. For example, with store records 1 to 3 the next ID is 4, so
         * delete(3) appends a zero-byte record 4, which readRecord maps back to caller id 3.
         */
        public final void delete( int id )
        {
                try
                {
                        recordStore.getNextRecordID();

                        if ( recordStore.getNextRecordID() - 1 == id )
                        {
                                // append a placeholder record when id is the last record
                                recordStore.addRecord( placeholder, 0, 0 );
                        }
                }
                catch ( RecordStoreNotOpenException e )
                {
                        // pass
                }
                catch ( RecordStoreException e )
                {
                        // pass
                }
        }

        public final boolean readBoolean( int id )
        {
                // An empty record, as delete leaves it, reads as false.
                if ( readRecord( id, buffer, 0 ) == 0 || error )
                {
                        return false;
                }

                // Any stored byte other than 1 reads as false.
                return buffer[ 0 ] == 1 ? true : false;
        }

        public final void writeBoolean( int id, boolean b )
        {
                buffer[ 0 ] = b ? ( byte )1 : ( byte )0;
                writeRecord( id, buffer, 0, 1 );
        }

        /**
         * Needs a record of exactly four bytes; any other length, or error already set, gives 0.
         * Bytes 00 00 01 2C give 300.
         */
        public final int readInt( int id )
        {
                int n;

                n = readRecord( id, buffer, 0 );

                if ( error || n != 4 )
                {
                        return 0;
                }
                else
                {
                        return ( ( buffer[ 0 ] & 0xff ) << 24 ) | ( ( buffer[ 1 ] & 0xff ) << 16 ) | ( ( buffer[ 2 ] & 0xff ) << 8 ) | ( buffer[ 3 ] & 0xff );
                }
        }

        /**
         * Stored most significant byte first, matching readInt.
         */
        public final void writeInt( int id, int x )
        {
                buffer[ 0 ] = ( byte )( ( x >> 24 ) & 0xff );
                buffer[ 1 ] = ( byte )( ( x >> 16 ) & 0xff );
                buffer[ 2 ] = ( byte )( ( x >> 8 ) & 0xff );
                buffer[ 3 ] = ( byte )( x & 0xff );

                writeRecord( id, buffer, 0, 4 );
        }

        public final int read( int id, byte[] outBuffer )
        {
                return readRecord( id, outBuffer, 0 );
        }

        public final void write( int id, byte[] inBuffer, int numBytesInBuffer )
        {
                writeRecord( id, inBuffer, 0, numBytesInBuffer );
        }

        /**
         * Returns the byte count, not the int count: a 12-byte record fills three ints and returns
         * 12.
         */
        public final int readInts( int id, int[] outInts )
        {
                int n, i, o, x;

                n = readRecord( id, buffer, 0 );

                for ( i = 0; i < n; i += 4 )
                {
                        o = i + 0; x  = ( buffer[ o ] & 0xff ) << 24;
                        o = i + 1; x |= ( buffer[ o ] & 0xff ) << 16;
                        o = i + 2; x |= ( buffer[ o ] & 0xff ) << 8;
                        o = i + 3; x |= ( buffer[ o ] & 0xff );

                        outInts[ i / 4 ] = x;
                }

                return n;
        }

        /**
         * numInts can be at most 256, because four bytes per int must fit in the 1024-byte buffer.
         */
        public final void writeInts( int id, int[] ints, int numInts )
        {
                for ( int i = 0; i < numInts; ++i )
                {
                        buffer[ i * 4 + 0 ] = ( byte )( ( ints[ i ] >> 24 ) & 0xff );
                        buffer[ i * 4 + 1 ] = ( byte )( ( ints[ i ] >> 16 ) & 0xff );
                        buffer[ i * 4 + 2 ] = ( byte )( ( ints[ i ] >> 8 ) & 0xff );
                        buffer[ i * 4 + 3 ] = ( byte )( ints[ i ] & 0xff );
                }

                writeRecord( id, buffer, 0, 4 * numInts );
        }

        /**
         * Returns the number of bytes copied, or 0 on failure, which includes a record too long
         * for outBuffer past outOffset. Failures set error.
         */
        private int readRecord( int id, byte[] outBuffer, int outOffset )
        {
                int n;

                // record ids in the store start at 1
                ++id;

                n = 0;

                try
                {
                        n = recordStore.getRecord( id, outBuffer, outOffset );
                }
                catch ( RecordStoreNotOpenException e )
                {
                        error = true;
                }
                catch ( InvalidRecordIDException e )
                {
                        error = true;
                }
                catch ( RecordStoreException e )
                {
                        error = true;
                }
                catch ( ArrayIndexOutOfBoundsException e )
                {
                        error = true;
                }

                return n;
        }

        /**
         * Nothing is returned; a failed write shows only in error.
         */
        private void writeRecord( int id, byte[] inBuffer, int offset, int numBytesInBuffer )
        {
                // record ids in the store start at 1
                ++id;

                try
                {
                        recordStore.setRecord( id, inBuffer, offset, numBytesInBuffer );
                }
                catch ( RecordStoreNotOpenException e )
                {
                        error = true;
                }
                catch ( InvalidRecordIDException e )
                {
                        error = true;
                }
                catch ( RecordStoreFullException e )
                {
                        error = true;
                }
                catch ( SecurityException e )
                {
                        error = true;
                }
                catch ( RecordStoreException e )
                {
                        error = true;
                }
        }

        private ProxyRecordStore recordStore;
        /**
         * Only ever set to true here; once set, readBoolean and readInt return false and 0 until
         * something outside this class clears it.
         */
        public boolean error;
        /**
         * Shared by all instances, so a value read into it lasts only until the next read or write
         * on any wrapper.
         */
        private static byte[] buffer = new byte[ 1024 ];
        /**
         * delete adds zero bytes from this array, so the record it appends is empty.
         */
        private static byte[] placeholder = new byte[] { '-' };
}
