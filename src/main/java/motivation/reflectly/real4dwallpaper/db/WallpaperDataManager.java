/*
 * Keeps a bundled SQLite wallpaper catalogue in the app's files directory and answers queries and
 * updates against it. The static block copies the "wallpaper.db" asset to a versioned file and
 * records its path and version in the "wallpaper_data" preferences, which later choose the file
 * the DAO opens. Most public static methods wrap one private query or update in a TaskFactory
 * async task run on a WallpaperDataManager session, and hand results back through
 * CommonResultCallback; write tasks leave onResult empty. Every row becomes a Wallpaper through
 * fromCursor, which also overrides VIP and price fields from UserData. WallpaperDataManagerEvent
 * is posted on EventBus after the database path switches or VIP flags are recomputed.
 */
package motivation.reflectly.real4dwallpaper.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.BannerInfo;
import motivation.reflectly.real4dwallpaper.bean.CategoryInfo;
import motivation.reflectly.real4dwallpaper.bean.ThemeInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.func.BaseDao;
import motivation.reflectly.real4dwallpaper.db.func.TaskFactory;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.http.ListData;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Relies on BaseDao for the open database in mDatabase and for checkColumnExists. The database
 * location is read from shared preferences on every getPath and getDbName call rather than held in
 * a field.
 */
public class WallpaperDataManager extends BaseDao {

    /**
     * Part of the copied file's name and the version stored beside its path. Raising it makes the
     * static block copy the asset to a new file and switch to it whenever the stored version is
     * lower.
     */
    private static final int AppDbVersion = 5;

