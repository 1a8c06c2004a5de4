/*
 * Abstract public handle for a client device. It covers listening (listen, unlisten, release),
 * reading and replacing the capability token, opening outgoing connections through connect, and
 * dropping them all. Incoming calls are reported through a DeviceListener or a PendingIntent, and
 * three flags turn the incoming, outgoing and disconnect sounds on or off. Capability names the
 * keys of the map returned by getCapabilities, and the two EXTRA_ strings are keys for Intent
 * extras.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.os.Parcelable;

import java.util.Map;

public abstract class Device implements Parcelable {
    public static enum State { OFFLINE, READY, BUSY }
    public static enum Capability {
        INCOMING,
        OUTGOING,
        EXPIRATION,
        ACCOUNT_SID,
        APPLICATION_SID,
        APPLICATION_PARAMETERS,
        CLIENT_NAME
    };
    public static final String EXTRA_DEVICE = "com.twilio.client.Device";
    public static final String EXTRA_CONNECTION = "com.twilio.client.Connection";

    /**
     * Protected, so a Device can only be obtained as a subclass instance.
     */
    protected Device() {
    }

    public abstract void release();
    public abstract void listen();
    public abstract void unlisten();

    public abstract String getCapabilityToken();
    public abstract void updateCapabilityToken(String token);
    public abstract Connection connect(Map<String, String> parameters, ConnectionListener listener);
    public abstract void disconnectAll();

    /**
     * Values are typed Object because each Capability key maps to a value of its own type.
     */
    public abstract Map<Device.Capability, Object> getCapabilities();
    public abstract State getState();

    public abstract void setDeviceListener(DeviceListener listener);

    public abstract void setIncomingIntent(PendingIntent intent);

    public abstract void setIncomingSoundEnabled(boolean enabled);
    public abstract boolean isIncomingSoundEnabled();

    public abstract void setOutgoingSoundEnabled(boolean enabled);
    public abstract boolean isOutgoingSoundEnabled();

    public abstract void setDisconnectSoundEnabled(boolean enabled);
    public abstract boolean isDisconnectSoundEnabled();
}
