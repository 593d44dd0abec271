/*
 * Retrofit declaration of the wallpaper server's endpoints, resolved against HttpRequestClient's
 * base URL. Most are form-encoded POSTs returning RxJava Observables. Those are either typed Data
 * envelopes parsed by Gson, or raw ResponseBody that JSONObserver parses itself. Methods taking
 * @Url send to a full address instead of a relative path. downloadFileUrl is a streaming GET
 * returned as a Call.
 */
package motivation.reflectly.real4dwallpaper.http;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.bean.BannerInfo;
import motivation.reflectly.real4dwallpaper.bean.ThemeInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.http.parse.HomeIndex;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface HttpApi {


    /**
     * pageNo and pageSize are sent as form fields for paging.
     */
    @FormUrlEncoded
    @POST("getIndex")
    Observable<Data<ListData<HomeIndex>>> getRecommend(@Field("pageNo") int page, @Field("pageSize") int pageSize);

    /**
     * findWallpaper serves category, resource-mode and keyword queries alike; only the posted
     * fields differ between these methods.
     */
    @FormUrlEncoded
    @POST("findWallpaper")
    Observable<Data<ListData<Wallpaper>>> getWallpaperByCategory(@Field("categoryId") int categoryId, @Field("pageNo") int page, @Field("pageSize") int pageSize);


    @FormUrlEncoded
    @POST("findWallpaper")
    Observable<Data<ListData<Wallpaper>>> getWallpaperByResourceMode(@Field("resourceMode") String resourceModes, @Field("categoryId") int categoryId, @Field("pageNo") int page, @Field("pageSize") int pageSize);

    @FormUrlEncoded
    @POST("getCategoryByTyp")
    Observable<ResponseBody> getCategoryByResourceMode(@Field("resourceMode") int resourceMode);

    @FormUrlEncoded
    @POST("findWallpaper")
    Observable<Data<ListData<Wallpaper>>> searchWallpaper(@Field("keywords") String keys, @Field("pageNo") int page, @Field("pageSize") int pageSize);

    @POST("getAllCategory")
    Observable<ResponseBody> getAllCategory();

    @POST("getThemeCategory")
    Observable<ResponseBody> getThemeCategory();

    @POST("ipCountry")
    Observable<Data<String>> ipCountry();

    @POST("getAllBanners")
    Observable<Data<List<BannerInfo>>> getAllBanner();

    /**
     * 批量接口 多个id以逗号分隔
     *
     * @param resourceIds
     */
    @POST
    @FormUrlEncoded
    Observable<ResponseBody> watch(@Url String url, @Field("ids") String resourceIds, @Field("p") String p);

    /**
     * .喜欢
     */
    @POST
    @FormUrlEncoded
    Observable<ResponseBody> like(@Url String url, @Field("id") String resourceId, @Field("p") String p);

    /**
     * @param log  日志内容
     * @param ver  版本号
     * @param src  日志来源
     * @param lvl  级别
     */
    @POST
    @FormUrlEncoded
    Observable<ResponseBody> log(@Url String url, @Field("ver") String ver, @Field("level") String lvl, @Field("log") String log, @Field("src") String src, @Field("p") String pkey);

    @POST("getTheme")
    @FormUrlEncoded
    Observable<Data<ListData<ThemeInfo>>> getThemeByCategory(@Field("pageNo") int page, @Field("pageSize") int pageSize, @Field("id") Integer category);

    @Streaming
    @GET
    Call<ResponseBody> downloadFileUrl(@HeaderMap HashMap<String, String> header, @Url String file, @Header("isFile") String isFile);

}
