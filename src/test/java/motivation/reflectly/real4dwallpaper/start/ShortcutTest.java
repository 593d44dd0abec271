package motivation.reflectly.real4dwallpaper.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.diamond.DiamondTaskDialog;
import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.receiver.ShortcutAddCallbackReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Once the user has closed what the main screen offers at start, the app asks the launcher,
 * once, to pin a "For You" shortcut; the launcher's answer goes to ShortcutAddCallbackReceiver,
 * and the shortcut opens the main screen on the Recommend ("For You") tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutTest {

    /** The launcher's answers sent to the receiver the manifest declares. */
    private static long callbacks() {
        ComponentName receiver = new ComponentName(AppRunner.app(), ShortcutAddCallbackReceiver.class);
        return shadowOf(AppRunner.app()).getBroadcastIntents().stream()
                .filter(intent -> receiver.equals(intent.getComponent()))
                .filter(intent -> !AppRunner.app().getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
                .count();
    }

    @Test
    public void pinnedShortcutOpensTheRecommendTab() {
        Activity screen = AppRunner.launchPastGuide();
        assertTrue(screen instanceof MainActivity);
        // The user closes the dialogs the main screen opened (diamond tasks, offered from a thread
        // of the app's own, and the like).
        AppRunner.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof DiamondTaskDialog && dialog.isShowing()), 10000);
        AppRunner.idle(500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
        AppRunner.idle(2500);

        List<ShortcutInfo> pinned = AppRunner.app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("For You", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(1, callbacks());
        // Asked once only.
        AppConfig.addShortAction();
        AppRunner.idle(300);
        assertEquals(1, callbacks());

        // On the "Hot" tab, the user taps the shortcut; the launcher brings MainActivity back.
        ViewPager pager = screen.findViewById(R.id.viewPager);
        pager.setCurrentItem(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, shortcut);
        AppRunner.idle(300);
        assertEquals(1, pager.getCurrentItem());
    }
}
