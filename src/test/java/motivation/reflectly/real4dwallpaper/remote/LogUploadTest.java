package motivation.reflectly.real4dwallpaper.remote;

import static org.junit.Assert.assertTrue;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.LocalServer;
import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The log of a failed billing query is posted to the fixed log address, which the setting
 * sends to the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void failedBillingQueryIsLogged() {
        MainActivity main = AppRunner.openMain();
        int before = LocalServer.records("log").split("querySkuDetails").length;
        // "Remove ads" in the drawer: the billing stand-in finds no such product.
        main.findViewById(R.id.remove_ad).performClick();
        assertTrue(AppRunner.idleUntil(() -> LocalServer.records("log").split("querySkuDetails").length > before, 10000));
        String log = LocalServer.records("log");
        assertTrue(log, log.contains("\"ver\": \"3.3.0\"") && log.contains("\"level\": \"0\"")
                && log.contains("\"p\": \"sssc\""));
    }
}
