/*
 * Typed getters and setters over one string store: each put writes String.valueOf of the value and
 * each typed read parses it back, so a key should be read with the type it was written with.
 */
package motivation.reflectly.real4dwallpaper.base;

import motivation.reflectly.real4dwallpaper.utils.sp.Settings;

/**
 * App-wide typed key/value store. Values are kept as strings in utils.sp.Settings; a key that was
 * never written gives the default passed in.
 */
public class AppPreference {

    public static boolean booleanValue(String key, boolean defValue) {
        String value = Settings.getString(key, null);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
        // text reads as false instead of failing.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static int intValue(String key, int defValue) {
        String value = Settings.getString(key, null);
        // Stored text that is not a decimal int, such as "3.5" or a long beyond int range written
        // by putLong, makes parseInt throw NumberFormatException.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public static long longValue(String key, long defValue) {
        String value = Settings.getString(key, null);
        return value == null ? defValue : Long.parseLong(value);
    }

    public static String stringValue(String key, String defValue) {
        return Settings.getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        Settings.putString(key, String.valueOf(value));
    }

    public static void putInt(String key, int value) {
        Settings.putString(key, String.valueOf(value));
    }

    public static void putLong(String key, long value) {
        Settings.putString(key, String.valueOf(value));
    }

    public static void putString(String key, String value) {
        Settings.putString(key, value);
    }
}
