/*
 * Wraps a capability token into a Device that manages its own event stream, its call connections
 * and a roster of contacts who are online. The token is parsed into a capability map, and that map
 * plus the listener's wish for presence events decide which features the stream requests. The
 * stream then calls back through the EventStream.Listener methods: feature updates start or stop
 * listening, and invite, cancel, presence and roster messages create incoming connections or
 * update the roster. Connections are kept in a shared list that is locked for each access, and
 * each bulk action runs on a copy of it. The device is parcelled as its UUID alone and is looked
 * up again through TwilioImpl.
 */
package com.twilio.client.impl;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.impl.MediaManager.SoundPlaybackListener;
import com.twilio.client.impl.MediaManager.StockSound;
import com.twilio.client.impl.net.EventStream;
import com.twilio.client.impl.net.EventStream.Feature;
import com.twilio.client.impl.net.EventStreamFactory;
import com.twilio.client.impl.net.HttpException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device implementation that manages client connectivity through an EventStream, using the capability token supplied
 * to it.
 */
public class DeviceImpl extends Device implements EventStream.Listener {
    /**
     * Tag used for every Log call in this class.
     */
    private static final String PUBLIC_LOG_TAG = "Device";

    /**
     * One entry per contact currently reported as available; the map key and the name field hold
     * the same From value.
     */
    private static class RosterEntry {
        final String name;

        RosterEntry(String name) {
            this.name = name;
        }
    }

    /**
     * Application context, used to query connectivity in getState and to send the incoming
     * PendingIntent.
     */
    private Context context;

    private ExecutorService networkQueue = Executors.newSingleThreadExecutor();

    private CallControlManager callControlManager;
    private MediaManager mediaManager;

    /**
     * All three sound flags default to on; the incoming flag is read in handleEventInvite and the
     * outgoing flag in connect, while the disconnect flag is only stored and returned here.
     */
    private boolean incomingSoundEnabled = true;
    private boolean outgoingSoundEnabled = true;
    private boolean disconnectSoundEnabled = true;

    /* Package */ List<Connection> allConnections = new ArrayList<Connection>();
    /* Package */ Map<Capability, Object> capabilities = new HashMap<Capability, Object>();
    /* package */ String capabilityToken = null;
    /* package */ DeviceListener listener = null;
    /* package */ PendingIntent incomingIntent = null;

    /* package */ EventStream eventStream = null;
    /* package */ EnumSet<Feature> curFeatures = EnumSet.noneOf(Feature.class);
    private EventStreamFactory eventStreamFactory;
    /**
     * Identity of this device: equals compares it, and it is the only data written when the device
     * is parcelled.
     */
    private final UUID uuid = UUID.randomUUID();

    /**
     * Contacts reported available by presence or roster messages, keyed by their From value; it is
     * emptied whenever the stream goes away or disconnects.
     */
    private final Map<String, RosterEntry> roster = new HashMap<String, RosterEntry>();

    /**
     * Placeholder listener installed only by the restoring constructor; setDeviceListener clears
     * it when a real listener replaces it.
     */
    private DeviceListener dummyListener;

    /* package */ DeviceImpl() {
        // Every constructor chains here first, so the shared context, call control, stream factory
        // and media manager always come from the TwilioImpl singleton.
        TwilioImpl twImpl = TwilioImpl.getInstance();
        context = twImpl.getContext();
        callControlManager = twImpl.getCallControlManager();
        eventStreamFactory = twImpl.getEventStreamFactory();
        mediaManager = twImpl.getMediaManager();
    }

    /* package */ DeviceImpl(String inCapabilityToken, DeviceListener inListener) {
        this();

        // The listener is set before the token because setCapabilityToken ends in
        // setupEventStream, which asks the listener whether presence events are wanted.
        setDeviceListener(inListener);
        setCapabilityToken(inCapabilityToken);
    }

