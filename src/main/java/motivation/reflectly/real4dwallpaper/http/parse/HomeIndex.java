package motivation.reflectly.real4dwallpaper.http.parse;

/**
 * Gson model of one entry of the getIndex (home/recommend) list, Data<ListData<HomeIndex>>.
 * Nothing in the app reads an entry (HttpRequestClient.getRecommend has no caller), so no field
 * is declared; Gson skips the keys of the JSON.
 */
public class HomeIndex {
}
