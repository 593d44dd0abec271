/*
 * Maps banner entries between org.json and Java objects, extending WallpaperFeedAd and overriding
 * its toJsonObject. Both fromJsonArray overloads turn each array element into a BannerInfo,
 * parsing an optional nested wallpaper through Wallpaper.fromJson, and toJsonObject writes the
 * same keys back. sn is only set and read through its accessors: neither parsing nor toJsonObject
 * touches it.
 */
package motivation.reflectly.real4dwallpaper.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerInfo extends WallpaperFeedAd {
    private String id;
    private String url;
    private int isAd;
    private String title;
    private String titleEn;
    private Wallpaper wallpaper;
    private int sn;

    /**
     * Text that is not a JSON array yields an empty list, and elements that are not objects are
     * skipped. Missing keys fall back to org.json defaults: empty strings for the text fields and
     * 0 for isAd.
     */
    public static List<BannerInfo> fromJsonArray(String json) {
        List<BannerInfo> listBanner = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonInfo = jsonArray.optJSONObject(i);
                if (jsonInfo == null) {
                    continue;
                }
                BannerInfo bannerInfo = new BannerInfo();
                bannerInfo.setId(jsonInfo.optString("id"));
                bannerInfo.setUrl(jsonInfo.optString("url"));
                // isAd is read as an int, so a missing or non-numeric value becomes 0.
                bannerInfo.setIsAd(jsonInfo.optInt("isAd"));
                bannerInfo.setTitle(jsonInfo.optString("title"));
                bannerInfo.setTitleEn(jsonInfo.optString("titleEn"));
                JSONObject jsonWallpaper = jsonInfo.optJSONObject("wallpaper");
                if (jsonWallpaper != null) {
                    bannerInfo.setWallpaper(Wallpaper.fromJson(jsonWallpaper));
                }
                listBanner.add(bannerInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listBanner;
    }

    /**
     * This overload does not skip non-object elements. A null from optJSONObject throws inside the
     * loop, the catch ends parsing, and only the banners built before that element are returned; a
     * null jsonArray gives an empty list the same way.
     */
    public static List<BannerInfo> fromJsonArray(JSONArray jsonArray) {
        List<BannerInfo> listBanner = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonInfo = jsonArray.optJSONObject(i);
                BannerInfo bannerInfo = new BannerInfo();
                bannerInfo.setId(jsonInfo.optString("id"));
                bannerInfo.setUrl(jsonInfo.optString("url"));
                bannerInfo.setIsAd(jsonInfo.optInt("isAd"));
                bannerInfo.setTitle(jsonInfo.optString("title"));
                bannerInfo.setTitleEn(jsonInfo.optString("titleEn"));
                JSONObject jsonWallpaper = jsonInfo.optJSONObject("wallpaper");
                if (jsonWallpaper != null) {
                    bannerInfo.setWallpaper(Wallpaper.fromJson(jsonWallpaper));
                }
                listBanner.add(bannerInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listBanner;
    }

    /**
     * A null id, url, title or titleEn leaves that key out, since org.json's put with a null value
     * removes the mapping. The wallpaper key is written only when a wallpaper is set.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("url", url);
            jsonObject.put("isAd", isAd);
            jsonObject.put("title", title);
            jsonObject.put("titleEn", titleEn);
            if (wallpaper != null) {
                jsonObject.put("wallpaper", wallpaper.toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setIsAd(int isAd) {
        this.isAd = isAd;
    }

    public int getIsAd() {
        return isAd;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public Wallpaper getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getSn() {
        return sn;
    }

    @Override
    public String toString() {
        return "BannerInfo{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", isAd=" + isAd +
                ", title='" + title + '\'' +
                ", titleEn='" + titleEn + '\'' +
                ", wallpaper=" + wallpaper +
                ", sn=" + sn +
                '}';
    }
}