    static {
        // With version 5 this is "<filesDir>/wallpaper.db-5", so each version gets its own file
        // and older copies are left where they are.
        String tempPath = getDbDir() + "/" + String.format(Locale.ENGLISH, "wallpaper.db-%d", AppDbVersion);
        // The asset is copied only when that file is missing, so rows already changed in an
        // existing copy are not overwritten. A failed copy is only printed, and the path check
        // below still runs.
        if (!new File(tempPath).exists()) {
            try {
                FileUtil.copyFile(Real4dApplication.current().getAssets().open("wallpaper.db"), tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Switches on first run, when no path is stored, or when the stored version is older.
        // getCurrentDbVersion defaults to 1, so a device with path "...-4" and version 4 moves to
        // tempPath with version 5.
        if (TextUtils.isEmpty(getDbPath()) || getCurrentDbVersion() < AppDbVersion) {
            updateDbPath(tempPath, AppDbVersion);
        }
    }

    /**
     * The app-private files directory; both the copied database and its recorded path live under
     * it.
     */
    public static String getDbDir() {
        return Real4dApplication.current().getFilesDir().getAbsolutePath();
    }

    /**
     * Records a new database file as current. On first run nothing needs to carry over, so the
     * path and version are stored at once. Otherwise the unlocked wallpapers are read first, while
     * the stored path still names the old file; only after that read finishes is the new path
     * stored, and then the unlock flags are written again so they land in the new file. Swapping
     * these steps would read from the new copy and lose the old unlocks.
     */
    public static void updateDbPath(final String path, final int version) {
        Logger.d("update db " + path + "," + new File(path).exists() + "," + version);
        if (TextUtils.isEmpty(getDbPath())) {
            Real4dApplication.current().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE).edit()
                    .putString("dbFilePath", path).putInt("dbFilePath_version", version).apply();
            // Subscribers take this as the signal to reload from the database.
            EventBus.getDefault().post(new WallpaperDataManagerEvent());
        } else {
            // This read runs against the file named by the path stored before this call.
            loadUnlockedWallpapers(new CommonResultCallback<List<Wallpaper>>() {
                @Override
                public void onResult(Exception error, List<Wallpaper> wallpapers) {
                    // Storing the path first makes checkDbChanged on existing sessions see a path
                    // that differs from their lastPath.
                    Real4dApplication.current().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE).edit()
                            .putString("dbFilePath", path).putInt("dbFilePath_version", version).apply();
                    EventBus.getDefault().post(new WallpaperDataManagerEvent());

                    // The list is written back through updateWallpaperUnlockStatus(List), which
                    // also resets each unLockTime to the moment of the write.
                    new Thread() {
                        public void run() {
                            updateWallpaperUnlockStatus(wallpapers);
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Defaults to 1 when nothing has been stored, so a fresh install always counts as older than
     * AppDbVersion.
     */
    public static int getCurrentDbVersion() {
        return Real4dApplication.current().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE)
                .getInt("dbFilePath_version", 1);
    }

    /**
     * Null until updateDbPath has stored a path; the static block and updateDbPath both treat null
     * as a first run.
     */
    private static String getDbPath() {
        return Real4dApplication.current().getSharedPreferences("wallpaper_data", Context.MODE_PRIVATE)
                .getString("dbFilePath", null);
    }

    /**
     * Fills update_date for rows where it is still 0. The rows are visited in random order, and
     * each gets the current time plus an offset that grows by a random 0 to 10000 ms per row.
     * Newest-first orderings therefore show these rows in a shuffled but stable order.
     */
    public static void updateDb() {
        WallpaperDataManager.createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
                    @Override
                    public Void onExecute(WallpaperDataManager session) {
                        Cursor cursor = session.mDatabase.rawQuery("select * from wp_wallpaper order by random()", new String[]{

                        });
                        // The offset is cumulative, so with steps of 3100 and 9800 ms the second
                        // row visited gets a date 12900 ms after the base time.
                        long offset = 0;
                        while (cursor.moveToNext()) {

                            // Compound assignment truncates the double sum back to long at each
                            // step.
                            offset += Math.random() * 10000;
                            // Only the resourceId of the mapped Wallpaper is used, as the key of
                            // the update.
                            Wallpaper wallpaper = session.fromCursor(cursor);
                            long updateDate = cursor.getLong(cursor.getColumnIndex("update_date"));
                            // Rows that already have a date keep it, so running this again touches
                            // only rows added since.
                            if (updateDate == 0) {
                                session.mDatabase.execSQL("update wp_wallpaper set update_date=? where resourceId=?", new Object[]{
                                        System.currentTimeMillis() + offset, wallpaper.getResourceId()
                                });
                            }

                        }
                        cursor.close();
                        return null;
                    }

                    @Override
                    public void onResult(Void var1, Throwable e) {

                    }
                });
    }

    /**
     * Picks a random downloaded wallpaper in the given modes. If it is the same resource as
     * current, up to three more picks are tried. When all three match current, or come back null,
     * the last pick is returned, so the result can still equal current or be null. A thrown error
     * reaches the callback as an Exception carrying only its message.
     */
    public static void loadNextWallpaper(final Wallpaper current, final List<Integer> resourceModes, final boolean onlyUnlocked
            , final CommonResultCallback<Wallpaper> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Wallpaper>() {
                    @Override
                    public Wallpaper onExecute(WallpaperDataManager session) {
                        Wallpaper wallpaper = session.loadNextWallpaper(resourceModes, onlyUnlocked);
                        // No retry when current is null or nothing matched the first time.
                        if (current != null && wallpaper != null && TextUtils.equals(current.getResourceId(), wallpaper.getResourceId())) {
                            //与当前壁纸相同,再次尝试3遍
                            for (int i = 0; i < 3; i++) {
                                wallpaper = session.loadNextWallpaper(resourceModes, onlyUnlocked);
                                if (wallpaper != null && !TextUtils.equals(current.getResourceId(), wallpaper.getResourceId())) {
                                    return wallpaper;
                                }
                            }
                        }
                        // The first pick when no retry was needed, otherwise the third retry's
                        // result.
                        return wallpaper;
                    }

                    @Override
                    public void onResult(Wallpaper wallpaper, Throwable e) {
                        if (callback != null) {
                            // The error and the wallpaper are passed together, so callers should
                            // check the error before using the wallpaper.
                            callback.onResult(e == null ? null : new Exception(e.getMessage()), wallpaper);
                        }
                    }
                });
    }

    /**
     * Empties wp_downloaded. loadNextWallpaper joins on that table, so it returns null until
     * updateWallpaperDownloaded records wallpapers again.
     */
    public static void resetDownloaded() {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.resetWallpaperDownloaded();
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Passes null to the callback when no row has that resourceId.
     */
    public static void loadWallpaper(final String resourceId, final CommonResultCallback<Wallpaper> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Wallpaper>() {
                    @Override
                    public Wallpaper onExecute(WallpaperDataManager session) {
                        return session.getWallpaper(resourceId);
                    }

                    @Override
                    public void onResult(Wallpaper wallpaper, Throwable e) {
                        if (callback != null) {
                            callback.onResult(e == null ? null : new Exception(e.getMessage()), wallpaper);
                        }
                    }
                });
    }

    /**
     * A null wallpaper is ignored. Otherwise isUnlocked is written from the object, and unLockTime
     * is set to the time of the write.
     */
    public static void updateWallpaperUnlockStatus(final Wallpaper wallpaper) {
        if (wallpaper == null) {
            return;
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateUnlockWallpaper(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Records the wallpaper in wp_downloaded, the table loadNextWallpaper draws from; the
     * downloaded column of wp_wallpaper is left unchanged.
     */
    public static void updateWallpaperDownloaded(final Wallpaper wallpaper) {
        if (wallpaper == null) {
            return;
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateDownloadedWallpaper(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Writes only the extra column, keyed by resourceId; null wallpapers are skipped.
     */
    public static void updateWallpaperExtra(final Wallpaper wallpaper) {
        if (wallpaper == null) {
            return;
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateExtra(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * The server call is made only when the wallpaper is liked, so an unlike is stored only
     * locally. The local write stores both isLike and the hot count held in the object.
     */
    public static void updateWallpaperLike(final Wallpaper wallpaper) {
        if (wallpaper == null) {
            return;
        }
        if (wallpaper.isLike()) {
            HttpRequestClient.like(wallpaper.getResourceId());
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateLike(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Same write as the single-wallpaper version, done for each element in one task; a null list
     * is ignored.
     */
    public static void updateWallpaperUnlockStatus(final List<Wallpaper> wallpapers) {
        if (wallpapers == null) {
            return;
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                for (Wallpaper wallpaper : wallpapers) {
                    session.updateUnlockWallpaper(wallpaper);
                }
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Most recently unlocked first, ordered by unLockTime.
     */
    public static void loadUnlockedWallpapers(final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.getWallpaperByUnlocked();
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(e == null ? null : new Exception(e.getMessage()), wallpapers);
                        }
                    }
                });
    }

    /**
     * Liked wallpapers are the ones with isLike=1, newest unLockTime first.
     */
    public static void loadCollectedWallpapers(final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.getWallpaperByCollected();
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(e == null ? null : new Exception(e.getMessage()), wallpapers);
                        }
                    }
                });
    }

    /**
     * A null mode list loads every category whose sort_index is not -1; any other list goes to
     * loadCategories, which decides by its size and values.
     */
    public static void loadCategories(final List<Integer> resourceMode, final CommonResultCallback<List<CategoryInfo>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<CategoryInfo>>() {
                    @Override
                    public List<CategoryInfo> onExecute(WallpaperDataManager session) {
                        if (resourceMode == null) {
                            return session.loadAllCategories();
                        } else {
                            return session.loadCategories(resourceMode);
                        }
                    }

                    @Override
                    public void onResult(List<CategoryInfo> categoryInfoList, Throwable e) {
                        if (callback != null) {
                            // Errors are not forwarded: the callback always gets a null error, and
                            // the list may be null if the task failed.
                            callback.onResult(null, categoryInfoList);
                        }
                    }
                });
    }

    /**
     * Banners come back in table order, each with its linked wallpaper when one is found.
     */
    public static void loadBanner(final CommonResultCallback<List<BannerInfo>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<BannerInfo>>() {
                    @Override
                    public List<BannerInfo> onExecute(WallpaperDataManager session) {
                        return session.loadHomeBanner();
                    }

                    @Override
                    public void onResult(List<BannerInfo> bannerInfos, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, bannerInfos);
                        }
                    }
                });
    }

    /**
     * pageNo is zero-based: the query skips pageNo * pageSize themes.
     */
    public static void loadThemeByCategory(final int cid, final int pageNo, final int pageSize, final CommonResultCallback<ListData<ThemeInfo>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, ListData<ThemeInfo>>() {
                    @Override
                    public ListData<ThemeInfo> onExecute(WallpaperDataManager session) {
                        return session.loadThemeInfo(cid, pageNo, pageSize);
                    }

                    @Override
                    public void onResult(ListData<ThemeInfo> themeInfos, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, themeInfos);
                        }
                    }
                });
    }

    /**
     * Recommended wallpapers come from wp_recommend, newest updateDate first, paged with a
     * zero-based page number.
     */
    public static void loadRecommend(final int pageNo, final int pageSize, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.loadRecommend(pageNo, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpapers);
                        }
                    }
                });
    }

    /**
     * Only wallpapers with a watch_time above 0 are returned, latest first.
     */
    public static void loadWatchedWallpaper(final int pageIndex, final int pageSize, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.getWallpaperByWatchTime(pageIndex, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpapers);
                        }
                    }
                });
    }

    /**
     * A null or empty list returns before any task is created. Every wallpaper in the list gets
     * the same time value.
     */
    public static void updateWallpaperWatchTime(final List<Wallpaper> wallpapers, final long time) {
        if (wallpapers == null || wallpapers.isEmpty()) {
            return;
        }
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                for (Wallpaper wallpaper : wallpapers) {
                    session.updateWatchTime(wallpaper, time);
                }
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Writes the given time into watch_time; clearWallpaperWatchTime and a time of 0 both remove a
     * row from the watched list.
     */
    public static void updateWallpaperWatchTime(final Wallpaper wallpaper, final long time) {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateWatchTime(wallpaper, time);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Also sets update_date to now, which moves the wallpaper ahead of others with equal hot in
     * the hot-then-date orderings.
     */
    public static void updateWallpaperCategory(final Wallpaper wallpaper) {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateCategory(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Stores the object's isVip value as it is, with no recomputation from UserData.
     */
    public static void updateWallpaperVipValue(final Wallpaper wallpaper) {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateVipValue(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * The unlock_token column is filled from getDiamondCount.
     */
    public static void updateWallpaperToken(final Wallpaper wallpaper) {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.updateToken(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Removes the wallpaper row only; any wp_downloaded entry for the same resourceId is left in
     * place.
     */
    public static void deleteWallpaper(final Wallpaper wallpaper) {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.delete(wallpaper);
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Sets watch_time to 0 on every watched row, which empties loadWatchedWallpaper's results.
     */
    public static void clearWallpaperWatchTime() {
        createTask().async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
            @Override
            public Void onExecute(WallpaperDataManager session) {
                session.clearWatchTime();
                return null;
            }

            @Override
            public void onResult(Void var1, Throwable e) {

            }
        });
    }

    /**
     * Only rows with enable=1 in that category, hottest first and then newest; pageCount is a
     * zero-based page number.
     */
    public static void loadWallpaperWithCategory(final int categoryId, final int pageCount, final int pageSize, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.loadWallpaperWithCategory(categoryId, pageCount, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpapers);
                        }
                    }
                });
    }

    /**
     * index is a zero-based page number, so index 2 with pageSize 20 skips 40 matches.
     */
    public static void searchWallpaper(final String keyword, final int index, final int pageSize,
                                       final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.searchWallpaper(keyword, index, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpapers);
                        }
                    }
                });
    }

    /**
     * Each call builds a fresh task bound to this DAO class; the async methods in this class all
     * start from here.
     */
    public static TaskFactory.DaoTask<WallpaperDataManager> createTask() {
        return TaskFactory.withClass(WallpaperDataManager.class);
    }

    /**
     * A category of 0 or below means no category filter; see the private overload for how the
     * modes are combined.
     */
    public static void loadWallpaperByResourceMode(final List<Integer> resourceModes, final int category, final int pageNo, final int pageSize, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.loadWallpaperByResourceMode(resourceModes, category, pageNo, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpaperList, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpaperList);
                        }
                    }
                });
    }

    /**
     * All enabled wallpapers ranked by hot and then update_date.
     */
    public static void loadWallpapersWithHot(final int pageNo, final int pageSize, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.loadWallpapersWithHot(pageNo, pageSize);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpaperList, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpaperList);
                        }
                    }
                });
    }

    /**
     * Six wallpapers taken from a random position in the category's hot ranking; see
     * getWallpaperByHotRandom.
     */
    public static void loadWallpapersByCategory(final int categoryId, final CommonResultCallback<List<Wallpaper>> callback) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, List<Wallpaper>>() {
                    @Override
                    public List<Wallpaper> onExecute(WallpaperDataManager session) {
                        return session.getWallpaperByHotRandom(categoryId);
                    }

                    @Override
                    public void onResult(List<Wallpaper> wallpapers, Throwable e) {
                        if (callback != null) {
                            callback.onResult(null, wallpapers);
                        }
                    }
                });
    }

    /**
     * Each wallpaper is inserted or partly refreshed through insertWallpaper in one task.
     */
    public static void updateNewWallpaper(final List<Wallpaper> wallpapers) {
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
                    @Override
                    public Void onExecute(WallpaperDataManager session) {
                        for (Wallpaper wallpaper : wallpapers) {
                            session.insertWallpaper(wallpaper);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Void var1, Throwable e) {
                    }
                });
    }

    /**
     * Counts the distinct calendar days on which this is called, and re-sorts wallpapers on the
     * first call of each day once the count reaches 2. On the first day the count goes from 0 to 1
     * and nothing is re-sorted. The first call the next day makes it 2 and re-sorts. Later calls
     * on the same day find the date unchanged and do nothing.
     */
    public static void requestReSort() {
        boolean update = false;

        int dayCount = AppPreference.intValue("installDayCount", 0);
        // The day key changes once per calendar day in the device's time zone, which is all the
        // comparison below needs.
        String lastDate = new SimpleDateFormat("yyyy-MMdd", Locale.ENGLISH).format(new Date());
        if (!TextUtils.equals(lastDate, AppPreference.stringValue("installDayLastDate", null))) {
            dayCount++;
            update = true;
            AppPreference.putInt("installDayCount", dayCount);
            AppPreference.putString("installDayLastDate", lastDate);
        }

        // update is true only on the first call of a new day, so the re-sort runs at most once per
        // day.
        if (update && dayCount >= 2) {
            reSortWallpaper();
        }
    }

    /**
     * Returns 1 before requestReSort has stored anything, where requestReSort itself starts from
     * 0; both give 1 once the first day has been stored.
     */
    public static int getInstallDayCount() {
        return AppPreference.intValue("installDayCount", 1);
    }

    /**
     * Brings older copies of the database up to the columns this class reads and writes. Each
     * alter runs only when its column is missing, so running this again on an upgraded file
     * changes nothing. New columns default to 0, except updateFlag (null) and enable (1), so
     * existing rows stay visible to queries that filter on enable=1.
     */
    @Override
    protected void initTable() {
        super.initTable();

        if (!checkColumnExists("wp_wallpaper", "isUnlocked")) {
            mDatabase.execSQL("alter table wp_wallpaper add isUnlocked integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "unLockTime")) {
            mDatabase.execSQL("alter table wp_wallpaper add unLockTime integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "isLike")) {
            mDatabase.execSQL("alter table wp_wallpaper add isLike integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "update_date")) {
            // Rows added with update_date 0 are the ones updateDb later fills with shuffled dates.
            mDatabase.execSQL("alter table wp_wallpaper add update_date integer default(0)");
        }
        if (!checkColumnExists("wp_category", "sort_index")) {
            mDatabase.execSQL("alter table wp_category add sort_index integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "watch_time")) {
            mDatabase.execSQL("alter table wp_wallpaper add watch_time integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "sort_date")) {
            mDatabase.execSQL("alter table wp_wallpaper add sort_date integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "downloaded")) {
            mDatabase.execSQL("alter table wp_wallpaper add downloaded integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "hot")) {
            mDatabase.execSQL("alter table wp_wallpaper add hot integer default(0)");
        }
        if (!checkColumnExists("wp_wallpaper", "updateFlag")) {
            mDatabase.execSQL("alter table wp_wallpaper add updateFlag text default null");
        }
        if (!checkColumnExists("wp_wallpaper", "enable")) {
            mDatabase.execSQL("alter table wp_wallpaper add enable integer default(1)");
        }
        // The downloaded list is a separate table keyed by resourceId, created here when an older
        // file lacks it.
        mDatabase.execSQL("create table if not exists wp_downloaded (" +
                "id integer primary key autoincrement not null," +
                "resourceId text," +
                "u_date integer" +
                ")");
    }

    /**
     * Joins the modes into an OR clause of literal values, then pages through the enabled matches
     * ordered by hot and then update_date. For modes [1,3], pageNo 2 and pageSize 20 the clause is
     * "(resourceMode=1 or resourceMode=3)" and the limit is 40,20.
     */
    private List<Wallpaper> loadWallpaperByResourceMode(List<Integer> resourceModes, int category, int pageNo, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        StringBuffer whereCause = new StringBuffer();
        for (int i = 0; i < resourceModes.size(); i++) {
            whereCause.append("resourceMode=" + String.valueOf(resourceModes.get(i)));
            if (i != resourceModes.size() - 1) {
                whereCause.append(" or ");
            }
        }


        Cursor cursor;
        // Above 0 also filters by category; 0 or below leaves category out of the query.
        if (category > 0) {
            String sql = String.format("select * from wp_wallpaper where (%s) and category=? and enable=1 order by hot desc,update_date desc limit ?,?", whereCause);
            cursor = mDatabase.rawQuery(sql, new String[]{
                    String.valueOf(category),
                    String.valueOf(pageNo * pageSize),
                    String.valueOf(pageSize)
            });
        } else {
            String sql = String.format("select * from wp_wallpaper where (%s) and enable=1 order by hot desc, update_date desc limit ?,?", whereCause);
            cursor = mDatabase.rawQuery(sql, new String[]{
                    String.valueOf(pageNo * pageSize), String.valueOf(pageSize)
            });
        }

        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Builds an OR clause with one placeholder per mode and picks one random wallpaper that has a
     * wp_downloaded row. For modes [2,5] the clause is "(resourceMode=? or resourceMode=?)" bound
     * to {"2","5"}.
     */
    private Wallpaper loadNextWallpaper(List<Integer> resourceModes, boolean onlyUnlocked) {
        StringBuffer whereCause = new StringBuffer();
        String[] array = new String[resourceModes.size()];
        for (int i = 0; i < resourceModes.size(); i++) {
            int resourceMode = resourceModes.get(i);
            array[i] = String.valueOf(resourceMode);
            // The entry equal to the first one opens the parenthesis; the others are joined with
            // "or".
            if (resourceMode == resourceModes.get(0)) {
                whereCause.append("(resourceMode=?");
            } else {
                whereCause.append(" or resourceMode=?");
            }
        }
        whereCause.append(")");
        String customWhere = whereCause.toString();

        String sql;
        if (onlyUnlocked) {
            // The unlocked-only form adds w.isUnlocked=1 to the join condition.
            sql = String.format(Locale.ENGLISH, "select w.* from wp_wallpaper as w join wp_downloaded as dl on w.resourceId=dl.resourceId" +
                    " and %s and w.isUnlocked=1 order by random() limit 1", customWhere);
        } else {
            sql = String.format(Locale.ENGLISH, "select w.* from wp_wallpaper as w join wp_downloaded as dl on w.resourceId=dl.resourceId" +
                    " and %s order by random() limit 1", customWhere);
        }

        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(sql, array);
        StringBuffer debugInfo = new StringBuffer();
        while (cursor.moveToNext()) {
            Wallpaper wallpaper = fromCursor(cursor);
            list.add(wallpaper);

            debugInfo.append("mode:" + wallpaper.getResourceMode() + ",id:" + wallpaper.getResourceId());
            debugInfo.append("\n");
        }

        cursor.close();
        if (list.size() > 0) {
            // The query is limited to one row, so this returns that row, or null when none
            // matched.
            return list.get((int) (Math.random() * list.size()));
        } else {
            return null;
        }
    }

    /**
     * Matches the keyword as a substring of resourceName, name or keywords among enabled rows. The
     * rows have no explicit order, and paging is by zero-based page number.
     */
    private List<Wallpaper> searchWallpaper(String keyword, int pageNo, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        String sql = "select * from wp_wallpaper where enable=1 and (resourceName like ? or name like ? or keywords like ?) limit ?,?";
        // "sea" becomes "%sea%". Any % or _ inside the keyword also acts as a LIKE wildcard.
        String pattern = "%" + keyword + "%";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{pattern, pattern, pattern, String.valueOf(pageNo * pageSize), String.valueOf(pageSize)});
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Enabled wallpapers of one category, hottest first and then newest, paged with a zero-based
     * page number.
     */
    private List<Wallpaper> loadWallpaperWithCategory(int categoryId, int pageCount, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where category=? and enable=1 order by hot desc, update_date desc limit ?,?", new String[]{
                String.valueOf(categoryId), String.valueOf(pageCount * pageSize), String.valueOf(pageSize)
        });
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Ranks every enabled wallpaper by hot and then update_date.
     */
    private List<Wallpaper> loadWallpapersWithHot(int pageNo, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where enable=1 order by  hot desc,update_date desc limit ?,?", new String[]{
                String.valueOf(pageNo * pageSize), String.valueOf(pageSize)
        });

        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Gives every wallpaper a new update_date from FileUtil.getUpdateTime, using a weight chosen
     * by its resource mode. All rows are read and the cursor is closed before any update runs, so
     * the table is not changed while it is being read.
     */
    private static void reSortWallpaper() {
        WallpaperDataManager.createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
                    @Override
                    public Void onExecute(WallpaperDataManager session) {
                        List<Wallpaper> list = new ArrayList<>();
                        Cursor cursor = session.mDatabase.rawQuery("select * from wp_wallpaper", new String[]{
                        });
                        while (cursor.moveToNext()) {
                            list.add(session.fromCursor(cursor));
                        }
                        cursor.close();

                        for (Wallpaper wallpaper : list) {
                            // Modes not listed below keep the weight 0.
                            float val = 0;
                            if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC ||
                                    wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS) {
                                val = 1.0f;
                            } else if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D) {
                                // Parallax 3D wallpapers whose resourceName contains "id" get
                                // 0.85; the others, and those with no name, get 0.6.
                                val = wallpaper.getResourceName() != null && wallpaper.getResourceName().contains("id") ? 0.85f : 0.6f;
                            } else if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D) {
                                val = 0.2f;
                            } else if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_VIDEO) {
                                val = 0.65f;
                            } else if (wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC) {
                                val = 0.1f;
                            }
                            long updateTime = FileUtil.getUpdateTime(val);
                            session.mDatabase.execSQL("update wp_wallpaper set update_date=? where resourceId=?", new Object[]{
                                    updateTime, wallpaper.getResourceId()
                            });
                        }

                        return null;
                    }

                    @Override
                    public void onResult(Void var1, Throwable e) {
                    }
                });
    }

    /**
     * Recomputes the stored isVip flags for the modes whose price from UserData is -3, using
     * per-mode weights from the VIP JSON. Each row of such a mode gets an independent random draw,
     * so a weight of 0.3 marks about 30% of them. With no JSON nothing is written, but onResult
     * still logs and posts the event.
     */
    public static void updateWallpaperVip() {
        final long start = System.currentTimeMillis();
        Logger.d("update vip status");
        createTask()
                .async(new TaskFactory.AsyncTask<WallpaperDataManager, Void>() {
                    @Override
                    public Void onExecute(WallpaperDataManager session) {
                        JSONObject object = UserData.share().getWallpaperVip();
                        if (object == null) {
                            return null;
                        } else {
                            List<Integer> modes = new ArrayList<>();
                            modes.add(Wallpaper.RESOURCE_MODE_STATIC);
                            modes.add(Wallpaper.RESOURCE_MODE_VIDEO);
                            modes.add(Wallpaper.RESOURCE_MODE_NORMAL_3D);
                            modes.add(Wallpaper.RESOURCE_MODE_PARALLAX_3D);
                            modes.add(Wallpaper.RESOURCE_MODE_DYNAMIC);
                            modes.add(Wallpaper.RESOURCE_MODE_CANVAS);

                            for (int mode : modes) {
                                // Modes with any other price are skipped, since fromCursor sets
                                // their flags directly.
                                if (UserData.share().getWallpaperPrice(mode) != -3) {
                                    continue;
                                }
                                Cursor cursor = session.mDatabase.rawQuery("select * from wp_wallpaper where resourceMode=?", new String[]{
                                        String.valueOf(mode)
                                });

                                while (cursor.moveToNext()) {
                                    Wallpaper wallpaper = session.fromCursor(cursor);
                                    // Reads the weight under key "mode_<n>", such as "mode_4"; -1
                                    // stands for a missing key.
                                    float value = (float) object.optDouble(String.format(Locale.ENGLISH, "mode_%d", wallpaper.getResourceMode()), -1);
                                    // Math.random() is in [0,1), so a weight of 1 always gives 1,
                                    // and 0 gives 1 only if the draw is exactly 0.0.
                                    int isVip = Math.random() <= value ? 1 : 0;
                                    // Rows of modes with no key in the JSON keep their stored
                                    // isVip.
                                    if (value != -1) {
                                        session.mDatabase.execSQL("update wp_wallpaper set isVip=? where resourceId=?", new Object[]{
                                                isVip, wallpaper.getResourceId()
                                        });
                                    }
                                }
                                cursor.close();
                            }

                            return null;
                        }
                    }

                    @Override
                    public void onResult(Void var1, Throwable e) {
                        // Elapsed time is divided as whole numbers, so anything under a second
                        // logs as 0s.
                        Logger.d("update vip status complete " + (System.currentTimeMillis() - start) / 1000 + "s");
                        EventBus.getDefault().post(new WallpaperDataManagerEvent());
                    }
                });
    }

    /**
     * The in-memory form of the random VIP draw, used by fromCursor for modes priced -3. With no
     * key the weight is -1, which no draw can reach, so isVip becomes 0. isVipBol is left at the
     * value fromCursor set from the stored column.
     */
    private static Wallpaper updateWallpaperVip(Wallpaper wallpaper) {
        JSONObject object = UserData.share().getWallpaperVip();
        if (object != null) {
            float value = (float) object.optDouble(String.format(Locale.ENGLISH, "mode_%d", wallpaper.getResourceMode()), -1);
            wallpaper.setIsVip(Math.random() <= value ? 1 : 0);
        }
        return wallpaper;
    }


    /**
     * 根据类型随机推荐
     */
    public List<Wallpaper> getWallpaperByHotRandom(int category) {
        // A category of 0 or below is replaced by 15.
        category = category > 0 ? category : 15;
        //查询最热门的六项
        List<Wallpaper> wallpaperList = new ArrayList<>();

        // Counts the category's rows; the order clause has no effect on a count.
        Cursor cursor = mDatabase.rawQuery("select count(resourceId) from wp_wallpaper where category=? order by hot desc", new String[]{
                String.valueOf(category)
        });
        int itemCount;
        if (cursor.moveToNext()) {
            itemCount = cursor.getInt(0);
        } else {
            itemCount = 0;
        }
        cursor.close();


        int threshold = 100;
        // Capping at 100 keeps the random start within the hottest 100.
        itemCount = itemCount > threshold ? threshold : itemCount;

        // A count of 250 is capped to 100, giving a start from 0 to 99 and up to six rows from
        // there. A count of 4 gives a start from 0 to 3 and only 1 to 4 rows. A count of 0 gives
        // an empty list.
        int offset = (int) (Math.random() * itemCount);
        cursor = mDatabase.rawQuery("select * from wp_wallpaper where category=? order by hot desc limit ?,6", new String[]{
                String.valueOf(category), String.valueOf(offset)
        });
        while (cursor.moveToNext()) {
            wallpaperList.add(fromCursor(cursor));
        }
        cursor.close();
        return wallpaperList;
    }

    /**
     * Builds one BannerInfo per wp_banner row, running a second query for each banner to attach
     * its wallpaper.
     */
    private List<BannerInfo> loadHomeBanner() {
        List<BannerInfo> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_banner", new String[]{

        });
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int isAd = cursor.getInt(cursor.getColumnIndex("isAd"));
            String wallpaperId = cursor.getString(cursor.getColumnIndex("wallpaperId"));

            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.setUrl(url);
            bannerInfo.setTitle(title);
            bannerInfo.setIsAd(isAd);

            // A banner whose wallpaperId is null, or has no matching row, is returned without a
            // wallpaper.
            if (wallpaperId != null) {
                //找到对应的壁纸
                Cursor cursor1 = mDatabase.rawQuery("select * from wp_wallpaper where resourceId=?", new String[]{
                        wallpaperId
                });
                if (cursor1.moveToNext()) {
                    bannerInfo.setWallpaper(fromCursor(cursor1));
                }
                cursor1.close();
            }

            list.add(bannerInfo);
        }
        cursor.close();
        return list;
    }

    /**
     * Adds a wallpaper or refreshes one that exists. An existing row gets only isVip, unlock_token
     * and hot updated; its name, URLs, category and local flags stay as they are. A new row takes
     * the other columns' defaults, so it starts not liked and not unlocked, with enable 1.
     */
    public void insertWallpaper(Wallpaper wallpaper) {
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where resourceId=?", new String[]{
                wallpaper.getResourceId()
        });
        if (cursor.moveToNext()) {
            // unlock_token is filled from getDiamondCount, the same mapping updateToken uses.
            mDatabase.execSQL("update wp_wallpaper set isVip=?,unlock_token=?,hot=? where resourceId=?", new Object[]{
                    wallpaper.getIsVip(), wallpaper.getDiamondCount(), wallpaper.getHot(), wallpaper.getResourceId()
            });
        } else {
            mDatabase.execSQL("insert into wp_wallpaper(resourceId,resourceMode,downloadUrl,thumbnail,name,isVip,unlock_token," +
                            "hot,category,keywords,update_date,extra)" +
                            " values(?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            wallpaper.getResourceId(),
                            wallpaper.getResourceMode(),
                            wallpaper.getDownloadUrl(),
                            wallpaper.getThumbnail(),
                            wallpaper.getName(),
                            wallpaper.getIsVip(),
                            wallpaper.getDiamondCount(),
                            wallpaper.getHot(),
                            wallpaper.getCategoryId(),
                            wallpaper.getKeywords(),
                            wallpaper.getUpdateTime(),
                            wallpaper.getExtra(),
                    });
            Logger.d("insert new wallpaper " + wallpaper.toString());
        }
        cursor.close();
    }

    /**
     * Pages the recommendation ids newest first and then looks up each wallpaper. Ids with no
     * wp_wallpaper row are dropped, so a page can hold fewer than pageSize items.
     */
    private List<Wallpaper> loadRecommend(int pageNo, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select resourceId from wp_recommend order by updateDate desc limit ?,?", new String[]{
                String.valueOf(pageNo * pageSize), String.valueOf(pageSize)
        });

        while (cursor.moveToNext()) {
            Cursor cursor1 = mDatabase.rawQuery("select * from wp_wallpaper where resourceId=?", new String[]{
                    cursor.getString(cursor.getColumnIndex("resourceId"))
            });
            if (cursor1.moveToNext()) {
                list.add(fromCursor(cursor1));
            }
            cursor1.close();
        }
        cursor.close();
        return list;
    }

    /**
     * Pages themes, optionally filtered by category, and fills each one with its wallpapers and
     * the total count for that filter. Both this query and getThemeTotalCount build the same
     * filter, so the total matches the pages.
     */
    private ListData<ThemeInfo> loadThemeInfo(int categoryId, int pageIndex, int pageSize) {
        ListData<ThemeInfo> listData = new ListData<>();
        List<ThemeInfo> list = new ArrayList<>();

        StringBuffer stringBuffer = new StringBuffer("select t.* from wp_theme t");
        // -1 means all themes. Otherwise the category column is matched as text followed by a
        // comma, so id 3 matches a value such as "2,3,".
        if (categoryId != -1) {
            stringBuffer.append(" WHERE t.category").append(" like '%").append(categoryId).
                    append(",%'");
        }
        // Grouping by t.id keeps one row per theme id.
        stringBuffer.append(" group by t.id limit ?,?");

        Cursor cursor = mDatabase.rawQuery(stringBuffer.toString(),
                new String[]{String.valueOf(pageIndex * pageSize), String.valueOf(pageSize)});

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String headline = cursor.getString(cursor.getColumnIndex("headline"));
            String subhead = cursor.getString(cursor.getColumnIndex("subhead"));
            String headlineEn = cursor.getString(cursor.getColumnIndex("headlineEn"));
            String subheadEn = cursor.getString(cursor.getColumnIndex("subheadEn"));
            String imgSrc = cursor.getString(cursor.getColumnIndex("imgSrc"));
            int number = cursor.getInt(cursor.getColumnIndex("number"));
            int isFree = cursor.getInt(cursor.getColumnIndex("isFree"));

            ThemeInfo themeInfo = new ThemeInfo();
            themeInfo.setId(id);
            themeInfo.setHeadline(headline);
            themeInfo.setSubhead(subhead);
            themeInfo.setHeadlineEn(headlineEn);
            themeInfo.setSubheadEn(subheadEn);
            themeInfo.setImgSrc(imgSrc);
            themeInfo.setNumber(number);
            themeInfo.setIsFree(isFree);
            // One extra query per theme on the page.
            themeInfo.setWallpapers(getWallpaperByTheme(id));

            list.add(themeInfo);
        }
        cursor.close();

        listData.setList(list);
        listData.setTotalCount(getThemeTotalCount(categoryId));
        listData.setPageNo(pageIndex);
        listData.setPageSize(pageSize);
        return listData;
    }

    /**
     * Unlocked wallpapers, most recently unlocked first; updateDbPath reads these before switching
     * files.
     */
    private List<Wallpaper> getWallpaperByUnlocked() {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where isUnlocked=1 order by unLockTime desc", new String[]{

        });
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Uses the downloaded column of wp_wallpaper, not the wp_downloaded table that
     * loadNextWallpaper and updateDownloadedWallpaper use.
     */
    private List<Wallpaper> getWallpaperByDownloaded() {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where downloaded=1 order by unLockTime desc", new String[]{

        });
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Liked rows, ordered by unLockTime rather than by when they were liked.
     */
    private List<Wallpaper> getWallpaperByCollected() {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where isLike=1 order by unLockTime desc", new String[]{

        });
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Null when no row has this resourceId.
     */
    private Wallpaper getWallpaper(String resourceId) {
        Cursor cursor = mDatabase.rawQuery("select * from wp_wallpaper where resourceId=?", new String[]{
                resourceId
        });
        Wallpaper wallpaper = null;
        if (cursor.moveToNext()) {
            wallpaper = fromCursor(cursor);
        }
        cursor.close();
        return wallpaper;
    }

    /**
     * Empties the whole table; no wp_wallpaper row changes.
     */
    private void resetWallpaperDownloaded() {
        mDatabase.execSQL("delete from wp_downloaded", new Object[0]);
    }

    private void updateUnlockWallpaper(Wallpaper wallpaper) {
        // unLockTime is set to now whether the flag is being set or cleared.
        mDatabase.execSQL("update wp_wallpaper set isUnlocked=?,unLockTime=? where resourceId=?", new Object[]{
                wallpaper.isUnlocked() ? 1 : 0, System.currentTimeMillis(), wallpaper.getResourceId()
        });
    }

    /**
     * Inserts only when no row exists for the resourceId, so repeated calls leave one entry per
     * wallpaper.
     */
    private void updateDownloadedWallpaper(Wallpaper wallpaper) {
        Cursor cursor = mDatabase.rawQuery("select * from wp_downloaded where resourceId=?", new String[]{
                wallpaper.getResourceId()
        });
        if (!cursor.moveToNext()) {
            mDatabase.execSQL("insert into wp_downloaded(resourceId,u_date) values(?,?)", new Object[]{
                    wallpaper.getResourceId(), System.currentTimeMillis()
            });
        }
        cursor.close();
    }

    private void updateExtra(Wallpaper wallpaper) {
        mDatabase.execSQL("update wp_wallpaper set extra=? where resourceId=?", new Object[]{
                wallpaper.getExtra(), wallpaper.getResourceId()
        });
    }

    /**
     * Writes both the like flag and the object's hot count in one statement.
     */
    private void updateLike(Wallpaper wallpaper) {
        mDatabase.execSQL("update wp_wallpaper set isLike=? ,hot=? where resourceId=?", new Object[]{
                wallpaper.isLike() ? 1 : 0, wallpaper.getHot(), wallpaper.getResourceId()
        });
    }

    private void updateWatchTime(Wallpaper wallpaper, long time) {
        mDatabase.execSQL("update wp_wallpaper set watch_time=? where resourceId=?", new Object[]{
                time, wallpaper.getResourceId()
        });
    }

    /**
     * Deletes by resourceId alone.
     */
    private void delete(Wallpaper wallpaper) {
        mDatabase.execSQL("delete from wp_wallpaper where resourceId=?", new Object[]{
                wallpaper.getResourceId()
        });
    }

    private void updateToken(Wallpaper wallpaper) {
        mDatabase.execSQL("update wp_wallpaper set unlock_token=? where resourceId=?", new Object[]{
                wallpaper.getDiamondCount(), wallpaper.getResourceId()
        });
    }

    /**
     * Rows with watch_time 0 are left out, so clearWatchTime empties this list.
     */
    private List<Wallpaper> getWallpaperByWatchTime(int pageNo, int pageSize) {
        List<Wallpaper> list = new ArrayList<>();
        String sql = String.format("select * from wp_wallpaper where watch_time>0 order by watch_time desc limit ?,?");
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{
                String.valueOf(pageNo * pageSize), String.valueOf(pageSize)
        });
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Only rows with a watch time are rewritten.
     */
    private void clearWatchTime() {
        mDatabase.execSQL("update wp_wallpaper set watch_time=0 where watch_time>0");
    }

    /**
     * Moving a wallpaper also sets its update_date to now.
     */
    private void updateCategory(Wallpaper wallpaper) {
        mDatabase.execSQL("update wp_wallpaper set category=?,update_date=? where resourceId=?", new Object[]{
                wallpaper.getCategoryId(), System.currentTimeMillis(), wallpaper.getResourceId()
        });
    }

    private void updateVipValue(Wallpaper wallpaper) {
        mDatabase.execSQL("update wp_wallpaper set isVip=? where resourceId=?", new Object[]{
                wallpaper.getIsVip(), wallpaper.getResourceId()
        });
    }

    /**
     * The theme's wallpapers, joined through specialId and ordered by the theme's number column.
     * The select list leaves out isUnlocked, which is why fromCursor checks for that column.
     * Because of the left join, a theme with no wallpapers still gives one row whose wallpaper
     * columns are null.
     */
    private List<Wallpaper> getWallpaperByTheme(String id) {
        List<Wallpaper> list = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select w.resourceId,w.resourceMode,w.resourceName,w.downloadUrl," +
                        "w.thumbnail,w.name,w.isVip,w.unlock_token, " +
                        "w.category,w.keywords,w.specialId,w.extra,w.animationUrl,w.hot,w.isLike,w.downloaded " +
                        "from wp_theme t left join wp_wallpaper w on t.id = w.specialId " +
                        " where t.id = ? " +
                        " order by t.number"
                , new String[]{id});
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Counts the grouped theme ids under the same category filter as loadThemeInfo; 0 when the
     * query returns no row.
     */
    private int getThemeTotalCount(int categoryId) {
        int totalCount = 0;
        StringBuffer stringBuffer = new StringBuffer("select count(*) from (select t.id from wp_theme t");
        if (categoryId != -1) {
            stringBuffer.append(" WHERE t.category").append(" like '%").append(categoryId).
                    append(",%'");
        }
        stringBuffer.append(" GROUP BY t.id)");

        Cursor cursor = mDatabase.rawQuery(stringBuffer.toString(), new String[]{

        });
        while (cursor.moveToNext()) {
            totalCount = cursor.getInt(0);
        }
        cursor.close();
        return totalCount;
    }

    /**
     * Every category except those with sort_index -1, in table order.
     */
    private List<CategoryInfo> loadAllCategories() {
        List<CategoryInfo> list = new ArrayList<>();
        Cursor cursor;

        cursor = mDatabase.rawQuery("select * from wp_category where sort_index != -1",
                new String[]{

                });


        while (cursor.moveToNext()) {
            int categoryId = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("title"));
            String thumbnail = cursor.getString(cursor.getColumnIndex("imgSrc"));

            CategoryInfo info = new CategoryInfo();
            info.setCategoryId(categoryId);
            info.setCategoryName(name);
            info.setThumbnail(thumbnail);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * A single mode chooses one of three queries. -1 selects categories with isTheme = 1, -2
     * selects all of them ordered by sort_index, and any other mode selects categories that have a
     * wallpaper in that mode; all three leave out sort_index -1. With several modes, the
     * categories that have a wallpaper in any of them are returned, with no sort_index filter.
     */
    private List<CategoryInfo> loadCategories(List<Integer> resourceModes) {
        List<CategoryInfo> list = new ArrayList<>();
        Cursor cursor;

        if (resourceModes.size() == 1) {
            //单项类
            int resMode = resourceModes.get(0);
            if (resMode == -1) {
                //专题功能
                cursor = mDatabase.rawQuery("select * from wp_category where isTheme = 1 and sort_index != -1", new String[]{

                });
            } else if (resMode == -2) {
                cursor = mDatabase.rawQuery("select * from wp_category where sort_index != -1 order by sort_index", new String[]{

                });
            } else {
                cursor = mDatabase.rawQuery("select * from wp_category where sort_index != -1 and id in(select distinct category from wp_wallpaper where resourceMode=?)", new String[]{
                        String.valueOf(resMode)
                });
            }
        } else {
            StringBuffer whereClause = new StringBuffer();
            whereClause.append("select * from wp_category where id in(select distinct category from wp_wallpaper");
            List<String> args = new ArrayList<>();
            for (int mode : resourceModes) {
                // Modes [1,4] give "... where resourceMode=? or resourceMode=?)" bound to
                // {"1","4"}.
                if (mode == resourceModes.get(0)) {
                    whereClause.append(" where resourceMode=?");
                } else {
                    whereClause.append(" or resourceMode=?");
                }
                args.add(mode + "");
            }
            whereClause.append(")");

            cursor = mDatabase.rawQuery(whereClause.toString(), args.toArray(new String[args.size()]));
        }

        while (cursor.moveToNext()) {
            int categoryId = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("title"));
            String thumbnail = cursor.getString(cursor.getColumnIndex("imgSrc"));

            CategoryInfo info = new CategoryInfo();
            info.setCategoryId(categoryId);
            info.setCategoryName(name);
            info.setThumbnail(thumbnail);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Maps the current row to a Wallpaper and then overrides its VIP fields from the price
     * UserData gives for its mode. The stored isVip is kept only when the price is -3, and even
     * then a fresh random draw replaces it whenever the VIP JSON exists. Such a wallpaper can
     * therefore come back VIP on one read and not on the next.
     */
    private Wallpaper fromCursor(Cursor cursor) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setResourceId(cursor.getString(cursor.getColumnIndex("resourceId")));
        wallpaper.setResourceName(cursor.getString(cursor.getColumnIndex("resourceName")));
        wallpaper.setResourceMode(cursor.getInt(cursor.getColumnIndex("resourceMode")));
        wallpaper.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
        wallpaper.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
        wallpaper.setName(cursor.getString(cursor.getColumnIndex("name")));
        wallpaper.setKeywords(cursor.getString(cursor.getColumnIndex("keywords")));

        wallpaper.setSpecialId(cursor.getString(cursor.getColumnIndex("specialId")));
        wallpaper.setAnimationUrl(cursor.getString(cursor.getColumnIndex("animationUrl")));
        wallpaper.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        wallpaper.setUnlockToken(cursor.getInt(cursor.getColumnIndex("unlock_token")));
        wallpaper.setHot(cursor.getInt(cursor.getColumnIndex("hot")));
        wallpaper.setLike(cursor.getInt(cursor.getColumnIndex("isLike")) == 1);
        wallpaper.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")) == 1);

        // Queries that select only some columns, such as getWallpaperByTheme, return -1 here, and
        // the unlocked flag keeps the Wallpaper's own default.
        int columnIndex = cursor.getColumnIndex("isUnlocked");
        if (columnIndex != -1) {
            wallpaper.setUnlocked(cursor.getInt(columnIndex) == 1);
        }

        wallpaper.setIsVip(cursor.getInt(cursor.getColumnIndex("isVip")));
        wallpaper.setIsVipBol(wallpaper.getIsVip() == 1);

        int iapPrice = UserData.share().getWallpaperPrice(wallpaper.getResourceMode());
        // -3 uses a random draw weighted per mode, -2 always marks VIP, and any other value marks
        // it free and stores that value as the unlock token.
        if (iapPrice == -3) {
            //权值vip
            updateWallpaperVip(wallpaper);
        } else if (iapPrice == -2) {
            //直接是vip
            wallpaper.setIsVip(1);
            wallpaper.setIsVipBol(true);
        } else {
            wallpaper.setIsVip(0);
            wallpaper.setIsVipBol(false);
            // This replaces the unlock_token read from the row.
            wallpaper.setUnlockToken(iapPrice);
        }
        return wallpaper;
    }

    /**
     * Splits the stored path into the directory and file name BaseDao gets through these
     * overrides. The stored path therefore needs to be set before a session is created, which the
     * static block does.
     */
    @Override
    protected String getPath() {
        return new File(getDbPath()).getParent();
    }

    @Override
    protected String getDbName() {
        return new File(getDbPath()).getName();
    }

    @Override
    protected String getTableName() {
        return null;
    }

    @Override
    protected int getCurrentVersion() {
        // Always 1, so onUpdate and onDowngrade stay empty; schema changes are made by initTable
        // and by copying a newer asset file.
        return 1;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {

    }

    @Override
    protected void onDowngrade(int newVersion, int currentVertion, SQLiteDatabase db) {

    }

    @Override
    protected void onUpdate(int newVersion, int currentVersion, SQLiteDatabase db) {

    }

    /**
     * True while the stored path names another file than the one this DAO opened.
     */
    @Override
    protected boolean checkDbChanged() {
        // The first call with no recorded path records the current one and returns false. Once a
        // path is recorded it is never replaced here, so after updateDbPath stores a new file this
        // keeps returning true for this instance.
        if (!TextUtils.isEmpty(lastPath)) {
            String newPath = getDbPath();
            if (!TextUtils.equals(newPath, lastPath)) {
                return true;
            }
        } else {
            lastPath = getDbPath();
        }

        return false;
    }

    /**
     * Carries no data; it is posted after the database file changes and after updateWallpaperVip
     * finishes, so subscribers know to reload.
     */
    public static class WallpaperDataManagerEvent {

    }

    /**
     * The path stored in preferences when the instance is built, which checkDbChanged compares
     * with the current value.
     */
    private String lastPath = getDbPath();
}
