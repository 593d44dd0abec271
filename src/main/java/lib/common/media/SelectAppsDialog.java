/*
 * Shows a dialog anchored to the bottom of the screen for choosing installed apps, plus a
 * background image, a background color, size and gravity values and a click-to-open option, all
 * kept in one JSON config. The constructor reads the 2d or 3d config from WallpaperConfig by type,
 * builds the views and applies the config, then loadApps lists apps on a worker thread and posts
 * the results back to the main thread. Both adapters share mList and mSelected, so ticking an app
 * in the grid or deleting it from the strip changes the same list and refreshes the other view.
 * Confirm copies each chosen icon into private storage, saves the selection, hands the values to
 * WallpaperConfig and passes the JSON string to the callback.
 */
package lib.common.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.common.media.bean.AppInfo;
import lib.common.media.colorpick.ColorPickerDialog;
import lib.common.media.utils.BitmapUtils;
import lib.common.media.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAppsDialog extends Dialog {

    /**
     * When the referenced activity is still alive, show() uses it in place of the context it was
     * given, and show() calls get() on this field with no null check.
     */
    public static WeakReference<Activity> currentActivity;
    /**
     * Static cache directory that loadApps writes every rendered app icon into; initPath resets it
     * on each construction.
     */
    static String Temp_Path;
    /**
     * Static files directory that confirmed icons are copied into, so the saved selection keeps
     * working after the cache is cleared.
     */
    static String Select_Path;
    private SeekBar mGravitySeekBar;
    private SeekBar mSizeSeekBar;
    /**
     * Value 0 picks the 2d config and setter, and any other value the 3d ones; it also goes into
     * the preference key, the icon file names and the icon-saving flag.
     */
    private int mType;
    private ListAdapter mListAdapter;
    /**
     * Holds every app shown in the grid; it stays empty until the loader replaces it on the main
     * thread, and confirm relies on that emptiness to tell that loading has not finished.
     */
    private List<AppInfo> mList = new ArrayList<>();
    /**
     * Ordered subset of the apps the user picked; the grid's checkboxes and the strip's delete
     * buttons both edit this list.
     */
    private List<AppInfo> mSelected = new ArrayList<>();
    private ProgressBar mProgressBar;
    private SelectedAdapter mSelectedAdapter;
    private ImageView mBackgroundImage;
    private ResultCallback mResultCallback;
    private CheckBox mCheckBoxOpenApp;
    private View mBackgroundColorView;
    /**
     * Holds the parsed 2d or 3d config; every listener writes its edits here, and confirm
     * serializes the whole object.
     */
    private JSONObject mConfigJson;
    private ImageView mDeleteBackground;

    /**
     * Posts to the main looper so callers on any thread can use it, because the dialog has to be
     * built and shown on the UI thread.
     */
    public static void show(final Context context, final int type, final ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context con = context;
                Activity activity = currentActivity.get();
                if (null != activity) {
                    con = activity;
                }
                SelectAppsDialog dialog = new SelectAppsDialog(con, type);
                dialog.mResultCallback = callback;
                dialog.show();
            }
        });
    }

    /**
     * Returns without doing anything when the package has no launch intent; NEW_TASK is needed
     * because the activity is started from the application context and not from an activity.
     */
    public static void openApplication(Context context, String packageName) {
        Intent mainIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainIntent == null) {
            return;
        }
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(mainIntent);
        System.out.println("try open application " + packageName);
    }

    private SharedPreferences mPreferences;
    /**
     * Time in milliseconds of the last app load, read from the "last_load_icon" preference; it is
     * 0 when the key has never been written.
     */
    private long mLastLoadIconTime;

    /**
     * WallpaperConfig.init runs before either config getter is called, and initPath runs before
     * initView because initView starts loadApps, which writes icons into Temp_Path.
     */
    public SelectAppsDialog(@NonNull Context context, int type) {
        super(context);
        WallpaperConfig.init(context, 0);
        mType = type;
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        mLastLoadIconTime = mPreferences.getLong("last_load_icon", 0);
        String config;
        if (mType == 0) {
            config = WallpaperConfig.getApps2dConfig();
        } else {
            config = WallpaperConfig.getApps3dConfig();
        }
        System.out.println("json " + config);
        try {
            mConfigJson = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initPath(context);
        initView(context);
    }

    /**
     * mkdirs also creates any missing parent directories; both paths are rebuilt from the given
     * context each time.
     */
    static void initPath(Context context) {
        Temp_Path = context.getCacheDir().getAbsolutePath() + "/apps";
        Select_Path = context.getFilesDir().getAbsolutePath() + "/apps";
        if (!new File(Temp_Path).exists()) {
            new File(Temp_Path).mkdirs();
        }
        if (!new File(Select_Path).exists()) {
            new File(Select_Path).mkdirs();
        }
    }

    /**
     * Wires every listener first, then applies the stored config, then starts loading the apps in
     * the background.
     */
    private void initView(Context context) {
        setContentView(R.layout.dialog_all_apps);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        // A BitmapDrawable with no bitmap draws nothing, so it takes the place of the default
        // dialog window background.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAttributes(attributes);
        mBackgroundImage = findViewById(R.id.background_image);
        mBackgroundColorView = findViewById(R.id.background_color);
        mGravitySeekBar = findViewById(R.id.seek_bar_gravity);
        mSizeSeekBar = findViewById(R.id.seek_bar_size);
        mDeleteBackground = findViewById(R.id.button_delete_bg);
        // With a maximum of 500 the bars have 501 steps, stored as progress divided by 500; for
        // example, progress 200 becomes 0.4.
        mGravitySeekBar.setMax(500);
        mSizeSeekBar.setMax(500);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView selected = findViewById(R.id.selected);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        selected.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mListAdapter = new ListAdapter();
        mSelectedAdapter = new SelectedAdapter();
        recyclerView.setAdapter(mListAdapter);
        selected.setAdapter(mSelectedAdapter);
        mProgressBar = findViewById(R.id.progress_bar);
        mCheckBoxOpenApp = findViewById(R.id.checkBox);
        mDeleteBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty bg_path is what initConfig treats as having no background image.
                    mConfigJson.put("bg_path", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mDeleteBackground.setVisibility(View.GONE);
                mBackgroundImage.setImageBitmap(null);
            }
        });
        mBackgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image path is stored in the config and decoded right away for the
                // preview.
                MediaSelectActivity.selectImage(context, new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        try {
                            mConfigJson.put("bg_path", path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mDeleteBackground.setVisibility(View.VISIBLE);
                        mBackgroundImage.setImageBitmap(BitmapFactory.decodeFile(path));
                    }
                });
            }
        });
        mBackgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String color = mConfigJson.optString("backgroundColor", "#ffeeeeee");
                if (TextUtils.isEmpty(color)) {
                }
                ColorPickerDialog.selectColor(v.getContext(), new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        // Drops the first character (the '#') and parses the rest through Long,
                        // because values with the top bit set, such as ffeeeeee, overflow int; the
                        // cast keeps the low 32 bits, so 0xffeeeeee becomes -1118482.
                        int clr = (int) Long.parseLong(path.substring(1), 16);
                        try {
                            // The value is zero-padded to eight digits, e.g. 0x00ff0000 gives
                            // "#00ff0000", because Color.parseColor would read "#ff0000" back as
                            // opaque.
                            mConfigJson.put("backgroundColor", String.format(Locale.ENGLISH, "#%08x", clr));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mBackgroundColorView.setBackgroundColor(clr);
                    }
                });
            }
        });
        // Any exception, for example a failed icon copy, is printed and the handler returns
        // without dismissing or calling back, so the dialog stays open with mConfigJson possibly
        // already partly updated.
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the app list has not loaded or no apps were found, the dialog just closes
                    // without saving anything or calling back.
                    if (mList != null && !mList.isEmpty()) {
                        JSONArray selected = new JSONArray();
                        for (AppInfo info : mSelected) {
                            File file = new File(info.getSpriteFile());
                            String newFilePath = Select_Path + "/" + file.getName();
                            FileUtils.copyFile(new FileInputStream(file), newFilePath);
                            // Changes the shared AppInfo in place, so the saved JSON and any later
                            // confirm point at the copy in Select_Path and not at the cache file.
                            info.setSpriteFile(newFilePath);
                            selected.put(info.toJson());
                        }
                        mConfigJson.put("apps", selected);
                        mConfigJson.put("clickOpenApp", mCheckBoxOpenApp.isChecked());
                        // Saves a ratio from 0 to 1, the inverse of the scaling initConfig
                        // applies.
                        mConfigJson.put("size", mSizeSeekBar.getProgress() / (float) mSizeSeekBar.getMax());
                        mConfigJson.put("gravity", mGravitySeekBar.getProgress() / (float) mGravitySeekBar.getMax());
                        // Saved under "select_apps_0" or "select_apps_1"; loadApps reads this key
                        // next time to tick the same apps again.
                        mPreferences.edit().putString(String.format(Locale.ENGLISH, "select_apps_%d", mType), selected.toString()).apply();
                        if (mType == 0) {
                            // Values are read back from mConfigJson, so id comes unchanged from
                            // the loaded config, while the others reflect this dialog's edits.
                            WallpaperConfig.setCurrent2dApps(
                                    mConfigJson.optString("id"),
                                    mConfigJson.optString("bg_path"),
                                    mConfigJson.optString("backgroundColor"),
                                    (float) mConfigJson.optDouble("size"),
                                    (float) mConfigJson.optDouble("gravity"),
                                    mConfigJson.optBoolean("clickOpenApp")
                            );
                        } else {
                            WallpaperConfig.setCurrent3dApps(
                                    mConfigJson.optString("id"),
                                    mConfigJson.optString("bg_path"),
                                    mConfigJson.optString("backgroundColor"),
                                    (float) mConfigJson.optDouble("size"),
                                    (float) mConfigJson.optDouble("gravity"),
                                    mConfigJson.optBoolean("clickOpenApp")
                            );
                        }
                    } else {
                        dismiss();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (mResultCallback != null) {
                    // The callback receives the whole updated config serialized as a JSON string.
                    mResultCallback.onResult(mConfigJson.toString());
                }
                dismiss();
            }
        });
        initConfig();
        loadApps();
    }

    private void initConfig() {
        // The lists are still empty at this point; the real refresh happens when the loader posts
        // its results.
        mListAdapter.notifyDataSetChanged();
        mSelectedAdapter.notifyDataSetChanged();
        // When the key is missing, the default "#ffeeeeee" is used, and Color.parseColor reads
        // that eight-digit form as #AARRGGBB.
        if (!TextUtils.isEmpty(mConfigJson.optString("backgroundColor", "#ffeeeeee"))) {
            mBackgroundColorView.setBackgroundColor(Color.parseColor(mConfigJson.optString(
                    "backgroundColor", "#ffeeeeee")));
        }
        // The stored ratio is scaled back to progress, and 0.4 is the default when the key is
        // missing; for example, 0.4 × 500 gives 200.
        mSizeSeekBar.setProgress((int) (mConfigJson.optDouble("size", 0.4f) * mSizeSeekBar.getMax()));
        mGravitySeekBar.setProgress((int) (mConfigJson.optDouble("gravity", 0.4f) * mGravitySeekBar.getMax()));
        mCheckBoxOpenApp.setChecked(mConfigJson.optBoolean("clickOpenApp", false));
        String path = mConfigJson.optString("bg_path");
        if (!TextUtils.isEmpty(path)) {
            mDeleteBackground.setVisibility(View.VISIBLE);
            mBackgroundImage.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            mDeleteBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the callback reference once the dialog closes; confirm calls the callback before it
     * calls dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mResultCallback = null;
    }

    // Toasts need a Looper, so they are posted from the loader thread to the main thread
    private void showToastOnMainThread(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * All package queries and icon writes happen off the UI thread, and only the finished lists
     * are handed back to it.
     */
    private void loadApps() {
        new Thread() {
            @Override
            public void run() {
                List<AppInfo> list = new ArrayList<>();
                List<AppInfo> tempSelected = new ArrayList<>();
                JSONArray jsonArray = null;
                try {
                    // Falls back to "[]" when nothing has been saved yet, so the first run starts
                    // with nothing ticked.
                    jsonArray = new JSONArray(mPreferences.getString(String.format(Locale.ENGLISH, "select_apps_%d", mType), "[]"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The saved entries are rebuilt as AppInfo objects only so they can be matched
                // against fresh ones later with contains, which depends on AppInfo's equals.
                for (int i = 0; i < (jsonArray == null ? 0 : jsonArray.length()); i++) {
                    JSONObject selectObject = jsonArray.optJSONObject(i);
                    String name = selectObject.optString("name");
                    String appPackageName = selectObject.optString("packageName");
                    String spriteFile = selectObject.optString("spriteFile");
                    list.add(new AppInfo(name, appPackageName, spriteFile));
                }

                // 24 * 60 * 60 * 1000 is one day in milliseconds; the flag is true on first run,
                // when the stored time is 0, or once a day has passed.
                boolean loadIcon = System.currentTimeMillis() - mLastLoadIconTime >= 24 * 60 * 60 * 1000;
                // The current time is recorded on every load, not only when the day has elapsed.
                mPreferences.edit().putLong("last_load_icon", System.currentTimeMillis()).apply();

                PackageManager pm = getContext().getPackageManager();
                ArrayList<AppInfo> appList = new ArrayList<>();
                List<PackageInfo> packages = null;
                try {
                    // If listing packages throws, the user gets a toast and the call is retried
                    // once with flag value 1; if that also fails, the list stays null and becomes
                    // empty below.
                    packages = pm.getInstalledPackages(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastOnMainThread("Failed to get the app, probably because you have too many apps currently installed");
                    try {
                        packages = pm.getInstalledPackages(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showToastOnMainThread("Failed to get the app, probably because you have too many apps currently installed");
                    }
                }
                if (packages == null) {
                    packages = new ArrayList<>();
                }
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    ActivityInfo[] activities = packageInfo.activities;
                    Intent intent = new Intent();
                    intent.setPackage(packageInfo.packageName);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Only packages with at least one activity that answers a launcher-category
                    // intent are shown; all other packages are skipped.
                    List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
                    if (resolveInfo != null && resolveInfo.size() > 0) {
                        String name = packageInfo.applicationInfo.loadLabel(pm).toString();
                        Bitmap bitmap = BitmapUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
                        // The file name comes from the label's hashCode and the type, so a label
                        // hashing to 12345 with type 1 is stored as "12345-1.png".
                        String fileName = String.format(Locale.ENGLISH, "%d-%d.png", name.hashCode(), mType);
                        BitmapUtils.saveIconBitmap(fileName, bitmap, Temp_Path, mType == 1);
                        AppInfo appInfo = new AppInfo(name, packageInfo.packageName, Temp_Path + "/" + fileName);
                        appList.add(appInfo);
                        // Apps that were saved before are ticked again here, using the fresh
                        // AppInfo that carries the current cache icon path.
                        if (list.contains(appInfo)) {
                            tempSelected.add(appInfo);
                        }
                    }
                }
                // The lists are swapped and the adapters notified on the main thread, because
                // RecyclerView data and views must only be changed there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        mList = appList;
                        mSelected = tempSelected;
                        mListAdapter.notifyDataSetChanged();
                        mSelectedAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * Grid adapter over mList; each holder looks up its own position when binding and when its
     * checkbox changes.
     */
    private class ListAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holde, int position) {
            Holder holder = (Holder) holde;
            holder.reload();
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private class Holder extends RecyclerView.ViewHolder {
            ImageView imageView;
            CheckBox checkBox;
            TextView name;

            public Holder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                checkBox = itemView.findViewById(R.id.checkbox);
                name = itemView.findViewById(R.id.name);
                // Also fires when reload() sets the box during binding, but that value already
                // matches mSelected, so the guarded add and the remove leave the list unchanged.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!mSelected.contains(mList.get(getAdapterPosition()))) {
                                mSelected.add(mList.get(getAdapterPosition()));
                            }
                        } else {
                            mSelected.remove(mList.get(getAdapterPosition()));
                        }
                        mSelectedAdapter.notifyDataSetChanged();
                        reload();
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the icon flips the checkbox, which goes through the same
                        // listener as a direct tap.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }

            /**
             * The position is read from getAdapterPosition, so the holder always shows the item it
             * is currently bound to.
             */
            void reload() {
                AppInfo appInfo = mList.get(getAdapterPosition());
                imageView.setImageURI(Uri.fromFile(new File(appInfo.getSpriteFile())));
                name.setText(appInfo.getName());
                checkBox.setChecked(mSelected.contains(appInfo));
            }
        }
    }

    /**
     * Horizontal strip over mSelected, in the order the apps were picked.
     */
    private class SelectedAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holde, int position) {
            Holder holder = (Holder) holde;
            AppInfo appInfo = mSelected.get(position);
            holder.imageView.setImageURI(Uri.fromFile(new File(appInfo.getSpriteFile())));
        }

        @Override
        public int getItemCount() {
            return mSelected.size();
        }

        private class Holder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public Holder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                itemView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the item is already being removed, and the size check
                        // guards against a list that has changed since binding.
                        int bindingAdapterPosition = getBindingAdapterPosition();
                        if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                            if (bindingAdapterPosition < mSelected.size()) {
                                // remove(Object) takes out the first equal element, then the grid
                                // is refreshed fully so that app's checkbox clears.
                                mSelected.remove(mSelected.get(bindingAdapterPosition));
                                notifyItemRemoved(bindingAdapterPosition);
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    }
}
