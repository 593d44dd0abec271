/*
 * Does what BaseObserver does, but for raw ResponseBody. onNext reads the whole body as one JSON
 * object. If "success" is true, "data" goes to onSuccess cast to T; otherwise "msg" goes to
 * onFailure. Parse errors, and any exception thrown from onSuccess, also end in onFailure with a
 * null throwable. That includes a ClassCastException when data is not T. Transport errors show a
 * toast and then reach onFailure with the exception.
 */
package motivation.reflectly.real4dwallpaper.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class JSONObserver<T> implements Observer<ResponseBody> {
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(ResponseBody responseBody) {
        try {
            JSONObject object = new JSONObject(responseBody.string());
            // optBoolean gives false when the key is missing, so a body without the flag counts as
            // a failure.
            boolean success = object.optBoolean("success");
            if (success) {
                // opt returns null for a missing "data" key, so onSuccess can receive null.
                onSuccess((T) object.opt("data"));
            } else {
                // optString gives "" when "msg" is absent.
                onFailure(null, object.optString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(null, e.getLocalizedMessage());
        }
    }

    @Override
    public void onError(Throwable e) {
        Real4dToast.toast(e.getLocalizedMessage());
        onFailure(e, e.getLocalizedMessage());
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(Throwable e, String errorMsg);
}
