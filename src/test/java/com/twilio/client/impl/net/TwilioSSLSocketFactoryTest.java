/*
 * A Robolectric test of TwilioSSLSocketFactory, which wraps an already-connected plain socket in
 * TLS and accepts the peer only if its certificate name matches one of the allowed common names.
 * The test uses the stub server's HTTPS port, whose certificate is for localhost.
 */
package com.twilio.client.impl.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.twilio.client.Host;

import java.net.Socket;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwilioSSLSocketFactoryTest {

    @Test
    public void acceptsAnAllowedCommonNameAndRefusesAnother() throws Exception {
        int port = Host.server().httpsPort();
        // "localhost" is in the allowed list, so the handshake succeeds and the socket is simply
        // closed.
        Socket accepted = new TwilioSSLSocketFactory(new String[] { "*.twilio.com", "localhost" })
                .createSocket(new Socket("localhost", port), "localhost", port, true);
        accepted.close();

        try {
            // With only "*.twilio.com" allowed, the localhost certificate must be refused with an
            // SSLException whose message names localhost.
            new TwilioSSLSocketFactory(new String[] { "*.twilio.com" })
                    .createSocket(new Socket("localhost", port), "localhost", port, true);
            fail("a certificate for localhost was accepted");
        } catch (SSLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("localhost"));
        }
    }
}
