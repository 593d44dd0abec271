/*
 * A BaseObserver that shows a ProgressDialog from subscription until error or completion. It keeps
 * the Disposable so cancelRequest can stop the request and hide the dialog. Routing of the payload
 * still comes from BaseObserver, and subclasses implement onSuccess and onFailure.
 */
package motivation.reflectly.real4dwallpaper.http;

import android.app.ProgressDialog;
import android.content.Context;

import io.reactivex.disposables.Disposable;

public abstract class ProgressObserver<T> extends BaseObserver<T> {
    private ProgressDialog dialog;
    private Context mContext;
    private Disposable disposable;
    private boolean mShowDialog;

    /**
     * showDialog is unboxed into a boolean, so it must not be null.
     */
    public ProgressObserver(Context context, Boolean showDialog) {
        mContext = context;
        mShowDialog = showDialog;
    }

    public ProgressObserver(Context context) {
        this(context, true);
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        // A dialog is created at most once per observer; mContext must be able to host a dialog
        // window.
        if (dialog == null && mShowDialog) {
            dialog = new ProgressDialog(mContext);
            dialog.show();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (disposable.isDisposed()) {
            disposable.dispose();
        }
        // The dialog is hidden before super.onError, so it is gone before the toast and onFailure
        // run.
        hidDialog();
        super.onError(e);
    }

    @Override
    public void onComplete() {
        if (disposable.isDisposed()) {
            disposable.dispose();
        }
        hidDialog();
        super.onComplete();
    }

    /**
     * Can be called repeatedly; clearing the field lets a later onSubscribe create a new dialog.
     */
    public void hidDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    //保留方法 取消加载dialog
    public void cancelRequest() {
        // After dispose, RxJava delivers no onError or onComplete, so the dialog is hidden here
        // directly.
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
                hidDialog();
            }
        }
    }
}
