/*
 * Single static entry point to the wallpaper server. A static initializer builds one OkHttp client
 * and one Retrofit instance, and every method reaches them through sHttpApi. The client has
 * 10-second timeouts, both interceptors and retry on connection failure; Retrofit adds Gson
 * conversion and RxJava2 adapters. Query methods send the request on IO and the result to the main
 * thread through RxHelper, then subscribe the caller's observer. like, watchs and uploadLog post
 * to an absolute address and ignore the result. downloadFile streams a file to disk and reports
 * through DownloadListener.
 */
package motivation.reflectly.real4dwallpaper.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.BannerInfo;
import motivation.reflectly.real4dwallpaper.bean.ThemeInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.http.parse.HomeIndex;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpRequestClient {

    /**
     * Assigned once during class initialization, so getHttpApi returns it without a null check.
     */
    private static HttpApi sHttpApi;

    /**
     * The property value needs its own trailing slash, because "wallpaper/" is appended directly;
     * the result always ends in "/", which Retrofit requires for relative endpoint paths.
     */
    public static String baseUrl = System.getProperty("wallpaper.server", "http://wallpaper-api.example/") + "wallpaper/";

    static {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new LogInterceptor())
                .addInterceptor(new GlobalInterceptor())
                .retryOnConnectionFailure(true)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        sHttpApi = retrofit.create(HttpApi.class);
    }

    /**
     * Any value starting with "http", including "https", is returned unchanged; others become
     * server file paths, e.g. "a/b.jpg" → baseUrl + "file/a/b.jpg". Null gives null.
     */
    public static String getResourceUrl(String resource) {
        if (resource == null) {
            return null;
        }
        if (resource.startsWith("http")) {
            return resource;
        } else {
            return baseUrl + "file/" + resource;
        }
    }


    private static HttpApi getHttpApi() {
        return sHttpApi;
    }

    public static void getWallpaper() {

    }

    public static void getWallpaperByCategory(int categoryId, int page, int pageSize, BaseObserver<ListData<Wallpaper>> observer) {
        // Same pattern as the other query methods: build the Observable, switch threads with
        // RxHelper, then subscribe the caller's observer, which starts the request.
        getHttpApi().getWallpaperByCategory(categoryId, page, pageSize)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    public static void searchWallpaper(String keywords, int page, int pageSize, BaseObserver<ListData<Wallpaper>> observer) {
        getHttpApi().searchWallpaper(keywords, page, pageSize)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    public static void getBanner(BaseObserver<List<BannerInfo>> observer) {
        getHttpApi().getAllBanner()
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }


    public static void getRecommend(int page, int pageSize, BaseObserver<ListData<HomeIndex>> observer) {
        getHttpApi().getRecommend(page, pageSize)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    /**
     * @param resourceModes 接口定义的 resourceMode
     * @param category      分类id
     * @param page          当前页id
     * @param pageSize      获取数据条数
     */
    public static void getWallpaperByResourceMode(int[] resourceModes, int category, int page, int pageSize, BaseObserver<ListData<Wallpaper>> observer) {
        StringBuffer show = new StringBuffer();
        // Joins the modes with commas and no trailing separator, e.g. {1, 3, 5} → "1,3,5".
        for (int i = 0; i < resourceModes.length; i++) {
            show.append(resourceModes[i]);
            // 最后一个不加
            if (i != resourceModes.length - 1) {
                show.append(",");
            }
        }

        getHttpApi().getWallpaperByResourceMode(show.toString(), category, page, pageSize)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }


    public static void ipCountry(BaseObserver<String> observer) {
        getHttpApi().ipCountry()
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    /**
     * JSONObserver casts the response's "data" value to JSONArray before onSuccess sees it.
     */
    public static void getCategoryByResourceMode(int resourceMode, JSONObserver<JSONArray> observer) {
        getHttpApi().getCategoryByResourceMode(resourceMode)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    public static void getAllCategory(JSONObserver<JSONArray> observer) {
        getHttpApi().getAllCategory()
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    public static void getThemeCategory(JSONObserver<JSONArray> observer) {
        getHttpApi().getThemeCategory()
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }

    public static void like(String id) {
        // The absolute @Url overrides the base URL; the empty observer discards both the response
        // and any error.
        getHttpApi().like("http://203.0.113.10:8088/like", id, "sssc")
                .compose(RxHelper.observableIO2Main())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody data) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public static void watchs(String ids) {
        // ids is a comma-separated batch of resource ids, as the HttpApi method documents.
        getHttpApi().watch("http://203.0.113.10:8088/watchs", ids, "sssc")
                .compose(RxHelper.observableIO2Main())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody data) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * @param source 日志来源, 追加在设备信息之后
     */
    public static void uploadLog(int level, String source, String log) {

        // Builds the src field as "id:…,av:…,v:…,m:<brand>-<model>,l:…,s:<source>", with source
        // last, as its parameter comment says.
        StringBuffer buffer = new StringBuffer();
        buffer.append("id:" + UserData.share().getUserId());
        buffer.append(",av:" + Build.VERSION.SDK_INT);// av
        buffer.append(",v:" + "3.3.0");// v
        buffer.append(",m:" + Build.BRAND + "-" + Build.MODEL);// m
        Locale locale = Locale.getDefault();
        // The l: entry is left out when there is no default locale.
        if (locale != null)
            buffer.append(",l:" + locale);// language
        buffer.append(",s:" + source);


        // The level is sent as decimal text, e.g. 2 → "2"; the assembled device string goes in as
        // src, and the log text as log.
        getHttpApi().log("http://203.0.113.10:8088/log", "3.3.0", String.valueOf(level), log, buffer.toString(), "sssc")
                .compose(RxHelper.observableIO2Main())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody data) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    public static void downloadFile(String url, final String path, DownloadListener listener) {
        // Convenience overload that sends no extra request headers.
        downloadFile(url, path, new HashMap<String, String>(), listener);
    }

    /**
     * onStart runs synchronously on the caller's thread before the call is queued. onFailure and
     * onResponse come on Retrofit's callback executor, which is the main thread on Android.
     * Progress, finish and I/O errors are then reported from a worker thread.
     */
    public static void downloadFile(String url, final String path, final HashMap<String, String> header, final DownloadListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Call<ResponseBody> call = getHttpApi().downloadFileUrl(header, url, "");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // A new thread does the blocking copy so the callback thread is not held for the
                // whole download.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Retrofit leaves body null for a non-2xx status; that case reports
                            // the HTTP reason phrase on the main thread.
                            if (response.body() != null) {
                                File resourceFile = new File(path);
                                String parent = resourceFile.getParent();
                                File file = new File(parent);
                                // Missing parent directories are created so the FileOutputStream
                                // can open the target path.
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                if (resourceFile.exists()) {
                                    resourceFile.delete();
                                }
                                byte[] data = new byte[1024 * 4];
                                // contentLength is -1 when the server gives no length, which
                                // disables progress below.
                                long total = response.body().contentLength();
                                long sum = 0;
                                int count = 0;
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    is = response.body().byteStream();
                                    fos = new FileOutputStream(resourceFile);
                                    while ((count = is.read(data)) != -1) {
                                        fos.write(data, 0, count);
                                        sum += count;
                                        // 长度未知时不报告进度
                                        if (listener != null && total > 0) {
                                            // Multiplies before dividing, in long, so large files
                                            // don't overflow. Example: 4096 of 10000 bytes →
                                            // 409600 / 10000 = 40.
                                            listener.onProgress((int) (sum * 100 / total));
                                        }
                                    }
                                    // onFinish fires only after the whole stream is written and
                                    // flushed; the streams are closed afterwards in finally.
                                    fos.flush();
                                    if (listener != null) {
                                        listener.onFinish(resourceFile.getPath());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (listener != null) {
                                        listener.onError(e.getMessage() + "");
                                    }
                                } finally {
                                    // An IOException from close escapes the inner try and is
                                    // reported by the outer catch.
                                    if (is != null)
                                        is.close();
                                    if (fos != null)
                                        fos.close();
                                }

                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onError(response.message());
                                        }
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onError(e.getMessage() + "");
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP response arrives, e.g. a timeout or connection error; + ""
                // turns a null message into "null".
                if (listener != null) {
                    listener.onError(t.getMessage() + "");
                }
            }
        });
    }

    public static void getThemeByCategory(int page, int pageSize, Integer category, BaseObserver<ListData<ThemeInfo>> observer) {
        // A null category sends the request without an id field.
        getHttpApi().getThemeByCategory(page, pageSize, category)
                .compose(RxHelper.observableIO2Main())
                .subscribe(observer);
    }
}
