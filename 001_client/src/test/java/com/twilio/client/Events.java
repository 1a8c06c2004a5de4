package com.twilio.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device and connection listener that records each callback as a line, e.g.
 * "onDisconnected 31002 Connection declined" or "presence bob true".
 */
public class Events implements DeviceListener, ConnectionListener {
    public final List<String> lines = new CopyOnWriteArrayList<String>();
    private final boolean presence;

    public Events(boolean presence) {
        this.presence = presence;
    }

    public Events() {
        this(false);
    }

    public void await(String line) {
        Host.await(line + " in " + lines, () -> lines.contains(line));
    }

    public void onStartListening(Device device) {
        lines.add("onStartListening");
    }

    public void onStopListening(Device device) {
        lines.add("onStopListening");
    }

    public void onStopListening(Device device, int errorCode, String errorMessage) {
        lines.add("onStopListening " + errorCode + " " + errorMessage);
    }

    public boolean receivePresenceEvents(Device device) {
        return presence;
    }

    public void onPresenceChanged(Device device, PresenceEvent event) {
        lines.add("presence " + event.getName() + " " + event.isAvailable());
    }

    public void onConnecting(Connection connection) {
        lines.add("onConnecting");
    }

    public void onConnected(Connection connection) {
        lines.add("onConnected");
    }

    public void onDisconnected(Connection connection) {
        lines.add("onDisconnected");
    }

    public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
        lines.add("onDisconnected " + errorCode + " " + errorMessage);
    }
}
