package com.twilio.client.impl;

import android.util.Base64;
import android.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes a three-segment, dot-separated token and fills the fields from its payload. Fields stay
 * at their defaults (null, 0, false) when the token is null or a key is absent.
 */
public class CapabilityTokenParser {
    private static final String LOG_TAG = "CapabilityTokenParser";

    String accountSID              = null;
    String applicationSID          = null;
    long expiresTimestamp          = 0;
    boolean hasIncomingCapability  = false;
    String incomingName            = null;
    boolean hasOutgoingCapability  = false;
    Map<String, String> parameters = null;
    String rawToken                = null;
    String decodedPayload          = null;

    /**
     * Leaves every field at its default until parse is called.
     */
    CapabilityTokenParser() {
    }

    /**
     * Parses out a capability token from a JSON Web Token and exposes the values to the client
     *
     * @param inToken The JSON Web Token used to configure the token
     * @throws CapabilityTokenParseException
     */
    protected CapabilityTokenParser(String inToken) throws CapabilityTokenParseException {
        parse(inToken);
    }

    /**
     * Returns the account SID associated with the token
     *
     * @return the Account SID String
     */
    public String getAccountSID() {
        return accountSID;
    }

    /**
     * Returns the application SID associated with the token
     *
     * @return the Application SID String
     */
    public String getApplicationSID() {
        return applicationSID;
    }

    /**
     * Returns the timestamp at which the token will expire
     *
     * @return The expiration timestamp
     */
    public long getExpirationTimestamp() {
        return expiresTimestamp;
    }

    /**
     * Returns whether this token warrants an @{code} Capability} indicating incoming capability.
     *
     * @return True if the token can be used for incoming calls
     */
    public boolean hasIncomingCapability() {
        return hasIncomingCapability;
    }

    /**
     * Returns whether this token warrants an @{code} Capability} indicating outgoing capability.
     *
     * @return True if the token can be used for outgoing calls
     */
    public boolean hasOutgoingCapability() {
        return hasOutgoingCapability;
    }

    /**
     * A map of default parameters to be send with any outbound calls.
     *
     * @return
     */
    public Map<String, String> getApplicationParameters() {
        return parameters;
    }

    /**
     * Returns the client name associated with this token.
     *
     * @return the client name
     */
    public String getClientName() {
        return incomingName;
    }

    /**
     * Returns the <b>decoded</b> payload of a JSON Web Token as a String in JSON object representation.
     *
     * @return the decoded token JSON string
     */
    public String getDecodedPayload() {
        return decodedPayload;
    }

    /**
     * Parses the incoming token, extracts the data and sets internal variables to
     * expose the data to the client.
     *
     * @param inToken the JWT to parse and expose to the client.
     * @throws CapabilityTokenParseException
     */
    protected void parse(String inToken) throws CapabilityTokenParseException {

        // No token, no parse
        rawToken = inToken;
        // A null token is not an error. It only clears rawToken and leaves the other fields as
        // they were.
        if (rawToken == null) {
            return;
        }

        // Split the token string
        String[] chunks = rawToken.trim().split("\\.");

        // If this isn't 3 segment, it's not a legit token
        if (chunks.length != 3) {
            // split drops trailing empty strings, so "a.b." gives 2 segments and is rejected, as
            // is "a.b.c.d" with 4.
            throw new CapabilityTokenParseException("Capability token must have 3 segments");
        }

        // Decode the segments
        for (int i = 0; i < chunks.length; i++) {
            // URL_SAFE expects '-' and '_' in place of '+' and '/'. Base64.decode throws
            // IllegalArgumentException on malformed input, and that exception propagates
            // unchanged.
            byte[] segment = Base64.decode(chunks[i].getBytes(), Base64.URL_SAFE);
            chunks[i] = new String(segment);
        }

        // Extract the header, payload and signature
        extractHeader(chunks[0]);
        // Only the payload sets fields. The header and signature are only logged.
        extractPayload(chunks[1]);
        extractSignature(chunks[2]);
    }

    /**
     * Extracts information from the `header` segment
     *
     * @param inHeader the header segment as a JSON string
     */
    protected void extractHeader(String inHeader) {
        Log.d(LOG_TAG, "HEADER: " + inHeader);
    }

