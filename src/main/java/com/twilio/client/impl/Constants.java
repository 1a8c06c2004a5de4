package com.twilio.client.impl;

import android.net.Uri;
import android.os.Build;

import com.twilio.client.impl.net.EventStream;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static endpoint settings. Each host or port comes from params when that key is present,
 * otherwise from a built-in default.
 */
public abstract class Constants {

    public static final Object clientStringLock = new Object();
    /**
     * volatile makes the double-checked lock below publish a fully built string to other threads.
     */
    public static volatile String clientString;
    private static final String TWILIO_PROD_CERT_CN = "*.twilio.com";
    private static final String TWILIO_STAGE_CERT_CN = "*.stage.twilio.com";
    private static final String TWILIO_DEV_CERT_CN = "*.dev.twilio.com";
    
    public static final String TWILIO_MATRIX_API_STRING = "2012-02-09";
    public static final String TWILIO_DEFAULT_SIP_USERNAME = "twilio";
    public static final String TWILIO_DEFAULT_SIP_PASSWORD = "none";
    public static final int SESSION_EXPIRES_SECONDS = 4 * 60 * 60; // 4 hours
    private static final String KEY_CHUNDER_HOST = "chunder";
    private static final String KEY_CHUNDER_PORT = "chunder-port";
    private static final String KEY_MATRIX_HOST = "matrix";
    private static final String KEY_STREAM_HOST = "stream";

    private static final String TWILIO_DEFAULT_CHUNDER_HOST = "chunderm.twilio.com";
    private static final String TWILIO_DEFAULT_CHUNDER_PORT = "10193";
    private static final String TWILIO_DEFAULT_CHUNDER_PORT_TLS = "10194";
    private static final String TWILIO_DEFAULT_MATRIX_HOST = "matrix.twilio.com";
    private static final String TWILIO_DEFAULT_STREAM_HOST = "stream.twilio.com";
    
    public static String getClientString() {
        if (clientString == null) {
            synchronized(clientStringLock) {
                // Checked again under the lock so that only one thread builds the string.
                if (clientString == null) {
                    String version = "UNKNOWN";
                    try {
                        Class<?> verClass = Class.forName("com.twilio.client.Version");
                        Field verField = verClass.getDeclaredField("SDK_VERSION");
                        // For a static field the argument to get is ignored. If any lookup fails,
                        // version stays "UNKNOWN".
                        version = (String) verField.get(verField);
                    }
                    catch (Exception e) {}

                    try {
                        JSONObject clientObject = new JSONObject();
                        clientObject.put("p", "android");
                        clientObject.put("v", version);
                        JSONObject mobileObject = new JSONObject();
                        mobileObject.put("name", Build.PRODUCT);
                        mobileObject.put("product", Build.MANUFACTURER + " " + Build.MODEL);
                        mobileObject.put("arch", Build.CPU_ABI);
                        mobileObject.put("v", Build.VERSION.RELEASE);
                        clientObject.put("mobile", mobileObject);

                        // Percent-encoded so the JSON can be placed in a URL component.
                        clientString = Uri.encode(clientObject.toString());
                    } catch (JSONException je) {
                        je.printStackTrace();
                        // clientString stays null here, so the next call tries again.
                        throw new RuntimeException(je);
                    }

                }
            }
        }
        return clientString;
    }

    /**
     * Empty by default, so every getter returns its built-in default.
     */
    private static Map<String, String> params = new HashMap<String, String>();

    /**
     * Get the host that will be used for the Call Control connection
     * 
     * @return
     */
    public static final String getCallControlHost() {
        return params.containsKey(KEY_CHUNDER_HOST) ? params.get(KEY_CHUNDER_HOST) : TWILIO_DEFAULT_CHUNDER_HOST;
    }

    /**
     * Get the port that will be used for the Call Control connection
     * 
     * @param useTLS
     * @return
     */
    public static final int getCallControlPort(boolean useTLS) {
        // An explicit port override wins whatever useTLS is. Otherwise TLS uses 10194 and plain
        // uses 10193. A non-numeric override throws NumberFormatException.
        return Integer.parseInt(params.containsKey(KEY_CHUNDER_PORT) ? params.get(KEY_CHUNDER_PORT) : useTLS
                ? TWILIO_DEFAULT_CHUNDER_PORT_TLS : TWILIO_DEFAULT_CHUNDER_PORT);
    }

