package app.core;

/**
 * Record buffer whose first 4 bytes hold a big-endian CRC32 of the bytes after them. Readers and
 * writers both start at position 4.
 */
public final class ByteStream extends ByteSink {
	public boolean	 valid;
	private byte[]	 scratch   = new byte[4];
	private byte[]	 buffer;
	private CString	 source;
	private byte	 mode;
	private int		 position;
	private int		 limit;
	private int		 length;
	private int		 end;

	/**
	 * Open a ByteStream on a record store.
	 * The first 4 bytes of the buffer hold the CRC32 of the bytes after them.
	 * @param s: record store name
	 * @param r: mode, 0 reads the stored record and checks its CRC32,
	 *           1 and 2 start an empty writable buffer
	 */
	public ByteStream(CString s, byte r) { this(s, r, 1024); }
	
	/**
	 * @param s: record store name
	 * @param r: mode
	 * @param c: capacity (the default of 1024 is passed on instead)
	 */
	private ByteStream(CString s, byte r, int c) { this(s, r, 1024, (byte) 0); }
	
	/**
	 * @param s record store name
	 * @param r mode
	 * @param c capacity of a writable buffer
	 * @param l unused
	 */
	private ByteStream(CString s, byte r, int c, byte l) {
		mode	= r;
		length	= -1;
		source	= new CString(s);
		switch (mode) {
		case 1: // new writable buffer
		case 2:
			// Four extra bytes hold the CRC header, so the default capacity of 1024 gives a
			// 1028-byte buffer.
			this.limit		= c + 4;
			this.buffer		= new byte[limit];
			this.position   = 4;
			this.end		= 4;
			this.length		= 4;
			this.valid 		= true;
			break;
		case 0: // read from the record store
			int size;
			// length starts at -1, so the size is always queried here. A size of 0 or less leaves
			// limit at -1, buffer null and the stream invalid.
			if (length < 0 && (size = RecordStoreUtil.getRecordSize2(source)) > 0)
				length = size;
			limit = length;
			if (limit > 0) buffer = new byte[limit];
			if (buffer != null) {
				// The sized array only gates this step; the buffer in use is the array writeRecord
				// returns.
				buffer   = RecordStoreUtil.writeRecord(source, null, 0, false);
				if (buffer != null) {
					end = limit = length = buffer.length;
					position = 4;
					// A record of 4 bytes or fewer has no payload after the CRC, so it is treated
					// as invalid.
					if (length > 4) {
						// crc32 returns a long; the int cast keeps its low 32 bits, which is what
						// getInt reads from the header.
						final int crc32 = (int) FrameSprite.crc32(buffer, 4, end - 4);
							// Read the stored CRC from offset 0, then return to the first payload
							// byte.
							position 	= 0;
							final int oldCrc32 = getInt();
							position 	= 4;
						valid   	= crc32 == oldCrc32 ? true : false;
						return;
					}
				}
			}
			valid = false;
			break;	
		}
		
	}
	
	/**
	 * Read array of bytes from buffer
	 * @param data byte[]
	 * @param length int
	 * @return read length
	 */
	public final int readBytes(byte[] data, int length) {
		// There is no bounds check; reading past the buffer throws ArrayIndexOutOfBoundsException.
		System.arraycopy(buffer, position, data, 0, length);
		position	+= length;
		return length;
	} 
	
	/**
	 * Write array of bytes to buffer
	 * @param data
	 * @param length
	 * @return written length
	 */
	public final int writeBytes(byte[] data, int length) {
		System.arraycopy(data, 0, this.buffer, this.position, length);
		position   += length;
		// end marks the furthest byte written, so rewriting earlier bytes (such as the header at
		// 0) never shrinks it.
		if (position > end) {
			end			= position;
			this.length	= position;
		}
		return length;
	}
	
	/**
	 * Unless in read mode, store the CRC32 in front of the data and write the buffer
	 * to the record store; then release buffer and source
	 */
	public final void reset() {
		byte[]	data;
		int	 	dataLength;

			if (mode != 0) {
				// The CRC covers bytes 4 to end. Writing it at 0 moves position to 4, which is
				// never past end, so end is unchanged.
				dataLength	= (int) FrameSprite.crc32(buffer, 4, end - 4);
				position 	= 0;
				putInt(dataLength);
				data = RecordStoreUtil.writeRecord(source, buffer, end, true);
					if (data != null)
						dataLength = data.length;
			}
		
			// After reset every get or put throws NullPointerException.
			buffer	= null;
			source	= null;
	}
	
	
	
	
	
	public final byte getByte() { return buffer[position++]; }
	
	/**
	 * Read short from buffer
	 * @return short
	 */
	public final short getShort() {
		final short data = (short) (((buffer[position		] & 0xFF) << 8)
									+ ( buffer[position + 1] & 0xFF));
		position += 2;
		return data;
	}
	
	/**
	 * Read integer from buffer
	 * @return int
	 */
	public final int getInt() {
		final byte[]	data 	= buffer;
		final int 		offset 	= position;
		// Big-endian: bytes 12 34 56 78 give 0x12345678.
		final int intValue = ((data[offset 	  ] & 0xFF) << 24)
				+ ((data[offset + 1] & 0xFF) << 16)
				+ ((data[offset + 2] & 0xFF) << 8)
				+  (data[offset + 3] & 0xFF);
		position += 4;
		return intValue;
	}
	
	/**
	 * Write byte to buffer
	 * @see ByteStream#writeBytes(byte[], int)
	 * @param b 
	 */
	public final void putByte(byte b) {
		// scratch is shared by all put methods, and writeBytes copies from it at once.
		scratch[0] = b;
		writeBytes(scratch, 1);
	}
	
	
	/**
	 * Write short to buffer
	 * @see ByteStream#writeBytes(byte[], int)
	 * @param s short
	 */
	public final void putShort(short s) { 
		scratch[0] = (byte) (0xFF & (s >> 8));
		scratch[1] = (byte) (0xFF & (s));
		writeBytes(scratch, 2);
	}

	/**
	 * Write integer to buffer
	 * @see ByteStream#writeBytes(byte[], int)
	 * @param i int
	 */
	public final void putInt(int i) {
		final byte[] data = scratch;
		// Most significant byte first, matching getInt.
		data[0] = (byte) (0xFF & (i >> 24	));
		data[1] = (byte) (0xFF & (i >> 16	));
		data[2] = (byte) (0xFF & (i >> 8	));
		data[3] = (byte) (0xFF & (i 	    ));
		writeBytes(data, 4);
	}
	
}
