/*
 * Parses a string of the form scope:service:privilege, with optional ?key=value&... parameters,
 * into a service, a privilege and a parameter map, and prints it back in the same shape. Parsing
 * happens once, in the constructor, and throws IllegalArgumentException on bad input.
 * getParameters hands out a read-only view of the map.
 */
package com.twilio.client.impl;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Scope URI helper class to allow parsing of Scope URI strings
 *
 */
class ScopeURI {
    private String service = null;
    private String privilege = null;
    private Map<String, String> params = Collections.emptyMap();
    public String getService() { return service; }
    public String getPrivilege() { return privilege; }
    public Map<String, String> getParameters() { return Collections.unmodifiableMap(params); }
    
    public ScopeURI(String inURI) {
        parse(inURI);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("scope:").append(service).append(':').append(privilege);
        
        if (params != null && !params.isEmpty()) {
            sb.append('?');
            int loopIndex=0;
            int numberOfParams = params.size();
            // HashMap order is unspecified, so parameters may print in a different order than they
            // were parsed; the counter only keeps a trailing & off the last pair.
            for (String key: params.keySet()) {
                sb.append(key).append('=').append(params.get(key));
                if (++loopIndex != numberOfParams) {
                    sb.append('&');
                }
            }
        }
        
        return sb.toString();
    }

    private void parse(String inURI) {
        if (inURI == null) {
            throw new IllegalArgumentException("Scope URI string must be non-null");
        }
        
        // Splitting on every colon means an extra colon anywhere, even inside a parameter value,
        // changes the part count and is rejected. For example, scope:client:outgoing?x=1 gives
        // exactly three parts.
        String parts[] = inURI.trim().split(":");

        if (parts.length != 3) {
            throw new IllegalArgumentException("Scope URI string must have 3 parts");
        }

        if (!parts[0].equals("scope")) {
            throw new IllegalArgumentException("Invalid scope URI");
        }
        
        // Assign the service provider.
        service = parts[1];
        String privilegeWithOptionalParams = parts[2];
        
        // If there is a '?' delimiter, we have parameters to parse.
        int questionIndex = privilegeWithOptionalParams.indexOf('?');
        
        if (questionIndex == -1) {
            // No parameters.
            privilege = privilegeWithOptionalParams;
        } else {
            privilege = privilegeWithOptionalParams.substring(0, questionIndex);
            params = new HashMap<String, String>();
            StringTokenizer st = new StringTokenizer(privilegeWithOptionalParams.substring(questionIndex+1), "&");
 
            while (st.hasMoreTokens()) {
                String keyValue = st.nextToken();
                String[] keyValueArray = keyValue.split("=");
                String key = keyValueArray[0]; // Always at least 1 element.
                // A pair without a value maps its key to null, so "a=1&b" gives {a=1, b=null}.
                // Only the text between the first and second '=' becomes the value.
                String value = keyValueArray.length > 1 ? keyValueArray[1] : null;
                
                // If our value is non-null, URL decode it.
                value = value != null ? URLDecoder.decode(value) : null;
                
                params.put(key, value);
            }
        }        
    }
}
