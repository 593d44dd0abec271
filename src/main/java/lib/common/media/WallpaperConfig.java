/*
 * Keeps the wallpaper engine's settings in one app-private SharedPreferences file, with static
 * fields mirroring the active scene, the preview scene and a set of registered callbacks. The
 * engine side polls the getters and fires the notifier methods, which pass string messages to
 * whichever callbacks the host app has registered. init must run before any other method that uses
 * the shared preferences field, except preloadApps and loadAppsConfig, which open the same file
 * themselves and loadAppsConfig also calls init. loadAppsConfig builds the app list as JSON,
 * either from a saved selection or by scanning installed launchable apps on a worker thread, and
 * saves the scan result.
 */
package lib.common.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.common.media.bean.AppInfo;
import lib.common.media.utils.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperConfig {
    public static String tempPreviewScenePath;
    public static String tempPreviewSceneName;
    /**
     * Set when the preview path or name was given as null; while set and no preview name or path
     * is held, currentScene and currentScenePath return null rather than falling back to the
     * committed scene.
     */
    private static boolean isDownloading = false;
    /**
     * Null until init runs; init uses it as its "already done" flag, so later init calls are
     * ignored.
     */
    private static SharedPreferences preferences;
    private static String sceneName;
    private static String scenePath;
    private static boolean isPreview = false;
    private static boolean showAdjust = false;
    private static ResultCallback commandCallback;
    private static ResultLoadCallback resultLoadCallback;
    private static ResultCallback loadSceneStateCallback;
    private static ResultCallback wallpaperUpdateCallback;

    /**
     * Loads the committed scene from preferences once; when themeButtonRes is positive it also
     * renders that drawable to theme_button.png in the files dir on a background thread and
     * records the path.
     */
    public static void init(final Context context, final int themeButtonRes) {
        if (preferences != null) {
            return;
        }
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sceneName = preferences.getString("scene_name", null);
        scenePath = preferences.getString("scene_path", null);

        if (themeButtonRes > 0) {
            new Thread() {
                @Override
                public void run() {
                    String filePath = context.getFilesDir().getAbsolutePath() + "/theme_button.png";
                    // The icon is written and its path saved only when the file is missing, so a
                    // later init call does not rewrite it.
                    if (!new File(filePath).exists()) {
                        BitmapUtils.saveIconBitmap(BitmapUtils.drawableToBitmap(context.getResources().getDrawable(themeButtonRes)), filePath);
                        preferences.edit().putString("theme_button_path", filePath).apply();
                    }
                }
            }.start();
        }
    }

    public static void setCommandCallback(ResultCallback commandCallback) {
        WallpaperConfig.commandCallback = commandCallback;
    }

    public static void setResultLoadCallback(ResultLoadCallback resultLoadCallback) {
        WallpaperConfig.resultLoadCallback = resultLoadCallback;
    }

    /**
     * Stores the preview both in memory, which currentScene reads, and in preferences, which
     * previewScene reads; passing null for either value switches the getters into the downloading
     * state.
     */
    public static void setCurrentPreviewScene(String scenePath, String sceneName) {
        WallpaperConfig.tempPreviewSceneName = sceneName;
        WallpaperConfig.tempPreviewScenePath = scenePath;
        preferences.edit().putString("preview_scene_path", scenePath).apply();
        preferences.edit().putString("preview_scene_name", sceneName).apply();
        if (WallpaperConfig.tempPreviewScenePath == null || WallpaperConfig.tempPreviewSceneName == null) {
            isDownloading = true;
        } else {
            isDownloading = false;
        }
    }

    public static long getLastPreviewTime() {
        // With no stored time the current time is returned, so on a first call the time elapsed
        // since the last preview comes out as zero.
        return preferences.getLong("preview_time", System.currentTimeMillis());
    }

    public static void setLastPreviewTime(long time) {
        preferences.edit().putLong("preview_time", time).apply();
    }

    /**
     * Does not clear the preview fields, so currentScene keeps returning the preview name while
     * that name is non-empty.
     */
    public static void setCurrentScene(String scenePath, String sceneName) {
        WallpaperConfig.sceneName = sceneName;
        WallpaperConfig.scenePath = scenePath;
        preferences.edit().putString("scene_path", scenePath).apply();
        preferences.edit().putString("scene_name", sceneName).apply();
    }

    public static void setIsPreview(boolean isPreview) {
        WallpaperConfig.isPreview = isPreview;
    }

    public static boolean isPreview() {
        return WallpaperConfig.isPreview;
    }

    public static void setShowAdjust(boolean show) {
        WallpaperConfig.showAdjust = show;
    }

    public static boolean showAdjust() {
        return WallpaperConfig.showAdjust;
    }

    /**
     * The answer comes from the load callback under the key "isLockScreen"; parseBoolean gives
     * true only for "true" in any case, so null, other text, an exception or no callback all yield
     * false.
     */
    public static boolean isLockScreen(){

        if (resultLoadCallback != null) {
            try {
                return Boolean.parseBoolean(resultLoadCallback.getResult("isLockScreen"));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends the fixed command string; does nothing when no command callback is registered.
     */
    public static void onClickDeskThemeButton() {
        if (commandCallback != null) {
            commandCallback.onResult("onClickDeskThemeButton");
        }
    }

    public static void setShowThemeButton(boolean showThemeButton) {
        preferences.edit().putBoolean("showThemeButton", showThemeButton).apply();
    }

    /**
     * 是否显示主题按钮。
     */
    public static boolean showThemeButton() {
        // Defaults to showing the button when nothing has been saved.
        return preferences.getBoolean("showThemeButton", true);
    }

    public static String getThemeButton() {
        // Empty until init's background thread has saved the icon, and stays empty if init was
        // first called with a non-positive resource.
        return preferences.getString("theme_button_path", "");
    }

    public static int getButtonWidth() {
        // 60 dp turned into pixels with the system density; at density 2.0 this gives 120.
        return (int) (60 * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getButtonHeight() {
        // Height is derived from width by that ratio: 120 / 0.585443 ≈ 204.97, truncated to 204.
        return (int) (getButtonWidth() / 0.585443f);
    }

    public static int getButtonTopPadding() {
        // 68% of the screen height, e.g. 1920 px gives 1305.
        return (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.68f);
    }

    public static int getButtonLeftPadding() {
        // 80% of the screen width, e.g. 1080 px gives 864.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
    }

    public static String previewScene() {
        // Reads the persisted preview, unlike currentScene, which reads the in-memory fields.
        return preferences.getString("preview_scene_name", null);
    }

    public static String previewScenePath() {
        return preferences.getString("preview_scene_path", null);
    }

    public static String currentScene() {
        // Order: a non-empty preview name wins; otherwise null while downloading; otherwise the
        // committed name. E.g. preview null, downloading → null; preview "" and not downloading →
        // committed scene.
        return !TextUtils.isEmpty(WallpaperConfig.tempPreviewSceneName) ? WallpaperConfig.tempPreviewSceneName : isDownloading ? null : sceneName;
    }

    public static String currentScenePath() {
        return !TextUtils.isEmpty(WallpaperConfig.tempPreviewScenePath) ? WallpaperConfig.tempPreviewScenePath : isDownloading ? null : scenePath;
    }

    public static void setLoadSceneStateCallback(ResultCallback loadSceneStateCallback) {
        WallpaperConfig.loadSceneStateCallback = loadSceneStateCallback;
    }

    public static void setLoadSceneState(int loadSceneState) {
        if (loadSceneStateCallback != null) {
            // The state reaches the callback as its decimal text, e.g. 3 becomes "3".
            loadSceneStateCallback.onResult(loadSceneState + "");
        }
    }

    public static boolean asyncLoadScene() {
        return true;
    }

    public static boolean isDebug(){
        return false;
    }

    public static float syncLoadSceneDelay() {
        return 0.1f;
    }

    /**
     * Replaces the whole saved 2D config with these values as one JSON object, read back by
     * getApps2dConfig; a JSON error is only logged and the partial object is still saved.
     */
    public static void setCurrent2dApps(String id, String backgroundFile, String backgroundColor, float size, float gravity, boolean clickOpenApp) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("bg_path", backgroundFile);
            object.put("backgroundColor", backgroundColor);
            object.put("size", size);
            object.put("gravity", gravity);
            object.put("clickOpenApp", clickOpenApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("_2d_apps", object.toString()).apply();
    }

    /**
     * Same layout as the 2D setter, saved under the 3D key and read by getApps3dConfig.
     */
    public static void setCurrent3dApps(String id, String backgroundFile, String backgroundColor, float size, float gravity, boolean clickOpenApp) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("bg_path", backgroundFile);
            object.put("backgroundColor", backgroundColor);
            object.put("size", size);
            object.put("gravity", gravity);
            object.put("clickOpenApp", clickOpenApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("_3d_apps", object.toString()).apply();
    }

    public static void setTargetFrameRate(int value) {
        preferences.edit().putInt("targetFrameRate", value).apply();
    }

    public static int targetFrameRate() {
        int value = preferences.getInt("targetFrameRate", -1);
        // Both an unset value and a stored 0 come back as -1; any other stored number is returned
        // as is.
        return value == 0 ? -1 : value;
    }

    /**
     * Returns the saved JSON text, or a default object built here; that default is not written
     * back to preferences.
     */
    public static String getApps2dConfig() {
        String config_2d = preferences.getString("_2d_apps", null);
        if (TextUtils.isEmpty(config_2d)) {
            JSONObject set2dAppsJson = new JSONObject();
            try {
                set2dAppsJson.put("id", "default");
                set2dAppsJson.put("bg_path", "");
                set2dAppsJson.put("backgroundColor", "");
                set2dAppsJson.put("size", 0.5);
                set2dAppsJson.put("gravity", 0.4000000059604645);
                set2dAppsJson.put("clickOpenApp", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            config_2d = set2dAppsJson.toString();
        }
        return config_2d;
    }

    public static String getApps3dConfig() {
        String config_3d = preferences.getString("_3d_apps", null);
        if (TextUtils.isEmpty(config_3d)) {
            JSONObject set3dAppsJson = new JSONObject();
            try {
                set3dAppsJson.put("id", "default");
                set3dAppsJson.put("bg_path", "");
                set3dAppsJson.put("backgroundColor", "");
                set3dAppsJson.put("size", 0.5);
                set3dAppsJson.put("gravity", 0.4000000059604645);
                set3dAppsJson.put("clickOpenApp", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            config_3d = set3dAppsJson.toString();
        }
        return config_3d;
    }

    private static void showToast(final Context context, final String text) {
        // Posting to the main looper lets worker threads such as the app scan raise a toast, since
        // Toast needs a thread with a Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setWallpaperUpdateCallback(ResultCallback callback) {
        System.out.println("设置场景切换监听 " + callback);
        WallpaperConfig.wallpaperUpdateCallback = callback;
    }

    /**
     * Tells the registered listener that the scene changed, passing an empty string; no-op when
     * none is set.
     */
    public static void notifyEngineUpdate() {
        System.out.println("通知更新场景 " + WallpaperConfig.wallpaperUpdateCallback);
        if (WallpaperConfig.wallpaperUpdateCallback != null) {
            wallpaperUpdateCallback.onResult("");
        }
    }

    /**
     * For each type, 0 (2D) and 1 (3D), starts a background app scan through loadAppsConfig with
     * no callback when no app selection has been saved yet.
     */
    public static void preloadApps(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        try {
            String config2d = WallpaperConfig.getApps2dConfig();
            JSONObject object2d = new JSONObject(config2d);
            JSONArray Apps = new JSONArray(preferences.getString(String.format(Locale.ENGLISH, "select_apps_%d", 0), "[]"));
            object2d.put("apps", Apps);
            if (Apps.length() == 0) {
                WallpaperConfig.loadAppsConfig(context, 0, null);
            }
            String config3d = WallpaperConfig.getApps3dConfig();
            JSONObject object3d = new JSONObject(config3d);
            JSONArray Apps3d = new JSONArray(preferences.getString(String.format(Locale.ENGLISH, "select_apps_%d", 1), "[]"));
            object3d.put("apps", Apps3d);
            if (Apps3d.length() == 0) {
                WallpaperConfig.loadAppsConfig(context, 1, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void loadAppsConfig(final Context context, final int type, final ResultCallback callback) {
        // Passing 0 skips the theme button work but makes sure the shared preferences field exists
        // before the getters below use it.
        init(context, 0);
        // Prepares SelectAppsDialog.Temp_Path, which the scan uses as the icon folder.
        SelectAppsDialog.initPath(context);
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);


        String config = type == 0 ? WallpaperConfig.getApps2dConfig() : WallpaperConfig.getApps3dConfig();
        try {
            // Guards against empty text, using an empty object instead.
            JSONObject object = new JSONObject(TextUtils.isEmpty(config) ? "{}" : config);
            final JSONArray Apps = new JSONArray(preferences.getString(String.format(Locale.ENGLISH, "select_apps_%d", type), "[]"));

            // Attaches the saved selection; in the else branch this is what the callback receives.
            object.put("apps", Apps);

            if (Apps.length() == 0) {
                // No saved selection yet: collect up to 20 launchable apps in the background
                new Thread() {
                    @Override
                    public void run() {
                        PackageManager packageManager = context.getPackageManager();
                        final List<AppInfo> arr = new ArrayList<>();
                        List<PackageInfo> packageinfos;
                        // A fresh array for the scan results, shadowing the empty outer one.
                        final JSONArray Apps = new JSONArray();
                        try {
                            packageinfos = packageManager.getInstalledPackages(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(context, "Failed to get the app, probably because you have too many apps currently installed");
                            try {
                                // On failure the query is retried once with GET_ACTIVITIES; if
                                // that fails too, the list becomes empty and an empty array is
                                // saved.
                                packageinfos = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                showToast(context, "Failed to get the app, probably because you have too many apps currently installed");
                                packageinfos = null;
                            }
                        }
                        if (packageinfos == null) {
                            packageinfos = new ArrayList<>();
                        }
                        // Each package is tested with a launcher intent limited to that package,
                        // so only packages with at least one launcher activity are added, in the
                        // order the package manager returns them.
                        for (int i = 0; i < packageinfos.size(); i++) {
                            PackageInfo packageinfo = packageinfos.get(i);
                            ActivityInfo[] activityinfos = packageinfo.activities;
                            Intent intent = new Intent();
                            intent.setPackage(packageinfo.packageName);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);

                            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                            if (list != null && list.size() > 0) {
                                String name = packageinfo.applicationInfo.loadLabel(packageManager).toString();
                                Bitmap bitmap = BitmapUtils.drawableToBitmap(packageinfo.applicationInfo.loadIcon(packageManager));
                                // The name depends only on the label's hash and the type, so two
                                // apps whose labels are equal share one icon file within a type.
                                String fileName = String.format(Locale.ENGLISH, "%d-%d.png", name.hashCode(), type);

                                BitmapUtils.saveIconBitmap(fileName, bitmap, SelectAppsDialog.Temp_Path, type == 1);

                                AppInfo appInfo = new AppInfo(name, packageinfo.packageName, SelectAppsDialog.Temp_Path + "/" + fileName);
                                arr.add(appInfo);
                                Apps.put(appInfo.toJson());
                                if (arr.size() >= 20) {
                                    break;
                                }
                            }
                        }
                        try {
                            // Swaps the outer object's apps array for the scan results before it
                            // is handed to the callback.
                            object.put("apps", Apps);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saving the list means later calls find a non-empty selection and reply
                        // at once without scanning.
                        preferences.edit().putString(String.format(Locale.ENGLISH, "select_apps_%d", type), Apps.toString()).apply();

                        // The callback runs on the main thread here, while in the else branch it
                        // runs on the caller's thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onResult(object.toString());
                            }
                        });
                    }
                }.start();
            } else {
                if (callback != null)
                    callback.onResult(object.toString());
            }
        } catch (JSONException e) {
            // A malformed saved config or app list ends here, and the callback is never called.
            e.printStackTrace();
        }
    }
}
