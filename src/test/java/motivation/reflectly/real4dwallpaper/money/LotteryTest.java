package motivation.reflectly.real4dwallpaper.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.diamond.LotteryDialog;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.unlock.GetTokenDialog;
import motivation.reflectly.real4dwallpaper.unlock.NewRewardDialog;
import motivation.reflectly.real4dwallpaper.view.RewardArcView;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The first cached interstitial shown on its own (on a tab change, or the
 * list's delayed one) opens the lucky wheel as it closes. A spin costs diamonds, or comes free from a rewarded ad; the prize
 * shows in the reward dialog and changes what the gates answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LotteryTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void wheelSpinsForDiamondsOrAnAdAndItsPrizeOpensTheGates() throws Exception {
        // The server's wheel has one prize, a VIP day; an earlier VIP period has run out.
        serveLottery("{\"adGet\":2,\"consume\":5,\"arc\":[{\"id\":6,\"t\":2,\"value\":1,\"v\":1}]}");
        AppPreference.putLong("vip_limit_time", System.currentTimeMillis() - 2 * DAY);
        spinAndWin();
    }

    /** Every prize of the server's wheel is rare (v under 0.1 or none): a spin still lands on one. */
    @Test
    public void wheelOfOnlyRarePrizesStillPaysOut() throws Exception {
        serveLottery("{\"adGet\":2,\"consume\":5,\"arc\":[{\"id\":6,\"t\":2,\"value\":1,\"v\":0.05},{\"id\":7,\"t\":2,\"value\":1}]}");
        // An ad-free user: no interstitial opens the wheel (tryShow, once per process); it is opened as tryShow does.
        AppPreference.putLong("ad_limit_time", System.currentTimeMillis() + DAY);
        Activity main = AppRunner.openMain();
        assertTrue(AppRunner.idleUntil(() -> AppPreference.stringValue("lottery_config", "").contains("\"v\":0.05"), 10000));
        Shop.closeTasks();
        LotteryDialog wheel = new LotteryDialog(main);
        wheel.show();

        wheel.findViewById(R.id.button_ad).performClick();
        AppRunner.idle(500);
        assertPrize(1);
        assertTrue(wheel.findViewById(R.id.button_diamond).isEnabled() && wheel.findViewById(R.id.button_ad).isEnabled());
    }

    @After
    public void leave() {
        AppRunner.closeAll();
        new File(LocalServer.dataDir(), "appInfo.json").delete();
        new File(LocalServer.dataDir(), "appInfo_us.json").delete();
    }

    /** The local server's app config carries this lottery. */
    private static void serveLottery(String lottery) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/appInfo.json")), StandardCharsets.UTF_8));
        config.getJSONObject("diamond").put("lottery", new JSONObject(lottery));
        LocalServer.ensure();
        for (String name : new String[]{"appInfo.json", "appInfo_us.json"}) {
            Files.write(new File(LocalServer.dataDir(), name).toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void spinAndWin() throws Exception {
        Activity main = AppRunner.openMain();
        assertTrue(AppRunner.idleUntil(() -> AppPreference.stringValue("lottery_config", "").contains("\"arc\":[{\"id\":6"), 10000));
        Shop.closeTasks();
        Shop.takeDailyReward(main);
        assertFalse(BusinessPayment.isPurchaseValid());

        AppRunner.tap(main.getWindow().getDecorView(), "Hot");
        assertTrue(AppRunner.idleUntil(() -> Shop.shown(LotteryDialog.class) != null, 10000));
        LotteryDialog wheel = Shop.shown(LotteryDialog.class);
        View screen = wheel.getWindow().getDecorView();
        String text = AppRunner.describe(screen);
        assertTrue(text, text.contains("#button_diamond_text \"Spin for 5\"") && text.contains("#button_ad \"Watch an ad for 2 free spins\""));

        // A spin for 5 diamonds: the whole balance.
        wheel.findViewById(R.id.button_diamond).performClick();
        assertPrize(1);
        assertTrue(BusinessPayment.isPurchaseValid());
        long vipUntil = AppPreference.longValue("vip_limit_time", 0);
        assertTrue(Math.abs(System.currentTimeMillis() + DAY - vipUntil) < 60000);
        assertEquals(List.of("2 5 Lucky wheel spin", "1 5 Open the app every day"), Shop.records());
        assertEquals(0, Shop.balance());

        // Too few diamonds: the packs are offered; billing answers unpaid.
        wheel.findViewById(R.id.button_diamond).performClick();
        AppRunner.idle(300);
        GetTokenDialog packs = Shop.shown(GetTokenDialog.class);
        AppRunner.tap(packs.getWindow().getDecorView(), "US$0.99");
        AppRunner.idle(500);
        assertEquals(0, Shop.balance());
        packs.findViewById(R.id.close).performClick();

        // A rewarded ad gives two free spins; one starts at once.
        wheel.findViewById(R.id.button_ad).performClick();
        AppRunner.idle(500);
        assertPrize(1);
        assertTrue(AppRunner.describe(screen).contains("#info \"Free spins left: 1\""));
        assertEquals(vipUntil + DAY, AppPreference.longValue("vip_limit_time", 0));
        assertEquals(2, Shop.records().size());

        // VIP: the drawer's VIP icon no longer offers the subscription, the preview has no banner.
        wheel.findViewById(R.id.close).performClick();
        main.findViewById(R.id.imageView10).performClick();
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        Activity preview = Shop.openFirstWallpaper(main);
        assertEquals(0, ((ViewGroup) preview.findViewById(R.id.bannerView)).getChildCount());

        // Ad-free days, the other day prize, through the same reward dialog.
        RewardArcView.Reward adFree = new RewardArcView.Reward();
        adFree.type = RewardArcView.Reward.TYPE_REMOVE_AD;
        adFree.value = 3;
        NewRewardDialog.showReward(main, adFree);
        AppRunner.idle(1200);
        assertTrue(Shop.screen(Shop.shown(NewRewardDialog.class)).contains("\"You got ad-free days!\""));
        assertTrue(BusinessPayment.isRemoveAd());
    }

    /** The wheel stops on the VIP prize: the reward dialog counts it up, with confetti. */
    private static void assertPrize(int days) {
        assertTrue(AppRunner.idleUntil(() -> Shop.shown(NewRewardDialog.class) != null, 10000));
        NewRewardDialog prize = Shop.shown(NewRewardDialog.class);
        assertTrue(((KonfettiView) prize.findViewById(R.id.konfettiView)).isActive());
        AppRunner.idle(1200);
        String text = Shop.screen(prize);
        assertTrue(text, text.contains("\"You got VIP days!\"") && text.contains("#count \"+" + days + "\""));
        prize.findViewById(R.id.button_yes).performClick();
    }
}
