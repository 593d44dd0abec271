package motivation.reflectly.real4dwallpaper.utils;

import android.content.Context;
import android.text.TextUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;

/**
 * Shown by WallpaperManager when the live-wallpaper picker could not be opened: tells the user to
 * set the wallpaper from the system's wallpaper settings. The button closes the dialog; closing it
 * is what opens the system's Intent.ACTION_SET_WALLPAPER chooser (WallpaperManager's dismiss
 * listener), so the chooser opens once however the dialog is left.
 */
public class ChoiceWallpaperAppDialog extends AlertDialog {

    public ChoiceWallpaperAppDialog(Context context, Wallpaper wallpaper) {
        super(context);
        String appName = context.getString(R.string.app_name);
        String name = wallpaper.getName();
        title("Set wallpaper");
        message("The live wallpaper picker could not be opened. Set "
                + (TextUtils.isEmpty(name) ? "the wallpaper" : "\u201C" + name + "\u201D")
                + " from the system's wallpaper settings: choose \u201C" + appName
                + "\u201D in the list of live wallpapers.");
        addPositiveButton("Open wallpaper settings", null);
    }
}
