/*
 * Reads a header from a ChunkedStream once: it skips an int, then reads the count, a short entry
 * total and that many int offsets. newCommand creates readers bound to this storage by index.
 */
package app.core;

/**
 * Reads a table of offsets from a ChunkedStream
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
		// A non-null table makes later load() calls do nothing.
		if (table == null) {
			this.table = new ChunkedStream(stream);
			ObjectReader cmd  = new ObjectReader();
			cmd.setSource(this.table);
			cmd.readInt();
			this.count  = 0;
			this.count  = cmd.readInt();
			short offsetCount = cmd.readShort();
			// One spare slot is added, so 3 offsets give an array of 4 whose last entry stays 0.
			offsets		 = new int[offsetCount + 1];
			for (int i = 0; i < offsetCount; i++) {
				int offsetValue = cmd.readInt();
				offsets[i]		= offsetValue;
			}
		}
	}
	
	public RecordStorage() { }
}