    /**
     * Get the host that will be used for the Register service
     * 
     * @return
     */
    public static final String getRegisterHost() {
        return params.containsKey(KEY_MATRIX_HOST) ? params.get(KEY_MATRIX_HOST) : TWILIO_DEFAULT_MATRIX_HOST;
    }

    /**
     * Get the common names that represent the Register certificate.
     * @return A list of common names associated with the Register certificate.
     */
    public static final String[] getRegisterCommonNames() {
        final String host = getRegisterHost();
        // Any host that matches none of these suffixes returns null, and callers must handle that.
        if (host.equals(TWILIO_DEFAULT_MATRIX_HOST) || host.endsWith(".prod.twilio.com")) {
            return new String[] {TWILIO_PROD_CERT_CN};
        } else if(host.endsWith(".stage.twilio.com")) {
            return new String[] {TWILIO_STAGE_CERT_CN};
        } else if(host.endsWith(".dev.twilio.com")) {
            return new String[] {TWILIO_DEV_CERT_CN};
        }
        return null;
    }

    /**
     * Get the host that will be used for the Event Stream service
     * 
     * @return
     */
    public static String getStreamHost() {
        return params.containsKey(KEY_STREAM_HOST) ? params.get(KEY_STREAM_HOST) : TWILIO_DEFAULT_STREAM_HOST;
    }

    /**
     * Get the common names that represent the Stream certificate.
     * @return A list of common names associated with the Stream certificate.
     */
    public static final String[] getStreamCommonNames() {
        final String host = getStreamHost();
        // Same mapping as for the Register host, applied to the Stream host.
        if (host.equals(TWILIO_DEFAULT_STREAM_HOST) || host.endsWith(".prod.twilio.com")) {
            return new String[] {TWILIO_PROD_CERT_CN};
        } else if(host.endsWith(".stage.twilio.com")) {
            return new String[] {TWILIO_STAGE_CERT_CN};
        } else if(host.endsWith(".dev.twilio.com")) {
            return new String[] {TWILIO_DEV_CERT_CN};
        }
        return null;
    }

    /**
     * Create the Register URL
     * @param accountSid
     * @param clientName
     * @param capabilityToken
     * @param features
     * @return The fully formed Register Url based on the inputs
     */
    public static String buildMatrixUrl(String accountSid, String clientName, String capabilityToken,
            EnumSet<EventStream.Feature> features) {
        // Parts are appended as given, with no encoding, so every argument must already be
        // URL-safe.
        StringBuilder builder = new StringBuilder()
                .append("https://")
                .append(getRegisterHost())
                .append('/')
                .append(Constants.TWILIO_MATRIX_API_STRING)
                .append('/')
                .append(accountSid)
                .append('/')
                .append(clientName)
                .append("?AccessToken=")
                .append(capabilityToken);

        // With null features no feature parameter is added. Otherwise the order follows enum
        // declaration order.
        if (features != null) {
            for (EventStream.Feature feature : features) {
                builder.append("&feature=").append(feature.getToken());
            }
        }

        return builder.toString();
    }

    /**
     * Create the Register URL without features specified.
     * @param accountSid
     * @param clientName
     * @param capabilityToken
     * @return The fully formed Register Url based on the inputs
     */
    public static String buildMatrixUrl(String accountSid, String clientName, String capabilityToken) {
        return Constants.buildMatrixUrl(accountSid, clientName, capabilityToken, null);
    }

    /**
     * Create the Stream URL
     * @param capabilityToken
     * @return The fully formed Stream url from the inputs
     */
    public static String buildStreamUrl(String capabilityToken) {
        // Uses the same API path segment as the Register URL.
        return String.format("https://%s/%s/Events?AccessToken=%s", getStreamHost(),
                Constants.TWILIO_MATRIX_API_STRING, capabilityToken);
    }

    private final static void setDevParams(Map<String, String> params) {
        // This is a view, not a copy, so later changes to the caller's map still show through.
        Constants.params = Collections.unmodifiableMap(params);
    }
}
