package motivation.reflectly.real4dwallpaper.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import firebase.FirebaseManager;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.base.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At the app's start FirebaseManager fetches the remote config; its guide_type (the
 * stand-in serves the defaults, so 0) becomes the guide variant in UserData, in place of the
 * default 2. It also makes an anonymous account and stores it; five days on, it signs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void guideTypeReachesUserDataAndTheAccountIsKept() {
        AppRunner.idle(300);
        assertTrue(FirebaseManager.isFetched());
        assertEquals(0, UserData.share().getABTestGuide());

        SharedPreferences account = AppRunner.app().getSharedPreferences("firebaseConfig", Context.MODE_PRIVATE);
        String email = account.getString("firebase_email", null);
        assertNotNull(email);
        assertNotNull(account.getString("firebase_pwd", null));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // Five days after the last login the stored account signs in again.
        account.edit().putLong("firebase_last_login", System.currentTimeMillis() - 86400000L * 5).apply();
        FirebaseManager.updateRemoteConfig();
        assertTrue("signed in again", AppRunner.idleUntil(
                () -> System.currentTimeMillis() - account.getLong("firebase_last_login", 0) < 60000, 10000));
        assertEquals(email, account.getString("firebase_email", null));
    }
}
