/*
 * Reads typed values out of a loosely typed String-to-Object message map. It returns null or the
 * caller's fallback instead of throwing when the map is null, the key is absent or the value has
 * another type.
 */
package com.twilio.client.impl;

import java.util.Map;

abstract class MessageMapHelper {
        
    /**
     * Helper methods to safely parse message values from a map.
     */
    public static String safeGetStringValue(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        
        Object obj = params.get(key);
        if (obj != null && obj instanceof String) {
            return (String)obj;
        } else {
            return null;
        }
    }
    
    public static boolean safeGetBooleanValue(Map<String, Object> params, String key, boolean fallback) {
        if (params == null) {
            return fallback;
        }
        
        Object obj = params.get(key);
        // Only String values count here: "true" in any case or exactly "1" gives true, and any
        // other string gives false rather than the fallback.
        if (obj != null && obj instanceof String) {
            String strObj = (String)obj;
            return strObj.equalsIgnoreCase("true") || strObj.equals("1");
        } else {
            return fallback;
        }
    }
    
    public static Map<String, Object> safeGetMapValue(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        
        Object obj = params.get(key);
        if (obj != null && obj instanceof Map<?,?>) {
            return (Map<String, Object>)obj;
        } else {
            return null;
        }
    }
}