    /* package */ DeviceImpl(final DeviceStateInfo deviceInfo) {
        this();

        // Rebuilds from saved state which features the earlier device had, to decide whether a
        // placeholder listener is needed.
        boolean incomingCallsEnabled = false;
        boolean presenceEnabled = false;
        for (Feature feature : deviceInfo.features) {
            if (feature.equals(Feature.PRESENCE_EVENTS)) {
                presenceEnabled = true;
            }

            if (feature.equals(Feature.INCOMING_CALLS)) {
                incomingCallsEnabled = true;
            }
        }

        incomingIntent = deviceInfo.incomingIntent;
        // With no listener, setupEventStream would never request PRESENCE_EVENTS. The placeholder
        // returns the saved presence flag, so the new stream asks for presence again, and its
        // other callbacks do nothing until the application sets its own listener.
        if (presenceEnabled || incomingCallsEnabled) {
            final boolean fPresenceEnabled = presenceEnabled;
            dummyListener = new DeviceListener() {

                @Override
                public void onStopListening(Device inDevice, int inErrorCode, String inErrorMessage) {
                }

                @Override
                public void onStopListening(Device inDevice) {
                }

                @Override
                public void onStartListening(Device inDevice) {
                }

                @Override
                public void onPresenceChanged(Device inDevice, PresenceEvent inPresenceEvent) {
                }

                @Override
                public boolean receivePresenceEvents(Device inDevice) {
                    return fPresenceEnabled;
                }
            };
            setDeviceListener(dummyListener);
        }
        // Parsing the saved token also builds the new stream, so the incoming feature follows the
        // token's INCOMING capability rather than the saved feature set.
        setCapabilityToken(deviceInfo.capabilityToken);
    }

    /**
     * Retrieve the UUID which uniquely identifies a Device instance.
     *
     * @return The UUID of the device.
     */
    /* package */ UUID getUUID() {
        return uuid;
    }

    /* package */ PendingIntent getIncomingIntent() {
        return incomingIntent;
    }

    /* package */EnumSet<Feature> getFeatures() {
        return curFeatures;
    }

    /**
     * Initialize the EventStream based on current features and capabilities. If the EventStream already exists, it will be
     * replaced with a new one.
     */
    private void setupEventStream() {
        // INCOMING must be present and TRUE; after a token parse failure the map is empty, so
        // containsKey prevents a null unboxing and the result is false.
        boolean incomingCallsEnabled = capabilities.containsKey(Capability.INCOMING) && (Boolean) capabilities.get(Capability.INCOMING);
        boolean presenceEnabled = listener != null ? listener.receivePresenceEvents(this) : false;

        // build set of features to request for device
        EnumSet<Feature> newFeatures = EnumSet.noneOf(Feature.class);
        // The incoming capability asks for both incoming calls and presence publishing; presence
        // events depend only on the listener.
        if (incomingCallsEnabled) {
            newFeatures.add(Feature.INCOMING_CALLS);
            newFeatures.add(Feature.PUBLISH_PRESENCE);
        }

        if (presenceEnabled) {
            newFeatures.add(Feature.PRESENCE_EVENTS);
        }

        // setup EventStream
        eventStream = eventStreamFactory.get(capabilityToken, capabilities, newFeatures);
        eventStream.addListener(this);
    }

    /**
     * Update the capability token for this device.
     *
     * @param inToken
     *            The JWT capability token.
     */
    /* package */protected void setCapabilityToken(String inToken) {
        // Any existing stream is torn down before the new token is applied, so only one stream is
        // ever attached to this device.
        if (eventStream != null) {
            // Captured before the clear, so handleRosterOffline only sends offline events for
            // contacts if presence events were active on the old stream.
            boolean notifyRosterOffline = curFeatures.contains(Feature.PRESENCE_EVENTS);
            curFeatures.clear();
            // Removing this device as listener before destroy keeps the discarded stream's
            // callbacks from reaching it.
            eventStream.removeListener(this);
            eventStream.destroy();
            eventStream = null;

            handleRosterOffline(notifyRosterOffline);
        }

        try {
            capabilityToken = inToken;
            // Cleared first so that optional fields absent from the new token, such as the client
            // name, do not carry over from the old one.
            capabilities.clear();
            setCapabilities(new CapabilityTokenParser(inToken));
            // setCapabilities always stores INCOMING, so this cast is non-null whenever parsing
            // succeeded.
            if ((Boolean) capabilities.get(Capability.INCOMING)) {
                String clientName = (String) capabilities.get(Capability.CLIENT_NAME);
                String accountSid = (String) capabilities.get(Capability.ACCOUNT_SID);
                // For example, a token with incoming capability but no client name reports
                // INVALID_JWT_TOKEN with "Missing client name"; the client name is checked first,
                // so when both are missing only that message is given.
                if (clientName == null || accountSid == null) {
                    String errorString = null;
                    if (clientName == null) {
                        errorString = "Missing client name";
                    } else if (accountSid == null) {
                        errorString = "Missing account SID";
                    }
                    // Reporting the error does not stop setup: the stream is still created below
                    // with the same capabilities.
                    if (listener != null) {
                        listener.onStopListening(this, TwilioError.INVALID_JWT_TOKEN.getCode(), errorString);
                    }
                }
            }

        } catch (CapabilityTokenParseException e) {
            // On a parse failure the device keeps no token and no capabilities, so getState
            // reports OFFLINE and no incoming feature is requested.
            capabilityToken = null;
            capabilities.clear();
        }

        // Runs on success and on parse failure alike, so a new stream always replaces the old one.
        setupEventStream();
    }
    
