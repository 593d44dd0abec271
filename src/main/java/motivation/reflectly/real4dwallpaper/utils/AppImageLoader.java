package motivation.reflectly.real4dwallpaper.utils;

import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;

public class AppImageLoader {

    /**
     * URL of a server file by its name (appInfo.json, recommend.json, db zip, downloadUrl,
     * thumbnail): absolute http names pass through, others are served under baseUrl + "file/".
     */
    public static String getLoadUrl(String name) {
        return HttpRequestClient.getResourceUrl(name);
    }
}
