/*
 * Callbacks for one file download, running from start through progress values to the saved path or
 * an error message.
 */
package motivation.reflectly.real4dwallpaper.http;

public interface DownloadListener {
    void onStart();
    void onProgress(int current);
    void onFinish(String path);
    void onError(String msg);
}
