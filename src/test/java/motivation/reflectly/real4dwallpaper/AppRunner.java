package motivation.reflectly.real4dwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import motivation.reflectly.real4dwallpaper.adapter.BaseAdapter;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.guide.GuideActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host: starts the app from its launcher intent and follows the activities that the
 * app itself starts, as the system would. Also the steps many tests take as a user (open the
 * app, tap a text) and the host's parts they need (the gallery).
 */
public final class AppRunner {
    /** The activities the host has started and not yet destroyed. */
    private static final List<ActivityController<? extends Activity>> LIVE = new ArrayList<>();

    private AppRunner() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the main looper and the app's background threads (network, DB) run for a while: at
     * least millis of real time and at least millis on the main looper's clock (the app's timers
     * and animations), however slowly a loaded machine goes through the loop.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long clockEnd = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd);
    }

    /** Idles (as idle does) until the condition holds or maxMillis have passed; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Starts the launcher activity, as the host does when the user opens the app. */
    public static Activity launch() {
        LocalServer.ensure();
        LIVE.clear();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** A returning user (the first-run guide was seen) opens the app; returns the main screen. */
    public static MainActivity openMain() {
        AppPreference.putBoolean("isGuided", true);
        Activity main = follow(launch());
        if (!(main instanceof MainActivity)) {
            throw new AssertionError("not on the main screen: " + main);
        }
        return (MainActivity) main;
    }

    /**
     * Opens the app; on a first run the user declines the guide's offer with Back and closes the
     * dialog that follows. Returns the screen reached.
     */
    public static Activity launchPastGuide() {
        Activity screen = follow(launch());
        if (screen instanceof GuideActivity) {
            screen.onBackPressed();
            ShadowDialog.getLatestDialog().cancel();
            idle(300);
            screen = follow(screen);
        }
        return screen;
    }

    /** Creates and resumes the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            LIVE.add(controller);
            idle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activities the app asked for since the last call; returns the last, or current. */
    public static Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            current = start(next);
            destroyFinished();
        }
        return current;
    }

    /**
     * Lets the app run until the activity it started last has this action (10 s at most); returns
     * the one started last, as getNextStartedActivity does.
     */
    public static Intent lastStarted(String action) {
        idleUntil(() -> {
            Intent last = shadowOf(app()).peekNextStartedActivity();
            return last != null && action.equals(last.getAction());
        }, 10000);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Destroys every activity the host has started, as the system does when the app's task goes. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> controller : LIVE) {
            controller.close();
        }
        LIVE.clear();
    }

    /** Destroys the activities that called finish(), as the system does. */
    public static void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = LIVE.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** The visible view showing exactly this text (one that listens to taps first), or null. */
    public static TextView text(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        for (TextView view : found) {
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View root, String text, List<TextView> found) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }

    /**
     * Taps the text as a user would: the click goes to the view or the parent that listens; then
     * lets the app answer for a moment.
     */
    public static void tap(View root, String label) {
        View view = text(root, label);
        if (view == null) {
            throw new AssertionError("no \"" + label + "\" on screen:\n" + describe(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(200);
    }

    /** The list of the main screen's tab that shows a category (-1 Hot, -2 For You). */
    public static RecyclerView tab(MainActivity main, int categoryId) {
        Fragment tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments() != null && f.getArguments().getInt("categoryId") == categoryId)
                .findFirst().get();
        return tab.getView().findViewById(R.id.recyclerView);
    }

    /** Resource ids of the rows a wallpaper list shows, in order. */
    public static List<String> rows(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        if (list.getAdapter() instanceof BaseAdapter) {
            for (Object row : ((BaseAdapter<?>) list.getAdapter()).getData()) {
                ids.add(((Wallpaper) row).getResourceId());
            }
        }
        return ids;
    }

    /**
     * Puts a picture in the system's gallery: the media store (played by MediaStoreProvider) hands
     * it out for any of its images, with this orientation column (null: none).
     */
    public static void gallery(Bitmap picture, String orientation) throws IOException {
        MediaStoreProvider.image = File.createTempFile("gallery", ".png");
        MediaStoreProvider.image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(MediaStoreProvider.image)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.orientation = orientation;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** The system's media store, holding the one picture gallery() put there. */
    public static class MediaStoreProvider extends ContentProvider {
        static File image;
        static String orientation;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.ORIENTATION});
            cursor.addRow(new Object[]{orientation});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The visible texts of a view tree, one view a line, indented by depth. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a generated id
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws a view tree into a PNG file in the build folder. */
    public static File snapshot(View view, String name) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(LocalServer.buildDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
