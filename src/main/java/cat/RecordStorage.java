/*
 * Wraps one MIDP RecordStore under a fixed name, with a lazily created singleton and a static
 * store handle shared by all calls. GameView gets the instance, calls open, reads or writes record
 * 1 and calls close. Building the instance opens the store and, when it has no records, deletes it
 * and recreates it with one empty record, so record 1 exists. Record contents pass as Strings,
 * converted with getBytes and new String.
 */
package cat;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage {
    /**
     * Only handed to setRecord with length 0 to empty a record.
     */
    private static final byte[] zeroBlock = new byte[8];
    private static final String STORE_NAME = "g55152005";
    private static RecordStore store = null;
    private static RecordStorage instance = null;

    /**
     * If construction throws, instance stays null and the next call tries again.
     */
    public static RecordStorage getInstance() throws RecordStoreException {
        if (instance == null) {
            instance = new RecordStorage();
        }
        return instance;
    }

    /**
     * The store stays open after construction; the following open call does nothing.
     */
    private RecordStorage() throws RecordStoreException {
        open();
        if (store.getNumRecords() == 0) {
            resetStore();
        }
    }

    public static void open() throws RecordStoreException {
        if (store == null) {
            // true creates the store when it does not exist.
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
    }

    public static void close() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            // Clearing the handle makes the next open reopen the store.
            store = null;
        }
    }

    private void recreateStore() throws RecordStoreException {
        close();
        try {
            // A store that does not exist yet is not an error here.
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (RecordStoreNotFoundException e) {
        }
        open();
    }

    private void resetStore() throws RecordStoreException {
        recreateStore();
        // In a newly created store the first record gets id 1, the id GameView reads and writes.
        appendRecord("");
    }

    public String readRecord(int i) throws RecordStoreException {
        byte[] record = store.getRecord(i);
        // An empty or null record reads as "".
        if (record != null && record.length != 0) {
            return new String(record);
        }
        return "";
    }

    public void writeRecord(int i, String str) throws RecordStoreException {
        replaceRecord(i, str);
    }

    private void appendRecord(String str) throws RecordStoreException {
        if (str == null || str.length() == 0) {
            store.addRecord(null, 0, 0);
        } else {
            store.addRecord(str.getBytes(), 0, str.length());
        }
    }

    private void replaceRecord(int i, String str) throws RecordStoreException {
        if (str == null || str.length() == 0) {
            // Writing zero bytes empties the record.
            store.setRecord(i, zeroBlock, 0, 0);
        } else {
            byte[] bytes = str.getBytes();
            store.setRecord(i, bytes, 0, bytes.length);
        }
    }
}
