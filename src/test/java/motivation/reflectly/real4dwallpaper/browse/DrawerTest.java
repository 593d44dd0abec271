/*
 * Opens the main screen as a returning user and drives the drawer three ways: the menu button, a
 * tap beside the panel, and Back. Then it opens each item and reads the intent the app started,
 * using getNextStartedActivity, which consumes the queue in order. Help's Contact and Share start
 * an intent whose EXTRA_INTENT holds the actual mail or share intent. Rating is checked by the
 * reward text appearing on the main screen.
 */
package motivation.reflectly.real4dwallpaper.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's drawer opens and closes; help, privacy, agreement, share and rate. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void drawerItemsOpenWhatTheySay() {
        Screens.hostPlaysMedia(); // the reward's sound
        Activity main = AppRunner.openMain();
        View screen = main.getWindow().getDecorView();
        View drawer = main.findViewById(R.id.menu_layout);
        View panel = main.findViewById(R.id.scrollView);

        main.findViewById(R.id.left_menu).performClick();
        AppRunner.idle(200);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // A translation of 0 means the panel has slid fully into view; 0.5 px allows for float
        // rounding.
        assertEquals(0f, panel.getTranslationX(), 0.5f);
        drawer.performClick(); // a tap beside the panel
        AppRunner.idle(200);
        assertEquals(View.GONE, drawer.getVisibility());
        main.findViewById(R.id.left_menu).performClick();
        AppRunner.idle(200);
        // Back with the drawer open should close the drawer rather than leave the screen.
        main.onBackPressed();
        AppRunner.idle(200);
        assertEquals(View.GONE, drawer.getVisibility());

        openAndTap(main, "Help and feedback");
        assertEquals(View.GONE, drawer.getVisibility());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.text(help.getWindow().getDecorView(), "Help and feedback") != null);
        AppRunner.tap(help.getWindow().getDecorView(), "Contact");
        // The started intent wraps the mail in EXTRA_INTENT, so the checks read the inner intent.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body is expected to carry device details, checked only by the "model:" label.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("model:"));

        openAndTap(main, "Privacy Policy");
        Intent privacy = started();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://policy.example/wallpaper", privacy.getDataString());
        openAndTap(main, "User Agreement");
        assertEquals("https://policy.example/wallpaper", started().getDataString());

        openAndTap(main, "Share with friends");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Rating goes through the store's in-app review; 2 s after it completes the rate task pays
        // (the balance is written by a DB task).
        openAndTap(main, "Rate us");
        // text() matches the whole text exactly, so the two spaces in "10  +" must be as written.
        AppRunner.idleUntil(() -> AppRunner.text(screen, "10  +") != null, 10000);
        assertTrue(AppRunner.text(screen, "10  +") != null);
    }

    /**
     * Every item needs the drawer reopened, because tapping an item closes it, as checked after
     * Help. The 200 ms idle lets the drawer open, since text() skips views that aren't visible.
     */
    private static void openAndTap(Activity main, String item) {
        main.findViewById(R.id.left_menu).performClick();
        AppRunner.idle(200);
        AppRunner.tap(main.getWindow().getDecorView(), item);
    }

    /**
     * Taking the intent removes it from the queue, so successive calls read each started intent
     * once and in order. A null intent means the tap started nothing.
     */
    private static Intent started() {
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing was started");
        }
        return intent;
    }
}
