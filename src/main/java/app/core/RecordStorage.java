package app.core;

import app.engine.ByteUtil;
import app.engine.NullTermString;
import javax.microedition.rms.RecordStore;

/**
 * Reads a table of offsets from a ChunkedStream and gives access to record stores
 */
public class RecordStorage {
	private CString			stream;
	public ChunkedStream	table;
	private int				count;
	public int[]			offsets		= null;

	public RecordStorage(CString stream) {
		this.stream	= new CString(stream);
		this.load();
	}
	
	public final ObjectReader newCommand(int index) {
		ObjectReader cmd = new ObjectReader();
		cmd.owner	= this;
		cmd.index	= (short) index;
		return cmd;
	}
	public final void	load() {
		if (table == null) {
			this.table = new ChunkedStream(stream);
			ObjectReader cmd  = new ObjectReader();
			cmd.setSource(this.table);
			// The first int is read and dropped.
			cmd.readInt();
			this.count  = 0;
			this.count  = cmd.readInt();
			short offsetCount = cmd.readShort();
			// One slot more than the count read; that last entry stays 0. A count below -1 throws
			// NegativeArraySizeException.
			offsets		 = new int[offsetCount + 1];
			for (int i = 0; i < offsetCount; i++) {
				int offsetValue = cmd.readInt();
				offsets[i]		= offsetValue;
			}
		}
	}
	
	/**
	 * Return the size of the newest record in the store
	 * @param r
	 * @return int record size, 0 if it can't be read
	 */
	public static int recordSize(NullTermString r) {
		RecordStore rs		= null;
		int			index	= 0;
		try {
			final String string = ByteUtil.decodeString(r);
			rs		= RecordStore.openRecordStore(string, true);
			// The record just below getNextRecordID is taken as the newest. Any failure returns 0.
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
		// True only if the store opens without being created.
		boolean		result	= true;
		try {
			final String string = ByteUtil.decodeString(r);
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
		final String string	= ByteUtil.decodeString(r);
		// Write mode replaces the whole store: it is deleted, then recreated holding this one
		// record.
		if(d) {
			try {
				RecordStore.deleteRecordStore(string);
			} catch (Exception e) { }
		}
		try {
			rs = RecordStore.openRecordStore(string, d);
			if (d) {
				// A length of -1 means the whole array.
				if (c == -1)
					c = b.length;
				rs.addRecord(b, 0, c);
			} else 
				b = rs.getRecord(rs.getNextRecordID() - 1);
		} catch (Exception e) {
			// A failed write returns null; a failed read returns b as passed in.
			if (d)
				b = null;
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) { }
		return b;
	}

	public RecordStorage() { }
}
