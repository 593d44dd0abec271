/*
 * Drives the notification path end to end under Robolectric. startNotifies opens the main screen,
 * takes the last NotifiesServer intent the app queued, and runs that service by hand with it,
 * because Robolectric only records started services and does not run them. Each test then polls
 * the shadow NotificationManager until notification id 1000 carries the expected title. One test
 * writes its own notifies.json into the local server's data directory, and the After method
 * deletes that file. Native graphics mode makes the thumbnail's real pixels readable, so the shown
 * wallpaper can be told apart by colour.
 */
package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.services.NotifiesServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start starts NotifiesServer; the service reads the server's notifies.json and,
 * the first time at any hour, posts the next message with thumbnails of its category's wallpapers
 * (message 1: "Car lovers", category 3: w2 and/or w6); a thumbnail opens the app on its wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /** Thumbnail colours of the category-3 wallpapers (stubs/server/make_data.py). */
    private static final Map<Integer, String> CARS = Map.of(Color.rgb(40, 90, 220), "w2", Color.rgb(240, 120, 20), "w6");

    /**
     * Written only by the empty-category test to replace what the server returns; removed after
     * every test.
     */
    private final File served = new File(LocalServer.dataDir(), "notifies.json");

    @After
    public void removeServedFile() {
        // Activities are closed before the file is deleted, so nothing left open goes on reading
        // it.
        AppRunner.closeAll();
        served.delete();
    }

    /** Opens the app and runs the NotifiesServer it starts; returns the system's notifications. */
    private static NotificationManager startNotifies() {
        AppRunner.openMain();
        Intent start = null;
        // Each getNextStartedService call removes one recorded intent, so this drains the queue;
        // if NotifiesServer was started more than once, the last intent wins.
        for (Intent next; (next = shadowOf(AppRunner.app()).getNextStartedService()) != null; ) {
            if (NotifiesServer.class.getName().equals(next.getComponent().getClassName())) {
                start = next;
            }
        }
        assertNotNull("NotifiesServer not started", start);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the way the system
        // would deliver the recorded start.
        Robolectric.buildService(NotifiesServer.class, start).create().startCommand(0, 1);
        return (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startPostsTheServersRecommendation() {
        NotificationManager manager = startNotifies();
        // The service fetches and posts asynchronously, so this waits up to 20 seconds for both
        // the notification and its title, not just for any notification under id 1000.
        assertTrue(AppRunner.idleUntil(() -> shadowOf(manager).getNotification(1000) != null
                && "Car lovers".equals(shadowOf(manager).getNotification(1000).extras.getString(Notification.EXTRA_TITLE)), 20000));
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("Speed up your home screen", notification.extras.getString(Notification.EXTRA_TEXT));
        // The -1 default makes the check fail if the service never stored an index.
        assertEquals(1, AppPreference.intValue(NotifiesServer.NOTIFIES_MSG_INDEX, -1));

        // bigContentView is a RemoteViews; apply inflates it into real views so the thumbnail's
        // drawable can be read and its click handler fired.
        View big = notification.bigContentView.apply(AppRunner.app(), new FrameLayout(AppRunner.app()));
        ImageView first = big.findViewById(R.id.notify_search_image1);
        Bitmap thumbnail = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // The centre pixel's colour is looked up in CARS; a thumbnail of any other colour gives
        // null and fails the next assertion, and a match gives "w2" or "w6".
        String shown = CARS.get(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        assertNotNull("not a car thumbnail", shown);
        // The click fires the thumbnail's pending intent, which Robolectric records as a started
        // activity.
        first.performClick();
        Intent open = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notifies", open.getStringExtra("type"));
        // The wallpaper handed to MainActivity must be the one whose thumbnail was shown, not
        // merely some car wallpaper.
        assertEquals(shown, open.<Wallpaper>getParcelableExtra("wallpaper").getResourceId());
    }

    /** The server recommends a category with no wallpapers: the message still shows, without thumbnails. */
    @Test
    public void messageOfAnEmptyCategoryStillShows() throws Exception {
        // The server is made ready before its notifies.json is replaced.
        LocalServer.ensure();
        Files.write(served.toPath(), ("{\"sleep\": 60, \"msg\": [{\"title\": \"Coming soon\", "
                + "\"msg\": \"New picks on the way\", \"category\": 99}]}").getBytes(StandardCharsets.UTF_8));
        NotificationManager manager = startNotifies();
        assertTrue(AppRunner.idleUntil(() -> shadowOf(manager).getNotification(1000) != null
                && "Coming soon".equals(shadowOf(manager).getNotification(1000).extras.getString(Notification.EXTRA_TITLE)), 20000));
        assertEquals("New picks on the way", shadowOf(manager).getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
    }
}
