/*
 * Wraps a filename, a loop flag and an integer player id, all set only through a private
 * constructor; fetching the conference port and teardown are done in native code.
 */
package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.SessionException;

public class Player {
    private int playerId;
    private final String filename;
    private final boolean loop;

    /**
     * With no public constructor, other Java classes cannot create a Player.
     */
    private Player(String filename, boolean loop, int playerId) {
        this.filename = filename;
        this.loop = loop;
        this.playerId = playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isLoop() {
        return loop;
    }

    public native ConfPort getConfPort() throws SessionException;

    /**
     * Native release, which may throw SessionException.
     */
    public native void destroy() throws SessionException;
}
