/*
 * Stores text as a byte array plus an offset and a char count, either one byte per char (chars
 * above 127 mapped through CharCodec) or two big-endian bytes per char, as chosen by the low bits
 * of coder. The in-place calls append, appendString, setCharAt and setLength do nothing unless
 * coder's high bit is set, as the two-int constructor sets it. format, concat, concatBuilder and
 * copy build new instances, and copyBytes does every copy between coders, widening to two bytes
 * where needed.
 */
package app.audio;

public final class CompactString {
	/**
	 * Backing storage; chars start at offset, and the array can be longer than the chars in use.
	 */
	byte[] bytes;
	int offset;
	/**
	 * Counts chars, not bytes; as a short it wraps above 32767.
	 */
	short length;
	// Low 7 bits: 0 = two bytes per char, otherwise one byte per char; high bit = mutable.
	byte coder;
	private static String label = null;


	// Copies length chars, widening single-byte chars to two bytes when the coders differ.
	private static int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, short length, int srcCoder, int dstCoder) {
		int bytesCopied;
		if (dstCoder == 0) {
			bytesCopied = length << 1;
		} else {
			bytesCopied = length;
		}

		// Equal coders, or a single-byte source into any single-byte destination, need only a raw
		// copy of bytesCopied bytes.
		if (srcCoder == dstCoder || srcCoder == 1 && dstCoder != 0) {
			System.arraycopy(src, srcOffset, dst, dstOffset, bytesCopied);
		} else {
			short ch;
			// Otherwise each source byte becomes a big-endian pair, e.g. 65 becomes 0 then 65;
			// bytes above 127 first go back through CharCodec.decode.
			for (int i = srcOffset; i < srcOffset + length; i++) {
				if ((ch = (short) (src[i] & 255)) > 127) {
					ch = CharCodec.decode(ch);
				}

				dst[dstOffset++] = (byte) (ch >> 8);
				dst[dstOffset++] = (byte) ch;
			}
		}

		return bytesCopied;
	}

	public CompactString() {
	}

	/**
	 * Builds a non-mutable single-byte instance; each char keeps only its low 8 bits with no
	 * CharCodec mapping, so 'A' is stored as 65.
	 */
	public CompactString(String str) {
		this.coder = 1;
		this.offset = 0;
		this.length = (short) str.length();
		this.bytes = new byte[this.length];

		for (int i = 0; i < this.length; i++) {
			this.bytes[i] = (byte) str.charAt(i);
			str.charAt(i);
		}

	}

	/**
	 * Capacity is given in chars and sized for two bytes each; coder -128 sets the mutable bit
	 * with two-byte mode, and the count starts at 0.
	 */
	public CompactString(int length, int dummy) {
		this.coder = -128;
		this.bytes = new byte[length << 1];
		this.offset = 0;
		this.length = 0;
	}

	private boolean isMutable() {
		return (this.coder & 128) != 0;
	}

	public final CompactString append(CompactString other) {
		if (!this.isMutable()) {
			return this;
		}

		byte destCoder = (byte) (this.coder & 127);
		byte srcCoder = (byte) (other.coder & 127);
		// Gives up only when the coders differ, other is not single-byte and this is not two-byte.
		if (srcCoder != destCoder && srcCoder != 1 && destCoder != 0) {
			return this;
		}

		// Byte position just past the current chars: 3 chars in two-byte mode put it at offset
		// plus 6.
		int dstOffset = this.offset;
		if (destCoder == 0) {
			dstOffset += this.length << 1;
		} else {
			dstOffset += this.length;
		}

		copyBytes(other.bytes, other.offset, this.bytes, dstOffset, other.length, srcCoder, destCoder);
		this.length += other.length;
		return this;
	}

	/**
	 * Writes go straight into bytes through setCharAt, so the buffer needs room for the new chars.
	 */
	public final CompactString appendString(String str) {
		if (!this.isMutable()) {
			return this;
		}

		int startIndex = this.length;
		this.length += str.length();

		for (int i = 0; i < str.length(); i++) {
			this.setCharAt(startIndex + i, str.charAt(i));
		}

		return this;
	}

	public final void setCharAt(int index, char ch) {
		if (!this.isMutable()) {
			return;
		}

		byte destCoder = (byte) (this.coder & 127);
		short value = (short) ch;
		// In single-byte mode chars above 127 are stored as their CharCodec.encode value; two-byte
		// mode stores the char as is, high byte first.
		if (value > 127 && destCoder != 0) {
			value = CharCodec.encode(value);
		}

		int offset = this.offset;
		if (destCoder == 0) {
			offset += index << 1;
		} else {
			offset += index;
		}

		if (destCoder == 0) {
			this.bytes[offset++] = (byte) (value >> 8);
		}

		this.bytes[offset] = (byte) value;
	}

	public final char charAt(int index) {
		// Reverses setCharAt: a raw value above 127 in single-byte mode goes back through
		// CharCodec.decode.
		short value = this.rawCharAt(index);
		if (value > 127 && (this.coder & 127) != 0) {
			value = CharCodec.decode(value);
		}

		return (char) value;
	}

	/**
	 * Reads the stored value with no CharCodec mapping, two-byte values as big-endian.
	 */
	final short rawCharAt(int index) {
		short value;
		if ((this.coder & 127) == 0) {
			int offset = this.offset + (index << 1);
			value = (short) ((this.bytes[offset] & 255) << 8 | this.bytes[offset + 1] & 255);
		} else {
			value = (short) (this.bytes[this.offset + index] & 255);
		}

		return value;
	}

	// Replaces "\0".."\Z" with the matching argument; "\\" yields a single backslash.
	public final CompactString format(CompactString[] args) {
		// The result starts in this string's coder; any non-null arg with a differing coder other
		// than 1 forces it to two-byte.
		byte destCoder = (byte) (this.coder & 127);
		CompactString result = new CompactString();
		result.coder = destCoder;
		result.offset = 0;
		int estimatedSize = 0;

		int bytesPerChar;
		CompactString arg;
		byte argCoder;
		for (bytesPerChar = 0; bytesPerChar < args.length; bytesPerChar++) {
			if (args[bytesPerChar] != null) {
				arg = args[bytesPerChar];
				// Each arg adds its length minus the two chars of its marker: pattern "a\0b" of 4
				// chars with arg "xyz" estimates 5.
				estimatedSize += arg.length - 2;
				argCoder = (byte) (args[bytesPerChar].coder & 127);
				if (argCoder != result.coder && argCoder != 1) {
					result.coder = 0;
				}
			}
		}

		// Shift of 1 for a two-byte result, 0 for single-byte; srcStride does the same for this
		// string.
		bytesPerChar = result.coder == 0 ? 1 : 0;
		if (estimatedSize < 0) {
			estimatedSize = 0;
		}

		result.bytes = new byte[this.length + estimatedSize << bytesPerChar];
		int dstPos = 0;
		int startPos = 0;
		int srcStride = destCoder == 0 ? 1 : 0;

		int i;
		short ch;
		int srcOffset;
		short copyLength;
		for (i = 0; i < this.length; i++) {
			srcOffset = this.offset + i << srcStride;
			if (destCoder == 0) {
				ch = (short) ((this.bytes[srcOffset] & 255) << 8 | this.bytes[srcOffset + 1] & 255);
			} else {
				ch = (short) (this.bytes[srcOffset] & 255);
			}

			// On a backslash the literal run since startPos is copied first, growing the buffer to
			// the exact size if the estimate fell short.
			if (ch == 92) {
				copyLength = (short) (i - startPos);
				if (dstPos + (copyLength << bytesPerChar) > result.bytes.length) {
					byte[] newBytes = new byte[dstPos + (copyLength << bytesPerChar)];
					System.arraycopy(result.bytes, 0, newBytes, 0, dstPos);
					result.bytes = newBytes;
				}

				dstPos += copyBytes(this.bytes, this.offset + (startPos << srcStride), result.bytes, dstPos, copyLength, destCoder, result.coder);
				// startPos stays on the backslash, so a backslash followed by any char outside
				// '0'..'Z', or at the very end, is kept as literal text.
				startPos = i++;
				if (i < this.length) {
					srcOffset = srcOffset + (1 << srcStride);
					if (destCoder == 0) {
						ch = (short) ((this.bytes[srcOffset] & 255) << 8 | this.bytes[srcOffset + 1] & 255);
					} else {
						ch = (short) (this.bytes[srcOffset] & 255);
					}

					if (ch == 92) {
						startPos = i;
					} else if (ch >= 48 && ch <= 90) {
						// '0' selects args[0] and 'A' (65) selects args[17].
						int argIndex = ch - 48;
						if (dstPos + (args[argIndex].length << bytesPerChar) > result.bytes.length) {
							byte[] newBytes = new byte[dstPos + (args[argIndex].length << bytesPerChar)];
							System.arraycopy(result.bytes, 0, newBytes, 0, dstPos);
							result.bytes = newBytes;
						}

						dstPos += copyBytes(args[argIndex].bytes, args[argIndex].offset, result.bytes, dstPos, args[argIndex].length, (byte) (args[argIndex].coder & 127), result.coder);
						startPos = i + 1;
					}
				}
			}
		}

		// Copies the tail after the last marker, then trims bytes to exactly dstPos so the array
		// holds only the result.
		i = this.length - startPos;
		if (dstPos + (i << bytesPerChar) > result.bytes.length) {
			byte[] newBytes = new byte[dstPos + (i << bytesPerChar)];
			System.arraycopy(result.bytes, 0, newBytes, 0, dstPos);
			result.bytes = newBytes;
		}

		dstPos += copyBytes(this.bytes, this.offset + (startPos << srcStride), result.bytes, dstPos, (short) i, destCoder, result.coder);
		if (dstPos < result.bytes.length) {
			srcOffset = dstPos;
			byte[] bytesTmp = new byte[srcOffset];
			System.arraycopy(result.bytes, 0, bytesTmp, 0, srcOffset);
			result.bytes = bytesTmp;
		}

		// Turns bytes back into chars: 10 bytes in two-byte mode give 5.
		result.length = (short) (dstPos >> bytesPerChar);
		return result;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < this.length; i++) {
			buffer.append(this.charAt(i));
		}

		return buffer.toString();
	}

	public final CompactString copy() {
		// Concatenates this with an empty single-byte instance; since that coder is 1 the result
		// always takes this coder's low 7 bits, so the copy never has the mutable bit.
		CompactString other = new CompactString("");
		CompactString self = this;
		byte coder1 = (byte) (this.coder & 127);
		byte coder2 = (byte) (other.coder & 127);
		CompactString result = new CompactString();
		result.length = (short) (self.length + other.length);
		result.offset = 0;
		if (coder1 != coder2 && coder2 != 1) {
			result.coder = 0;
		} else {
			result.coder = coder1;
		}

		result.bytes = new byte[result.coder == 0 ? result.length << 1 : (int) result.length];
		int length = copyBytes(self.bytes, self.offset, result.bytes, 0, self.length, coder1, result.coder);
		copyBytes(other.bytes, other.offset, result.bytes, length, other.length, coder2, result.coder);
		return result;
	}

	public final int getLength() {
		return this.length;
	}

	public final int getCoder() {
		return this.coder & 127;
	}

	/**
	 * Runs this string as a format pattern with str as args[0], so "\0" markers in this are
	 * replaced by str rather than str being appended.
	 */
	public final CompactString concat(String str) {
		return this.format(new CompactString[]{new CompactString(str)});
	}

	public final CompactString concatBuilder(CompactString sb) {
		return this.format(new CompactString[]{sb});
	}

	/**
	 * Changes only the count; bytes are neither cleared nor checked for room.
	 */
	public final void setLength(int length) {
		if (!this.isMutable()) {
			return;
		}

		this.length = (short) length;
	}
}
