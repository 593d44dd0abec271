/*
 * Reads each ordinary response body fully into a string and rebuilds the response with a new body.
 * The new body has the same content and media type, so callers downstream can still read it.
 * Requests carrying an isFile header are returned untouched, so downloads stream instead of
 * loading into memory.
 */
package motivation.reflectly.real4dwallpaper.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());
        MediaType mediaType = response.body().contentType();
        if (chain.request().header("isFile") != null) {
            // 文件下载直接返回原响应
        } else {
            // string() consumes and closes the original body, which is why a replacement body must
            // be attached before returning.
            String content = response.body().string();
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, content))
                    .build();
        }
        return response;
    }
}
