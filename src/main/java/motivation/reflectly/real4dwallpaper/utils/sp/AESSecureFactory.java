/*
 * Implements Settings.SecureFactory; decode and encode both return null for null and otherwise
 * hand back the input string unchanged, without reading SEEDS or iv.
 */
package motivation.reflectly.real4dwallpaper.utils.sp;

final class AESSecureFactory implements Settings.SecureFactory {

    private static final String SEEDS = "YOUR_SEED_HERE";

    private final byte[] iv = new byte[]{0x77, 0x56, 0x58, 0x39, 0x4d, 0x2a, 0x28, 0x2b};

    @Override
    public String decode(String value) {
        if (value == null) {
            return null;
        }
        return value;
    }

    @Override
    public String encode(String value) {
        if (value == null) {
            return null;
        }
        return value;
    }
}