    @Override
    public void updateCapabilityToken(String inCapabilityToken) {
        // TwilioImpl is told of the change only after the new stream has been built.
        setCapabilityToken(inCapabilityToken);
        TwilioImpl.getInstance().deviceChanged(this);
    }

    /**
     * Update the device capabilities.
     *
     * @param inParser
     *            The parser for a JWT token where the device capabilities come from.
     */
    /* package */protected void setCapabilities(CapabilityTokenParser inParser) {

        // Account SID, application parameters, application SID and client name are stored only
        // when the parser returns them, while expiration, INCOMING and OUTGOING are always stored.
        if (inParser.getAccountSID() != null) {
            capabilities.put(Capability.ACCOUNT_SID, inParser.getAccountSID());
        }
        if (inParser.getApplicationParameters() != null) {
            capabilities.put(Capability.APPLICATION_PARAMETERS, inParser.getApplicationParameters());
        }

        capabilities.put(Capability.EXPIRATION, inParser.getExpirationTimestamp());
        capabilities.put(Capability.INCOMING, inParser.hasIncomingCapability());
        capabilities.put(Capability.OUTGOING, inParser.hasOutgoingCapability());
        if (inParser.getApplicationSID() != null) {
            capabilities.put(Capability.APPLICATION_SID, inParser.getApplicationSID());
        }
        
        if(inParser.getClientName() != null) {
            capabilities.put(Capability.CLIENT_NAME, inParser.getClientName());
        }
    }
    
    @Override
    public String getCapabilityToken() {
        return capabilityToken;
    }

    /**
     * Place an outbound connection for the capability token which is associated with this device.
     *
     * @param inParameters
     *            A list of parameters to pass to the TwiML endpoint, stored as key-value pairs.
     * @param inListener
     *            The ConnectionListener callbacks for the Connection.
     * @return A Connection object, or null if an outbound connection could not be created.
     */
    @Override
    public Connection connect(Map<String, String> inParameters, ConnectionListener inListener) {

        // Only one connection may be connecting or connected at once; a second connect returns
        // null without creating anything.
        if (getCurrentActiveConnection() != null) {
            Log.w(PUBLIC_LOG_TAG, "Only one connection can be active at a time");
            return null;
        }

        InternalConnection connection = null;

        try {
            // Any exception from creation, sound queueing or connecting is caught below and
            // logged, and the method then returns null.
            final InternalConnection finalConnection = callControlManager.createOutgoingConnection(inParameters, this, capabilityToken,
                    inListener);
            if (finalConnection != null) {

                // The new connection is added under the list lock, because the other methods read
                // and change the list on other threads under the same lock.
                synchronized(allConnections) {
                    allConnections.add(finalConnection);
                }
                
                if (isOutgoingSoundEnabled()) {
                    // With the outgoing sound on, the actual connect is delayed until the sound
                    // (queued with loop count 0) finishes; otherwise it connects at once.
                    mediaManager.queueSound(StockSound.OUTGOING, 0, new SoundPlaybackListener() {
                        @Override
                        public void onCompletion() {
                            finalConnection.connect();
                        }
                    });
                }
                else {
                    finalConnection.connect();
                }

                // connection is still null at this point, so the check against it never excludes
                // anything, and every connection in the list that is still PENDING is rejected.
                rejectAllPendingExcept(connection);
                connection = finalConnection;
            }
        } catch (Exception e) {
            // The connection is only assigned after every step succeeded, so a failure in any step
            // makes the method return null.
            Log.e(PUBLIC_LOG_TAG, e.getMessage());
        }
        return connection;
    }

