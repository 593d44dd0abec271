/*
 * Runs two startup tasks: it offers a home-screen shortcut once, and it fetches a remote JSON
 * config. The config comes as a default file and a per-country file, and it feeds ad, pricing,
 * purchase, reward and lottery settings into shared holders, may start a wallpaper database
 * download, and may show an update dialog. checkAppConfigWithCountry starts both downloads, and
 * each finished download posts onConfigEnd to the main thread so dependent components pick up the
 * values. Static state (currentAddIndex, retryCount, loadingCountries, updateDbing) gates repeats
 * within a process, while the preference keys requestedShortcuts, last_check_app and last_check_db
 * persist progress between launches.
 */
package motivation.reflectly.real4dwallpaper.main;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.applovin.sdk.AppLovinSdk;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.WallpaperFragment;
import motivation.reflectly.real4dwallpaper.diamond.LotteryDialog;
import motivation.reflectly.real4dwallpaper.http.BaseObserver;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.receiver.ShortcutAddCallbackReceiver;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.DecryptUtils;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.utils.IpQuery;
import motivation.reflectly.real4dwallpaper.zip.ZipUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and state, so it is used without creating instances.
 */
public class AppConfig {
    /**
     * Requests the launcher shortcut once per install. The requestedShortcuts flag is set right
     * after the request is issued, whether or not the user accepts it. If the app already has
     * dynamic shortcuts, or the foreground test fails, the flag stays false and a later call
     * checks again.
     */
    public static void addShortAction() {
        if (AppPreference.booleanValue("requestedShortcuts", false)) {
            return;
        }

        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(Real4dApplication.current());
        if (shortcuts == null || shortcuts.isEmpty()) {
            // Proceeds when isForeground is true or inResumeCountNotZero is false. addNext repeats
            // the same test, so a backgrounded app with resumed activities is skipped here and
            // retried on a later call.
            if (ActivityManager.getManager().isForeground() || !ActivityManager.getManager().inResumeCountNotZero()) {
                addNext();
                AppPreference.putBoolean("requestedShortcuts", true);
            }
        }
    }

    /**
     * Reports only that a request was issued, not that the launcher actually pinned the shortcut.
     */
    public static boolean isAddedShortAction() {
        return AppPreference.booleanValue("requestedShortcuts", false);
    }

    /**
     * Counts addNext calls that pass the foreground test and starts at -1. The first such call
     * brings it to 0 and is the only one that adds a shortcut, because later values skip the
     * branch. It lives in memory, so it starts over in each new process.
     */
    private static int currentAddIndex = -1;
    public static void addNext() {
        if (!ActivityManager.getManager().isForeground() && ActivityManager.getManager().inResumeCountNotZero()) {
            return;
        }
        Application application = Real4dApplication.current();
        currentAddIndex++;
        if (currentAddIndex == 0) {
            addShortAction(application, R.mipmap.ic_launcher, Real4dApplication.current().getString(R.string.wp_name_6), 1, MainActivity.class);
        }
    }

    /**
     * Builds a launcher shortcut from a drawable resource that opens the given activity with
     * tabCate in the targetTabIndex extra. On the pinned path the name is also the shortcut id, so
     * two calls with the same name describe the same shortcut.
     */
    public static void addShortAction(Context context, @DrawableRes int icon, String name, int tabCate, Class<? extends Activity> activity) {
        Drawable drawable = context.getResources().getDrawable(icon);
        // The bitmap is made once here and used by both API paths below.
        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);

