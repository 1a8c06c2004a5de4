/*
 * Holds a received SIP message as its header map plus an optional status line. A null status line
 * is what marks the message as a request rather than a response. Both constructors are private,
 * and both classes expose only getters.
 */
package com.twilio.client.impl.session;

import java.util.Map;

/**
 * A SIP message received by the native SIP stack.
 */
public class Message {

    /**
     * Status line of a response: code and reason phrase.
     */
    public static class StatusLine {
        /**
         * The SIP response code, for example 200 or 404, kept together with its reason phrase.
         */
        private int code;
        private String reason;

        private StatusLine(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Returned as stored, so every caller sees the same map and any change a caller makes to it.
     */
    private Map<String, String> headers;
    /**
     * Null for a request.
     */
    private StatusLine statusLine;

    private Message(Map<String, String> headers, StatusLine statusLine) {
        this.headers = headers;
        this.statusLine = statusLine;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }
}
