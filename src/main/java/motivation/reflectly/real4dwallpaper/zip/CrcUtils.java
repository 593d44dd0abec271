/*
 * Computes CRCs from fixed parameter sets, one static method per set, each delegating to a
 * CrcCalculator built once in a nested holder class. Java initialises that holder on the first
 * call to any of these methods, creating all seven calculators together. calcCrc32 instead builds
 * a fresh calculator per call for a caller's polynomial, and the two lfsr methods run 32
 * shift-register steps over an int, leftward and rightward.
 */
package motivation.reflectly.real4dwallpaper.zip;

/**
 * CRC 检验工具
 */
public class CrcUtils {

    /**
     * Check password
     */
    private static final AlgoParams crc16 = new AlgoParams("crc-16",
            16,
            0x0811,
            0x0, true, true,
            0x0, 0x0);
    /**
     * time1
     */
    private static final AlgoParams time1 = new AlgoParams("crc-time1-32",
            32,
            0x0FC22F87L,
            0x0, false, false,
            0x0, 0x0);
    /**
     * time2
     */
    private static final AlgoParams time2 = new AlgoParams("crc-time2-32",
            32,
            0xC3E887E1L,
            0x0, false, false,
            0x0, 0x0);
    /**
     * data
     */
    private static final AlgoParams crc32_1 = new AlgoParams("crc-32-1",
            32,
            0x100D4E63L,
            0x0, false, true,
            0x0, 0x0);

    private static final AlgoParams crc32_2 = new AlgoParams("crc-32-2",
            32,
            0x8CE56011L,
            0x0, false, true,
            0x0, 0x0);

    /**
     * sinit_1 and sinit_2 are built from identical arguments, even the name string, and differ
     * from crc32_2 only in the sixth one.
     */
    private static final AlgoParams sinit_1 = new AlgoParams("crc-32-2",
            32,
            0x8CE56011L,
            0x0, false, false,
            0x0, 0x0);

    private static final AlgoParams sinit_2 = new AlgoParams("crc-32-2",
            32,
            0x8CE56011L,
            0x0, false, false,
            0x0, 0x0);

    private static class Crc16Singleton {
        static CrcCalculator endCrc = new CrcCalculator(crc16);
        static CrcCalculator time1Crc = new CrcCalculator(time1);
        static CrcCalculator time2Crc = new CrcCalculator(time2);
        static CrcCalculator data1Crc = new CrcCalculator(crc32_1);
        static CrcCalculator data2Crc = new CrcCalculator(crc32_2);
        static CrcCalculator sinit1Crc = new CrcCalculator(sinit_1);
        static CrcCalculator sinit2Crc = new CrcCalculator(sinit_2);
    }

    /**
     * Uses the same parameter values that ZipUtils.getPassword builds, so for the same bytes it
     * returns the CRC that password is derived from.
     */
    public static Long calcCrc16(byte[] bs) {
        return Crc16Singleton.endCrc.Calc(bs);
    }

    public static Long timestamp1(byte[] bs) {
        return Crc16Singleton.time1Crc.Calc(bs);
    }

    public static Long data1(byte[] bs) {
        return Crc16Singleton.data1Crc.Calc(bs);
    }

    public static Long timestamp2(byte[] bs) {
        return Crc16Singleton.time2Crc.Calc(bs);
    }

    public static Long data2(byte[] bs) {
        return Crc16Singleton.data2Crc.Calc(bs);
    }

    public static Long sinit1(byte[] bs) {
        return Crc16Singleton.sinit1Crc.Calc(bs);
    }

    public static Long sinit2(byte[] bs) {
        return Crc16Singleton.sinit2Crc.Calc(bs);
    }

    public static String calcCrc32(byte[] bs, Long poly) {
        AlgoParams algoParams = new AlgoParams("crc-time2-32",
                32,
                poly,
                0x0, false, false,
                0x0, 0x0);

        // toHexString drops leading zeros, so the length varies: a result of 0xABCD comes out as
        // "abcd", not "0000abcd".
        return Long.toHexString(new CrcCalculator(algoParams).Calc(bs)).toLowerCase();
    }


    public static int lfsrLeft(int index, int value, int poly) {
        // index and value are XORed before the steps; each step doubles, wrapping in int, and XORs
        // poly when the top bit was set, so index ^ value = 1 returns poly after 32 steps.
        int lsfr = index ^ value;
        // calculate the next value 32 times to get the result
        for (int i = 0; i < 32; i++) {
            if (lsfr >= 0) { // same as testing the MSB bit in LSFR
                lsfr = lsfr * 2; // LSFR <- LSFR * X
            } else {
                lsfr = (lsfr * 2) ^ poly; // LSFR <- LSFR * X + polynomial
            }
        }
        return lsfr;
    }

    public static int lfsrRight(int index, int value, int poly) {
        // Here index is XORed only after the steps, so a value of 0, which stays 0 throughout,
        // returns index unchanged.
        int lfsr = value;
        // calculate the next value 32 times to get the result
        for (int i = 0; i < 32; i++) {
            // testing the LSB bit in LFSR
            if ((lfsr & 1) > 0) {
                // XOR with the polynomial, shift right 1 bit and set the MSB
                lfsr = ((lfsr ^ poly) >> 1) & 0x7FFFFFFF | 0x80000000;
            } else {
                // Masking after >> clears the copied sign bit, so the shift behaves as unsigned.
                lfsr = (lfsr >> 1) & 0x7FFFFFFF;
            }
        }
        return index ^ lfsr;
    }

}