        // 8.0+ requests a pinned shortcut
        if (Build.VERSION.SDK_INT >= 26) {
            // On launchers that cannot pin, nothing happens, and the legacy broadcast below is not
            // tried instead.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                Intent pinnedShortcutIntent = new Intent(context, activity);
                pinnedShortcutIntent.setAction(Intent.ACTION_VIEW);
                pinnedShortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                pinnedShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pinnedShortcutIntent.putExtra("targetTabIndex", tabCate);
                ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(context, name)
                        .setShortLabel(name)
                        .setActivity(new ComponentName(context, activity))
                        .setIcon(IconCompat.createWithBitmap(bitmap))
                        .setIntent(pinnedShortcutIntent)
                        .build();
                // ShortcutAddCallbackReceiver receives a broadcast once the launcher confirms the
                // pin. FLAG_IMMUTABLE satisfies the rule that every PendingIntent must declare its
                // mutability on API 31 and later.
                Intent pinnedShortcutCallbackIntent = new Intent(context, ShortcutAddCallbackReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo, successCallback.getIntentSender());
            }
        } else {
            // Below API 26 the legacy INSTALL_SHORTCUT broadcast carries the launch intent, icon
            // and label, and the launcher decides whether to honour it. The duplicate extra set to
            // false asks the launcher not to add a second copy.
            Intent addShortcutIntent = new Intent();
            addShortcutIntent.setAction(Intent.ACTION_VIEW);
            addShortcutIntent.setClassName(context.getPackageName(), activity.getName());
            addShortcutIntent.setComponent(new ComponentName(context.getPackageName(), activity.getName()));
            addShortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            addShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.putExtra("targetTabIndex", tabCate);

            Intent addShortcut = new Intent();
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, addShortcutIntent);
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            addShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addShortcut);
        }
    }


    /**
     * Runs the default config check first, then looks up the device's country and fetches its file
     * as well. The country code is lowercased, so an answer of "US" selects appInfo_us.json. A
     * failed lookup does nothing, which leaves only the default file checked.
     */
    public static void checkAppConfigWithCountry(Context context) {
        checkAppConfigUpdate(context, "", false);
        long lastCheckTime = AppPreference.longValue("last_check_app", 0L);
        // The country file is due whenever the default one is, past the time that one refreshes.
        boolean check = System.currentTimeMillis() - lastCheckTime > 60 * 60 * 1000;
        IpQuery.IpCountry(new BaseObserver<String>() {
            @Override
            public void onSuccess(String data) {
                checkAppConfigUpdate(context, "_" + data.toLowerCase(), check);
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {

            }
        });
    }

    /**
     * Shared across all files and all calls. Each onError adds one while the count is at most 5,
     * so six retries run in total per process.
     */
    private static int retryCount = 0;
    // One download at a time per file: the default ("") and a country's load side by side.
    private static final Set<String> loadingCountries = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Downloads appInfo<country>.json into the app's files directory and applies it, but only when
     * an hour has passed since last_check_app or init is true. country is "" for the default file
     * or "_xx" for a country. loadingCountries.add returns false while that same file is still in
     * flight, so a second call for it is dropped.
     */
    public static void checkAppConfigUpdate(Context context, final String country, final boolean init) {
        long lastCheckTime = AppPreference.longValue("last_check_app", 0L);
        if (System.currentTimeMillis() - lastCheckTime > 60 * 60 * 1000 || init) {
            if (loadingCountries.add(country)) {
                HttpRequestClient.downloadFile(AppImageLoader.getLoadUrl("appInfo" + country + ".json"), context.getFilesDir().getAbsolutePath() + "/appInfo" + country + ".json", new DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int percent) {

                    }

                    @Override
                    public void onFinish(String path) {
                        // Removed first so a later check can start even if the parsing below
                        // throws.
                        loadingCountries.remove(country);
                        try {
                            FileInputStream inputStream = new FileInputStream(path);
                            String conetent = FileUtil.stream2String(inputStream, "utf-8");
                            Logger.d(conetent);
                            JSONObject json;
                            // The file may be plain JSON or encrypted text. A parse failure falls
                            // back to DecryptUtils.decrypt. If that also fails, control lands in
                            // the outer catch, which skips every setting below, including the
                            // timestamp update.
                            try {
                                json = new JSONObject(conetent);
                            } catch (Exception e) {
                                String desDibtent = DecryptUtils.decrypt(conetent, "pojiesb!");
                                json = new JSONObject(desDibtent);
                            }
                            // The opt getters yield 0, false and an empty string when a key is
                            // absent. A file without lastVersion therefore never shows the update
                            // dialog.
                            int versionCode = json.optInt("lastVersion");
                            boolean force = json.optBoolean("force");
                            String url = json.optString("updateUrl");
                            String desc = json.optString("desc");
                            JSONObject dbJson = json.optJSONObject("db");
                            if (dbJson != null) {
                                String dbUrl = dbJson.optString("url");
                                int dbVersion = dbJson.optInt("version");
                                // The database is only ever replaced by a newer version. updateDb
                                // downloads in the background, so the rest of the parsing is not
                                // held up.
                                if (WallpaperDataManager.getCurrentDbVersion() < dbVersion) {
                                    updateDb(dbUrl, dbVersion);
                                }
                            }

                            JSONObject configJson = json.optJSONObject("config");
                            if (configJson != null) {
                                // For these guarded integer keys, -1 stands for absent, so a
                                // missing or negative value keeps the stored setting. Zero is a
                                // valid value and is applied.
                                int adLevel = configJson.optInt("adLevel", -1);
                                if (adLevel >= 0) {
                                    UserData.share().setAdLevel(adLevel);
                                }
                                int adCache = configJson.optInt("adCache", -1);
                                if (adCache >= 0) {
                                    UserData.share().setAdCache(adCache);
                                }
                                // needGuide defaults to 1, so a missing key turns the guide on
                                // rather than keeping the previous value.
                                int needGuide = configJson.optInt("needGuide", 1);
                                if (needGuide >= 0) {
                                    UserData.share().setNeedGuide(needGuide == 1);
                                }
                                int interInterval = configJson.optInt("interInterval", -1);
                                if (interInterval >= 0) {
                                    UserData.share().setInterInterval(interInterval);
                                }
                                int needGuideSet = configJson.optInt("needGuideSet", -1);
                                if (needGuideSet >= 0) {
                                    UserData.share().setNeedGuideSetWallpaper(needGuideSet == 1);
                                }
                                int previewAdInterval = configJson.optInt("previewAdInterval", -1);
                                if (previewAdInterval >= 0) {
                                    UserData.share().setPreviewAdInterval(previewAdInterval);
                                }
                                int previewInsertAd = configJson.optInt("previewInsertAd", -1);
                                if (previewInsertAd >= 0) {
                                    UserData.share().setPreviewInsertAd(previewInsertAd);
                                }
                                int feedAdInterval = configJson.optInt("feedAdInterval", -1);
                                if (feedAdInterval >= 0) {
                                    UserData.share().setFeedAdInterval(feedAdInterval);
                                }
                                int listAdDelay = configJson.optInt("listAdDelay", -1);
                                if (listAdDelay >= 0) {
                                    UserData.share().setListAdDelay(listAdDelay);
                                }
                                // Unlike the guarded keys, these are always written. A missing
                                // freeVipWallpaper, payTryCount or payCancelButton resets to 0,
                                // and a missing adKeyword or adButton becomes an empty string.
                                int freeVipWallpaperMaxCount = configJson.optInt("freeVipWallpaper", 0);
                                UserData.share().setFreeVipWallpaperMaxCount(freeVipWallpaperMaxCount);
                                String adKeyword = configJson.optString("adKeyword");
                                UserData.share().setAdKeyword(adKeyword);
                                String adButton = configJson.optString("adButton");
                                UserData.share().setAdButton(adButton);

                                int payTryCount = configJson.optInt("payTryCount", 0);
                                UserData.share().setPayTryCount(payTryCount);
                                int payCancelButton = configJson.optInt("payCancelButton", 0);
                                UserData.share().setPayCancelButton(payCancelButton);

                                // The click-reward object is stored only when present, so an
                                // absent key keeps the earlier one.
                                JSONObject adClickRewardJson = configJson.optJSONObject("adClickReward");
                                if (adClickRewardJson != null) {
                                    UserData.share().setAdClickRewardJson(adClickRewardJson);
                                }
                            }

                            // Diamond products are stored as JSON text, while tasks and lottery
                            // are handed over as parsed objects. Each part is applied only when
                            // its key is present.
                            JSONObject diamondJson = json.optJSONObject("diamond");
                            if (diamondJson != null) {
                                JSONArray diamondPurchaseJson = diamondJson.optJSONArray("products");
                                if (diamondPurchaseJson != null) {
                                    PurchaseRecordManager.setDiamondPurchaseJson(diamondPurchaseJson.toString());
                                }
                                JSONArray rewards = diamondJson.optJSONArray("tasks");
                                if (rewards != null) {
                                    RewardInfo.setRewardConfig(rewards);
                                }
                                JSONObject lottery = diamondJson.optJSONObject("lottery");
                                if (lottery != null) {
                                    LotteryDialog.setLotteryConfig(lottery);
                                }
                            }

                            JSONObject productsJson = json.optJSONObject("products");
                            if (productsJson != null) {
                                BusinessPayment.setProductJson(productsJson);
                            }


                            if (configJson != null) {
                                // The price and VIP objects are passed as they are, which means
                                // null when the key is absent.
                                JSONObject wallpapers = configJson.optJSONObject("wallpaperPrice");
                                UserData.share().updateWallpaperPrice(wallpapers);
                                JSONObject chargeWallpapers = configJson.optJSONObject("wallpaperVip");
                                UserData.share().updateWallpaperVip(chargeWallpapers);
                            }

                            // A fixed build number that the remote lastVersion is compared
                            // against. A lastVersion of 51 or more shows the dialog; 50 or less
                            // does not.
                            int currentVersionCode = 50;

                            if (currentVersionCode < versionCode) {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("current", String.valueOf(currentVersionCode));
                                data.put("last", String.valueOf(versionCode));
                                EventSend.event("show_app_update", data);
                                // show version dialog
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog dialog = new AlertDialog(ActivityManager.getManager().getTopActivity())
                                                .title(R.string.app_version_1)
                                                .message(desc)
                                                .addPositiveButton(R.string.app_version_2, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        EventSend.event("click_app_update");
                                                        Intent updateIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                        updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        // Uses the context passed to checkAppConfigUpdate.
                                                        // FLAG_ACTIVITY_NEW_TASK is needed when starting an
                                                        // activity from a non-activity context.
                                                        context.startActivity(updateIntent);
                                                    }
                                                });
                                        // When force is true, the dialog cannot be cancelled and
                                        // has no dismiss button, so updating is the only action
                                        // left.
                                        dialog.setCancelable(!force);
                                        if (!force) {
                                            dialog.addNegativeButton(R.string.app_version_3, null);
                                        }
                                        dialog.show();
                                    }
                                });
                            }

                            // Only a fully parsed file moves the hourly timer and notifies
                            // AppConfigUpdateEvent subscribers. This runs for country files too,
                            // so either file restarts the one-hour window.
                            AppPreference.putLong("last_check_app", System.currentTimeMillis());
                            EventBus.getDefault().post(new AppConfigUpdateEvent());
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                        // onConfigEnd runs after every finished download, whether or not parsing
                        // succeeded. With both a default and a country file, it can run twice per
                        // check.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onConfigEnd();
                            }
                        });
                    }

                    @Override
                    public void onError(String err) {
                        loadingCountries.remove(country);
                        // The delay grows with the count: the first retry waits 3 s and the sixth
                        // waits 18 s. The retry passes the same init, so with init false it is
                        // skipped if another file has refreshed last_check_app in the meantime.
                        if (retryCount <= 5) {
                            retryCount++;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkAppConfigUpdate(context, country, init);
                                }
                            }, retryCount * 3 * 1000);
                        }

                    }
                });
            }
        }
    }

    /**
     * Pushes the newly stored settings into the wallpaper preload, reward info, ad settings and ad
     * keywords. It is posted to the main looper from onFinish.
     */
    public static void onConfigEnd() {
        WallpaperFragment.preloadFirstWallpaper();
        RewardInfo.updateCurrentRewardInfo();
        TTADSettings.getAd().updateConfig();
        // keyword
        try {
            List<String> keywords = new ArrayList<>();
            String adKeyword = UserData.share().getAdKeyword();
            if (!TextUtils.isEmpty(adKeyword)) {
                // Full-width commas become ASCII commas before splitting, and empty pieces are
                // dropped. For example, "a，b,,c" yields the list [a, b, c]; spaces are not
                // trimmed.
                String newKeywords = adKeyword.replace("，", ",");
                String[] lists = newKeywords.split(",");
                for (String kw : lists) {
                    if (!TextUtils.isEmpty(kw)) {
                        keywords.add(kw);
                    }
                }
            }
            // An empty list is passed when adKeyword is blank. Any failure here is only printed,
            // so the other updates above still stand.
            AppLovinSdk.getInstance(Real4dApplication.current()).getTargetingData().setKeywords(keywords);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards against overlapping database downloads. It is set before the download and cleared on
     * error or when the unzip thread ends.
     */
    private static boolean updateDbing;
    private static void updateDb(String dbUrl, final int version) {
        if (updateDbing) {
            return;
        }
        Logger.d("update db " + dbUrl);
        updateDbing = true;
        // The zip path includes the version, so each version downloads to its own file.
        final String saveZip = WallpaperDataManager.getDbDir() + "/wallpaper.zip-" + version;
        HttpRequestClient.downloadFile(AppImageLoader.getLoadUrl(dbUrl), saveZip, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onFinish(String path) {
                // Unzipping runs on a new thread instead of the thread that delivers onFinish.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // Locking on MainActivity.class serialises installs. The version is
                            // checked again inside the lock, so a version that is already
                            // installed, or older than the current one, is not extracted again.
                            synchronized (MainActivity.class) {
                                if (WallpaperDataManager.getCurrentDbVersion() < version) {
                                    // The HHmmss suffix gives each extract its own directory. For
                                    // example, version 12 extracted at 14:05:09 goes to
                                    // wallpaper-12-140509.
                                    SimpleDateFormat dateFormat  = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
                                    String d = dateFormat .format(System.currentTimeMillis());
                                    String saveDir = WallpaperDataManager.getDbDir() + "/wallpaper-"+ version + "-" + d;
                                    FileUtil.createDir(saveDir);
                                    boolean res = ZipUtils.unZipFile(saveZip, saveDir, null);
                                    if (res) {
                                        File dir = new File(saveDir);
                                        File[] files = dir.listFiles();
                                        // The first regular file whose name contains wallpaper.db
                                        // becomes the active database, and last_check_db is
                                        // stamped. If no file matches, the current database stays
                                        // in place.
                                        for (File f : files) {
                                            if (f.isFile() && f.getName().contains("wallpaper.db")) {
                                                WallpaperDataManager.updateDbPath(f.getAbsolutePath(), version);
                                                AppPreference.putLong("last_check_db", System.currentTimeMillis());
                                                break;
                                            }
                                        }
                                    }
                                }
                                updateDbing = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        } finally {
                            // Clears the flag even when unzipping throws, so a later config check
                            // can try the download again.
                            updateDbing = false;
                        }
                    }
                }.start();
            }

            @Override
            public void onError(String err) {
                updateDbing = false;
                Logger.e("download db update fail " + err);
            }
        });
    }

    /**
     * Posted on the default EventBus after each config file is applied successfully. It carries no
     * data, so subscribers read the new values from the shared holders.
     */
    public static class AppConfigUpdateEvent {

    }
}
