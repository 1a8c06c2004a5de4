/*
 * Builds an Apache HttpClient SSL socket factory that trusts the platform's default certificate
 * authorities and replaces the usual hostname check. The constructor wraps the allowed names in a
 * list once, and then installs an anonymous verifier that ignores the host being contacted. The
 * verifier looks only at the certificate's first subject common name.
 */
package com.twilio.client.impl.net;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that trusts the platform's certificate authorities and accepts only a
 * server whose certificate's subject common name is one of the allowed names.
 */
public class TwilioSSLSocketFactory extends SSLSocketFactory {

    public TwilioSSLSocketFactory(String[] allowedCommonNames) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // A null trust store selects the platform's default trust managers.
        super((KeyStore) null);
        // Arrays.asList gives a fixed-size view, and contains compares with equals, so a match
        // must be exact and is case-sensitive.
        final List<String> allowed = Arrays.asList(allowedCommonNames);
        setHostnameVerifier(new AbstractVerifier() {
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                // The host and the subject alternative names play no part: a certificate with no
                // common name fails, and only the first one counts, so an allowed name in second
                // place is refused.
                if (cns == null || cns.length == 0 || !allowed.contains(cns[0])) {
                    throw new SSLException("Certificate common name " + (cns != null && cns.length > 0 ? cns[0] : null)
                            + " is not one of " + allowed);
                }
            }
        });
    }
}