    /**
     * Disconnects all active connections.
     */
    @Override
    public void disconnectAll() {
        // Works on a copy so the list lock is not held while connections change state, and the
        // loop is unaffected if didDisconnect removes entries meanwhile.
        List<Connection> workingCopyAllConnections = null;
        synchronized (allConnections) {
            workingCopyAllConnections = new ArrayList<Connection>(allConnections);
        }
        
        for(Connection c : workingCopyAllConnections) {
            // Pending incoming calls are ignored rather than disconnected, since they were never
            // answered.
            if(c.getState() == Connection.State.PENDING) {
                c.ignore();
            }
            else {
                c.disconnect();
            }
        }
    }

    /**
     * This method gets the device capabilities.
     *
     * @return A map of the device capabilities.
     */
    @Override
    public Map<Capability, Object> getCapabilities() {
        // The returned view cannot be changed by callers but still reflects later token updates.
        return capabilities != null ? Collections.unmodifiableMap(capabilities) : Collections.<Capability, Object> emptyMap();
    }

    /**
     * Get the state of the Device indicating whether its OFFLINE, READY or BUSY.
     */
    @Override
    public Device.State getState() {
        // OFFLINE is the result unless a network is connected and the token grants incoming or
        // outgoing.
        Device.State state = Device.State.OFFLINE;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.e(PUBLIC_LOG_TAG, "Unable to get ConnectivityManager.  Cannot determine Device state.");
            return state;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // capabilities are empty when the token could not be parsed
        boolean hasIncoming = Boolean.TRUE.equals(getCapabilities().get(Capability.INCOMING));
        // For example, a token with only OUTGOING on a connected network and no active call gives
        // READY; with INCOMING as well it is READY only while the stream has INCOMING_CALLS, and
        // OFFLINE otherwise.
        boolean hasOutgoing = Boolean.TRUE.equals(getCapabilities().get(Capability.OUTGOING));

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && (hasIncoming || hasOutgoing)) {

            boolean connected = false;

            // Any connecting or connected call makes the device BUSY, whatever its capabilities.
            synchronized (allConnections) {
                for (Connection c : allConnections) {
                    Connection.State connState = c.getState();
                    if (connState == Connection.State.CONNECTING || connState == Connection.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }

            if (connected) {
                state = Device.State.BUSY;
            } else if (hasIncoming) {
                // An incoming-capable device counts as ready only while the stream actually holds
                // INCOMING_CALLS, so it stays OFFLINE after unlisten or before the features are
                // granted.
                boolean listening = false;
                // check for incoming capability
                if (eventStream != null) {
                    listening = eventStream.hasFeature(Feature.INCOMING_CALLS);
                }

                if (listening) {
                    state = Device.State.READY;
                }
            } else {
                // Outgoing-only devices need no stream feature to be ready.
                state = Device.State.READY;
            }
        }

        return state;
    }

    /**
     * Update the Device Listener.
     *
     * @param inListener
     *            Listener to receive Device events.
     */
    @Override
    public void setDeviceListener(DeviceListener inListener) {
        // The old listener is kept to detect the swap from the placeholder below.
        DeviceListener oldListener = listener;
        listener = inListener;

        // Presence on an existing stream follows the new listener at once; with no stream,
        // setupEventStream picks it up later.
        boolean presenceEnabled = (listener != null ? listener.receivePresenceEvents(this) : false);
        if (eventStream != null) {
            if (presenceEnabled) {
                eventStream.addFeature(Feature.PRESENCE_EVENTS);
            } else {
                eventStream.removeFeature(Feature.PRESENCE_EVENTS);
            }
        }

        // Swap out the dummy listener if the application registered interest in incoming calls or presence events
        if (oldListener != null && oldListener == dummyListener && listener != null) {
            // Clearing the placeholder makes this replay happen only once. The real listener then
            // learns what it missed: the listening state, and each roster contact as available.
            dummyListener = null;

            // Same null-safe INCOMING test as in setupEventStream.
            boolean incomingCallsEnabled = capabilities.containsKey(Capability.INCOMING) && (Boolean) capabilities.get(Capability.INCOMING);

            // onStartListening is repeated only if the stream already granted incoming calls;
            // otherwise onFeaturesUpdated reports it when they arrive.
            if (incomingCallsEnabled && curFeatures.contains(Feature.INCOMING_CALLS)) {
                listener.onStartListening(this);
            }

            if (presenceEnabled) {
                // Each contact is replayed as an available PresenceEvent, because the roster holds
                // only available contacts.
                for (RosterEntry entry : roster.values()) {
                    PresenceEvent event = new PresenceEvent(entry.name, true);
                    listener.onPresenceChanged(this, event);
                }
            }
        }
    }

    /**
     * This method sets a PendingIntent for incoming Connections.
     *
     * @param inIntent
     *            A PendingIntent instance to set for incoming Connections.
     */
    @Override
    public void setIncomingIntent(PendingIntent inIntent) {
        // TwilioImpl is notified so it can record the changed intent for this device.
        incomingIntent = inIntent;
        TwilioImpl.getInstance().deviceChanged(this);
    }

    /**
     * Listen for incoming Connections.
     */
    @Override
    public void listen() {
        // Only asks the stream for the feature; onFeaturesUpdated reports the result to the
        // listener. Without a stream this does nothing.
        if (eventStream != null) {
            eventStream.addFeature(Feature.INCOMING_CALLS);
        }
    }

    /**
     * Stop listening for incoming connections.
     */
    @Override
    public void unlisten() {
        // Does nothing without a stream; when the feature is removed, onFeaturesUpdated ignores
        // pending calls and calls onStopListening.
        if (eventStream != null) {
            eventStream.removeFeature(Feature.INCOMING_CALLS);
        }
    }

    @Override
    public void release() {
        // Teardown order: stop the queue, end or ignore every connection, drop incoming calls,
        // detach and destroy the stream, then tell TwilioImpl.
        if (networkQueue != null) {
            networkQueue.shutdownNow();
            networkQueue = null;
        }

        disconnectAll();
        unlisten();

        // The listener is removed before destroy, as in setCapabilityToken, so the destroyed
        // stream sends no more callbacks here.
        if (eventStream != null) {
            eventStream.removeListener(this);
            eventStream.destroy();
            eventStream = null;
        }

        TwilioImpl.getInstance().deviceReleased(this);
    }

    @Override
    public void setIncomingSoundEnabled(boolean enabled) {
        incomingSoundEnabled = enabled;
    }

    @Override
    public boolean isIncomingSoundEnabled() {
        return incomingSoundEnabled;
    }

    @Override
    public void setOutgoingSoundEnabled(boolean enabled) {
        outgoingSoundEnabled = enabled;
    }

    @Override
    public boolean isOutgoingSoundEnabled() {
        return outgoingSoundEnabled;
    }

    @Override
    public void setDisconnectSoundEnabled(boolean enabled) {
        disconnectSoundEnabled = enabled;
    }

    @Override
    public boolean isDisconnectSoundEnabled() {
        return disconnectSoundEnabled;
    }

    @Override
    protected void finalize() {
        // Runs the full release teardown when the object is garbage-collected.
        release();
    }

    /**
     * Helper methods
     */

    /* package */MediaManager getMediaManager() {
        return mediaManager;
    }

    private void handleEventInvite(Map<String, Object> messageParams) {
        // Invites are dropped unless the stream currently grants incoming calls.
        if (!curFeatures.contains(Feature.INCOMING_CALLS)) {
            return;
        }

        String callSid = MessageMapHelper.safeGetStringValue(messageParams, "CallSid");
        String token = MessageMapHelper.safeGetStringValue(messageParams, "Token");
        String rejectChannel = MessageMapHelper.safeGetStringValue(messageParams, "RejectChannel");

        Map<String, Object> rawParameters = MessageMapHelper.safeGetMapValue(messageParams, "Parameters");
        // An invite lacking either CallSid or Token is silently ignored; RejectChannel and
        // Parameters may be missing.
        if (callSid != null && token != null) {
            // Each parameter value is turned into a String with toString, so nested values arrive
            // as their string form.
            Map<String, String> parameters = new HashMap<String, String>(((rawParameters != null) ? rawParameters.size() : 0));
            if (rawParameters != null) {
                for (Map.Entry<String, Object> entry : rawParameters.entrySet()) {
                    parameters.put(entry.getKey(), entry.getValue().toString());
                }
            }

            InternalConnection conn = callControlManager.createIncomingConnection(parameters, this, token, callSid, rejectChannel);
            
            int numActiveConnections = 0;
            int numPendingConnections = 0;
            
            // The counts are taken after adding the new connection, so they include it.
            synchronized (allConnections) {
                allConnections.add(conn);
                
                for(Connection c : allConnections) {
                    switch(c.getState()) {
                    case CONNECTED:
                    case CONNECTING:
                        numActiveConnections++;
                        break;
                    case PENDING:
                        numPendingConnections++;
                        break;
                    default:
                        break;
                    }
                }
            }
            
            if (conn.getState() == Connection.State.PENDING && isIncomingSoundEnabled()) {
                
                // Sound plays only for the first pending call. Example: no active call and one
                // pending gives 15 loops, and the playback id is kept on the connection; with a
                // call already active it plays once (0 loops) and no id is kept; with two pending
                // no sound is queued.
                if (numPendingConnections == 1) {
                    boolean loop = numActiveConnections == 0;
                    int numberOfLoops = loop ? 15 : 0;
                    int playbackId = mediaManager.queueSound(StockSound.INCOMING, numberOfLoops);
                    
                    if (loop) {
                        conn.setIncomingCallSoundId(playbackId);
                    }
                }
            }
            // Without an intent the connection is only added to the list; the application must
            // find it another way.
            if (incomingIntent != null) {
                Intent intent = new Intent();

                // Both extras are parcelled: the device as its UUID only, so the receiver gets it
                // back through findDeviceByUUID.
                intent.putExtra(EXTRA_DEVICE, this);
                intent.putExtra(EXTRA_CONNECTION, conn);

                try {
                    // A canceled intent is logged and the connection stays in the list.
                    incomingIntent.send(context, 0, intent);
                } catch (CanceledException e) {
                    Log.w(PUBLIC_LOG_TAG, "Unable to send PendingIntent for incoming connection: PendingIntent was canceled");
                }
            }
        }
    }

    private void handleEventCancel(Map<String, Object> messageParams) {
        // Cancels, like invites, are honoured only while incoming calls are active.
        if (!curFeatures.contains(Feature.INCOMING_CALLS)) {
            return;
        }

        String callSid = MessageMapHelper.safeGetStringValue(messageParams, "CallSid");
        if (callSid == null) {
            return;
        }

        // Only a call still PENDING is ended; a cancel for an answered or unknown call has no
        // effect.
        InternalConnection conn = findIncomingConnectionByCallSid(callSid);
        if (conn != null && conn.getState() == Connection.State.PENDING) {
            conn.handleStateDisconnected(0, null);
        }
    }

    private void handleEventRoster(Map<String, Object> messageParams) {
        // Roster messages need both a listener and active presence events; otherwise the roster is
        // not updated.
        if (listener == null) {
            return;
        }

        if (!curFeatures.contains(Feature.PRESENCE_EVENTS)) {
            return;
        }

        // Anything other than a List under "Roster_v2" is ignored, as are list items that are not
        // maps.
        Object rosterObj = messageParams.get("Roster_v2");
        if (rosterObj != null && rosterObj instanceof List) {
            List<Object> roster = (List<Object>) rosterObj;
            for (Object item : roster) {
                if (!(item instanceof Map)) {
                    continue;
                }

                Map<String, Object> presenceItem = (Map<String, Object>) item;
                handleEventPresence(presenceItem);
            }
        }
    }

    private void handleEventPresence(Map<String, Object> messageParams) {
        String from = MessageMapHelper.safeGetStringValue(messageParams, "From");
        if (from == null) {
            return;
        }

        String availableStr = MessageMapHelper.safeGetStringValue(messageParams, "Available");
        // Anything but a case-insensitive "true", including a missing value, counts as
        // unavailable.
        boolean available = "true".equalsIgnoreCase(availableStr);

        // Available contacts are added once, unavailable ones removed, so repeated events never
        // duplicate entries.
        RosterEntry rosterEntry = roster.get(from);
        if (available) {
            if (rosterEntry == null) {
                rosterEntry = new RosterEntry(from);
                roster.put(from, rosterEntry);
            }
        } else if (rosterEntry != null) {
            roster.remove(from);
        }
        
        // The listener is told of every event, even when the roster did not change.
        if (listener != null && curFeatures.contains(Feature.PRESENCE_EVENTS)) {
            listener.onPresenceChanged(this, new PresenceEvent(from, available));
        }
    }

    private void handleRosterOffline(boolean doNotify) {
        // Each contact still in the roster is reported unavailable before the roster is emptied.
        if (doNotify && listener != null) {
            for (Map.Entry<String, RosterEntry> entry : roster.entrySet()) {
                RosterEntry rosterEntry = entry.getValue();
                listener.onPresenceChanged(this, new PresenceEvent(rosterEntry.name, false));
            }
        }

        // The roster is cleared even when no one is notified, so stale contacts never survive a
        // stream change.
        roster.clear();
    }

    /**
     * EventStream Listener callbacks
     */

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        // A fresh empty set replaces curFeatures before any callback, so invites and presence
        // arriving later are dropped until features are granted again.
        EnumSet<Feature> oldFeatures = curFeatures;
        curFeatures = EnumSet.noneOf(Feature.class);

        // onStopListening is sent only if incoming calls were active before the disconnect.
        if (listener != null && oldFeatures.contains(EventStream.Feature.INCOMING_CALLS)) {
            listener.onStopListening(this);
        }

        handleRosterOffline(oldFeatures.contains(EventStream.Feature.PRESENCE_EVENTS));
    }

