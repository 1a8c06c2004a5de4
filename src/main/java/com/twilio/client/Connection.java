/*
 * Declares the public handle for one call: the parameter keys for incoming calls, a four-step
 * state, the answer, decline and hang-up actions, mute, DTMF digits, and a progress listener. It
 * extends Parcelable, which matches the EXTRA_CONNECTION key declared in Device.
 */
package com.twilio.client;

import android.os.Parcelable;

import java.util.Map;

public interface Connection extends Parcelable {

    String IncomingParameterFromKey = "From";
    String IncomingParameterToKey = "To";
    String IncomingParameterAccountSIDKey = "AccountSid";
    String IncomingParameterAPIVersionKey = "ApiVersion";
    String IncomingParameterCallSIDKey = "CallSid";

    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    public State getState();
    public Map<String, String> getParameters();

    public boolean isIncoming();

    public void accept();
    public void ignore();
    public void reject();
    public void disconnect();

    public void setMuted(boolean muted);
    public boolean isMuted();

    public void sendDigits(String digits);
    public void setConnectionListener(ConnectionListener listener);
}
