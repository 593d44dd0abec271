/*
 * Holds a theme parsed from JSON with its wallpapers and writes it back to JSON under the same
 * field names. fromJsonArr parses a whole array through fromJson, which calls Wallpaper.fromJson
 * for each nested item. toJsonObject reverses this through Wallpaper.toJsonObject, so a parsed
 * theme can be serialized again in the same shape.
 */
package motivation.reflectly.real4dwallpaper.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeInfo {
    public String id;
    public String headline;
    public String subhead;
    public String headlineEn;
    public String subheadEn;
    public String imgSrc;
    /**
     * optInt yields 0 for missing fields, so fromJson never leaves these null.
     */
    public Integer number;
    public Integer isFree;
    public Boolean isFreeBool;

    /**
     * Stays null when the JSON has no wallpapers array; toJsonObject then writes an empty array in
     * its place.
     */
    private List<Wallpaper> wallpapers;

    /**
     * An unparseable string is logged and gives an empty list. Elements that are not objects
     * become null entries, because fromJson returns null for them.
     */
    public static List<ThemeInfo> fromJsonArr(String response) {
        List<ThemeInfo> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int pos = 0; pos < jsonArray.length(); pos++) {
                ThemeInfo find = fromJson(jsonArray.optJSONObject(pos));
                list.add(find);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Missing string fields come back as empty strings from optString, not null.
     */
    public static ThemeInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        ThemeInfo find = new ThemeInfo();
        find.id = jsonObject.optString("id");
        find.headline = jsonObject.optString("headline");
        find.subhead = jsonObject.optString("subhead");
        find.headlineEn = jsonObject.optString("headlineEn");
        find.subheadEn = jsonObject.optString("subheadEn");
        find.imgSrc = jsonObject.optString("imgSrc");

        find.number = jsonObject.optInt("number");
        find.isFree = jsonObject.optInt("isFree");
        find.isFreeBool = jsonObject.optBoolean("isFreeBool");

        JSONArray jsonArray = jsonObject.optJSONArray("wallpapers");
        if (jsonArray != null) {
            find.wallpapers = new ArrayList<>();
            for (int pos = 0; pos < jsonArray.length(); pos++) {
                // Elements that are not objects reach Wallpaper.fromJson as null.
                Wallpaper wallpaper = Wallpaper.fromJson(jsonArray.optJSONObject(pos));
                find.wallpapers.add(wallpaper);
            }
        }

        return find;
    }

    /**
     * A JSONException from put is logged and the partly filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("headline", headline);
            jsonObject.put("subhead", subhead);
            jsonObject.put("headlineEn", headlineEn);
            jsonObject.put("subheadEn", subheadEn);
            jsonObject.put("imgSrc", imgSrc);
            jsonObject.put("number", number);
            jsonObject.put("isFree", isFree);
            jsonObject.put("isFreeBool", isFreeBool);

            if (wallpapers != null) {
                JSONArray jsonArray = new JSONArray();
                for (Wallpaper wallpaper : wallpapers) {
                    JSONObject jsonObject1 = wallpaper.toJsonObject();
                    jsonArray.put(jsonObject1);
                }
                jsonObject.put("wallpapers", jsonArray);
            } else
                jsonObject.put("wallpapers", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public List<Wallpaper> getWallpapers() {
        return wallpapers;
    }

    public void setWallpapers(List<Wallpaper> wallpapers) {
        this.wallpapers = wallpapers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubhead() {
        return subhead;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public String getHeadlineEn() {
        return headlineEn;
    }

    public void setHeadlineEn(String headlineEn) {
        this.headlineEn = headlineEn;
    }

    public String getSubheadEn() {
        return subheadEn;
    }

    public void setSubheadEn(String subheadEn) {
        this.subheadEn = subheadEn;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getIsFree() {
        return isFree;
    }

    public void setIsFree(Integer isFree) {
        this.isFree = isFree;
    }

    public Boolean getFreeBool() {
        return isFreeBool;
    }

    public void setFreeBool(Boolean freeBool) {
        isFreeBool = freeBool;
    }
}