    @Override
    public void onDisconnected(Exception error, boolean willRetry) {
        EnumSet<Feature> oldFeatures = curFeatures;
        curFeatures = EnumSet.noneOf(Feature.class);

        if (listener != null && oldFeatures.contains(EventStream.Feature.INCOMING_CALLS)) {
            // HTTP errors map as 400 to malformed request, 401 to authorization error and 404 to
            // invalid account; any other status or exception gives the generic error.
            TwilioError twError = TwilioError.GENERIC_ERROR;
            if (error != null && error instanceof HttpException) {
                int httpStatusCode = ((HttpException) error).getStatusCode();
                switch (httpStatusCode) {
                case 400:
                    twError = TwilioError.GENERIC_MALFORMED_REQUEST;
                    break;
                case 401:
                    twError = TwilioError.GENERIC_AUTHORIZATION_ERROR;
                    break;
                case 404:
                    twError = TwilioError.INVALID_ACCOUNT;
                    break;
                }
            }

            listener.onStopListening(this, twError.getCode(), twError.getMessage());
        }

        handleRosterOffline(oldFeatures.contains(EventStream.Feature.PRESENCE_EVENTS));
    }

    @Override
    public boolean onMessageReceived(Map<String, Object> messageParams) {
        // EventType is checked first; Request is read only when EventType is missing.
        String request = MessageMapHelper.safeGetStringValue(messageParams, "Request");
        String eventType = MessageMapHelper.safeGetStringValue(messageParams, "EventType");
        if (eventType != null) {
            if (eventType.equals("invite")) {
                handleEventInvite(messageParams);
            } else if (eventType.equals("cancel")) {
                handleEventCancel(messageParams);
            } else if (eventType.equals("presence")) {
                handleEventPresence(messageParams);
            } else if (eventType.equals("roster")) {
                handleEventRoster(messageParams);
            } else {
                return false;
            }
        } else if (request != null) {
            // The Request form handles only invite and cancel, not presence or roster.
            if (request.equals("invite")) {
                handleEventInvite(messageParams);
            } else if (request.equals("cancel")) {
                handleEventCancel(messageParams);
            } else {
                return false;
            }
        } else {
            // false tells the stream the message was not handled.
            return false;
        }

        return true;
    }

