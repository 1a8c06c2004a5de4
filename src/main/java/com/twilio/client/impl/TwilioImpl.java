/*
 * Holds the process-wide SDK state. It checks the app's manifest, binds to TwilioClientService and
 * keeps the call, event-stream and media managers that the service's binder returns. initialize()
 * and reverseInitialize() lead into the initialized state; the connection callbacks and shutdown()
 * lead out of it by clearing the same fields. Devices live in a UUID-keyed map locked on itself.
 * createDevice, deviceChanged and deviceReleased each resend the whole device list to the service
 * through startService. Most public entry points do nothing until sdkInited is true.
 */
package com.twilio.client.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.Twilio;
import com.twilio.client.TwilioClientService;
import com.twilio.client.impl.net.EventStreamFactory;
import com.twilio.client.impl.net.HttpHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation class for the singleton Twilio object
 *
 */
public class TwilioImpl {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; shutdown()
     * and setInstance() replace or clear it.
     */
    private static volatile TwilioImpl instance;
    private static final String PUBLIC_LOG_TAG = "Twilio";
    private static final String TWILIO_CLIENT_SERVICE_NAME = "com.twilio.client.TwilioClientService";
    /**
     * Key under which updateServiceState attaches the parcelable DeviceStateInfo list to the
     * intent sent to the service.
     */
    static final String EXTRA_DEVICES_INFO = "com.twilio.client.impl.Twilio.DEVICES_INFO";
    /**
     * Only checked against the permissions the manifest requests; whether they were granted is not
     * checked here.
     */
    private static final String[] requiredPermissions = new String[] {
        "android.permission.INTERNET",
        "android.permission.RECORD_AUDIO",
        "android.permission.MODIFY_AUDIO_SETTINGS",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE"
    };

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances. After shutdown() clears instance, the next call builds a fresh object with an
     * empty device map.
     */
    public static TwilioImpl getInstance() {
        if(instance == null) {
            synchronized (TwilioImpl.class) {
                if(instance == null) {
                    instance = new TwilioImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Swaps the singleton without shutting down or releasing the object it replaces.
     */
    static void setInstance(TwilioImpl instance) {
        TwilioImpl.instance = instance;
    }

    protected Context context;
    protected CallControlManager callControlManager;
    protected EventStreamFactory eventStreamFactory;
    protected MediaManager mediaManager;
    protected TwilioClientService.TwilioBinder twBinder;
    /**
     * True from the start of initialize() until the service connects or any failure path resets
     * it.
     */
    private boolean sdkIniting;
    /**
     * Set only once a non-null call manager has been obtained from the binder.
     */
    private boolean sdkInited;
    /**
     * Every read and write of this map is synchronized on the map itself.
     */
    protected final Map<UUID, DeviceImpl> devices = new HashMap<UUID, DeviceImpl>();
    /**
     * Kept so shutdown() can unbind the exact connection that was bound.
     */
    private ServiceConnection serviceConn;

    TwilioImpl() {

    }

    /**
     * SDK initialization from the application entry point
     *
     * @param inContext
     *            Application Context object
     * @param inListener
     *            Listener callback interface implementation
     */
    public void initialize(final Context inContext,
            final Twilio.InitListener inListener) {
        // A repeat call, whether a bind is pending or has already succeeded, is reported through
        // the listener instead of thrown.
        if (isInitialized() || isInitializing()) {
            inListener.onError(new RuntimeException("Twilio.init() already called"));
            return;
        }

        // Set before validation, so every failure path below must reset it, and each one does.
        sdkIniting = true;
        try {
            // Ensure we have all the permissions
            PackageManager pm = inContext.getPackageManager();
            // The two flags fill requestedPermissions and services; either can be null when the
            // manifest declares none, which is handled below.
            PackageInfo pinfo = pm.getPackageInfo(inContext.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
            // Used as a set for lookups; capacity is 0 when nothing is requested.
            Map<String, Boolean> appPermissions = new HashMap<String, Boolean>(pinfo.requestedPermissions!=null?pinfo.requestedPermissions.length:0);
            if (pinfo.requestedPermissions != null) {
                for (String s : pinfo.requestedPermissions)
                    appPermissions.put(s, true);
            }
            // Example: an app requesting only INTERNET and RECORD_AUDIO fails with the other three
            // names appended in array order, each preceded by a space.
            List<String> missingPermissions = new LinkedList<String>();
            for (String s : requiredPermissions) {
                if (!appPermissions.containsKey(s))
                    missingPermissions.add(s);
            }
            if (!missingPermissions.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Your app is missing the following required permissions:");
                for (String s : missingPermissions) {
                    builder.append(' ').append(s);
                }
                throw new RuntimeException(builder.toString());
            }
            // The service must be declared under its exact fully qualified class name, and an
            // exported declaration is rejected.
            boolean serviceFound = false;
            if (pinfo.services != null) {
                for (ServiceInfo s : pinfo.services) {
                    if (s.name.equals(TWILIO_CLIENT_SERVICE_NAME)) {
                        serviceFound = true;
                        if (s.exported) {
                            throw new RuntimeException("TwilioClientService is exported.  You must add android:exported=\"false\" to the <service> declaration in AndroidManifest.xml");
                        }
                    }
                }
            }
            if (!serviceFound)
                throw new RuntimeException(TWILIO_CLIENT_SERVICE_NAME + " is not declared in AndroidManifest.xml");
        }
        catch (Exception e) {
            // Any exception from validation, including a package lookup failure, reaches the
            // listener; context has not been stored yet, so nothing else needs undoing.
            inListener.onError(e);
            sdkIniting = false;
            return;
        }

        // Stored only after validation passes, because the connection callbacks and shutdown() use
        // this field.
        context = inContext;
        final Intent service = new Intent(context, TwilioClientService.class);

        serviceConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder binder) {
                sdkIniting = false;
                sdkInited = true;
                // Starting the already-bound service makes it a started service too, so it keeps
                // running after an unbind until stopService.
                context.startService(service);
                twBinder = (TwilioClientService.TwilioBinder)binder;
                callControlManager = twBinder.getCallManager();
                // A null call manager is how the binder signals that the service failed to set up;
                // success depends only on this check.
                if (callControlManager != null) {
                    eventStreamFactory = twBinder.getEventStreamManager();
                    mediaManager = twBinder.getMediaManager();
                    inListener.onInitialized();
                }
                else {
                    // The error is read before onServiceDisconnected clears twBinder. The service
                    // that failed is let go, so that another initialize starts a new one.
                    Exception e = twBinder.getError();
                    context.unbindService(this);
                    context.stopService(service);
                    // Called directly because an explicit unbindService does not deliver
                    // onServiceDisconnected, and the fields still have to be cleared.
                    onServiceDisconnected(name);
                    inListener.onError(e);
                }
            }

            // Also runs if the bound service is lost unexpectedly; the devices map is left
            // untouched.
            public void onServiceDisconnected(ComponentName name) {
                sdkIniting = sdkInited = false;
                callControlManager = null;
                eventStreamFactory = null;
                mediaManager = null;
                twBinder = null;
                context = null;
            }

        };

        // BIND_AUTO_CREATE creates the service if it is not running. A false return means the bind
        // could not happen, so the state set above is undone.
        if (!context.bindService(
                                    service,
                                    serviceConn,
                                    Context.BIND_AUTO_CREATE)) {
            context = null;
            sdkIniting = false;
            inListener.onError(new RuntimeException("Failed to start TwilioClientService.  Please ensure it is declared in AndroidManifest.xml"));
            return;
        }
    }

    /**
     * SDK shutdown
     */
    public void shutdown() {
        // Acts only after a successful init; a pending bind is left running and only a warning is
        // logged.
        if (!isInitialized()) {
            if (isInitializing()) {
                Log.w(PUBLIC_LOG_TAG, "Device.shutdown() called before Device.init() has finished");
            } else {
                Log.e(PUBLIC_LOG_TAG, "Device.shutdown() called before Device.init()");
            }
            return;
        }
        synchronized (devices) {
            // Iterating a copy lets release() change the devices map, for example through
            // deviceReleased, without a ConcurrentModificationException; the lock is reentrant for
            // the same thread.
            for (Map.Entry<UUID, DeviceImpl> entry : new HashMap<UUID, DeviceImpl>(devices).entrySet()) {
                DeviceImpl device = entry.getValue();
                if (device != null) {
                    device.release();
                }
            }
        }
        // Once these are null, any later updateServiceState call returns early.
        callControlManager = null;
        eventStreamFactory = null;
        mediaManager = null;
        twBinder = null;
        // Unbinds and then stops the service; the disconnect callback will not run for this, so
        // the fields are cleared here.
        context.unbindService(serviceConn);
        context.stopService(new Intent(context, TwilioClientService.class));
        serviceConn = null;
        context = null;
        // Drops the shared HttpClient so the next use builds a new one.
        HttpHelper.shutdown();
        sdkIniting = false;
        sdkInited = false;
        // The next getInstance() builds a new object; references to this one held elsewhere keep
        // its cleared state.
        instance = null;
    }

    /**
     * Check if SDK is initialized
     */

    public boolean isInitialized() {
        return sdkInited;
    }

    /**
     * Create a device and register it with the service
     * @param inCapabilityToken Capability token for the device
     * @param inListener Listener for device events
     * @return The new device, or null if the SDK is not initialized
     */
    public Device createDevice(final String inCapabilityToken,
            final DeviceListener inListener) {
        // Returns null rather than throwing when init has not succeeded.
        if (!isInitialized()) {
            Log.e(PUBLIC_LOG_TAG, "Device.create() called without a successful call to Device.init()");
            return null;
        }
        final DeviceImpl device = new DeviceImpl(inCapabilityToken, inListener);
        synchronized (devices) {
            devices.put(device.getUUID(), device);
        }
        // Sends the full list, new device included, to the service.
        updateServiceState();
        return device;
    }

    /**
     * Return a list of all existing devices. This list is unmodifiable.
     * @return A list of devices.
     */
    public List<Device> listDevices() {
        synchronized(devices) {
            // Copied under the lock, so the returned list is a snapshot that later changes do not
            // affect.
            return Collections.unmodifiableList(new ArrayList<Device>(devices.values()));
        }
    }

    /*
     * Update the service state to the current set of devices
     */
    private void updateServiceState() {
        // Returns quietly when not bound, for example after shutdown() or a disconnect.
        if (context == null || twBinder == null)
            return;
        Intent intent = new Intent(context, TwilioClientService.class);
        synchronized(devices) {
            int nDevices = devices.size();
            // With zero devices, the intent is sent without the extra at all.
            if (nDevices > 0) {
                ArrayList<DeviceStateInfo> devicesInfo = new ArrayList<DeviceStateInfo>(nDevices);
                for (DeviceImpl device : devices.values()) {
                    devicesInfo.add(new DeviceStateInfo(device.getCapabilityToken(), device.getIncomingIntent(), device.getFeatures()));
                }
                intent.putParcelableArrayListExtra(EXTRA_DEVICES_INFO, devicesInfo);
            }
        }
        context.startService(intent);
    }

    Context getContext() {
        return context;
    }

    CallControlManager getCallControlManager() {
        return callControlManager;
    }

    EventStreamFactory getEventStreamFactory() {
        return eventStreamFactory;
    }

    MediaManager getMediaManager() {
        return mediaManager;
    }

    DeviceImpl findDeviceByUUID(UUID deviceUUID) {
        synchronized (devices) {
            return devices.get(deviceUUID);
        }
    }

    /**
     * The argument is unused; any device change resends the whole list.
     */
    void deviceChanged(DeviceImpl dev) {
        updateServiceState();
    }

    /**
     * Removes by UUID first, so the list sent next no longer contains this device.
     */
    void deviceReleased(DeviceImpl dev) {
        synchronized(devices) {
            devices.remove(dev.getUUID());
        }
        updateServiceState();
    }

    boolean isInitializing() {
        return sdkIniting;
    }

    /**
     * Rebuilds SDK state from a binder and device list supplied by the service side. sdkInited
     * becomes true as soon as bindService returns true, without waiting for the connect callback.
     */
    void reverseInitialize(Context context, TwilioClientService.TwilioBinder twBinder, List<DeviceStateInfo> devicesInfo) {
        sdkIniting = true;
        this.context = context;
        this.twBinder = twBinder;
        callControlManager = twBinder.getCallManager();
        if (callControlManager != null) {
            eventStreamFactory = twBinder.getEventStreamManager();
            mediaManager = twBinder.getMediaManager();
            // The connect callback is empty because the state is already filled in; disconnect
            // clears the same fields as the connection in initialize().
            serviceConn = new ServiceConnection() {

                public void onServiceConnected(ComponentName name,
                        IBinder binder) {
                }

                public void onServiceDisconnected(ComponentName name) {
                    sdkIniting = sdkInited = false;
                    callControlManager = null;
                    eventStreamFactory = null;
                    mediaManager = null;
                    TwilioImpl.this.twBinder = null;
                    TwilioImpl.this.context = null;
                }

            };
            Intent intent = new Intent(context, TwilioClientService.class);
            if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
                Log.e(PUBLIC_LOG_TAG, "Failed to re-initialize SDK: could not bind to service");
                // Reuses the disconnect callback to clear the fields set above.
                serviceConn.onServiceDisconnected(new ComponentName(context, TwilioClientService.class));
                serviceConn = null;
            }
            else {
                sdkIniting = false;
                sdkInited = true;
                synchronized(devices) {
                    // Devices are rebuilt from their saved info, and a put with the same UUID
                    // replaces the existing entry; nothing is sent back to the service here.
                    for (DeviceStateInfo deviceInfo : devicesInfo) {
                        DeviceImpl device = new DeviceImpl(deviceInfo);
                        devices.put(device.getUUID(), device);
                    }
                }
            }
        }
        else {
            Exception e = twBinder.getError();
            // The binder's error may be null, in which case "(unknown error)" is logged.
            Log.e(PUBLIC_LOG_TAG, "Failed to re-initialize SDK: " + (e!=null?e.getLocalizedMessage():"(unknown error)"));
            sdkInited = false;
            sdkIniting = false;
        }
    }

}
