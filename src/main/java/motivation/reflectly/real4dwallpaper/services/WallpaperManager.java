/*
 * Applies a chosen wallpaper through the system live-wallpaper picker, persists the current
 * wallpaper as JSON with a running count, and resolves which wallpaper an engine should draw.
 * startPreview leads to startPreviewSingle. That method marks the wallpaper as the service's
 * preview, shows a loading dialog when it can, and asks AppWallpaperService for the status of the
 * matching service class. On a true status it stores the wallpaper and broadcasts
 * ACTION_UPDATE_WALLPAPER, then opens the picker. WallpaperUpdateReceiver turns both update
 * broadcasts into EventBus events.
 */
package motivation.reflectly.real4dwallpaper.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.event.WallpaperUpdateEvent;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.utils.ChoiceWallpaperAppDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperManager {
    //是否使用单个engine
    private static boolean isSingleEngine = true;
    /**
     * Read once from preferences when the class loads; setCurrentWallpaper increments it and
     * writes it back.
     */
    public static int setWallpaperCount = AppPreference.intValue("setWallpaperCount", 0);
    /**
     * While this is true, startPreviewSingle opens the system picker even when the service reports
     * a true status.
     */
    private static boolean alwaysGotoPreview = true;
    public static String ACTION_UPDATE_WALLPAPER = "update_wallpaper";
    public static String ACTION_UPDATE_SETTING = "update_settings";
    /**
     * Wallpaper used by preview engines and as the fallback when nothing is stored; this class
     * only reads it.
     */
    static Wallpaper tempWallpaper;

    /**
     * Refuses wallpapers that are not downloaded, showing a toast. The service class comes from
     * AppWallpaperService.getServiceClass for this wallpaper, and the same class is named to the
     * picker.
     */
    private static void startPreviewSingle(final Wallpaper wallpaper) {
        if (!wallpaper.isDownloaded()) {
            Real4dToast.toast(R.string.preview_string_21);
            return;
        }
        // Stays null when the top activity is not an AppBaseActivity, so no dialog is shown or
        // dismissed in that case.
        LoadingDialog finalLoadingDialog = null;
        Activity topActivity = ActivityManager.getManager().getTopActivity();
        if (topActivity instanceof AppBaseActivity){
            final LoadingDialog loadingDialog = new LoadingDialog(topActivity);
            finalLoadingDialog = loadingDialog;
            loadingDialog.setMessage("Preparing...");
            loadingDialog.show();
            ((AppBaseActivity) topActivity).pauseTask = new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1600);
                }
            };
            // Back from the system picker, the set-wallpaper task pays if the wallpaper was set.
            ((AppBaseActivity) topActivity).resumeTask = RewardInfo::checkSetWallpaperReward;
        }
        EventSend.event("Apply_" + wallpaper.getEventResourceId());
        AppWallpaperService.setPreviewWallpaper(wallpaper);
        Class<? extends AppWallpaperService> serviceClass = AppWallpaperService.getServiceClass(Real4dApplication.current(), wallpaper);
        // Copied into a second variable because the anonymous callback needs an effectively final
        // reference.
        LoadingDialog finalLoadingDialog1 = finalLoadingDialog;
        AppWallpaperService.loadServiceStatus(Real4dApplication.current(), serviceClass, new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(final Exception e, final Boolean result) {
                try {
                    // A null result fails to unbox here with a NullPointerException and takes the
                    // catch path, as does a failing startActivity.
                    if (result && !alwaysGotoPreview) {
                        AppWallpaperService.setCurrentWallpaper(wallpaper);
                        // WallpaperUpdateReceiver turns this broadcast into a WallpaperUpdateEvent
                        // on EventBus.
                        Real4dApplication.current().sendBroadcast(new Intent(ACTION_UPDATE_WALLPAPER));
                        Real4dToast.toast(R.string.preview_string_2);
                        if (finalLoadingDialog1 != null) {
                            finalLoadingDialog1.dismiss();
                        }
                    } else {
                        if (result) {
                            AppWallpaperService.setCurrentWallpaper(wallpaper);
                            Real4dApplication.current().sendBroadcast(new Intent(ACTION_UPDATE_WALLPAPER));
                        }
                        // Asks the system live-wallpaper picker to preselect this app's service
                        // class.
                        final Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(Real4dApplication.current(), serviceClass));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Context activity = ActivityManager.getManager().getTopActivity();
                        // Falls back to the application context when no activity is on top; the
                        // NEW_TASK flag set above lets that start succeed.
                        if (activity == null) {
                            activity = Real4dApplication.current();
                        }
                        activity.startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    //noinspection ConstantConditions
                    final Context topActivity = ActivityManager.getManager().getTopActivity();
                    if (topActivity == null) {
                        return;
                    }
                    // If the picker could not be opened, a dialog about the wallpaper is shown.
                    // Closing it opens a chooser for apps that handle ACTION_SET_WALLPAPER.
                    final ChoiceWallpaperAppDialog dialog = new ChoiceWallpaperAppDialog(topActivity, wallpaper);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            final Intent galleryIntent = Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), "Select " + Real4dApplication.current().getString(R.string.app_name));
                            galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (topActivity != null)
                                topActivity.startActivity(galleryIntent);
                        }
                    });
                }
            }
        });
    }

    public static void startPreview(Wallpaper wallpaper) {
        // isSingleEngine is true, so calls go to startPreviewSingle, which makes its own download
        // check.
        if (isSingleEngine) {
            startPreviewSingle(wallpaper);
        } else if(!wallpaper.isDownloaded()) {
            Real4dToast.toast(R.string.preview_string_21);
        }
    }

    /**
     * Increments the counter and saves it, along with the wallpaper's JSON under
     * "current_wallpaper", the key that getCurrentWallpaper reads back.
     */
    public static void setCurrentWallpaper(Wallpaper wallpaper) {
        setWallpaperCount++;
        AppPreference.putInt("setWallpaperCount", setWallpaperCount);
        AppPreference.putString("current_wallpaper", wallpaper.toJsonObject().toString());
    }

    /**
     * Preview engines get tempWallpaper whenever it is set. Otherwise the stored JSON wins. With
     * nothing stored, tempWallpaper is saved as current, which bumps the counter, and is returned,
     * possibly as null. JSON that JSONObject rejects yields null.
     */
    public static Wallpaper getCurrentWallpaper(WallpaperService.Engine engine) {
        Wallpaper wallpaper = null;
        if (engine != null && engine.isPreview() && tempWallpaper != null) {
            wallpaper = tempWallpaper;
        } else {
            String json = AppPreference.stringValue("current_wallpaper", null);
            try {
                if (TextUtils.isEmpty(json)) {
                    if (tempWallpaper != null) {
                        setCurrentWallpaper(tempWallpaper);
                    }
                    wallpaper = tempWallpaper;
                } else {
                    wallpaper = Wallpaper.fromJson(new JSONObject(json));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wallpaper;
    }

    public static class WallpaperUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the two actions to their EventBus events; any other action is ignored.
            if (TextUtils.equals(WallpaperManager.ACTION_UPDATE_WALLPAPER, intent.getAction())) {
                EventBus.getDefault().post(new WallpaperUpdateEvent());
            } else if (TextUtils.equals(WallpaperManager.ACTION_UPDATE_SETTING, intent.getAction())) {
                EventBus.getDefault().post(new WallpaperSettings.UpdateEvent());
            }
        }
    }
}
