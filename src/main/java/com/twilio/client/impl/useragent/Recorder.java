/*
 * Wraps a recorder identified by an integer id, holding the filename and size limit it was created
 * with, while the native getConfPort and destroy methods handle its media port and teardown.
 */
package com.twilio.client.impl.useragent;

import com.twilio.client.impl.session.SessionException;

/**
 * Recorder class to instantiate a real time recorder
 * 
 *
 */
public class Recorder {
    private int recorderId;

    private final String filename;
    private final long maxFileSize;

    /**
     * Private, so no caller outside this class can construct a Recorder directly.
     */
    private Recorder(String filename, long maxFileSize, int recorderId) {
        this.recorderId = recorderId;

        this.filename = filename;
        this.maxFileSize = maxFileSize;
    }

    public int getRecorderId() {
        return recorderId;
    }

    public String getFilename() {
        return filename;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public native ConfPort getConfPort() throws SessionException;

    public native void destroy() throws SessionException;
}
