/*
 * Robolectric tests of library start-up and shutdown through Twilio.initialize and
 * Twilio.shutdown, as seen through an InitListener that records its outcome. They cover a restart
 * after stopping, a missing RECORD_AUDIO permission, a second initialize while the first is
 * pending, and an engine that fails to start because it is already running, after which
 * connectivity broadcasts must still be handled without error.
 */
package com.twilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.twilio.client.impl.useragent.UserAgent;
import com.twilio.client.impl.useragent.config.LoggingConfig;
import com.twilio.client.impl.useragent.config.MediaConfig;
import com.twilio.client.impl.useragent.config.UserAgentConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwilioTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void initializeStartsTheLibraryAndShutdownEndsIt() throws Exception {
        Host.start();
        assertTrue(Twilio.isInitialized());
        assertEquals(0, Twilio.listDevices().size());

        // A stop after a start must leave the library uninitialized, and a new start must
        // initialize it again.
        Host.stop();
        assertFalse(Twilio.isInitialized());

        Host.start();
        assertTrue(Twilio.isInitialized());
    }

    /**
     * The fields are volatile because the callbacks may run on another thread while the test reads
     * them in Host.await.
     */
    private static class Init implements Twilio.InitListener {
        volatile boolean initialized;
        volatile Exception error;

        public void onInitialized() {
            initialized = true;
        }

        public void onError(Exception e) {
            error = e;
        }
    }

    @Test
    public void initializeReportsAMissingPermission() throws Exception {
        Application app = Host.prepare();
        // The app's requested permissions are edited in place; assertTrue proves RECORD_AUDIO was
        // requested before it is removed.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        assertTrue(permissions.remove("android.permission.RECORD_AUDIO"));
        info.requestedPermissions = permissions.toArray(new String[0]);

        Init init = new Init();
        Twilio.initialize(app, init);
        // The error is read straight after initialize without waiting, so the permission check
        // reports synchronously, unlike the engine failure below, which needs Host.await.
        assertEquals("Your app is missing the following required permissions: android.permission.RECORD_AUDIO",
                init.error.getMessage());
        assertFalse(Twilio.isInitialized());
    }

    @Test
    public void aSecondInitializeWhileTheFirstIsPendingReportsAnError() throws Exception {
        Application app = Host.prepare();
        Init first = new Init();
        Init second = new Init();
        Twilio.initialize(app, first);
        // The second call fails synchronously while the first is still pending, and that error
        // does not affect the first, which still completes without error.
        Twilio.initialize(app, second);
        assertEquals("Twilio.init() already called", second.error.getMessage());

        Host.await("initialized", () -> first.initialized);
        assertEquals(null, first.error);
    }

    @Test
    public void anEngineThatFailsToStartIsReportedAndTheServiceOutlivesANetworkChange() throws Exception {
        // The engine fails to start: here, because it is already running.
        UserAgent.get().init(new UserAgentConfig(null), new LoggingConfig(), new MediaConfig(false, 0, 0, 0, 0));
        Application app = Host.prepare();
        Init init = new Init();
        Twilio.initialize(app, init);
        Host.await("the error", () -> init.error != null);
        assertEquals("Error during initialization: User agent already initialized", init.error.getMessage());
        assertFalse(Twilio.isInitialized());

        // The test only passes if these broadcasts throw nothing once initialization has failed.
        ServiceTest.network(-1);
        ServiceTest.network(ConnectivityManager.TYPE_MOBILE);
    }
}