    @Override
    public void onFeaturesUpdated() {
        EnumSet<Feature> oldFeatures = curFeatures;
        // A copy of the stream's set, so later changes to the stream's own set cannot alter the
        // old-versus-new comparison.
        curFeatures = EnumSet.copyOf(eventStream.getFeatures());

        // Incoming calls feature turned off
        if (oldFeatures.contains(Feature.INCOMING_CALLS) && !curFeatures.contains(Feature.INCOMING_CALLS)) {
            // When incoming calls stop, every pending call is ignored, using a copy of the list so
            // the lock is not held during the calls.
            List<Connection> allConnectionsCopy = null;
            synchronized (allConnections) {
                allConnectionsCopy = new ArrayList<Connection>(allConnections);
            }
            
            for (Connection c : allConnectionsCopy) {
                if (c.getState() == Connection.State.PENDING) {
                    c.ignore();
                }
            }

            if (listener != null) {
                listener.onStopListening(this);
            }
        }
        // Incoming calls feature turned on
        else if (!oldFeatures.contains(Feature.INCOMING_CALLS) && curFeatures.contains(Feature.INCOMING_CALLS) && listener != null) {
            // A transition in either direction calls the listener only once; an unchanged incoming
            // feature sends nothing.
            listener.onStartListening(this);
        }

        // TwilioImpl is told on every feature update, changed or not.
        TwilioImpl.getInstance().deviceChanged(this);
    }

