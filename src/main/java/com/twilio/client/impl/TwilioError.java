/*
 * Maps numeric error codes to fixed messages, grouped as 310xx general, 311xx malformed requests
 * and 312xx authorization. fromCode looks up a code by scanning every constant and returns null
 * when none matches. fromSessionException turns a session failure into a constant:
 * CONNECTION_TIMEOUT for status 70009 and GENERIC_ERROR for every other status.
 */
package com.twilio.client.impl;

import com.twilio.client.impl.session.SessionException;

enum TwilioError {
    // Default error. Message should provide additional details.
    GENERIC_ERROR(31000, "Generic error"),
    APPLICATION_NOT_FOUND(31001, "Application not found"),
    CONNECTION_DECLINED(31002, "Connection declined"),
    CONNECTION_TIMEOUT(31003, "Connection timeout"),

    // A malformed request error.
    GENERIC_MALFORMED_REQUEST(31100, "Generic malformed request"),
    MISSING_PARAMETER_ARRAY(31101, "Missing parameter array in request"),
    MISSING_AUTHORIZATION_TOKEN(31102, "Authorization token missing in request"),
    MAX_PARAMETERS_LENGTH_EXCEEDED(31103, "Length of parameters too long"),
    INVALID_BRIDGE_TOKEN(31104, "Invalid bridge token"),
    INVALID_CLIENT_NAME(31105, "Invalid client name"),
    
    // Some kind of authorization error occurred.
    GENERIC_AUTHORIZATION_ERROR(31201, "Generic authorization error"),
    INVALID_JWT_SIGNATURE(31202, "JWT signature validation failed"),
    INVALID_ACCOUNT(31203, "No valid account"),
    INVALID_JWT_TOKEN(31204, "Token is not a valid JWT token"),
    EXPIRED_JWT_TOKEN(31205, "JWT token expired"),
    RATE_LIMIT_EXCEEDED(31206, "Rate limit exceeded"),
    INVALID_JWT_TOKEN_EXPIRY(31207, "JWT token expiry too long (max is 24 hours for mobile clients)");

    private final int code;
    private final String message;

    /**
     * Linear scan: 31205 gives EXPIRED_JWT_TOKEN, while 31200, which no constant uses, gives null.
     */
    static TwilioError fromCode(int code) {
        for (TwilioError error : values()) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return null;
    }

    public static TwilioError fromSessionException(SessionException se) {
        switch (se.getStatusCode()) {
            case 70009:
                return CONNECTION_TIMEOUT;
            default:
                // Unmapped statuses collapse into one constant here; only the exception's own
                // status code still tells them apart.
                return GENERIC_ERROR;
        }
    }

    private TwilioError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    int getCode() {
        return this.code;
    }

    String getMessage() {
        return this.message;
    }
}
