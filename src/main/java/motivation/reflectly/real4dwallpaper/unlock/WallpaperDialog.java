package motivation.reflectly.real4dwallpaper.unlock;

import android.app.Activity;
import android.view.View;

import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;

/**
 * Asks the user to confirm spending diamonds on a wallpaper. Only the confirm button runs the
 * given listener, which does the spend and the unlock; cancel and back just close the dialog.
 */
public class WallpaperDialog {

    public static void show(Activity activity, int diamonds, View.OnClickListener confirm) {
        new AlertDialog(activity)
                .title("Unlock wallpaper")
                .message(String.format(Locale.ENGLISH, "Spend %d diamonds to unlock this wallpaper?", diamonds))
                .addNegativeButton(R.string.button_cancel, null)
                .addPositiveButton("Unlock", confirm)
                .show();
    }
}
