package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.details.SubscriptionActivity;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The VIP offer (from the drawer's VIP icon and the daily prompt) shows the plan from
 * product_json, queries its price (none comes back: the retry view shows), restores nothing and
 * buys nothing; the drawer's remove-ads purchase fails the same way. The gates stay unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscribeTest {

    @Test
    public void offerQueriesPricesAndStaysUnpaid() throws Exception {
        Activity main = AppRunner.openMain();
        // The first visit to the main screen starts the daily count; no offer yet.
        long firstVisit = AppPreference.longValue("lastTipSubscribe", 0);
        assertTrue(firstVisit > 0);
        assertTrue(main instanceof MainActivity);

        main.findViewById(R.id.imageView10).performClick();
        Activity offer = AppRunner.follow(main);
        assertEquals("menu", offer.getIntent().getStringExtra("source"));
        View screen = offer.getWindow().getDecorView();
        String text = AppRunner.describe(screen);
        assertTrue(text, text.contains("\"Weekly\"") && text.contains("#price \"$0.09 for a 3-day trial,then $39.99/week. Cancel anytime.\""));
        assertTrue(text, text.contains("#get_price_fail") && text.contains("#retry \"Retry\""));
        // Retry queries again, with the same answer; the close button shows after payCancelButton (3 s).
        AppRunner.tap(screen, "Retry");
        AppRunner.idle(3000);
        text = AppRunner.describe(screen);
        assertTrue(text, text.contains("#get_price_fail") && text.contains("#back\n"));

        // Restore: the stand-in has no purchases, so nothing is restored and the offer stays.
        AppRunner.tap(screen, "Restore purchase");
        assertNull(Shop.shown(AlertDialog.class));
        assertFalse(offer.isFinishing());

        // Buy: the billing flow fails; the offer closes on the app's failure path.
        AppRunner.tap(screen, "Start now");
        AppRunner.idle(500);
        assertTrue(offer.isFinishing());
        // No product came back from the price query: its result is what the user reads.
        assertEquals("Response Code: 0, Debug Message: ", ShadowToast.getTextOfLatestToast());
        // The app posts the failure to the server's log over the network.
        AppRunner.idleUntil(() -> failedFlows() == 1, 10000);
        assertEquals(1, failedFlows());
        assertFalse(BusinessPayment.isPurchaseValid());
        AppRunner.destroyFinished();

        // Remove ads from the drawer, the same unpaid path.
        ShadowToast.reset();
        main.findViewById(R.id.remove_ad).performClick();
        AppRunner.idle(500);
        assertEquals("Response Code: 0, Debug Message: ", ShadowToast.getTextOfLatestToast());
        AppRunner.idleUntil(() -> failedFlows() == 2, 10000);
        assertEquals(2, failedFlows());
        assertFalse(BusinessPayment.isRemoveAd());
        assertFalse(BusinessPayment.isPurchaseValid());

        // A day after the first visit the main screen opens the offer itself, once.
        AppPreference.putLong("lastTipSubscribe", firstVisit - 24 * 60 * 60 * 1000L);
        AppRunner.start(new Intent(main, MainActivity.class));
        Intent next = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("main", next.getStringExtra("source"));
        assertTrue(AppPreference.longValue("lastTipSubscribe", 0) >= firstVisit);
    }

    /** Billing flows the app reported as failed to the server's log. */
    private static int failedFlows() {
        return LocalServer.records("log").split("s:launchBillingFlowError", -1).length - 1;
    }
}
