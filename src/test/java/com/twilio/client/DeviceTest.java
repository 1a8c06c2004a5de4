/*
 * Robolectric tests of a device's life cycle against the stub server that Host starts before each
 * test and stops after it. They cover listening and unlistening, stream failures with error codes,
 * release during a reconnect wait, presence, token replacement, parceling, and release with a live
 * call. Each test creates devices from Host tokens with an Events listener. It then waits for
 * recorded callback lines through Host.await, which keeps running the main looper so that posted
 * callbacks are delivered.
 */
package com.twilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.client.impl.DeviceImpl;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void listenAndUnlistenStartAndStopListening() throws Exception {
        Events events = new Events();
        // The token has only the incoming scope for bob, and the device starts listening with no
        // further call.
        Device bob = Twilio.createDevice(Host.token(Host.incoming("bob")), events);
        events.await("onStartListening");
        assertEquals(Device.State.READY, bob.getState());
        // The client name is read back from the token's incoming scope.
        assertEquals("bob", bob.getCapabilities().get(Device.Capability.CLIENT_NAME));

        bob.unlisten();
        events.await("onStopListening");
        assertEquals(Device.State.OFFLINE, bob.getState());

        bob.listen();
        // Waits for exactly three lines rather than for a given line, because "onStartListening"
        // is already in the list from the first start.
        Host.await("listening again", () -> events.lines.size() == 3);
        assertEquals(Arrays.asList("onStartListening", "onStopListening", "onStartListening"), events.lines);
        assertEquals(Device.State.READY, bob.getState());

        // A listener may release its device when told that it stopped listening.
        bob.setDeviceListener(new Events() {
            public void onStopListening(Device device) {
                device.release();
            }
        });
        bob.unlisten();
        // Checked with no wait: releasing inside the callback has removed bob from the device list
        // by the time unlisten returns.
        assertEquals(0, Twilio.listDevices().size());
    }

    @Test
    public void aTokenThatFailsTheStreamStopsListeningWithItsCode() throws Exception {
        // Without a client name the device is told at once.
        Events nameless = new Events();
        Twilio.createDevice(Host.token("scope:client:incoming"), nameless);
        // Checked with no wait: the missing name is reported while createDevice runs.
        assertEquals(Arrays.asList("onStopListening 31204 Missing client name"), nameless.lines);

        // The stream ends when the token expires; reconnecting with it is refused with 401.
        Events events = new Events();
        // The expiry is two epoch seconds from now, so the stream both starts and ends well within
        // Host.await's 20-second limit.
        Twilio.createDevice(
                Host.server().token(Host.ACCOUNT, System.currentTimeMillis() / 1000 + 2, Host.incoming("bob")), events);
        events.await("onStartListening");
        // The 31201 comes from the refused reconnect, which follows onStartListening.
        events.await("onStopListening 31201 Generic authorization error");
    }

    @Test
    public void releaseWhileTheStreamWaitsToReconnectEndsIt() throws Exception {
        // Nothing listens for the stream: it fails to connect and waits to try again.
        ServerSocket closed = new ServerSocket(0);
        // Binding to port 0 and then closing yields a free port number with nothing listening on
        // it, so connections there are refused.
        closed.close();
        // Only the event stream is redirected; SIP traffic still goes to the stub server.
        Host.pointAt(closed.getLocalPort(), Host.server().sipPort());
        // The snapshot taken before createDevice lets the stream thread be found as the one new
        // HttpJsonLongPollThread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Device bob = Twilio.createDevice(Host.token(Host.incoming("bob")), new Events());
        Thread stream = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("HttpJsonLongPollThread"))
                .findFirst().get();
        // Gives the stream time to fail its first connect and begin waiting to retry.
        Thread.sleep(500);

        bob.release();
        // Checked right away, so release must have ended the waiting thread before it returned.
        assertFalse(stream.isAlive());
    }

    @Test
    public void presenceReportsClientsThatComeAndGo() throws Exception {
        // true makes receivePresenceEvents return true, so alice gets presence callbacks.
        Events alice = new Events(true);
        Device aliceDevice = Twilio.createDevice(Host.token(Host.incoming("alice")), alice);
        alice.await("onStartListening");
        Device bob = Twilio.createDevice(Host.token(Host.incoming("bob")), new Events());
        // bob shows up as available as soon as his device starts, without bob doing anything about
        // presence.
        alice.await("presence bob true");
        // A presence message without its availability counts as unavailable.
        ((DeviceImpl) aliceDevice).onMessageReceived(Map.<String, Object>of("EventType", "presence", "From", "carol"));
        alice.await("presence carol false");

        bob.release();
        alice.await("presence bob false");
        // Only alice remains after bob's release.
        assertEquals(1, Twilio.listDevices().size());
    }

    @Test
    public void updateCapabilityTokenReplacesTheStream() throws Exception {
        Events bobEvents = new Events(true);
        Device bob = Twilio.createDevice(Host.token(Host.incoming("bob")), bobEvents);
        Twilio.createDevice(Host.token(Host.incoming("carol")), new Events());
        bobEvents.await("presence carol true");
        // Clearing drops the earlier lines, so index 0 below is the first event after the update.
        bobEvents.lines.clear();

        // The new token adds the outgoing scope for APP. It shows as APPLICATION_SID immediately,
        // before the stream has restarted.
        String token = Host.token(Host.incoming("bob"), Host.outgoing(Host.APP));
        bob.updateCapabilityToken(token);
        assertEquals(token, bob.getCapabilityToken());
        assertEquals(Host.APP, bob.getCapabilities().get(Device.Capability.APPLICATION_SID));
        bobEvents.await("onStartListening");
        bobEvents.await("presence carol true");
        // The old stream's end first reports carol as gone, and the new stream then reports her as
        // available again.
        assertEquals("presence carol false", bobEvents.lines.get(0));
    }

    @Test
    public void aDeviceAndItsConnectionComeBackFromAParcel() throws Exception {
        Device device = Twilio.createDevice(Host.token(Host.outgoing(Host.APP)), new Events());
        // A null parameter map is passed for this outgoing call.
        Connection connection = device.connect(null, new Events());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(device, 0);
        parcel.writeParcelable(connection, 0);
        parcel.setDataPosition(0);
        Parcelable readDevice = parcel.readParcelable(device.getClass().getClassLoader());
        Parcelable readConnection = parcel.readParcelable(connection.getClass().getClassLoader());
        parcel.recycle();
        // Reading back from the parcel yields the very same objects rather than copies, so the
        // device stays in the registered list.
        assertSame(device, readDevice);
        assertSame(connection, readConnection);
        assertTrue(Twilio.listDevices().contains(readDevice));
    }

    @Test
    public void releaseEndsTheDevicesCallsAndStream() throws Exception {
        Events events = new Events();
        // bob can both listen and call out, while alice exists only to show who survives bob's
        // release.
        Device bob = Twilio.createDevice(Host.token(Host.incoming("bob"), Host.outgoing(Host.APP)), events);
        Device alice = Twilio.createDevice(Host.token(Host.incoming("alice")), new Events());
        events.await("onStartListening");
        Connection connection = bob.connect(null, events);
        events.await("onConnected");

        bob.release();
        events.await("onStopListening");
        events.await("onDisconnected");
        assertEquals(Connection.State.DISCONNECTED, connection.getState());
        StubServer.CallRecord call = Host.lastCall();
        // The record is taken first and then polled, because the server records the BYE after
        // release returns.
        Host.await("BYE recorded", () -> call.ended != null);
        assertEquals("BYE from bob", call.ended);
        // The device list now holds alice alone.
        assertEquals(Arrays.asList(alice), Twilio.listDevices());
    }
}
