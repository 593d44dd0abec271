/*
 * Each test loads the repository copy of appInfo.json, alters some fields, writes the result as
 * the served general and country files, opens the main screen, and waits up to ten seconds for the
 * update dialog or the product list. The stored settings are then read back through UserData,
 * BusinessPayment and AppPreference. An Events subscriber on the default EventBus counts
 * AppConfigUpdateEvent posts and is unregistered once the test no longer needs it. The After
 * method closes the activities and deletes both served files, so each test starts from the
 * server's own data.
 */
package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * At the app's start AppConfig.checkAppConfigWithCountry downloads the server's appInfo.json
 * (and appInfo_us.json), stores its settings, posts AppConfigUpdateEvent and, as lastVersion is
 * above the app's 50, shows the update dialog, whose button opens updateUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Index 0 is the general file and index 1 the country file; the country test writes different
     * content to each.
     */
    private final File[] served = {new File(LocalServer.dataDir(), "appInfo.json"),
            new File(LocalServer.dataDir(), "appInfo_us.json")};

    /**
     * Public and static because EventBus finds subscriber methods by reflection and needs them
     * public.
     */
    public static class Events {
        final ArrayList<Object> received = new ArrayList<>();

        @Subscribe
        public void onConfig(AppConfig.AppConfigUpdateEvent event) {
            // With the default thread mode, EventBus delivers on the thread that posts the event.
            received.add(event);
        }
    }

    @After
    public void removeServedFiles() {
        AppRunner.closeAll();
        for (File file : served) {
            file.delete();
        }
    }

    /**
     * Returns the first of the app's own AlertDialogs among every dialog shown so far, skipping
     * other dialog types, or null when none has been shown.
     */
    private static Dialog updateDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().orElse(null);
    }

    @Test
    public void configIsStoredAndNewVersionOffered() throws Exception {
        // The path is relative, so it resolves against the working directory of the test run.
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/appInfo.json").toPath()),
                StandardCharsets.UTF_8));
        // JSONObject.put returns the same object, which lets the changes chain.
        info.put("lastVersion", 51).put("desc", "Version 51 is out").put("updateUrl", "market://details?id=j5");
        info.getJSONObject("db").put("version", 5);
        // mode_0 is read back below as getWallpaperPrice(0), which must give 7.
        info.getJSONObject("config").put("adKeyword", "j5-keyword").getJSONObject("wallpaperPrice").put("mode_0", 7);
        info.getJSONObject("products").put("standard", new JSONArray().put(new JSONObject()
                .put("id", "vip.month").put("price", "$9.99").put("period", "month")));
        // These two changes are found again only in the JSON text stored under diamond_purchases
        // and reward_task_config.
        info.getJSONObject("diamond").getJSONArray("products").getJSONObject(0).put("price", "US$1.23");
        info.getJSONObject("diamond").getJSONArray("tasks").getJSONObject(0).put("diamond", 9);
        LocalServer.ensure();
        // Both URLs serve the same JSON, so whichever one the app reads carries every change.
        for (File file : served) {
            Files.write(file.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        }
        Events events = new Events();
        EventBus.getDefault().register(events);
        AppRunner.openMain(); // a returning user: no first-run guide
        // The wait's result is not asserted; on a timeout the assertNotNull below fails.
        AppRunner.idleUntil(() -> updateDialog() != null, 10000);

        assertEquals("j5-keyword", UserData.share().getAdKeyword());
        assertEquals(7, UserData.share().getWallpaperPrice(0));
        assertEquals("vip.month", BusinessPayment.getStandardProducts().get(0).getProductId());
        assertTrue(AppPreference.stringValue("diamond_purchases", "").contains("US$1.23"));
        assertTrue(AppPreference.stringValue("reward_task_config", "").contains("\"diamond\":9"));
        assertTrue(new File(AppRunner.app().getFilesDir(), "appInfo.json").isFile());
        // At least one, not exactly one, so more than one post still passes.
        assertTrue(events.received.size() >= 1);
        EventBus.getDefault().unregister(events);

        Dialog dialog = updateDialog();
        assertNotNull(dialog);
        // describe gives the view tree as text with strings in quotes; the text also serves as the
        // failure message.
        String text = AppRunner.describe(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("\"New version available\"") && text.contains("\"Version 51 is out\""));
        // Taps the view labelled Update; the app is expected to start an ACTION_VIEW activity for
        // updateUrl.
        AppRunner.tap(dialog.getWindow().getDecorView(), "Update");
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=j5", intent.getDataString());
    }

    /** The server's appInfo.json has no "config": the app still takes it in and offers the new version. */
    @Test
    public void infoWithoutConfigStillOffersNewVersion() throws Exception {
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/appInfo.json").toPath()),
                StandardCharsets.UTF_8));
        // Removing config checks that the rest of the file is still used and the dialog still
        // comes up.
        info.remove("config");
        info.put("lastVersion", 51).put("desc", "Version 51 is out");
        LocalServer.ensure();
        for (File file : served) {
            Files.write(file.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        }
        Events events = new Events();
        EventBus.getDefault().register(events);
        AppRunner.openMain();
        AppRunner.idleUntil(() -> updateDialog() != null, 10000);
        // Unregistered straight after the wait, so an assertion failure cannot leave the
        // subscriber registered.
        EventBus.getDefault().unregister(events);

        assertTrue(events.received.size() >= 1);
        Dialog dialog = updateDialog();
        assertNotNull(dialog);
        assertTrue(AppRunner.describe(dialog.getWindow().getDecorView()).contains("\"Version 51 is out\""));
    }

    /** A returning user whose last check was two hours ago gets the country's file too. */
    @Test
    public void countryFileIsTakenAtALaterStart() throws Exception {
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/appInfo.json").toPath()),
                StandardCharsets.UTF_8));
        // The copy is taken before products is removed, so only the country file lists products,
        // and vip.us can come only from it.
        JSONObject country = new JSONObject(info.toString());
        country.getJSONObject("products").getJSONArray("standard").getJSONObject(0).put("id", "vip.us");
        info.remove("products");
        LocalServer.ensure();
        Files.write(served[0].toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(served[1].toPath(), country.toString().getBytes(StandardCharsets.UTF_8));
        // Two hours is 2 * 60 * 60 * 1000 = 7,200,000 ms before now.
        AppPreference.putLong("last_check_app", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        AppRunner.openMain();
        // Waits until the product list is filled and its first id is the country file's, failing
        // after ten seconds.
        assertTrue(AppRunner.idleUntil(() -> !BusinessPayment.getStandardProducts().isEmpty()
                && "vip.us".equals(BusinessPayment.getStandardProducts().get(0).getProductId()), 10000));
    }
}
