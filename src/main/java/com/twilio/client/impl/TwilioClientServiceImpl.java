/*
 * Holds the call control, event stream and media managers and reacts to network changes.
 * initialize() must run once with a non-null Context before the other methods. It obtains the
 * managers, keeping any call manager startup failure for getCallManagerError() instead of
 * throwing, and registers a connectivity receiver. That receiver tracks network type and wifi
 * SSID, and calls needsReconnect() to notify the call manager and reconnect all event streams.
 * destroy() unregisters the receiver, tears down each manager and clears the context, after which
 * initialize() may run again.
 */
package com.twilio.client.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.twilio.client.TwilioClientService;
import com.twilio.client.impl.net.EventStreamManager;

import java.util.ArrayList;
import java.util.List;

public class TwilioClientServiceImpl {

    private Context context;

    private CallControlManager callManager;
    private EventStreamManager eventStreamManager;
    private MediaManager mediaManager;

    private Exception callManagerError;

    public void initialize(Context context) {
        if (this.context != null) {
            throw new RuntimeException("Service initialize() double-called");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;

        try {
            callManager = CallControlManager.getInstance();
        } catch (Exception e) {
            // A failure here does not stop startup: callManager stays null, which needsReconnect()
            // checks, and the exception is kept for getCallManagerError().
            callManagerError = e;
        }

        eventStreamManager = EventStreamManager.getInstance();
        mediaManager = MediaManager.initialize(context);
        
        // The receiver's constructor reads the current network state, so the first broadcast is
        // compared against it.
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
    }

    public void restoreState(Intent intent, TwilioClientService.TwilioBinder twBinder) {
        TwilioImpl twImpl = TwilioImpl.getInstance();

        // Restoring happens only when no initialization is under way or finished, so a running
        // instance is never rebuilt from the intent.
        if (twImpl.isInitializing() || twImpl.isInitialized()) {
            return;
        }

        ArrayList<Parcelable> parcelable = intent.getParcelableArrayListExtra(
                TwilioImpl.EXTRA_DEVICES_INFO);

        if (null == parcelable || parcelable.isEmpty()) {
            return;
        }

        List<DeviceStateInfo> devicesInfo = new ArrayList<DeviceStateInfo>(parcelable.size());
        for (Parcelable p : parcelable) {
            if (p instanceof DeviceStateInfo) {
                devicesInfo.add((DeviceStateInfo) p);
            }
        }

        if (devicesInfo.isEmpty()) {
            return;
        }

        twImpl.reverseInitialize(context.getApplicationContext(), twBinder, devicesInfo);
    }

    public void destroy() {
        // The receiver goes first so no later broadcast reaches needsReconnect() after the
        // managers are torn down.
        context.unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
        
        EventStreamManager.destroy();
        eventStreamManager = null;

        MediaManager.destroy();
        mediaManager = null;

        CallControlManager.destroy();
        callManager = null;
        callManagerError = null;

        context = null;
    }

    public CallControlManager getCallManager() {
        return callManager;
    }
    
    private void needsReconnect() {
        // The call manager, if it started, is told about the network change before every event
        // stream reconnects.
        if (callManager != null) {
            callManager.onNetworkChanged();
        }
        eventStreamManager.reconnectAll();
    }
    
    private ConnectivityReceiver connectivityReceiver;
    private class ConnectivityReceiver extends BroadcastReceiver {
        private final static String TAG = "ConnectivityReceiver";
        /**
         * In milliseconds: an outage must exceed 20 seconds before a return to the same network
         * type forces a reconnect.
         */
        private final static int RECONNECT_THRESHOLD = 20000;
        private int curNetworkType = -1;
        private int lastConnectedNetworkType = -1;
        private String lastWifiSSID;
        private long lastDisconnectTime = 0;
        
        /**
         * With no network at creation, the disconnect clock starts now, so the threshold is
         * measured from this point.
         */
        public ConnectivityReceiver() {
            updateNetworkState();
            if (curNetworkType == -1)
                lastDisconnectTime = System.currentTimeMillis();
        }

        /**
         * Returns true only when a network is active and either its type differs from the last
         * connected type, or, on wifi, the reported SSID is null or differs from the stored one.
         * For example, wifi A, then an outage, then wifi B counts as a change; returning to wifi A
         * does not.
         */
        private boolean updateNetworkState() {
            boolean changed = false; 
            int oldNetworkType = lastConnectedNetworkType;
            ConnectivityManager connMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);            
            NetworkInfo netInfo = connMan.getActiveNetworkInfo();
            
            if (netInfo != null) {
                lastConnectedNetworkType = curNetworkType = netInfo.getType();
            } else {
                curNetworkType = -1;
            }
            
            changed = (curNetworkType != -1 && lastConnectedNetworkType != oldNetworkType);
            
            // The SSID is kept while on wifi and through an outage; another network type clears
            // it. Arriving on wifi from another type is a change anyway.
            if (curNetworkType == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                
                if (wifiInfo != null) {
                    String oldSSID = lastWifiSSID;
                    lastWifiSSID = wifiInfo.getSSID();
                    if (lastWifiSSID == null || !lastWifiSSID.equals(oldSSID)) {
                        changed = true;
                    }
                } else {
                    lastWifiSSID = null;
                }
            } else if (curNetworkType != -1) {
                lastWifiSSID = null;
            }
            
            return changed;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                return;
            }

            // The broadcast's no-connectivity extra decides whether the network is up, while
            // updateNetworkState() reads the active network separately.
            boolean haveConnection = !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Read before updateNetworkState() overwrites curNetworkType, so it reflects the state
            // at the previous broadcast.
            boolean wasConnected = curNetworkType != -1;
            boolean netTypeChanged = updateNetworkState();
            
            // Network is going away, so record the disconnect time
            if (wasConnected && !haveConnection) {
                lastDisconnectTime = System.currentTimeMillis();
            }
            
            // Network is coming back on the same network type after being down
            // longer than the reconnect threshold
            else if (!wasConnected && haveConnection && !netTypeChanged &&
                    (System.currentTimeMillis() - lastDisconnectTime) > RECONNECT_THRESHOLD) {
                // For example, down at t=0 and back on the same type at t=25000 ms: 25000 > 20000,
                // so the streams reconnect. Coming back after 15000 ms does nothing here.
                needsReconnect();
            }
            
            // We changed networks, so make sure to reconnect streams
            else if (netTypeChanged) {
                // Reached on any change of type or wifi SSID that is not a drop, including a
                // return after an outage of any length.
                needsReconnect();
            }
        }
    }
    
    public EventStreamManager getEventStreamManager() {
        return eventStreamManager;
    }
    
    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public Exception getCallManagerError() {
        return callManagerError;
    }

}
