/*
 * A Robolectric test of MakeCallCommand.createTwilioHeaders, the step that turns a call's token,
 * account and parameters into X-Twilio SIP headers. The incoming form carries a bridge token and
 * merged parameters; the outgoing form carries the capability token.
 */
package com.twilio.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MakeCallCommandTest {

    @Test
    public void headersCarryTheBridgeTokenForIncomingAndAppParametersWin() {
        // Only createTwilioHeaders is exercised, so the other constructor arguments are nulls,
        // fixed IDs and a lambda that returns null.
        MakeCallCommand command = new MakeCallCommand(new InternalConnectionImpl(null), "AC1", "AP1", null,
                (account, headers, userData, url) -> null, null, CallControlManager.CallControlProtocol.TLS, true);
        Map<String, String> app = new HashMap<String, String>();
        app.put("Lang", "fr");
        Map<String, String> connection = new HashMap<String, String>();
        connection.put("Lang", "en");
        connection.put("Name", "Ann Lee");

        // Both maps set Lang, and the expected "Lang=fr" shows that the application parameters
        // override the connection's "en".
        Map<String, String> incoming = command.createTwilioHeaders(true, "bridge", app, connection);
        assertEquals("bridge", incoming.get("X-Twilio-Bridge"));
        assertFalse(incoming.containsKey("X-Twilio-Token"));
        assertEquals("AC1", incoming.get("X-Twilio-Accountsid"));
        // The pairs are compared as a set because their order in the header is not fixed, and
        // "Ann+Lee" shows that values are form-encoded.
        assertEquals(new HashSet<String>(Arrays.asList("Lang=fr", "Name=Ann+Lee")),
                new HashSet<String>(Arrays.asList(incoming.get("X-Twilio-Params").split("&"))));

        // With both maps null no X-Twilio-Params header is made, not even an empty one.
        Map<String, String> outgoing = command.createTwilioHeaders(false, "token", null, null);
        assertEquals("token", outgoing.get("X-Twilio-Token"));
        assertFalse(outgoing.containsKey("X-Twilio-Bridge"));
        assertFalse(outgoing.containsKey("X-Twilio-Params"));
    }
}
