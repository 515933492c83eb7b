/*
 * Stores a point-based envelope in one short array: a seven-entry header, the point positions,
 * then the packed point values. evaluate maps a position onto a point with findIndex, reads that
 * point and the next through readPoint and, in interpolating mode, blends them per channel.
 * findIndex caches the last point found in the header, so nearby positions skip the binary search.
 */
package app.core;

public final class Envelope {
	/*
	 * Header: [0] point count, [1] values per point, [2] storage width per
	 * value (4, 2 or 1), [3] shift, [4] interpolation mode, [5] loop length,
	 * [6] cached point index. Point positions start at 7, values follow them.
	 */
	private short[] data = null;
	// Shared buffer: current point values at [0..3], next point values at [4..7]
	private static int[] scratch = new int[8];

	public static Envelope cast(Object obj) {
		return (Envelope) obj;
	}

	public Envelope() {
	}

	public Envelope(short lengthMs, byte channels, byte bits, byte opts) {
		Envelope self = this;

		// Sizes the array for the header, lengthMs positions and two 2-byte values per point: for
		// 10 points, 7 + 10 + 20 = 37 shorts.
		short[] values = new short[lengthMs + 7 + ((lengthMs << 1 << 1) + 1 >> 1)];
		values[0] = lengthMs;
		values[2] = 2;
		values[3] = 0;
		values[1] = 2;
		values[4] = 1;
		values[5] = 0;
		values[6] = -1;
		self.data = values;
	}

	/**
	 * Writes one value per channel into nextPosition; in any mode but 1 the current point's values
	 * are returned unblended. Values pass through the static scratch array, which every instance
	 * shares.
	 */
	public final void evaluate(int position, int[] nextPosition) {
		Envelope self = this;

		short channels = self.data[1];
		short loop = self.data[5];

		int[] s = Envelope.scratch;

		if (loop != 0) {
			position = MathUtil.mod(position, loop);
		}

		int index = findIndex(position);

		readPoint(index, s, 0);

		if (self.data[4] == 1) {
			readPoint(index + 1, s, 4);

			if (self.data[2] > 2) {
				int nextIndex = index + 1;
				int posIndex = index;
				int p = position;

				short[] values = self.data;
				short interpStart = values[posIndex + 7];
				int interpScale = 0;

				// Past the last point the span runs to the first point one loop later; without a
				// loop it stays 0 and the weight is Fixed.one(16).
				if (nextIndex >= values[0]) {
					if (values[5] != 0) {
						interpScale = values[5] - interpStart + values[7];
						if (p < interpStart) {
							p += values[5];
						}
					}
				} else {
					interpScale = values[nextIndex + 7] - interpStart;
				}

				Fixed scale = new Fixed(interpScale == 0 ? Fixed.one(16)
						: Fixed.fromParts(p - interpStart, 16).divide(interpScale));

				for (int ch = 0; ch < channels; ++ch) {
					Fixed s1 = new Fixed(s[ch], (byte) 0);
					Fixed s2 = new Fixed(s[ch + 4], (byte) 0);

					// Blend both points with a 16.16 weight
					long l = s1.value * (65536L - scale.value);
					long l1 = (long) s2.value * scale.value;
					Fixed mixed = new Fixed((int) (l + l1 >> 16), (byte) 0);

					Counter.increment();

					nextPosition[ch] = mixed.value;
				}
				return;
			}

			int idx1 = clampIndex(index);
			int idx2 = clampIndex(index + 1);

			short start1 = self.data[idx1 + 7];
			int start2 = self.data[idx2 + 7];

			// The segment wraps from the last point to the first: with loop 100, points at 80 and
			// 10 and position 5, position becomes 105 and start2 110, a span of 30.
			if (idx1 > idx2) {
				if (position < start2) {
					position += loop;
				}
				start2 += loop;
			}

			int scale2;

			if ((scale2 = start2 - start1) != 0) {
				// Adding half the span with the sign of the sum rounds halves away from zero: sum
				// 7 over span 2 gives 4.
				int half = MathUtil.abs(scale2 >> 1);

				for (int ch = 0; ch < channels; ++ch) {
					int sum = (start2 - position) * s[ch] + (position - start1) * s[ch + 4];
					// Rounded division
					s[ch] = (sum + (sum < 0 ? -half : half)) / scale2;
				}
			}
		}

		for (int i = 0; i < channels; ++i) {
			nextPosition[i] = s[i];
		}
	}

