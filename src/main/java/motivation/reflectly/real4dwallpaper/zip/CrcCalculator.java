package motivation.reflectly.real4dwallpaper.zip;

/**
 * Table-driven CRC of any width from 1 to 64 bits, set up from AlgoParams. The table is built once
 * per calculator, so a calculator should be kept and reused.
 */
public class CrcCalculator {
    private final AlgoParams mParams;
    private final long[] mTable = new long[256];
    /** Mask of the CRC width, e.g. 0xFFFF for 16 bits. */
    private final long mMask;
    /**
     * A non-reflected CRC narrower than 8 bits is computed shifted up to 8 bits, so every table
     * step works on whole bytes. 0 for widths of 8 and more.
     */
    private final int mShift;

    public CrcCalculator(AlgoParams params) {
        mParams = params;
        mMask = mask(params.HashSize);
        mShift = params.HashSize < 8 ? 8 - params.HashSize : 0;
        createTable();
    }

    private static long mask(int width) {
        return width >= 64 ? 0xFFFFFFFFFFFFFFFFL : (1L << width) - 1;
    }

    private void createTable() {
        int width = mParams.HashSize;
        if (mParams.RefIn) {
            // Reflected: the register shifts right, so the polynomial is reflected too.
            long poly = CrcHelper.ReverseBits(mParams.Poly, width);
            for (int i = 0; i < 256; i++) {
                long r = i;
                for (int bit = 0; bit < 8; bit++) {
                    r = (r & 1) != 0 ? (r >>> 1) ^ poly : r >>> 1;
                }
                mTable[i] = r & mMask;
            }
        } else {
            // Normal: the byte enters at the top of the register, which shifts left.
            int regWidth = width + mShift;
            long top = 1L << (regWidth - 1);
            long poly = mParams.Poly << mShift;
            long regMask = mask(regWidth);
            for (int i = 0; i < 256; i++) {
                long r = ((long) i) << (regWidth - 8);
                for (int bit = 0; bit < 8; bit++) {
                    r = (r & top) != 0 ? (r << 1) ^ poly : r << 1;
                }
                mTable[i] = r & regMask;
            }
        }
    }

    /**
     * CRC of the whole array, e.g. 0xCBF43926 for "123456789" with the CRC-32 parameters.
     */
    public long Calc(byte[] data) {
        int width = mParams.HashSize;
        long crc;
        if (mParams.RefIn) {
            crc = CrcHelper.ReverseBits(mParams.Init, width);
            for (byte b : data) {
                crc = mTable[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
            }
            crc &= mMask;
        } else {
            int regWidth = width + mShift;
            long regMask = mask(regWidth);
            crc = (mParams.Init << mShift) & regMask;
            for (byte b : data) {
                crc = mTable[(int) (((crc >>> (regWidth - 8)) ^ b) & 0xFF)] ^ (crc << 8);
                crc &= regMask;
            }
            crc >>>= mShift;
        }
        // The register holds the reflected value exactly when the input was reflected.
        if (mParams.RefIn != mParams.RefOut) {
            crc = CrcHelper.ReverseBits(crc, width);
        }
        return (crc ^ mParams.XorOut) & mMask;
    }
}
