package motivation.reflectly.real4dwallpaper.utils;

import firebase.FirebaseManager;

/**
 * The app's result callback: onResult(Exception error, T result), error null on success. It is
 * the same callback as firebase.FirebaseManager.ResultCallback, so it extends it: a
 * CommonResultCallback can be handed wherever a ResultCallback is taken. Still a functional
 * interface.
 */
public interface CommonResultCallback<T> extends FirebaseManager.ResultCallback<T> {
}
