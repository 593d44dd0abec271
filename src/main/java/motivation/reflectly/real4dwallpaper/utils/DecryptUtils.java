package motivation.reflectly.real4dwallpaper.utils;

/**
 * AppConfig hands the downloaded app config here when it is not plain JSON (an encrypted config).
 * No decoder is written: the server here serves the config as plain JSON, and only plain JSON
 * configs are supported. decrypt() fails plainly, which AppConfig's handler catches, so an
 * encrypted config is skipped as unreadable.
 */
public class DecryptUtils {

    public static String decrypt(String content, String key) {
        throw new UnsupportedOperationException("encrypted app config is not supported; the server must serve plain JSON");
    }
}
