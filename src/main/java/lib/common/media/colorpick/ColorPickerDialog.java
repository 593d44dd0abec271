/*
 * Shows a modal color-picker dialog and reports colors as "#" plus lowercase hex digits through a
 * ResultCallback. selectColor posts all of its work to the main looper, so it may be called from
 * any thread. The dialog sets up its window and picker in onCreate. The picker observer reports
 * each user drag at once and also stores the color. The Choose button dismisses the dialog and
 * reports the stored color again, while Cancel only dismisses it.
 */
package lib.common.media.colorpick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import lib.common.media.R;
import lib.common.media.ResultCallback;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

/**
 * 颜色的选择
 */

public class ColorPickerDialog {
    /**
     * When this weak reference still holds an activity, selectColor uses that activity as the
     * dialog context instead of the passed context.
     */
    public static WeakReference<Activity> currentActivity;

    public static void selectColor(Context context,ResultCallback callback){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context ctx=context;
                Context activity = currentActivity.get();
                if (activity != null) {
                    ctx=activity;
                }
                Dialog dialog = new Dialog(ctx) {
                    // Holds the last color the observer reported, and this is the value the Choose
                    // button sends.
                    int selectedColor;
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        setContentView(R.layout.color_picker_dialog);
                        Window w = getWindow();
                        // An empty drawable replaces the default window background, so only the
                        // layout's own background is visible.
                        w.setBackgroundDrawable(new BitmapDrawable());
                        WindowManager.LayoutParams attributes = w.getAttributes();
                        // The width is 68% of the screen width; on a 1080 px wide screen that is
                        // (int) 734.4 = 734 px.
                        attributes.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels* 0.68);
                        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        attributes.dimAmount=0.4f;
                        attributes.gravity=Gravity.CENTER;
                        // With CENTER gravity, y moves the dialog down from the middle by a
                        // quarter of the screen width, e.g. 270 px on a 1080 px wide screen.
                        attributes.y=(int)(Resources.getSystem().getDisplayMetrics().widthPixels*0.25f);
                        w.setAttributes(attributes);

                        ColorPickerView colorPicker = findViewById(R.id.colorPicker);
                        colorPicker.setInitialColor(0xFFFFFFFF);
                        colorPicker.setEnabledAlpha(true);
                        colorPicker.subscribe(new ColorObserver() {
                            @Override
                            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                                selectedColor=color;
                                if(callback!=null&&fromUser){
                                    // Integer.toHexString keeps the alpha byte and adds no leading
                                    // zeros, so opaque white 0xFFFFFFFF becomes "#ffffffff".
                                    callback.onResult("#"+Integer.toHexString(color));
                                }
                            }
                        });

                        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                        findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                                if(callback!=null){
                                    callback.onResult("#"+Integer.toHexString(selectedColor));
                                }
                            }
                        });
                    }
                };
                // If show throws, the error is only printed and the callback is never called.
                try {
                    dialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

}
