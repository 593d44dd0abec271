package motivation.reflectly.real4dwallpaper.utils;

import android.widget.Toast;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

/**
 * Short toasts on the application context, so they need no activity.
 */
public class Real4dToast {

    public static void toast(int resId) {
        toast(Real4dApplication.current().getString(resId));
    }

    public static void toast(String message) {
        Toast.makeText(Real4dApplication.current(), message, Toast.LENGTH_SHORT).show();
    }
}
