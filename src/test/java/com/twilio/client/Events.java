/*
 * A listener for both devices and connections that turns each callback into a text line. Each line
 * is appended to a list that is safe across threads, and a test can wait until a given line
 * appears. A line holds the callback name plus any error code and message, or the presence name
 * and availability. Presence is requested only when the constructor flag is true, and a non-null
 * name also echoes each line to standard output.
 */
package com.twilio.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device and connection listener that records each callback as a line, e.g.
 * "onDisconnected 31002 Connection declined" or "presence bob true".
 */
public class Events implements DeviceListener, ConnectionListener {
    /**
     * Copy-on-write because callbacks add lines from library threads while the test thread reads
     * the list, clears it and prints it in await's timeout message.
     */
    public final List<String> lines = new CopyOnWriteArrayList<String>();
    private final String name;
    private final boolean presence;

    /** With a name, each callback is also printed, after the name. */
    public Events(String name, boolean presence) {
        this.name = name;
        this.presence = presence;
    }

    public Events(boolean presence) {
        this(null, presence);
    }

    public Events() {
        this(false);
    }

    private void on(String line) {
        lines.add(line);
        if (name != null) {
            System.out.println(name + ": " + line);
        }
    }

    public void await(String line) {
        // Matches whole lines exactly, so "onDisconnected" does not match "onDisconnected 31002
        // Connection declined". The message built here shows the lines as they stood when the wait
        // began.
        Host.await(line + " in " + lines, () -> lines.contains(line));
    }

    public void onStartListening(Device device) {
        on("onStartListening");
    }

    public void onStopListening(Device device) {
        on("onStopListening");
    }

    public void onStopListening(Device device, int errorCode, String errorMessage) {
        on("onStopListening " + errorCode + " " + errorMessage);
    }

    /**
     * Returns the constructor flag; the tests pass true for the devices they expect presence lines
     * from.
     */
    public boolean receivePresenceEvents(Device device) {
        return presence;
    }

    public void onPresenceChanged(Device device, PresenceEvent event) {
        on("presence " + event.getName() + " " + event.isAvailable());
    }

    public void onConnecting(Connection connection) {
        on("onConnecting");
    }

    public void onConnected(Connection connection) {
        on("onConnected");
    }

    public void onDisconnected(Connection connection) {
        on("onDisconnected");
    }

    public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
        on("onDisconnected " + errorCode + " " + errorMessage);
    }
}
