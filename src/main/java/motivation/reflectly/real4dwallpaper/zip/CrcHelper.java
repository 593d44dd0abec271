/*
 * Reverses the low valueLength bits of value, dropping higher ones: 0b0011 with length 4 gives
 * 0b1100.
 */
package motivation.reflectly.real4dwallpaper.zip;

public class CrcHelper {
    static long ReverseBits(long value, int valueLength) {
        long newValue = 0;

        for (int i = valueLength - 1; i >= 0; i--) {
            newValue |= (value & 1) << i;
            value >>= 1;
        }

        return newValue;
    }
}
