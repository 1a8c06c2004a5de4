/*
 * Robolectric tests of the background service that holds the library's devices. One test saves the
 * last start intent, stops everything and feeds that intent back to the service with the
 * redelivery flag, then checks that the devices come back with their tokens and still listen. The
 * others check that shutdown releases every device and ends the service, and that a connectivity
 * change reconnects the event streams only when the network type differs.
 */
package com.twilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aRedeliveredIntentRebuildsTheDevices() throws Exception {
        Host.start();
        String token = Host.token(Host.incoming("bob"));
        Events before = new Events(true);
        Twilio.createDevice(token, before);
        before.await("onStartListening");
        Intent saved = null;
        // The loop drains every start request the service received and keeps only the last one,
        // which is the intent Android would redeliver.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            saved = i;
        }

        // The process ends; Android brings the service back and redelivers its last intent.
        Host.stop();
        // The library is prepared but not initialized, so the service call below is the only thing
        // that can rebuild the devices.
        Host.prepare();
        // Writing the intent to a Parcel and reading it back gives a copy built from the
        // marshalled bytes only, as after a process restart, rather than the original object.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent redelivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the service's class loader, extras of the library's own Parcelable types could
        // not be unmarshalled.
        redelivered.setExtrasClassLoader(TwilioClientService.class.getClassLoader());
        Host.service.get().onStartCommand(redelivered, Service.START_FLAG_REDELIVERY, 1);

        assertTrue(Twilio.isInitialized());
        List<Device> devices = Twilio.listDevices();
        assertEquals(1, devices.size());
        Device bob = devices.get(0);
        assertEquals(token, bob.getCapabilityToken());
        // A second client, carol, comes online so that the rebuilt bob device can be checked for
        // live presence events.
        Events carol = new Events();
        Twilio.createDevice(Host.token(Host.incoming("carol")), carol);
        carol.await("onStartListening");

        // A new listener on the rebuilt device must still get onStartListening and carol's
        // presence, which proves the rebuilt device is connected and not only listed.
        Events events = new Events(true);
        bob.setDeviceListener(events);
        events.await("onStartListening");
        events.await("presence carol true");
    }

    @Test
    public void shutdownReleasesEveryDeviceAndEndsTheService() throws Exception {
        Host.start();
        Events alice = new Events();
        Events bob = new Events();
        Twilio.createDevice(Host.token(Host.incoming("alice")), alice);
        Twilio.createDevice(Host.token(Host.incoming("bob")), bob);
        alice.await("onStartListening");
        bob.await("onStartListening");

        Twilio.shutdown();
        assertFalse(Twilio.isInitialized());
        assertEquals(0, Twilio.listDevices().size());
        alice.await("onStopListening");
        bob.await("onStopListening");
        Application app = RuntimeEnvironment.getApplication();
        // Shutdown leaves exactly one unbound service connection and a stop request for the
        // service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void aNetworkOfAnotherTypeReconnectsTheStreams() throws Exception {
        Host.start();
        Events events = new Events();
        Twilio.createDevice(Host.token(Host.incoming("bob")), events);
        events.await("onStartListening");
        int logged = Host.engineLog().length();

        // Losing the network and then coming back on mobile counts as a change of type, so the
        // streams stop and start again, giving three events in all.
        network(-1);
        network(ConnectivityManager.TYPE_MOBILE);
        Host.await("reconnected", () -> events.lines.size() == 3);
        assertEquals(Arrays.asList("onStartListening", "onStopListening", "onStartListening"), events.lines);
        String log = Host.engineLog().substring(logged);
        assertTrue(log, log.contains("nameservers updated") && log.contains("deleted") && log.contains("added"));

        // Back on the same type right after a short outage: nothing to do.
        logged = Host.engineLog().length();
        network(-1);
        network(ConnectivityManager.TYPE_MOBILE);
        // The sleep gives any late reconnect time to happen before the check that there is still
        // no fourth event.
        Thread.sleep(1500);
        Host.await("broadcasts handled", () -> true);
        assertEquals(3, events.lines.size());
        assertFalse(Host.engineLog().substring(logged).contains("nameservers updated"));
    }

    /**
     * Sets the network type through Host and then broadcasts the connectivity change. A negative
     * type means no connectivity, so network(-1) reports an outage and any type of 0 or more
     * reports a live network.
     */
    static void network(int type) {
        Host.setNetwork(type);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
        Host.await("the broadcast", () -> true);
    }
}
