/*
 * Robolectric tests of CapabilityTokenParser on tokens built by jwt(). The payload is real JSON
 * that carries the issuer, the expiry and space-separated scope URIs. The tests check the values
 * read from the incoming and outgoing scopes, and the refusal of tokens that do not have three
 * segments.
 */
package com.twilio.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapabilityTokenParserTest {

    /**
     * Builds the token as a base64url header, a base64url payload and a fixed third segment, all
     * without padding, joined by dots, so that only the payload varies between tests.
     */
    private static String jwt(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    @Test
    public void readsAccountExpiryAndBothScopes() throws Exception {
        // Encoded twice: the scope URI decodes it once and the parser once more, turning '+' into a space.
        // An empty value keeps the pairs after it in place.
        String appParams = URLEncoder.encode("Lang=" + URLEncoder.encode("fr ca", "UTF-8") + "&Mode=&Level=2", "UTF-8");
        CapabilityTokenParser parser = new CapabilityTokenParser(jwt("{\"iss\":\"AC1\",\"exp\":1700000000,\"scope\":"
                + "\"scope:client:incoming?clientName=alice scope:client:outgoing?appSid=AP1&appParams=" + appParams + "\"}"));

        assertEquals("AC1", parser.getAccountSID());
        // The exp claim comes back as a long of seconds, unchanged.
        assertEquals(1700000000L, parser.getExpirationTimestamp());
        assertTrue(parser.hasIncomingCapability());
        assertEquals("alice", parser.getClientName());
        assertTrue(parser.hasOutgoingCapability());
        assertEquals("AP1", parser.getApplicationSID());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("Lang", "fr ca");
        expected.put("Mode", "");
        expected.put("Level", "2");
        assertEquals(expected, parser.getApplicationParameters());
    }

    @Test
    public void anIncomingOnlyTokenGrantsNoOutgoing() throws Exception {
        CapabilityTokenParser parser = new CapabilityTokenParser(
                jwt("{\"iss\":\"AC1\",\"exp\":1,\"scope\":\"scope:client:incoming?clientName=bob\"}"));
        assertTrue(parser.hasIncomingCapability());
        assertFalse(parser.hasOutgoingCapability());
        // Without the outgoing scope the application SID is null.
        assertEquals(null, parser.getApplicationSID());
    }

    @Test
    public void aTokenWithoutThreeSegmentsIsRefused() {
        // Two segments, four segments and an empty third segment all get the same refusal message.
        for (String token : new String[] { "a.b", "a.b.c.d", "a.b." }) {
            try {
                new CapabilityTokenParser(token);
                fail(token + " was accepted");
            } catch (CapabilityTokenParseException e) {
                assertEquals("Capability token must have 3 segments", e.getMessage());
            }
        }
    }
}
