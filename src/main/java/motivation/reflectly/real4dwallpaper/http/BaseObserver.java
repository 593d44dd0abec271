/*
 * Turns the server's Data envelope into two callbacks. onNext checks the success flag and passes
 * the payload to onSuccess or the server message to onFailure. Transport errors show a toast first
 * and then reach onFailure with the exception. Subscription and completion do nothing here;
 * subclasses such as ProgressObserver override them.
 */
package motivation.reflectly.real4dwallpaper.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

public abstract class BaseObserver<T> implements Observer<Data<T>> {
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Data<T> data) {
        if (data.success) {
            onSuccess(data.data);
        } else {
            // A null throwable tells onFailure that the server reported the failure rather than an
            // exception.
            onFailure(null, data.msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        Real4dToast.toast(e.getLocalizedMessage());
        onFailure(e, e.getMessage());
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(Throwable e, String errorMsg);
}
