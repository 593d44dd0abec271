package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer's balance opens the diamond screen: the balance, the diamond packs (a
 * pack bought through the billing stand-in stays unpaid and adds nothing) and the history rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiamondDetailsTest {

    @Test
    public void balancePacksAndHistory() throws Exception {
        Activity main = AppRunner.openMain();
        Shop.closeTasks();
        // The drawer's daily reward gives the first diamonds.
        Shop.takeDailyReward(main);
        AppRunner.idleUntil(() -> AppRunner.describe(main.getWindow().getDecorView())
                .contains("#textView9 \"5  +\""), 10000);
        assertTrue(AppRunner.describe(main.getWindow().getDecorView()).contains("#textView9 \"5  +\""));

        main.findViewById(R.id.textView9).performClick();
        Activity details = AppRunner.follow(main);
        AppRunner.idle(500);
        View screen = details.getWindow().getDecorView();
        String text = AppRunner.describe(screen);
        assertTrue(text, text.contains("#textView18 \"5\""));
        assertTrue(text, text.contains("#diamond \"100\"") && text.contains("#gift \"+100\"") && text.contains("#total_count \"200\"")
                && text.contains("#price \"US$0.99\"") && text.contains("#price \"US$9.99\""));

        // A pack goes to billing, which answers unpaid: no diamonds, no row.
        AppRunner.tap(screen, "US$0.99");
        AppRunner.idle(500);
        assertEquals(5, Shop.balance());
        assertEquals(List.of("1 5 Open the app every day"), Shop.records());

        // The history tab: one row per change, newest first.
        ViewPager pager = details.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        // The rows come from a DB task.
        AppRunner.idleUntil(() -> pager.getChildCount() > 1
                && AppRunner.describe(pager.getChildAt(1)).contains("#message \"Open the app every day\""), 10000);
        text = AppRunner.describe(pager.getChildAt(1));
        assertTrue(text, text.matches("(?s).*#message \"Open the app every day\"\n *\\S+ #date \"\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d\"\n *\\S+ #diamond \"5\"\n"));
    }
}
