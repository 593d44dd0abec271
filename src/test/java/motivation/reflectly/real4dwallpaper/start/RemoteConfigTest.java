package motivation.reflectly.real4dwallpaper.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import firebase.FirebaseManager;

import motivation.reflectly.real4dwallpaper.AppRunner;
import motivation.reflectly.real4dwallpaper.base.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J39: at the app's start FirebaseManager fetches the remote config; its guide_type (the
 * stand-in serves the defaults, so 0) becomes the guide variant in UserData, in place of the
 * default 2, even though the stand-in signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void guideTypeReachesUserData() {
        AppRunner.idle(300);
        assertTrue(FirebaseManager.isFetched());
        assertEquals(0, UserData.share().getABTestGuide());
    }
}
