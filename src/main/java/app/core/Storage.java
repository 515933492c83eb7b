/*
 * Each method opens the record store named by the NullTermString, does one read or write, and
 * closes it again; every exception is swallowed, so callers see only 0, false or null.
 */
package app.core;

import app.engine.ByteUtil;
import app.engine.NullTermString;
import javax.microedition.rms.RecordStore;

/**
 * Record store access for one store holding one record
 */
public final class Storage {
	/**
	 * Return the size of the newest record in the store
	 * @param r
	 * @return int record size, 0 if it can't be read
	 */
	public static int recordSize(NullTermString r) {
		RecordStore rs		= null;
		int			index	= 0;
		try {
			final String string = ByteUtil.toJavaString(r);
			rs		= RecordStore.openRecordStore(string, true);
			// The newest record's ID is one below getNextRecordID. Opening with true creates a
			// missing store; reading the size of that empty store throws, which leaves 0.
			index	=  rs.getRecordSize(rs.getNextRecordID() - 1);
		} catch (Exception e) { }
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) { }
		return index;
	}
	
	public static boolean exists(NullTermString r) {
		RecordStore rs		= null;
		boolean		result	= true;
		try {
			final String string = ByteUtil.toJavaString(r);
			rs		= RecordStore.openRecordStore(string, false);
		} catch (Exception e) { result = false; }
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) { result = false; }
		return result;
	}
	
	public static byte[] accessRecord(NullTermString r, byte[] b, int c, boolean d) {
		RecordStore rs  	= null;
		final String string	= ByteUtil.toJavaString(r);
		// A write deletes the store first, so the new record is the only one. A c of -1 writes the
		// whole array.
		if(d) {
			try {
				RecordStore.deleteRecordStore(string);
			} catch (Exception e) { }
		}
		try {
			rs = RecordStore.openRecordStore(string, d);
			if (d) {
				if (c == -1)
					c = b.length;
				rs.addRecord(b, 0, c);
			} else 
				b = rs.getRecord(rs.getNextRecordID() - 1);
		} catch (Exception e) {
			// A failed read returns the caller's b unchanged, while a failed write returns null.
			if (d)
				b = null;
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) { }
		return b;
	}
}