    /**
     * Package-private methods
     */

    /* package */void rejectAllPendingExcept(Connection conn) {
        List<Connection> workingCopyAllConnections = null;
        synchronized (allConnections) {
            workingCopyAllConnections = new ArrayList<Connection>(allConnections);
        }
        
        for (Connection c : workingCopyAllConnections) {
            // Compared by reference, so the given connection is spared and every other PENDING one
            // is rejected.
            if (conn != c && c.getState() == Connection.State.PENDING) {
                c.reject();
            }
        }
    }

    /* package */InternalConnection getCurrentActiveConnection() {
        synchronized(allConnections) {
            for(Connection conn : allConnections) {
                // Each entry must be an InternalConnectionImpl or this cast fails; the first
                // connecting or connected entry is returned.
                InternalConnectionImpl intConn = (InternalConnectionImpl) conn;
                if(intConn.getInternalState() == InternalConnectionImpl.InternalState.CONNECTING || intConn.getInternalState() == InternalConnectionImpl.InternalState.CONNECTED) {
                    return intConn;
                }
            }
        }
        
        return null;
    }
    
    /* package */protected InternalConnectionImpl findConnectionByUUID(UUID inUUID) {
        synchronized (allConnections) {
            for (Connection conn : allConnections) {
                // Every entry must be an InternalConnection with a non-null UUID.
                InternalConnection intConn = (InternalConnection) conn;
                UUID uuid = intConn.getUUID();
                if (uuid.equals(inUUID)) {
                    return (InternalConnectionImpl) intConn;
                }
            }
        }
        
        return null;
    }

