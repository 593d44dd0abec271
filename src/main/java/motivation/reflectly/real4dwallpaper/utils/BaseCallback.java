package motivation.reflectly.real4dwallpaper.utils;

/**
 * Callback that receives a result and nothing else (no error).
 */
public interface BaseCallback<T> {
    void onCall(T result);
}
