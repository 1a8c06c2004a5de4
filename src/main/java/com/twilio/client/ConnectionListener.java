/*
 * Progress callbacks for a Connection; the second disconnect overload also carries an error code
 * and message.
 */
package com.twilio.client;

public interface ConnectionListener {
    public void onConnecting(Connection connection);

    public void onConnected(Connection connection);

    public void onDisconnected(Connection connection);
    public void onDisconnected(Connection connection, int errorCode, String errorMessage);
}