    /* package */protected InternalConnection findIncomingConnectionByCallSid(String callSid) {
        synchronized (allConnections) {
            for (Connection conn : allConnections) {
                InternalConnection intConn = (InternalConnection) conn;
                // Incoming connections must have a non-null call SID for this comparison.
                if (intConn.isIncoming() && intConn.getIncomingCallSid().equals(callSid)) {
                    return intConn;
                }
            }
        }

        return null;
    }

    /* package */void didConnect(Connection c) {
        // Do nothing
    }

    /* package */void didDisconnect(Connection c) {
        // Removing the connection here is what lets getState and connect see the device as free
        // again.
        synchronized(allConnections) {
            allConnections.remove(c);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two devices are equal when their UUIDs match, so a device rebuilt from a parcel equals
        // the original.
        if (!(o instanceof DeviceImpl)) {
            return false;
        }

        DeviceImpl other = (DeviceImpl) o;
        return uuid.equals(other.uuid);
    }

    /* ***************************************************************************
     * Parcelable boilerplate code below
     * Only the UUID is written and read. The incoming UUID is converted back
     * to a Device instance using the TwilioImpl.findDeviceByUUID method.
     * ***************************************************************************
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the UUID is written; the device itself stays registered with TwilioImpl.
        out.writeSerializable(uuid);
    }

    public static final Parcelable.Creator<DeviceImpl> CREATOR = new Parcelable.Creator<DeviceImpl>() {
        public DeviceImpl createFromParcel(Parcel in) {
            // The device is not rebuilt: the UUID is looked up again in TwilioImpl, so this works
            // only while that device still exists there.
            UUID uuid = (UUID) in.readSerializable();

            TwilioImpl twImpl = TwilioImpl.getInstance();
            return twImpl.findDeviceByUUID(uuid);
        }

        public DeviceImpl[] newArray(int size) {
            // Arrays of devices cannot be unparcelled.
            throw new UnsupportedOperationException();
        }
    };
}
