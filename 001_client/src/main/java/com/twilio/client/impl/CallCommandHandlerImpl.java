package com.twilio.client.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twilio.client.impl.session.NativeWorkerThread;

class CallCommandHandlerImpl extends Thread implements CallCommandHandler {

    private static final String LOG_TAG = "CallCommandThread";
    Handler callHandler = null;
    Looper looper = null;
    NativeWorkerThread workerThread = null;

    public CallCommandHandlerImpl() {
        start();
    }

    @Override
    public void postCommand(Runnable command) {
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

            Looper.loop();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "halted due to an error", t);
        } finally {
            workerThread.destroy();
            workerThread = null;
        }
    }

    @Override
    public void destroy() {
        if (looper != null) {
            looper.quit();
        }
        interrupt();
    }
}
