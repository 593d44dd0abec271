/*
 * Keeps per-user flags, counters and remotely tunable values in AppPreference through one shared
 * instance returned by share(). Most getters read a key with a fixed default, and each setter
 * writes the same key, so values survive restarts. The price and VIP JSON objects are also cached
 * in fields: their update methods write both the preference and the field, and their getters parse
 * the stored text only while the field is still null.
 */
package motivation.reflectly.real4dwallpaper.base;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import motivation.reflectly.real4dwallpaper.view.RewardArcView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    private static UserData userData = new UserData();
    private JSONObject wallpaperPrice;
    private JSONObject wallpaperVip;

    private UserData() {
    }

    public static UserData share() {
        return userData;
    }

    /**
     * The id is created once. On the first call, or whenever the stored value is empty, a random
     * UUID with its hyphens removed (32 hex characters) is saved and reused after that.
     */
    public String getUserId() {
        String userId = AppPreference.stringValue("userId", null);
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();
            userId = userId.replace("-", "");
            AppPreference.putString("userId", userId);
        }
        return userId;
    }

    /**
     * 是否默认完成引导设置壁纸
     */
    public boolean isGuidedSetWallpaper() {
        // When no guide was requested (the default), the guide counts as done; only after
        // setNeedGuideSetWallpaper(true) does the result depend on setGuidedSetWallpaper.
        if (!AppPreference.booleanValue("needGuidedSetWallpaper", false)) {
            return true;
        }
        return AppPreference.booleanValue("isGuidedSetWallpaper", false);
    }

    /**
     * 是否需要显示引导设置壁纸
     */
    public void setNeedGuideSetWallpaper(boolean need) {
        AppPreference.putBoolean("needGuidedSetWallpaper", need);
    }

    /**
     * 完成引导设置
     */
    public void setGuidedSetWallpaper(boolean need) {
        AppPreference.putBoolean("isGuidedSetWallpaper", need);
    }

    public void setNeedGuide(boolean guide) {
        AppPreference.putBoolean("needGuide", guide);
    }

    public boolean needGuide() {
        return AppPreference.booleanValue("needGuide", true);
    }

    /**
     * Marks today by writing true under set_wallpaper_ followed by the current day as yyyyMMdd.
     * toDaySetWallpaper builds the same key, so it reads false again once the date changes.
     */
    public void updateSetWallpaperAction() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String key = String.format(Locale.ENGLISH, "set_wallpaper_%s", sdf.format(System.currentTimeMillis()));
        AppPreference.putBoolean(key, true);
    }

    public boolean toDaySetWallpaper() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String key = String.format(Locale.ENGLISH, "set_wallpaper_%s", sdf.format(System.currentTimeMillis()));
        return AppPreference.booleanValue(key, false);
    }

    /**
     * 按钮价格设置
     */
    public void updateWallpaperPrice(JSONObject jsonPrice) {
        wallpaperPrice = jsonPrice;
        AppPreference.putString("wallpaperPrice", jsonPrice.toString());
    }

    /**
     * Vip按钮设置
     */
    public void updateWallpaperVip(JSONObject jsonVip) {
        // jsonVip must not be null, because its text is stored before the cached field is
        // replaced.
        JSONObject oldJsonVip = getWallpaperVip();
        if (null != oldJsonVip) {
            oldJsonVip.toString();
        }
        AppPreference.putString("wallpaperVip", jsonVip.toString());
        wallpaperVip = jsonVip;
    }

    public JSONObject getWallpaperVip() {
        // Parsed lazily from the stored text. If nothing is stored or the text is not valid JSON,
        // the field stays null, null is returned, and the next call tries again.
        if (wallpaperVip == null) {
            String strVip = AppPreference.stringValue("wallpaperVip", null);
            if (strVip != null) {
                try {
                    wallpaperVip = new JSONObject(strVip);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return wallpaperVip;
    }

    /**
     * Looks up the key mode_<mode> in the price object: with a stored {"mode_2":30}, mode 2 gives
     * 30 and mode 5 gives -3. -3 is also returned when nothing is stored (the default text {} has
     * no keys) or when the stored text fails to parse.
     */
    public int getWallpaperPrice(int mode) {
        if (wallpaperPrice == null) {
            String strPrice = AppPreference.stringValue("wallpaperPrice", "{}");
            try {
                wallpaperPrice = new JSONObject(strPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (wallpaperPrice != null) {
            String modeKey = String.format(Locale.ENGLISH, "mode_%d", mode);
            return wallpaperPrice.optInt(modeKey, -3);
        }
        return -3;
    }

    public int getAdLevel() {
        return AppPreference.intValue("adLevel", 1);
    }

    public void setAdLevel(int adLevel) {
        AppPreference.putInt("adLevel", adLevel);
    }

    public int getAdCache() {
        return AppPreference.intValue("adCache", 1);
    }

    public void setAdCache(int adCache) {
        AppPreference.putInt("adCache", adCache);
    }

    public int getInterInterval() {
        return AppPreference.intValue("interInterval", 20);
    }

    public void setInterInterval(int interInterval) {
        AppPreference.putInt("interInterval", interInterval);
    }

    public int getFeedAdInterval() {
        return AppPreference.intValue("feedAdInterval", 3);
    }

    public void setFeedAdInterval(int feedAdInterval) {
        AppPreference.putInt("feedAdInterval", feedAdInterval);
    }

    public int getListAdDelay() {
        return AppPreference.intValue("listAdDelay", 20);
    }

    public void setListAdDelay(int listAdDelay) {
        AppPreference.putInt("listAdDelay", listAdDelay);
    }

    public int getPreviewAdInterval() {
        return AppPreference.intValue("previewAdInterval", 2);
    }

    public void setPreviewAdInterval(int previewAdInterval) {
        AppPreference.putInt("previewAdInterval", previewAdInterval);
    }

    public int getPreviewInsertAd() {
        return AppPreference.intValue("previewInsertAd", 5);
    }

    public void setPreviewInsertAd(int previewInsertAd) {
        AppPreference.putInt("previewInsertAd", previewInsertAd);
    }

    /**
     * Reading and writing are separate steps: a stored 2 becomes 3, and with nothing stored the
     * default 0 becomes 1.
     */
    public void addFreeVipWallpaperCount() {
        AppPreference.putInt("freeVipWallpaperCount", getFreeVipWallpaperCount() + 1);
    }

    public int getFreeVipWallpaperCount() {
        return AppPreference.intValue("freeVipWallpaperCount", 0);
    }

    public void setFreeVipWallpaperMaxCount(int freeVipWallpaperMaxCount) {
        AppPreference.putInt("freeVipWallpaperMaxCount", freeVipWallpaperMaxCount);
    }

    public int getFreeVipWallpaperMaxCount() {
        return AppPreference.intValue("freeVipWallpaperMaxCount", 0);
    }

    public void setAdKeyword(String keyword) {
        AppPreference.putString("ad_keyword_app", keyword);
    }

    public String getAdKeyword() {
        return AppPreference.stringValue("ad_keyword_app", null);
    }

    public void setAdButton(String adButton) {
        AppPreference.putString("ad_button_l", adButton);
    }

    public String getAdButton() {
        return AppPreference.stringValue("ad_button_l", null);
    }

    public int getPayTryCount() {
        return AppPreference.intValue("payTryCount", 0);
    }

    public void setPayTryCount(int count) {
        AppPreference.putInt("payTryCount", count);
    }

    public int getPayCancelButton() {
        return AppPreference.intValue("payCancelButton", 0);
    }

    public void setPayCancelButton(int payCancelButton) {
        AppPreference.putInt("payCancelButton", payCancelButton);
    }


    /**
     * Plain value holder. type starts at 0, the same number TYPE_UPDATE holds, and TYPE_NEW is 1.
     */
    public static class DiamondUpdateEvent {

        public static int TYPE_UPDATE = 0;
        public static int TYPE_NEW = 1;

        public int type = 0;

        public int value = 0;

    }

    /**
     * A null reward writes null under ad_click_reward instead of JSON text, and getAdClickReward
     * treats that as no reward.
     */
    public void setAdClickRewardJson(JSONObject reward) {
        if (reward != null) {
            AppPreference.putString("ad_click_reward", reward.toString());
        } else {
            AppPreference.putString("ad_click_reward", null);
        }
    }

    /**
     * Returns null when nothing is stored, and also when parsing or Reward.fromJson throws, since
     * every exception is caught here.
     */
    public RewardArcView.Reward getAdClickReward() {
        String json = AppPreference.stringValue("ad_click_reward", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return RewardArcView.Reward.fromJson(Real4dApplication.current(), 0, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取A/B测试新老用户是否使用引导页
     */
    public int getABTestGuide() {
        // Defaults to 2 until setABTestGuide stores another value.
        return AppPreference.intValue("ABTestingWithGuide", 2);
    }

    /**
     * 设置A/B测试新老用户是否使用引导页
     */
    public void setABTestGuide(int abTestWithGuide) {
        AppPreference.putInt("ABTestingWithGuide", abTestWithGuide);
    }
}
