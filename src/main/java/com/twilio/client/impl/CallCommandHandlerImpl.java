/*
 * Runs posted commands one at a time on a dedicated thread that has its own Android looper. The
 * constructor starts the thread. postCommand and destroy first wait on the started latch, so they
 * read the handler and looper only after run() has set them or has ended. The native worker is
 * destroyed when the loop exits.
 */
package com.twilio.client.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twilio.client.impl.session.NativeWorkerThread;

import java.util.concurrent.CountDownLatch;

class CallCommandHandlerImpl extends Thread implements CallCommandHandler {

    private static final String LOG_TAG = "CallCommandThread";
    Handler callHandler = null;
    Looper looper = null;
    NativeWorkerThread workerThread = null;
    /**
     * Counted down once the thread has its looper and handler, or has ended without them.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    public CallCommandHandlerImpl() {
        start();
    }

    @Override
    public void postCommand(Runnable command) {
        awaitStarted();
        // If the wait was interrupted, or run() failed before creating the handler, callHandler is
        // still null and the command is silently dropped.
        if (callHandler != null) {
            callHandler.post(command);
        }
    }

    public void run() {
        try {
            workerThread = new NativeWorkerThread();

            Looper.prepare();

            looper = Looper.myLooper();
            callHandler = new Handler();
            started.countDown();

            // Blocks until destroy() quits the looper.
            Looper.loop();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "halted due to an error", t);
        } finally {
            started.countDown();
            workerThread.destroy();
            workerThread = null;
        }
    }

    @Override
    public void destroy() {
        awaitStarted();
        if (looper != null) {
            looper.quit();
        }
        interrupt();
    }

    private void awaitStarted() {
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
