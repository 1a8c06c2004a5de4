/*
 * An Android Service that owns one TwilioClientServiceImpl, created in onCreate and destroyed in
 * onDestroy. Bound clients receive TwilioBinder, whose getters read the call, event stream and
 * media managers from that impl. onStartCommand returns START_REDELIVER_INTENT, so the system may
 * deliver the last intent again after killing the process. When that happens, the redelivery flag
 * sends the intent and binder to restoreState.
 */
package com.twilio.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.twilio.client.impl.CallControlManager;
import com.twilio.client.impl.MediaManager;
import com.twilio.client.impl.TwilioClientServiceImpl;
import com.twilio.client.impl.net.EventStreamManager;

public class TwilioClientService extends Service {

    /**
     * Each getter reads serviceImpl at call time, so it depends on onCreate having run and
     * onDestroy not yet having run.
     */
    public class TwilioBinder extends Binder {
        public CallControlManager getCallManager() {
            return serviceImpl.getCallManager();
        }

        public Exception getError() {
            return serviceImpl.getCallManagerError();
        }

        public EventStreamManager getEventStreamManager() {
            return serviceImpl.getEventStreamManager();
        }

        public MediaManager getMediaManager() {
            return serviceImpl.getMediaManager();
        }
    }

    private TwilioClientServiceImpl serviceImpl;

    private final TwilioBinder binder = new TwilioBinder();

    /**
     * -1 marks that no start request has arrived yet, so the first one has no predecessor to stop.
     */
    private int lastStartId = -1;

    @Override
    public void onCreate() {
        serviceImpl = new TwilioClientServiceImpl();
        serviceImpl.initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_FLAG_REDELIVERY is only set when the intent is a redelivery, so state is restored
        // only in that case.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            serviceImpl.restoreState(intent, binder);
        }

        // Stop the previous start request so only the latest one is kept
        if (lastStartId != -1) {
            stopSelfResult(lastStartId);
        }
        lastStartId = startId;

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceImpl.destroy();
        serviceImpl = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
