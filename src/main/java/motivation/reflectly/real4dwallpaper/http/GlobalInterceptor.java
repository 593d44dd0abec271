package motivation.reflectly.real4dwallpaper.http;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the like/watchs/log posts, which HttpRequestClient makes to a fixed host, to the
 * configured wallpaper server (system property "wallpaper.server", e.g.
 * "http://127.0.0.1:8765/"), keeping the path. Without the setting every request passes
 * unchanged.
 */
public class GlobalInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String server = System.getProperty("wallpaper.server");
        HttpUrl url = request.url();
        if (server != null && "203.0.113.10".equals(url.host()) && url.port() == 8088) {
            HttpUrl target = HttpUrl.get(server);
            request = request.newBuilder()
                    .url(url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build();
        }
        return chain.proceed(request);
    }
}
