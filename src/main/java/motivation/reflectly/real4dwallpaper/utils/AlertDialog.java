/*
 * Builds the whole view tree in the constructor, so the fluent setters can fill it before show,
 * and onCreate then attaches it to a transparent window 85% of the screen width. The card stacks
 * the title, the message and a row of buttons aligned to the trailing edge, with the negative
 * button before the positive one. Every setter returns this so calls can be chained.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's own message dialog, set up fluently:
 * new AlertDialog(context).title(..).message(..).addNegativeButton(..).addPositiveButton(..).show().
 * Title and buttons that are not set stay hidden. A button closes the dialog and then runs its
 * listener, which may be null (the button only closes). Adding the same kind of button again
 * replaces the earlier one. The view is built in code.
 */
public class AlertDialog extends Dialog {

    /**
     * The views are final and created up front, so title, message and the button setters work
     * before onCreate has run.
     */
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final TextView mNegativeButton;
    private final TextView mPositiveButton;
    /**
     * The root card is kept in a field so onCreate can pass it to setContentView.
     */
    private final LinearLayout mContentView;

    public AlertDialog(Context context) {
        super(context);
        // Density turns dp into px; at density 2.5 the 24 dp padding becomes 60 px after
        // truncation.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        mContentView = new LinearLayout(context);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        mContentView.setPadding(padding, padding, padding, (int) (12 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        mContentView.setBackground(background);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(0xFF222222);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setPadding(0, 0, 0, (int) (12 * density));
        // GONE rather than INVISIBLE, so an unused title takes no space and the message moves to
        // the top.
        mTitleView.setVisibility(View.GONE);
        mContentView.addView(mTitleView);

        mMessageView = new TextView(context);
        mMessageView.setTextColor(0xFF555555);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mMessageView.setLineSpacing(0, 1.2f);
        // The message view is never hidden, so a dialog without a message still keeps an empty
        // line of message height.
        mContentView.addView(mMessageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity.END pushes the buttons to the trailing edge, and with the negative button added
        // first it sits to the left of the positive one in left-to-right layouts.
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, (int) (16 * density), 0, 0);
        mNegativeButton = createButton(context, 0xFF888888);
        mPositiveButton = createButton(context, 0xFF3F51B5);
        buttons.addView(mNegativeButton);
        buttons.addView(mPositiveButton);
        mContentView.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Static because it only needs the context; the 64 dp minimum width keeps a short label wide
     * enough to tap comfortably.
     */
    private static TextView createButton(Context context, int textColor) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView button = new TextView(context);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth((int) (64 * density));
        button.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));
        // Both buttons start GONE and become visible only through setButton.
        button.setVisibility(View.GONE);
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the first show, so the no-title request still comes before
        // setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mContentView);
        Window window = getWindow();
        // getWindow can be null for a dialog with no window, and the check skips the styling in
        // that case.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 85% of the screen width.
            int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public AlertDialog title(int resId) {
        // The resource overloads resolve the string through getContext, and an unknown id throws
        // Resources.NotFoundException.
        return title(getContext().getString(resId));
    }

    public AlertDialog title(String title) {
        mTitleView.setText(title);
        // A null or empty title hides the view again, so calling title with empty text undoes an
        // earlier title.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialog message(int resId) {
        return message(getContext().getString(resId));
    }

    public AlertDialog message(String message) {
        // Unlike title, this leaves visibility unchanged.
        mMessageView.setText(message);
        return this;
    }

    public AlertDialog addPositiveButton(int resId, View.OnClickListener listener) {
        return addPositiveButton(getContext().getString(resId), listener);
    }

    public AlertDialog addPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositiveButton, text, listener);
        return this;
    }

    public AlertDialog addNegativeButton(int resId, View.OnClickListener listener) {
        return addNegativeButton(getContext().getString(resId), listener);
    }

    public AlertDialog addNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegativeButton, text, listener);
        return this;
    }

    /**
     * Calling this again overwrites the text and the click listener, which is why adding a button
     * of the same kind replaces the earlier one.
     */
    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first and the caller's listener then runs with the
                // clicked button as its view; a null listener leaves only the dismiss.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
