package motivation.reflectly.real4dwallpaper.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage behind base.AppPreference: one SharedPreferences file, "settings". Every value is kept
 * as a string that has gone through the SecureFactory (AESSecureFactory) on the way in and out.
 * init() must run before the first read or write (Real4dApplication.onCreate does it).
 */
public class Settings {

    private static final SecureFactory sSecureFactory = new AESSecureFactory();
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when nothing is stored under key.
     */
    public static String getString(String key, String defValue) {
        String value = sPreferences.getString(key, null);
        return value == null ? defValue : sSecureFactory.decode(value);
    }

    public static void putString(String key, String value) {
        sPreferences.edit().putString(key, sSecureFactory.encode(value)).apply();
    }

    /**
     * Turns a value into its stored form and back.
     */
    public interface SecureFactory {
        String encode(String value);

        String decode(String value);
    }
}
