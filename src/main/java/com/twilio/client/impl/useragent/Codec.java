/*
 * Wraps the native engine's codec table: get lists the codecs whose id starts with a prefix, and
 * setPriorityByPrefix changes the priority of all those codecs at once in the engine.
 */
package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.SessionException;

import java.util.Arrays;
import java.util.List;

/**
 * A media codec of the native engine, named "encoding/clock rate/channels", e.g. "speex/8000/1".
 */
public class Codec {

    /**
     * DISABLED is the only value, so setPriorityByPrefix can do nothing but switch matching codecs
     * off.
     */
    public enum Priority {
        DISABLED
    }

    private final String id;
    private final int priority;

    private Codec(String id, int priority) {
        this.id = id;
        this.priority = priority;
    }

    /**
     * Sets the priority of every codec whose id starts with the prefix.
     *
     * @throws SessionException with status 70006 if no codec matches
     */
    public static native void setPriorityByPrefix(String prefix, Priority priority) throws SessionException;

    /**
     * @return the codecs whose id starts with the prefix, empty if none
     */
    public static List<Codec> get(String prefix) {
        // The array from find is wrapped as a fixed-size list, so adding to it or removing from it
        // throws, and an empty array gives an empty list.
        return Arrays.asList(find(prefix));
    }

    private static native Codec[] find(String prefix);
}
