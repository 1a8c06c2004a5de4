/*
 * Holds a client name and whether that client is now available, as an immutable value that
 * presence callbacks receive.
 */
package com.twilio.client;

/**
 * A client of the account that became available or unavailable.
 */
public class PresenceEvent {
    private final String name;
    private final boolean available;

    public PresenceEvent(String name, boolean available) {
        this.name = name;
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
