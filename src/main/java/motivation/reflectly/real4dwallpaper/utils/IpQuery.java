package motivation.reflectly.real4dwallpaper.utils;

import motivation.reflectly.real4dwallpaper.http.BaseObserver;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;

public class IpQuery {

    /**
     * Asks the wallpaper server for the caller's country code, e.g. "us"; AppConfig then loads
     * appInfo_<code>.json.
     */
    public static void IpCountry(BaseObserver<String> observer) {
        HttpRequestClient.ipCountry(observer);
    }
}
