package motivation.reflectly.real4dwallpaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

/**
 * Target of the callback that AppConfig.addShortAction hands to requestPinShortcut. The launcher
 * sends it only after the user has accepted the pinned shortcut, so it records the success and
 * then asks AppConfig for the next shortcut in its list.
 */
public class ShortcutAddCallbackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventSend.event("add_shortcut_success");
        AppConfig.addNext();
    }
}
