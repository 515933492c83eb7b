/*
 * Samples a keyed curve that lives in one short array, with keys in ascending order and a row of
 * packed values for each key. interpolate wraps t into the loop length and finds the last key at
 * or before t. It reads that row, and when the flag is 1 it blends the row with the next one in
 * proportion to where t falls between the two keys. findSegment tries the cached segment and the
 * one after it before a binary search, and stores what it finds in the cache. dst receives
 * table[1] values.
 */
package app.engine;

/*
 * Table layout: [0] key count, [1] values per key, [2] bytes per value, [3] value shift,
 * [4] interpolation flag, [5] loop length, [6] cached segment, then the keys and the packed values.
 */
public final class PiecewiseCurve {
   private short[] table = null;
   /**
    * Shared by all instances: the current row goes in 0..3 and the next row in 4..7, so a key may
    * hold at most four values.
    */
   private static int[] scratch = new int[8];

   public static PiecewiseCurve cast(Object o) {
      return (PiecewiseCurve)o;
   }

   public final void interpolate(int t, int[] dst) {
      short dim = this.table[1];
      short loop = this.table[5];
      int[] buf = scratch;
      int seg;
      short left;
      int right;
      if (loop != 0) {
         // Java's % keeps the sign of t, so a negative t is moved up; e.g. loop 100 and t -30 give
         // 70.
         t %= loop;
         if (t < 0) {
            t += loop;
         }
      }

      // -1, meaning t is before the first key with no loop, is clamped to the first row by
      // readSegment.
      seg = this.findSegment(t);
      this.readSegment(seg, buf, 0);
      if (this.table[4] == 1) {
         // Past the last key, seg + 1 wraps to 0 when the curve loops and stays on the last key
         // otherwise.
         this.readSegment(seg + 1, buf, 4);
         int l = this.clampIndex(seg);
         int r = this.clampIndex(seg + 1);
         left = this.table[l + 7];
         right = this.table[r + 7];
         // l > r when the pair wraps around the end of a looping curve, so right and, if needed, t
         // move one loop later to keep left <= t <= right.
         if (l > r) {
            if (t < right) {
               t += loop;
            }

            right += loop;
         }

         // e.g. keys 10 and 20, values 0 and 100, t 13: sum is 7*0 + 3*100 = 300, half is 5, and
         // (300 + 5) / 10 gives 30.
         int denom = right - left;
         // Equal keys skip blending and keep the first row.
         if (denom != 0) {
            int half = MathUtil.abs(denom >> 1);

            for(int k = 0; k < dim; ++k) {
               int d = k + 4;
               int sum = (right - t) * buf[k] + (t - left) * buf[d];
               // rounds to the nearest value
               buf[k] = (sum + (sum < 0 ? -half : half)) / denom;
            }
         }
      }

      for(seg = 0; seg < dim; ++seg) {
         dst[seg] = buf[seg];
      }

   }

   public final void writeSegment(int seg, short cp, int[] value) {
      this.table[seg + 7] = cp;

      for(int k = 0; k < this.table[1]; ++k) {
         // The caller's value array is overwritten with the shifted results.
         int shifted = value[k] >> -this.table[3];
         value[k] = shifted;
      }

      short[] table = this.table;
      int base = table[0] + 7;
      short width = table[2];
      // For width 1, dst is a byte index into the packed area. For width 2 it becomes a table
      // index; e.g. dim 3 and seg 2 give 12, and 12 >> 1 is 6 past base.
      int dst = seg * (width * table[1]);
      if (width > 1) {
         dst = (dst >> 1) + base;
      }

      for(seg = 0; seg < this.table[1]; ++seg) {
         int val = value[seg];
         if (width == 2) {
            this.table[dst] = (short)val;
         } else {
            // two byte-sized values share one short
            int index = base + (dst >> 1);
            this.table[index] = (short)(this.table[index] & 255 << ((dst & 1) << 3) | (val & 255) << ((~dst & 1) << 3));
         }

         ++dst;
      }

   }

   public final PiecewiseCurve load(ObjectDecoder decoder) {
      this.table = decoder.readShortArray(decoder.readShortValue());
      return this;
   }

   /**
    * Returns the last key at or before t. When t is before the first key, it retries at the loop
    * length if there is one, and otherwise returns -1.
    */
   private int findSegment(int t) {
      short[] table = this.table;
      if (table[6] != -1) {
         short cached = table[6];
         // next wraps to 0 after the last key, and next == 0 then means the cached segment has no
         // upper bound.
         short next = cached < table[0] - 1 ? (short)(cached + 1) : 0;
         if (table[cached + 7] <= t && (next == 0 || table[next + 7] > t)) {
            return cached;
         }

         short afterNext = next < table[0] - 1 ? (short)(next + 1) : 0;
         if (table[next + 7] <= t && (afterNext == 0 || table[afterNext + 7] > t)) {
            table[6] = next;
            return next;
         }
      }

      // e.g. keys 0, 10, 20, 30 and t 25: key 20 < 25 sets low 2 and mid 3. Key 30 > 25 then sets
      // high 2, which ends the loop on segment 2.
      int mid = table[0] >> 1;
      int high = table[0] - 1;
      int low = 0;

      while(high != low) {
         short key = table[mid + 7];
         if (key < t) {
            low = mid;
            int step = high - low >> 1;
            mid += step > 0 ? step : 1;
            continue;
         }

         // An exact key match returns at once.
         if (key <= t) {
            table[6] = (short)mid;
            return mid;
         }

         high = mid - 1;
         int step = high - low >> 1;
         mid = high - step;
      }

      // Only low 0 with t before the first key lies outside every segment.
      if (low == 0 && table[7] > t) {
         table[6] = -1;
         if (table[5] != 0 && table[5] != t) {
            return this.findSegment(table[5]);
         } else {
            return -1;
         }
      } else {
         table[6] = (short)low;
         return low;
      }
   }

   private void readSegment(int seg, int[] out, int offset) {
      short[] table = this.table;
      int base = table[0] + 7;
      short width = table[2];
      short dim = table[1];
      int pos = this.clampIndex(seg) * width * dim;
      if (width > 1) {
         pos = (pos >> 1) + base;
      }

      for(int k = 0; k < dim; ++k) {
         short val;
         if (width == 2) {
            val = table[pos];
         } else {
            // One-byte values come back signed, from -128 to 127; even positions take the high
            // byte of a short and odd positions the low byte.
            val = (byte)(table[base + (pos >> 1)] >> ((~pos & 1) << 3));
         }

         ++pos;
         out[k + offset] = val;
      }

   }

   /**
    * Out-of-range indexes wrap when the curve loops and stick to the nearest end otherwise; e.g.
    * with 5 keys, 5 becomes 0 when looping and 4 when not.
    */
   private int clampIndex(int i) {
      short count = this.table[0];
      if (i < 0) {
         i = this.table[5] != 0 ? count - 1 : 0;
      } else if (i >= count) {
         i = this.table[5] != 0 ? 0 : count - 1;
      }

      return i;
   }
}