	public final void setPoint(int index, short position, int[] amplitude) {
		Envelope self = this;

		self.data[index + 7] = position;
		for (int i = 0; i < self.data[1]; ++i) {
			// Shifts the caller's amplitude array in place by the negated header shift; with shift
			// 0 the values stay as given.
			amplitude[i] >>= -self.data[3];
		}

		int[] a = amplitude;
		short[] values = self.data;

		int dataOffset = 7 + values[0];
		short l2 = values[2];
		int idx = index * (l2 * values[1]);

		if (l2 > 1) {
			idx = (idx >> 1) + dataOffset;
		}

		for (int i = 0; i < values[1]; ++i) {
			int value = a[i];

			// Width 4 stores the high half first; width 1 packs two values per short, the even
			// byte index in the high byte, as readPoint expects.
			if (l2 == 4) {
				values[idx++] = (short) (value >> 16);
				values[idx] = (short) value;
			} else if (l2 == 2) {
				values[idx] = (short) value;
			} else {
				int num = dataOffset + (idx >> 1);
				values[num] = (short) (values[num] & 255 << ((idx & 1) << 3) | (value & 0xFF) << ((~idx & 1) << 3));
			}

			idx++;
		}
	}

	public final Envelope load(ObjectReader reader) {
		Envelope self = this;
		self.data = reader.readShorts(reader.readShort());
		return self;
	}

	/**
	 * Returns the last point whose position is not above target, assuming positions ascend, and
	 * caches it in slot 6. Before the first point it retries at the loop length, landing on the
	 * segment that wraps from the end, or returns -1 without a loop.
	 */
	private int findIndex(int target) {
		short[] values = this.data;

		// Try the cached point and the one after it first
		if (values[6] != -1) {
			short low = values[6];
			short high = low < values[0] - 1 ? (short) (low + 1) : (short) 0;

			// The cached point matches if target lies before the next point's position, or if it
			// is the last point.
			if (values[low + 7] <= target && (high == 0 || values[high + 7] > target)) {
				return low;
			}

			short up = high < values[0] - 1 ? (short) (high + 1) : (short) 0;

			if (values[high + 7] <= target && (up == 0 || values[up + 7] > target)) {
				values[6] = high;
				return high;
			}
		}

		int mid = values[0] >> 1;
		int hi = values[0] - 1;
		int lo = 0;

		while (hi != lo) {
			short v;

			if ((v = values[mid + 7]) < target) {
				lo = mid;
				int step = hi - lo >> 1;
				mid += step > 0 ? step : 1;
				continue;
			}

			if (v <= target) {
				values[6] = (short) mid;
				return mid;
			}

			int step = (hi = mid - 1) - lo >> 1;
			mid = hi - step;
		}

		if (lo == 0 && values[7] > target) {
			values[6] = -1;

			if (values[5] != 0 && values[5] != target) {
				return findIndex(values[5]);
			}
			return -1;
		}

		values[6] = (short) lo;
		return lo;
	}

	private void readPoint(int index, int[] target, int offset) {
		short[] values = this.data;
		short len = values[0];
		short type = values[2];
		short chs = values[1];
		int data_offset = len + 7;
		int pos = clampIndex(index) * type * chs;
		if (type > 1) {
			pos = (pos >> 1) + data_offset;
		}

		for (int i = 0; i < chs; ++i) {
			int sample;
			if (type == 4) {
				sample = values[pos++] << 16 | values[pos] & 0xFFFF;
			} else if (type == 2) {
				sample = values[pos];
			} else {
				sample = (byte) (values[data_offset + (pos >> 1)] >> ((~pos & 1) << 3));
			}
			pos++;
			target[i + offset] = sample;
		}
	}

	private int clampIndex(int offset) {
		Envelope self = this;
		short length = self.data[0];
		// With a loop, indices wrap (-1 to the last point, length to 0); otherwise they clamp to
		// the first or last point.
		if (offset < 0) {
			offset = self.data[5] != 0 ? (length - 1) : 0;
		} else if (offset >= length) {
			offset = self.data[5] != 0 ? 0 : (length - 1);
		}
		return offset;
	}
}
