/*
 * Robolectric tests that place outgoing calls from a Device against the stub server that Host
 * starts before each test and stops after it. One test reads the capabilities granted by an
 * outgoing token. One follows a call from connect through digits, mute and disconnect, checking
 * both the listener events and what the server recorded. One checks that each failure reaches
 * onDisconnected with the expected code and message.
 */
package com.twilio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void deviceWithOutgoingTokenIsReady() throws Exception {
        // %3D is an encoded '=', so the token carries the application parameters Lang=fr, which
        // the capabilities map returns decoded.
        String token = Host.token(Host.outgoing(Host.APP) + "&appParams=Lang%3Dfr");
        Device device = Twilio.createDevice(token, new Events());

        Map<Device.Capability, Object> caps = device.getCapabilities();
        assertEquals(Boolean.TRUE, caps.get(Device.Capability.OUTGOING));
        assertEquals(Boolean.FALSE, caps.get(Device.Capability.INCOMING));
        assertEquals(Host.ACCOUNT, caps.get(Device.Capability.ACCOUNT_SID));
        assertEquals(Host.APP, caps.get(Device.Capability.APPLICATION_SID));
        assertEquals(Collections.singletonMap("Lang", "fr"), caps.get(Device.Capability.APPLICATION_PARAMETERS));
        assertEquals(token, device.getCapabilityToken());
        assertEquals(Device.State.READY, device.getState());
        // Only this device is listed, so the Host.stop of the previous test must leave no devices
        // behind.
        assertEquals(Arrays.asList(device), Twilio.listDevices());
    }

    @Test
    public void connectPlacesTheCallThatDigitsMuteAndDisconnectReach() throws Exception {
        String token = Host.token(Host.outgoing(Host.APP));
        Events events = new Events();
        Device device = Twilio.createDevice(token, events);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Name", "Ann Lee");
        params.put("Lang", "en");

        Connection connection = device.connect(params, events);
        events.await("onConnected");
        // Events records callback names in order, so this list also proves that onConnecting came
        // before onConnected and that nothing else fired.
        assertEquals(Arrays.asList("onConnecting", "onConnected"), events.lines);
        // The count of played pieces must equal the count of pieces in the sound, so a sound cut
        // short or played twice fails here.
        assertEquals("the outgoing sound played whole, once", Host.pieces("outgoing").size(), Host.played("outgoing"));
        assertEquals(Connection.State.CONNECTED, connection.getState());
        assertEquals(Device.State.BUSY, device.getState());
        // The server's record of the call shows that the token, the account and both connect
        // parameters travelled as SIP headers and call parameters.
        StubServer.CallRecord call = Host.lastCall();
        assertEquals(token, call.headers.get("X-Twilio-Token"));
        assertEquals(Host.ACCOUNT, call.headers.get("X-Twilio-Accountsid"));
        assertEquals("Ann Lee", call.params.get("Name"));
        assertEquals("en", call.params.get("Lang"));

        connection.sendDigits("12#");
        // "12a" contributes nothing: the expected list is 1, 2, #, 9, so a string with a character
        // outside the digit set is dropped whole rather than sent up to the bad character. If 1
        // and 2 were sent, the wait below would end at four digits before the 9 arrived, and the
        // order check would fail.
        connection.sendDigits("12a");
        connection.sendDigits("9");
        Host.await("digits", () -> call.digits.size() == 4);
        assertEquals(Arrays.asList("1", "2", "#", "9"), call.digits);

        // Only log text written after this point is searched, so an earlier "tx level 0.00" line
        // cannot satisfy the wait.
        int logged = Host.engineLog().length();
        connection.setMuted(true);
        assertTrue(connection.isMuted());
        Host.await("transmit level 0", () -> Host.engineLog().substring(logged).contains("tx level 0.00"));

        connection.disconnect();
        events.await("onDisconnected");
        assertEquals(Connection.State.DISCONNECTED, connection.getState());
        // The BYE reaches the server some time after onDisconnected, so this waits for it instead
        // of reading it at once.
        Host.await("BYE recorded", () -> call.ended != null);
        assertEquals("BYE from caller", call.ended);
        assertEquals(Device.State.READY, device.getState());
    }

    @Test
    public void failuresReachOnDisconnectedWithTheServersCode() throws Exception {
        // Each row holds a token, the "To" client or null, and the exact event line expected.
        String[][] cases = {
            // an application the account lacks: 404
            { Host.token(Host.outgoing("AP00000000000000000000000000000000")), null, "onDisconnected 31001 Application not found" },
            // X-Twilio-Error of the 403 wins over its status
            { Host.server().token(Host.ACCOUNT, System.currentTimeMillis() / 1000 - 60, Host.outgoing(Host.APP)), null,
                "onDisconnected 31205 JWT token expired" },
            // 480 from a client that is not listening
            { Host.token(Host.outgoing(Host.APP)), "nobody", "onDisconnected 31000 Generic error" },
            // a token without the outgoing scope: the call cannot be placed
            { Host.token(Host.incoming("dave")), null, "onDisconnected 31000 App SID cannot be null when making a call" },
        };
        for (String[] c : cases) {
            Events events = new Events();
            Device device = Twilio.createDevice(c[0], events);
            // A row without a client connects with null parameters.
            device.connect(c[1] == null ? null : Collections.singletonMap("To", c[1]), events);
            events.await(c[2]);
        }

        // No SIP server listening: the engine cannot place the call.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The HTTPS port stays the stub server's own, and the second port is the one with no
        // listener.
        Host.pointAt(Host.server().httpsPort(), closed.getLocalPort());
        Events events = new Events();
        Device device = Twilio.createDevice(Host.token(Host.outgoing(Host.APP)), events);
        Connection connection = device.connect(null, events);
        events.await("onDisconnected 31000 Generic error");
        assertEquals(Connection.State.DISCONNECTED, connection.getState());
    }
}
