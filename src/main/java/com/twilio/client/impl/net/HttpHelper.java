package com.twilio.client.impl.net;

import com.twilio.client.impl.Constants;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Helper for getting an http client
 *
 */
public abstract class HttpHelper {

    /**
     * volatile for double-checked creation. shutdown only drops the reference, so callers still
     * holding the old client can keep using it.
     */
    private static volatile HttpClient httpClient;
    private static final int CONN_TIMEOUT = 30000; // 30 seconds
    private static final int SO_TIMEOUT = 45000; // 45 seconds

    private static HttpClient createHttpClient() {

        /* Create parameters for the connection */
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
        // Socket read timeout: a read that waits longer than 45 s fails.
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

        /*
         * Create the SChemeRegistry with entries for HTTP and HTTPS
         * protocols.
         */
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", new PlainSocketFactory(), 80));

        try {
            String cns[] = Constants.getRegisterCommonNames();
            SSLSocketFactory sf;
            // When common names are given, certificates are checked by TwilioSSLSocketFactory.
            // Otherwise the platform's default factory is used.
            if (cns != null)
                sf = new TwilioSSLSocketFactory(cns);
            else
                sf = SSLSocketFactory.getSocketFactory();
            Scheme sslScheme = new Scheme("https", sf, 443);
            schemeRegistry.register(sslScheme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* Create the ClientConnectionManager with the parameters */
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        /* Get and return the HttpClient instance */
        return new DefaultHttpClient(cm, params);
    }

    public static HttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (HttpHelper.class) {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            }
        }
        return httpClient;
    }

    /**
     * Drop the current HttpClient, so a new one will be created on next use
     */
    public static void shutdown() {
        httpClient = null;
    }

}
