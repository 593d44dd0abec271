/*
 * Each test starts asynchronous requests whose observers store their results under a name in one
 * shared map, waits until the expected number of entries is there, and then checks them.
 * BaseObserver successes are stored as Gson JSON trees and JSONObserver arrays as they are;
 * failures are stored as "failed: ..." strings. A failure therefore still counts toward the total,
 * then fails the checks, with the whole map as the assertion message. values and number read lists
 * and fields out of either shape.
 */
package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.BaseObserver;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.http.JSONObserver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Retrofit list calls of HttpRequestClient get the pages the local server computes from
 * its catalogue, and the batch view report reaches it; the themes of the shipped catalogue come
 * back paged (WallpaperDataManager.loadThemeByCategory).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    /**
     * The number of entries signals that the calls are done; sorted keys make String.valueOf print
     * the same order every run.
     */
    private final Map<String, Object> results = new TreeMap<>();

    /** An observer that keeps what it gets (as JSON) under a name, or the failure. */
    private <T> BaseObserver<T> page(String name) {
        return new BaseObserver<T>() {
            @Override
            public void onSuccess(T data) {
                // Converted to a Gson tree, so values and number see JsonObject or JsonArray
                // whatever the page's type is.
                results.put(name, new Gson().toJsonTree(data));
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                // Stored rather than thrown, so the wait still ends and the map message shows
                // which call failed.
                results.put(name, "failed: " + errorMsg);
            }
        };
    }

    private JSONObserver<JSONArray> array(String name) {
        return new JSONObserver<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                results.put(name, data);
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                results.put(name, "failed: " + errorMsg);
            }
        };
    }

    /** The values of a key over a JSON array, or over the "list" of a page. */
    private static List<String> values(Object result, String key) throws Exception {
        List<String> out = new ArrayList<>();
        // org.json branch; optString gives an empty string for a missing key instead of throwing.
        if (result instanceof JSONArray) {
            JSONArray array = (JSONArray) result;
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getJSONObject(i).optString(key));
            }
            return out;
        }
        // Gson branch: a bare array is used as is, and a page object gives its "list". A stored
        // failure string fails here with a ClassCastException.
        JsonArray list = result instanceof JsonArray ? (JsonArray) result
                : ((JsonObject) result).getAsJsonArray("list");
        // Unlike the org.json branch, a missing key throws here, because get returns null.
        list.forEach(e -> out.add(e.getAsJsonObject().get(key).getAsString()));
        return out;
    }

    private static int number(Object result, String key) {
        return ((JsonObject) result).get(key).getAsInt();
    }

    @Test
    public void listCallsGetTheServersPages() throws Exception {
        LocalServer.ensure();
        // Page 1 of size 2 over five matching wallpapers is expected to give w8 and w3 with
        // totalCount 5.
        HttpRequestClient.getWallpaperByCategory(8, 1, 2, page("category"));
        HttpRequestClient.getWallpaperByResourceMode(new int[]{5, 6}, 10, 0, 30, page("modes"));
        HttpRequestClient.searchWallpaper("car", 0, 30, page("search"));
        HttpRequestClient.getBanner(page("banners"));
        HttpRequestClient.getRecommend(0, 30, page("index"));
        HttpRequestClient.getThemeByCategory(0, 30, 3, page("themes"));
        HttpRequestClient.getCategoryByResourceMode(2, array("categoriesOf4d"));
        HttpRequestClient.getAllCategory(array("allCategories"));
        HttpRequestClient.getThemeCategory(array("themeCategories"));
        // watchs takes no observer, so the wait below counts 9 results, not 10; its arrival is
        // checked in the server's records at the end.
        HttpRequestClient.watchs("w1,w2");
        AppRunner.idleUntil(() -> results.size() == 9, 10000);

        Object category = results.get("category");
        assertEquals(String.valueOf(results), List.of("w8", "w3"), values(category, "resourceId"));
        assertEquals(5, number(category, "totalCount"));
        assertEquals(1, number(category, "pageNo"));
        assertEquals(List.of("Screen Gradient", "Magic Line"), values(results.get("modes"), "name"));
        assertEquals(List.of("w2", "w12", "w6"), values(results.get("search"), "resourceId"));
        assertEquals(List.of("4D Space", "Fireworks"), values(results.get("banners"), "title"));
        assertEquals(8, number(results.get("index"), "totalCount"));
        assertEquals(List.of("Speed"), values(results.get("themes"), "headline"));
        assertEquals(List.of("Nature/Animals", "Cool/Fantasy", "Movies"), values(results.get("categoriesOf4d"), "categoryName"));
        assertEquals(8, ((JSONArray) results.get("allCategories")).length());
        assertEquals(List.of("People", "Nature/Animals"), values(results.get("themeCategories"), "categoryName"));
        assertTrue(AppRunner.idleUntil(() -> LocalServer.records("watchs").contains("\"ids\": \"w1,w2\""), 10000));
    }

    /** Themes, arguments: category (-1 all), page number, page size; banners with their links. */
    @Test
    public void themesOfTheCatalogueComePagedAndBannersKeepTheirLinks() throws Exception {
        // With two themes in all, page 0 of size 1 holds only the first one. Page 1 of size 2
        // starts at item 2, past both themes, so the second call expects an empty list with pageNo
        // 1.
        WallpaperDataManager.loadThemeByCategory(-1, 0, 1, (e, data) -> results.put("first", new Gson().toJsonTree(data)));
        WallpaperDataManager.loadThemeByCategory(-1, 1, 2, (e, data) -> results.put("second", new Gson().toJsonTree(data)));
        WallpaperDataManager.loadBanner((e, banners) -> results.put("banners", new Gson().toJsonTree(banners)));
        // The wait is not asserted; missing entries show up in the messages of the checks below.
        AppRunner.idleUntil(() -> results.size() == 3, 10000);

        // Banner links are expected to stay relative paths as stored in the catalogue.
        assertEquals(List.of("thumbs/w7.png", "thumbs/w15.png"), values(results.get("banners"), "url"));
        assertEquals(List.of("4D Space", "Fireworks"), values(results.get("banners"), "title"));

        Object first = results.get("first");
        assertEquals(String.valueOf(results), List.of("Nature"), values(first, "headline"));
        assertEquals(2, number(first, "totalCount"));
        assertEquals(1, number(first, "pageSize"));
        Object second = results.get("second");
        assertEquals(List.of(), values(second, "headline"));
        assertEquals(1, number(second, "pageNo"));
        assertEquals(2, number(second, "pageSize"));
    }
}
