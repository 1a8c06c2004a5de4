/*
 * Builds a realtime envelope: one JSON object holding message, subchannel and payload under the
 * rt.message, rt.subchannel and rt.payload keys, returned as text.
 */
package com.twilio.client.impl;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealtimeHelper {
    
    public static String buildJsonPayload(String message, String subchannel, JSONObject payload) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("rt.message", message);
        jsonObj.put("rt.subchannel", subchannel);
        jsonObj.put("rt.payload", payload);
        return jsonObj.toString();
    }
}
