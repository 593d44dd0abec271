/*
 * Settings screen that loads the shared WallpaperSettings once, shows its values in checkboxes, a
 * time selector and two single-choice groups of text rows, and calls WallpaperSettings.save after
 * every user change. It also shows the disk size of the cache and download directories and lets
 * the user delete either one after confirming in a dialog. Deletion runs on a worker thread, and
 * the size labels are refreshed later on the main thread.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.gpuimage.WallpaperSettings;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.view.TimeSelectView;

public class SettingActivity extends AppBaseActivity {

    /**
     * All wiring happens here. Every listener captures the single settings object from below, so
     * each edit lands on that one instance before it is saved again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        layoutToStatusBar();

        ImageView backll = findViewById(R.id.back);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) backll.getLayoutParams();
        // Pushes the back button down by the status bar height so it sits below the status bar.
        params.topMargin = getStatusBarHeight();

        backll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Final so the anonymous listeners can capture it. Each listener changes one field and
        // then saves the whole object.
        final WallpaperSettings settings = WallpaperSettings.getSettings();

        CheckBox theme = findViewById(R.id.checkBox_theme);
        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a save.
        theme.setChecked(WallpaperSettings.getSettings().isSwitchTheme());
        theme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setSwitchTheme(b);
                WallpaperSettings.save(settings);

            }
        });
        CheckBox switchAll = findViewById(R.id.checkBox_switch_all);
        switchAll.setChecked(WallpaperSettings.getSettings().isSwitchAll());
        switchAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setSwitchAll(b);
                WallpaperSettings.save(settings);
            }
        });
        CheckBox switchWallpaper = findViewById(R.id.checkBox_switch_wallpaper);
        switchWallpaper.setChecked(WallpaperSettings.getSettings().isSwitchNext());
        switchWallpaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.setSwitchNext(b);
                WallpaperSettings.save(settings);
            }
        });

        final LinearLayout switchItems = findViewById(R.id.items_switching);
        final LinearLayout powerItems = findViewById(R.id.items_power);

        TimeSelectView time = findViewById(R.id.time);
        // Settings keep the switch time in seconds and the selector works in minutes. For example,
        // 1800 s shows as 30, and picking 15 stores 900. Integer division truncates, so 90 s shows
        // as 1.
        time.setCurrentTime((int) settings.getSwitchTime() / 60);
        time.setOnTimeSelectListener(new TimeSelectView.OnTimeChangedListener() {
            @Override
            public void onChanged(int minute) {
                settings.setSwitchTime(minute * 60);
                WallpaperSettings.save(settings);
            }
        });

        // Child position i stands for SwitchMode ordinal i. The layout must have no more children
        // than the enum has values, or values()[index] throws when that row is tapped.
        for (int i = 0; i < switchItems.getChildCount(); i++) {
            final TextView item = (TextView) switchItems.getChildAt(i);
            item.setSelected(settings.getSwitchMode().ordinal() == i);

            // The loop variable is copied into a final local because the anonymous listener cannot
            // capture the changing i.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every row and then selects only the tapped one, so the group acts as
                    // a single choice.
                    for (int i = 0; i < switchItems.getChildCount(); i++) {
                        TextView textView = (TextView) switchItems.getChildAt(i);
                        textView.setSelected(false);
                    }
                    WallpaperSettings.SwitchMode mode = WallpaperSettings.SwitchMode.values()[index];
                    settings.setSwitchMode(mode);
                    // The mode was just taken from values()[index], so this test is true and the
                    // tapped row ends up selected.
                    item.setSelected(settings.getSwitchMode().ordinal() == index);
                    WallpaperSettings.save(settings);
                }
            });
        }
        // Same scheme as the switch rows, with child position i standing for PowerMode ordinal i.
        for (int i = 0; i < powerItems.getChildCount(); i++) {
            final TextView item = (TextView) powerItems.getChildAt(i);
            item.setSelected(settings.getPowerMode().ordinal() == i);

            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < powerItems.getChildCount(); i++) {
                        TextView textView = (TextView) powerItems.getChildAt(i);
                        textView.setSelected(false);
                    }
                    WallpaperSettings.PowerMode mode = WallpaperSettings.PowerMode.values()[index];
                    settings.setPowerMode(mode);
                    item.setSelected(settings.getPowerMode().ordinal() == index);
                    WallpaperSettings.save(settings);
                }
            });
        }

        final TextView cacheTextView = findViewById(R.id.cache_text);
        final TextView downloadTextView = findViewById(R.id.download_text);

        // Measures both directories on whatever thread calls it and writes the results into
        // TextViews. It must therefore run on the main thread. Formatter turns the byte count into
        // a localized readable size.
        final Runnable updateCacheSize = new Runnable() {
            @Override
            public void run() {
                long cache = FileUtil.getFileSize(new File(Wallpaper.resource_cache_dir));
                String s1 = Formatter.formatFileSize(SettingActivity.this, cache);
                cacheTextView.setText(s1);

                long download = FileUtil.getFileSize(new File(Wallpaper.resource_dir));
                String s2 = Formatter.formatFileSize(SettingActivity.this, download);
                downloadTextView.setText(s2);
            }
        };
        // Runs once right away to fill both labels when the screen opens.
        updateCacheSize.run();

        findViewById(R.id.item_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first. The negative button has a null listener, so it
                // performs no extra action.
                new AlertDialog(view.getContext())
                        .title(R.string.wrong)
                        .message(R.string.setting_14)
                        .addNegativeButton(R.string.setting_12, null)
                        .addPositiveButton(R.string.setting_13, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Deletion runs on a new thread to keep file I/O off the UI
                                // thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileUtil.deleteFile(new File(Wallpaper.resource_cache_dir));
                                        // The refresh is posted to the main looper because only
                                        // the main thread may touch the views. The 1000 ms delay
                                        // means the labels update about a second after the
                                        // deletion returns.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateCacheSize.run();
                                            }
                                        }, 1000);
                                    }
                                }.start();
                            }
                        })
                        .show();
            }
        });
        // Same confirm, delete and refresh flow as the cache row, but for the download directory.
        findViewById(R.id.item_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog(view.getContext())
                        .title(R.string.wrong)
                        .message(R.string.setting_15)
                        .addNegativeButton(R.string.setting_12, null)
                        .addPositiveButton(R.string.setting_13, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        FileUtil.deleteFile(new File(Wallpaper.resource_dir));
                                        // Called only after the download directory has been
                                        // deleted on this worker thread, so the data manager is
                                        // reset once the files are gone.
                                        WallpaperDataManager.resetDownloaded();
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateCacheSize.run();
                                            }
                                        }, 1000);
                                    }
                                }.start();
                            }
                        })
                        .show();
            }
        });

    }
}
