/*
 * Callbacks for listening starting and stopping, with an error-carrying stop variant, and presence
 * events that receivePresenceEvents decides whether to accept.
 */
package com.twilio.client;

public interface DeviceListener {
    public void onStartListening(Device device);
    public void onStopListening(Device device);
    public void onStopListening(Device device, int errorCode, String errorMessage);

    public boolean receivePresenceEvents(Device device);
    public void onPresenceChanged(Device device, PresenceEvent presenceEvent);
}
