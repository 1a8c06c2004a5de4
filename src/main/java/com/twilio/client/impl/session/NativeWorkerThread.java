package com.twilio.client.impl.session;

import java.util.Random;

/**
 * Wraps a native worker thread, named after the creating thread plus a random suffix.
 */
public class NativeWorkerThread {
    private String threadName;
    private long threadDescPtr;
    private static final Random random = new Random();

    /**
     * Creates a new instance of native worker thread
     * @throws SessionException if native initialization fails
     */
    public NativeWorkerThread() throws SessionException {
        // The shared Random is locked, so concurrent constructors draw their suffixes one at a
        // time.
        synchronized (random) {
            // The suffix ranges from 0 to 999999999. For example, thread "main" may give "main42".
            // Two instances can still get the same name.
            threadName = Thread.currentThread().getName() + String.valueOf(random.nextInt(1000000000));
        }
        // The name is set before the native call, which may throw SessionException.
        initializeNative();
    }

    private native void initializeNative() throws SessionException;

    private native void finalizeNative();

    /**
     * Explicitly destroy the native worker thread.
     */
    public void destroy() {
        finalizeNative();
    }

    @Override
    protected void finalize() {
        // After an explicit destroy, garbage collection runs finalizeNative a second time.
        destroy();
    }

}
