/*
 * Supplies a static CRC-32 that ByteStream uses to check its records, plus a sprite that cuts
 * frames from a horizontal sheet. Cell i of the sheet is taken from x = i * frameWidth, y = 0. An
 * optional sequence maps each step to a cell. advance moves the step forward and wraps it only
 * when looping is on.
 */
package app.core;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FrameSprite {
	private Image	sheet;
	private int		frameWidth;
	private int		frameHeight;
	private int		frameCount;
	private int		frame;
	private int[]	sequence;
	private boolean loop;
	public static long crc32(byte[] bs, int offset, int length) {

		// The 256-entry table is rebuilt on every call before any bytes are hashed.
		long[] crc_table = new long[256];

		// Generate the CRC table
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					// 0xEDB88320 is the reflected polynomial of standard CRC-32, the same one zlib
					// uses.
					crc = (crc >> 1) ^ 0xEDB88320L;
				} else {
					crc >>= 1;
				}
			}
			crc_table[i] = crc;
		}

		// Calculate the CRC-32
		long crc = 0xFFFFFFFFL;
		for (int i = offset; i < offset + length; i++) {
			// bs[i] sign-extends, but the & 0xFF keeps only its low 8 bits, so negative bytes
			// still index 0..255.
			crc = crc_table[(int) ((crc ^ bs[i]) & 0xFF)] ^ (crc >> 8);
		}

		// The result lies in 0..0xFFFFFFFF as a long; ByteStream casts it to int before comparing
		// or storing it.
		return crc ^ 0xFFFFFFFFL;
	}
	
	
	public FrameSprite() {
		
	}
	public FrameSprite(Image s, int p, int w, int h) {
		frame 		= 0;
		loop		= false;
		sheet		= s;
		frameWidth	= w;
		frameHeight	= h;
		frameCount	= p;
	}
	
	public boolean isRunning() {
		// This needs a non-null sequence. With a length of 3, steps 0 and 1 return true and step 2
		// returns false.
		if (frame + 1 >= sequence.length)
			return false;
		return true;
	}
	
	public int getWidth	( ) { return frameWidth; 	}
	public int getHeight	( ) { return frameHeight; 	}
	
	public Image getImage(int i) {
		if (i > frameCount || i < 0) return null;
		Image result = null;
		try {
			// With a width of 16, cell 3 is cut from x = 48. Any exception from createImage gives
			// null.
			result = Image.createImage(sheet, i * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE);
		} catch (Exception e) { }
		return result;
	}
	
	public Image getImage() {
		Image result = null;
		if (sequence != null) {
			// With a sequence, the cell drawn is sequence[frame]; without one, the step is used as
			// the cell.
			if (sequence[frame] > frameCount || sequence[frame] < 0) return null;
			try {
				result = Image.createImage(sheet, sequence[frame] * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE);
			} catch (Exception e) { }
		} else {
			if (frame > frameCount || frame < 0) return null;
			try {
				result = Image.createImage(sheet, frame * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE);
			} catch (Exception e) { }
		}
		return result;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void advance() {
		frame++;
		// With looping on and a sequence of length 4, the steps go 2, 3, 0. With looping off,
		// frame keeps growing past the end.
		if (loop && frame >= sequence.length)
			reset();
	}
	
	public void setLooping(boolean loop) {
		this.loop = loop;
	}
	
	public void setSequence(int[] sequence) {
		// A new sequence always restarts at step 0.
		this.frame 		= 0;
		this.sequence 	= sequence;
	}
	
	public void reset() { frame = 0; }
	
	public int getCellStep() {
		if (sequence == null) {
			return frame;
		} else {
			return sequence[frame];
			
		}
	}
	
	public int getCellCount() {
		return frameCount;
	}
	
	
	
}
