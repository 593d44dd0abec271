/*
 * Describes a wallpaper category and keeps a static cache of category lists keyed by resource
 * mode. The single-mode loadAllCategory asks WallpaperDataManager for that mode's categories,
 * stores the result in the cache and passes it to the callback. getCategoryName later reads that
 * cache, so it needs such a load to have finished for the mode. fromJsonArr and toJsonObject
 * convert categories from and to org.json.
 */
package motivation.reflectly.real4dwallpaper.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.utils.BaseCallback;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfo {
    /**
     * Only the single-mode loader writes here, one entry per resource mode; a later load for the
     * same mode replaces the earlier list.
     */
    private static HashMap<Integer, List<CategoryInfo>> categoryMap = new HashMap<>();
    private static boolean isReloaded;
    private int categoryId;
    private String categoryName;
    private String icon;
    private String thumbnail;
    private int resourceMode;

    public static void loadAllCategory(Context context, int resourceMode, boolean isCache, BaseCallback<List<CategoryInfo>> callback) {
        WallpaperDataManager.loadCategories(Collections.singletonList(resourceMode), new CommonResultCallback<List<CategoryInfo>>() {
            @Override
            public void onResult(Exception e, List<CategoryInfo> data) {
                // The result is cached even when e is set, so a failed load may leave null for
                // that mode, which getCategoryName treats like a mode that was never loaded.
                CategoryInfo.categoryMap.put(resourceMode, data);
                if (callback != null) {
                    callback.onCall(data);
                }
            }
        });
    }

    public static void loadAllCategory(Context context, List<Integer> resourceMode, boolean isCache, BaseCallback<List<CategoryInfo>> callback) {
        // Results for several modes go straight to the callback and are not cached, so
        // getCategoryName does not see them.
        WallpaperDataManager.loadCategories(resourceMode, new CommonResultCallback<List<CategoryInfo>>() {
            @Override
            public void onResult(Exception e, List<CategoryInfo> data) {
                if (callback != null) {
                    callback.onCall(data);
                }
            }
        });
    }

    /**
     * Falls back to the app name when the mode has no cached list or no entry has this id.
     * Example: with mode 1 cached as a list holding id 7 named Nature, id 7 returns Nature and id
     * 9 returns the app name.
     */
    public static String getCategoryName(Context context, int resourceMode, int categoryId) {
        List<CategoryInfo> list = categoryMap.get(resourceMode);
        if (list == null) {
            return context.getString(R.string.app_name);
        }
        Iterator<CategoryInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            CategoryInfo item = iterator.next();
            if (item.getCategoryId() == categoryId) {
                return item.getCategoryName();
            }
        }
        return context.getString(R.string.app_name);
    }

    public static List<CategoryInfo> fromJsonArr(String json) {
        List<CategoryInfo> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                CategoryInfo category = new CategoryInfo();
                JSONObject jsonCate = jsonArray.optJSONObject(i);
                category.categoryId = jsonCate.optInt("categoryId");
                category.categoryName = jsonCate.optString("categoryName");
                // thumbnail is required: getString throws when it is missing, and the catch
                // outside the loop ends parsing, returning only the categories built before that
                // element. The other fields fall back to 0 or empty text.
                category.thumbnail = jsonCate.getString("thumbnail");
                category.icon = jsonCate.optString("icon");
                category.resourceMode = jsonCate.optInt("resourceMode");
                list.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("icon", icon);
            jsonObject.put("thumbnail", thumbnail);
            jsonObject.put("categoryId", categoryId);
            jsonObject.put("categoryName", categoryName);
            jsonObject.put("resourceMode", resourceMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int getResourceMode() {
        return resourceMode;
    }

    public void setResourceMode(int resourceMode) {
        this.resourceMode = resourceMode;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
