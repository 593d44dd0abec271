/*
 * Resolves the MESSAGING_EVENT intent against the app's own package through the package manager,
 * expects exactly one service, then loads that class by its declared name and creates it with
 * Robolectric, so the manifest entry and the class must agree.
 */
package motivation.reflectly.real4dwallpaper.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import motivation.reflectly.real4dwallpaper.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A Firebase message for the app reaches firebase.CloudMessageService: the manifest routes
 * the MESSAGING_EVENT intent to it and the host can create it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void messagingEventReachesCloudMessageService() throws Exception {
        // setPackage limits resolution to the app's own package.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(AppRunner.app().getPackageName());
        List<ResolveInfo> services = AppRunner.app().getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals("firebase.CloudMessageService", services.get(0).serviceInfo.name);
        // The cast is unchecked; Class.forName throws if the declared name is not a loadable
        // class, which the test's throws clause allows.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        // create runs the service's onCreate; get returns the instance, which must not be null.
        assertNotNull(Robolectric.buildService(type, event).create().get());
    }
}