    /**
     * Extracts information from the `payload` segment and configures the instrumentation for this token
     *
     * @param inPayload the payload segment as a JSON string
     */
    protected void extractPayload(String inPayload) throws CapabilityTokenParseException {
        Log.d(LOG_TAG, "PAYLOAD: " + inPayload);

        // A JSONException ends extraction at the failing key and fails the parse.
        try {
            if (inPayload != null) {

                // Assign the payload
                decodedPayload = inPayload;

                // decodedPayload is already set here, even if the text turns out not to be valid
                // JSON.
                JSONObject payload        = new JSONObject(inPayload);

                // Pull out the account SID against which this token is valid
                if (!payload.isNull(JWTPayload.JWT_PAYLOAD_ISSUER.toString())) {
                    // isNull is true both for a missing key and for a JSON null, so either one
                    // leaves the field unchanged.
                    accountSID = payload.getString(JWTPayload.JWT_PAYLOAD_ISSUER.toString()).trim();
                }

                // Pull out the time at which this token expires
                if (!payload.isNull(JWTPayload.JWT_PAYLOAD_EXPIRATION_TIME.toString())) {
                    // Stored as given, with no unit conversion. A non-numeric value throws, and
                    // the scopes below are then never read.
                    expiresTimestamp = payload.getLong(JWTPayload.JWT_PAYLOAD_EXPIRATION_TIME.toString());
                }

                // Pull out the scopes from this token. Scopes warrant the binding of an incoming or
                // outgoing Capability object in the dynamic callbacks for Capabilities
                String scopeStr = !payload.isNull(JWTPayload.JWT_PAYLOAD_SCOPE.toString()) ?
                    payload.getString(JWTPayload.JWT_PAYLOAD_SCOPE.toString()) : null;

                // Validate the scopes we have encountered thus far
                if (scopeStr != null) {
                    // Splits on single spaces, so two adjacent spaces produce an empty entry.
                    String[] scopes = scopeStr.trim().split(" ");
                    for (int i = 0; i < scopes.length; i++) {
                        ScopeURI scope    = new ScopeURI(scopes[i].trim());
                        Map<String, String> parameters = scope.getParameters();

                        // Only scopes with service "client" and privilege "incoming" or "outgoing"
                        // matter. If a scope repeats, the later one overwrites the name or SID,
                        // and the flags never go back to false.
                        if ("client".equals(scope.getService()) && "incoming".equals(scope.getPrivilege())) {
                            hasIncomingCapability = true;
                            // Null when the scope has no clientName parameter.
                            incomingName          = parameters.get("clientName");
                        } else if ("client".equals(scope.getService()) && "outgoing".equals(scope.getPrivilege())) {
                            hasOutgoingCapability = true;
                            applicationSID        = parameters.get("appSid");

                            if (applicationSID != null) applicationSID = applicationSID.trim();

                            if (parameters.containsKey("appParams")) {
                                String parameterString = parameters.get("appParams");
                                if (parameterString != null) {

                                    // Decodes once more, so "a%3D1%26b%3D2" becomes "a=1&b=2".
                                    parameterString      = URLDecoder.decode(parameterString).trim();

                                    if (parameterString.length() > 0)
                                    {
                                        // Replaces any map built by an earlier outgoing scope. An
                                        // empty string creates no map.
                                        this.parameters      = new HashMap<String, String>();

                                        // Pairs are split on '&', then on their first '=', so
                                        // "a=&b=2" gives a→"", b→2.
                                        StringTokenizer st   = new StringTokenizer(parameterString, "&");

                                        while (st.hasMoreTokens()) {

                                            String[] pair = st.nextToken().split("=", 2);
                                            String key   = pair[0];
                                            String value = null;

                                            // A key without '=' maps to null.
                                            if (pair.length > 1) {
                                                value = pair[1];
                                            }

                                            // For a duplicate key, the last value wins.
                                            this.parameters.put(key, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // We can't be responsible for what people put inside the token.
            throw new CapabilityTokenParseException("Capability token payload is invalid: " + e.getMessage());
        }
    }

    /**
     * Performs any signature verification we need to perform if we are doing client-side signature validation of a token
     *
     * @param inSignature The token signature as a String
     */
    protected void extractSignature(String inSignature) {
        // The signature is not logged, since together with header and payload it would reveal the token
        Log.d(LOG_TAG, "SIGNATURE: " + (inSignature != null ? "<redacted>" : null));
    }
}
