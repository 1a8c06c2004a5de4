/*
 * Turns each long-poll message that looks like a JSON object into plain Java maps and lists, and
 * hands the result to the listener on the handler's thread. The base thread calls handleMessage
 * for each line or chunk. handleMessage parses the text and converts it through two mutually
 * recursive helpers. Those helpers map nested objects to maps and arrays to lists, and turn every
 * other value into its string form.
 */
package com.twilio.client.impl.net;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpJsonLongPollThread extends HttpLongPollThread {
	HttpJsonLongPollThread(Uri uri, String[] allowedCommonNames, LongPollConnection.Listener listener) {
		super(uri, allowedCommonNames, listener);
	}

    HttpJsonLongPollThread(Uri uri, LongPollConnection.Listener listener) {
    	this(uri, null, listener);
    }
    
	/**
	 * Keeps the array's order and length: a JSON null element becomes a Java null entry, so
	 * [1,null,"x"] gives ["1", null, "x"].
	 */
	private List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
    	
        int arrayLen = jsonArray.length();
        List<Object> list = new ArrayList<Object>(arrayLen);
        for (int i = 0; i < arrayLen; i++) {
            JSONObject subObj = jsonArray.optJSONObject(i);
            if (subObj != null) {
                list.add(jsonObjectToMap(subObj));
            }
            else {
                JSONArray subArray = jsonArray.optJSONArray(i);
                if (subArray != null) {
                    list.add(jsonArrayToList(subArray));
                }
                else if (jsonArray.isNull(i)) {
                    list.add(null);
                }
                else {
                    list.add(jsonArray.opt(i).toString());
                }
            }
        }
        return list;
    }
    
    /**
     * Unlike the list helper, this drops keys whose value is JSON null, so {"a":1,"b":null} gives
     * a map holding only a -> "1".
     */
    private Map<String, Object> jsonObjectToMap(JSONObject jsonObj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject subObj = jsonObj.optJSONObject(key);
            if (subObj != null) {
                map.put(key, jsonObjectToMap(subObj));
            }
            else {
                JSONArray subArray = jsonObj.optJSONArray(key);
                if (subArray != null) {
                    map.put(key, jsonArrayToList(subArray));
                }
                else if (!jsonObj.isNull(key)) {
                    map.put(key, jsonObj.opt(key).toString());
                }
            }
        }
        return map;
    }
	
    @Override
    boolean handleMessage(String message) throws Exception {
    	// Returning false marks the text as not handled; empty text, or text that does not start
    	// with '{', is rejected without parsing.
    	if (message.length() == 0 || message.charAt(0) != '{') {
    		return false;
    	}

        try {
    		final JSONObject jsonObj = new JSONObject(message);
    		final Map<String, Object> params = jsonObjectToMap(jsonObj);
    		handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onMessageReceived(params);
				}
			});
    		return true;
    	}
    	catch (JSONException e) {
    		return false;
    	}
    }
}
