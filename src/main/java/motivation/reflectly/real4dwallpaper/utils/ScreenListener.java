/*
 * Wraps one BroadcastReceiver registered in code. begin stores the listener and registers for
 * screen-on, screen-off and user-present broadcasts, and each one is forwarded to the matching
 * ScreenStateListener method on the thread that delivers the broadcast (the main thread by
 * default). isScreenOn reads PowerManager directly and works without begin. unregisterListener
 * must follow begin, because unregistering a receiver that is not registered throws
 * IllegalArgumentException.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Tells a listener when the screen goes on or off and when the user unlocks (user present), and
 * answers whether the screen is on now.
 */
public class ScreenListener {

    private final Context mContext;
    private final PowerManager mPowerManager;
    private final ScreenBroadcastReceiver mReceiver = new ScreenBroadcastReceiver();
    private ScreenStateListener mListener;

    public ScreenListener(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Starts listening. Call unregisterListener() to stop.
     */
    public void begin(ScreenStateListener listener) {
        // The listener must be non-null, since onReceive calls it without a check.
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen-on and screen-off are delivered only to receivers registered in code, not to ones
        // declared in the manifest, so registration has to happen here.
        mContext.registerReceiver(mReceiver, filter);
    }

    public boolean isScreenOn() {
        return mPowerManager.isInteractive();
    }

    public void unregisterListener() {
        mContext.unregisterReceiver(mReceiver);
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mListener.onUserPresent();
            }
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
