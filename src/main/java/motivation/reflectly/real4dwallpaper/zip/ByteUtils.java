/*
 * Converts between byte arrays, integers and hex text, laying numbers out big-endian, first byte
 * most significant. Fixed widths come from the 8- or 4-byte form of l2b or i2b, trimmed or
 * left-padded by b2b, and b2i parses the hex text that b2s builds. All methods are static and keep
 * no state.
 */
package motivation.reflectly.real4dwallpaper.zip;

/**
 * 字节工具类
 *
 */
public class ByteUtils {
    /**
     * 低字节在前 高字节在后
     *
     * @param bytes bytes
     * @return 转换后值
     */
    public static long b2l(byte[] bytes) {
        // Each byte enters at the bottom, so earlier bytes end higher: {0x01, 0x02} gives 0x01,
        // then 0x0102, which is 258.
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The int literal widens to a long with all upper bits set, so the mask only clears
            // the low byte the shift already emptied; past eight bytes the earliest ones fall off
            // the top.
            result = result << 8 & 0xffffff00;
            result = result | bytes[i] & 0xff;
        }

        return result;
    }

    /**
     * 字符串
     *
     * @param bytes bytes
     * @return 转换后值
     */
    public static String b2s(byte[] bytes) {
        return b2s(bytes, "", false);
    }

    public static String b2xs(byte[] bytes) {
        return b2s(bytes, "0x", true);
    }

    /**
     * 字符串
     *
     * @param bytes bytes
     * @param fix   fix
     * @param space space
     * @return 转换后值
     */
    public static String b2s(byte[] bytes, String fix, boolean space) {
        String result = "";
        if (fix == null) {
            fix = "";
        }
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toHexString(bytes[i] & 0xff);
            if (str.length() == 1) {
                // Keeps two digits per byte: 0x0A gives "a", then "0a".
                str = 0 + str;
            }
            // fix and the trailing space apply only when space is true, and toUpperCase covers
            // them too, so b2xs on {0x0A, 0xFF} gives "0X0A 0XFF ".
            if (space) {
                str = fix + str + " ";
            }

            result += str.toUpperCase();
        }
        return result;
    }

    /**
     * 转换long型为byte[]
     *
     * @param val 值
     * @return lone长整形数据转换为byte
     */
    public static byte[] l2b(long val) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // i = 0 shifts by 56, so the top byte comes first: 0x0102 gives six zero bytes, then
            // 0x01, 0x02.
            b[i] = (byte) (val >> 64 - (i + 1) * 8 & 0xFF);
        }
        return b;
    }

    public static byte[] l2b(long val, int byte_num) {
        return b2b(l2b(val), byte_num);
    }

    public static byte[] i2b(int val, int byte_num) {
        return b2b(i2b(val), byte_num);
    }

    public static byte[] toIndex(int n, int byte_num) {
        byte[] b = new byte[byte_num];
        String[] str = Integer.toHexString(n).split("");
        // Digits are right-aligned into byte_num * 2 places; negative positions read as "0", and
        // digits left of that window are skipped.
        int off = str.length - byte_num * 2;
        for (int i = 0; i < byte_num * 2; i += 2) {
            String hi = i + off >= 0 ? str[i + off] : "0";
            String lo = i + 1 + off >= 0 ? str[i + 1 + off] : "0";
            int j = Integer.valueOf(hi + lo, 16);
            b[i / 2] = Integer.valueOf(j).byteValue();
        }
        return b;
    }

    /**
     * Copies from the right end of both arrays: {0, 0, 0x12, 0x34} to width 2 gives {0x12, 0x34},
     * and to width 6 gains four leading zeros.
     */
    public static byte[] b2b(byte[] ba, int byte_num) {
        byte[] b = new byte[byte_num];
        int j = 1;
        while (j <= ba.length && (byte_num - j) >= 0) {
            b[byte_num - j] = ba[ba.length - j];
            j++;
        }
        return b;
    }

    /**
     * 高低字节顺序互换
     *
     * @param h2l 互换
     * @return 转换后值
     */
    public static byte[] h2l(byte[] h2l) {
        byte[] l2h = new byte[h2l.length];
        for (int i = 0; i < h2l.length; i++) {
            l2h[h2l.length - (i + 1)] = h2l[i];
        }
        return l2h;
    }

    /**
     * 字符串转byte[]
     *
     * @param byteStr byteStr
     * @return 字符串转换为byte
     */
    public static byte[] hex2b(String byteStr) {
        String[] strs = byteStr.split(" ");
        byte[] m = new byte[strs.length];
        for (int i = 0; i < strs.length; i++) {
            m[i] = (byte) Integer.parseInt(strs[i], 16);
        }
        return m;
    }

    public static byte[] s2b(String byteStr) {
        if (byteStr.toLowerCase().startsWith("0x")) {
            byteStr = byteStr.substring(2);
        }
        String[] strs = byteStr.split("");
        byte[] m = new byte[strs.length / 2];
        for (int i = 0; i < strs.length; i += 2) {
            m[i / 2] = (byte) Integer.parseInt(strs[i] + strs[i + 1], 16);
        }
        return m;
    }

    /**
     * 无符号 byte[] 转 int
     *
     * @param bytes bytes
     * @return 字节转整形
     */
    public static int b2i(byte[] bytes) {
        // Reads up to four bytes as unsigned hex, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1; an empty
        // array or a larger value throws NumberFormatException.
        return Integer.parseUnsignedInt(b2s(bytes), 16);
    }

    /**
     * 无符号 int 转 byte[]
     *
     * @param n 值
     * @return 整形转字节
     */
    public static byte[] i2b(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }
}
