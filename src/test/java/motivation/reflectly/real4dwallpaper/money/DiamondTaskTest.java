package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;
import motivation.reflectly.real4dwallpaper.view.ViewPagerRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The task dialog the main screen offers at start; each task pays its diamonds (balance and a
 * purchase row) with the reward dialog, once per its limits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiamondTaskTest {

    @Test
    public void tasksPayTheirDiamondsOncePerLimit() throws Exception {
        Activity main = AppRunner.openMain();
        View tasks = Shop.taskDialog().getWindow().getDecorView();
        AppRunner.idle(300);

        AppRunner.tap(tasks, "Open the app every day");
        assertReward(5, "Open the app every day", 5);
        AppRunner.tap(tasks, "Open the app every day");
        assertEquals("Task complete today", ShadowToast.getTextOfLatestToast());

        AppRunner.tap(tasks, "Watch a video ad");
        assertReward(3, "Watch a video ad", 8);
        AppRunner.tap(tasks, "Watch a video ad");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Available again in 0h 0m 5"));

        AppRunner.tap(tasks, "Share the app");
        Intent share = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // The user comes back from the share sheet.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertReward(3, "Share the app", 11);

        AppRunner.tap(tasks, "Rate us");
        assertReward(10, "Rate us", 21);

        // Previewing 5 wallpapers: the task opens the first recommended one, the user swipes on.
        RecyclerView list = tasks.findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRunner.idle(200);
        AppRunner.tap(tasks, "Preview 5 wallpapers");
        Activity preview = AppRunner.follow(main);
        ViewPagerRecyclerView pager = preview.findViewById(R.id.viewPager);
        // The preview sorts the list it was given on a thread of its own.
        AppRunner.idleUntil(() -> pager.getAdapter().getItemCount() >= 5, 10000);
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i);
            AppRunner.idle(200);
        }
        assertReward(2, "Preview 5 wallpapers", 23);

        assertEquals(List.of("1 2 Preview 5 wallpapers", "1 10 Rate us", "1 3 Share the app", "1 3 Watch a video ad", "1 5 Open the app every day"),
                Shop.records());

        // A later day: the rate task's keys stamped with today's date are not there. The reopened
        // tasks no longer offer the one-time "Rate us".
        String today = "reward_task_6_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        AppPreference.putInt(today + "_count", 0);
        AppPreference.putLong(today + "_time", 0);
        tasks.findViewById(R.id.close).performClick();
        main.findViewById(R.id.textView9).performClick();
        AppRunner.follow(main).findViewById(R.id.textView19).performClick();
        AppRunner.idle(500);
        String text = Shop.screen(Shop.taskDialog());
        assertTrue(text, text.contains("\"Share the app\"") && !text.contains("Rate us"));
    }

    /**
     * The reward dialog (a rated app pays 2 s after the review) counts up; the balance is written
     * by a DB task.
     */
    private static void assertReward(int count, String prompt, int balance) {
        AppRunner.idleUntil(() -> Shop.shown(NewRewardDialog.class) != null, 10000);
        AppRunner.idle(1200);
        NewRewardDialog dialog = Shop.shown(NewRewardDialog.class);
        String screen = Shop.screen(dialog);
        assertTrue(screen, screen.contains("#count \"+" + count + "\"") && screen.contains("\"" + prompt + "\""));
        dialog.findViewById(R.id.button_yes).performClick();
        AppRunner.idleUntil(() -> Shop.balance() == balance, 10000);
        assertEquals(balance, Shop.balance());
    }
}
