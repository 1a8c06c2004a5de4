/*
 * Checked exception carrying an HTTP status code and, optionally, the response headers. Example:
 * status 404 with message "Not Found" prints as "HTTPException [404 Not Found]".
 */
package com.twilio.client.impl.net;

import java.util.Map;

public class HttpException extends Exception {

    private static final long serialVersionUID = -4198295068431167157L;
    private final int statusCode;
    private final Map<String, String> responseHeaders;

    /**
     * Headers are null when this constructor is used.
     */
    public HttpException(int statusCode, String detailMessage) {
        this(statusCode, detailMessage, null);
    }

    public HttpException(int statusCode, String detailMessage,
            Map<String, String> responseHeaders) {
        super(detailMessage);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String toString() {
        return "HTTPException [" + statusCode + " " + getMessage() + "]";
    }
}
