/*
 * Wraps MIDP record stores named by a CString, treating the record with the highest ID as the
 * content and turning every exception into a default result.
 */
package app.core;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

	public static int getRecordSize2(CString path) {
		int result = 0;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(CStrings.toJavaString(path),
					true);
			// Opening with create set makes a missing store; the record just below getNextRecordID
			// gives the size, and any failure leaves 0.
			int lastRecord = store.getNextRecordID() - 1;
			result = store.getRecordSize(lastRecord);
		} catch (Exception e) {
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static boolean exists(CString path) {
		RecordStore store = null;
		boolean result = true;
		try {
			store = RecordStore.openRecordStore(CStrings.toJavaString(path),
					false);
		} catch (Exception e) {
			result = false;
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public static byte[] writeRecord(CString path, byte[] buffer, int length,
			boolean write) {
		String storeName = CStrings.toJavaString(path);
		RecordStore store = null;

		if (write) {
			try {
				// Deleting first leaves the new record as the store's only one; length -1 writes
				// the whole buffer.
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception exception) {
			}
		}

		try {
			store = RecordStore.openRecordStore(storeName, write);
			if (write) {
				store.addRecord(buffer, 0, length == -1 ? buffer.length : length);
			} else {
				buffer = store.getRecord(store.getNextRecordID() - 1);
			}
		} catch (Exception exception) {
			// A failed write returns null; a failed read returns the buffer passed in.
			if (write) {
				buffer = null;
			}
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception exception) {
		}

		return buffer;
	}
}
