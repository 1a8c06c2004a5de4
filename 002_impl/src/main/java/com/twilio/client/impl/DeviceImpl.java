/*
 * Implements the Android Device by turning a capability token into a capabilities map, registering
 * an account for incoming calls, and opening an event stream for presence. setCapabilityToken is
 * the central path. It tears down the previous stream, account and registration, parses the new
 * token, registers the account if the token grants incoming, and then calls setupEventStream; a
 * token that cannot be parsed releases the device. The stream calls back into the listener
 * methods, which keep the roster and the listener's presence view in step. Incoming invites create
 * connections in allConnections, which every method guards by synchronizing on the list itself.
 * Parceling writes only the UUID and finds the live device again through TwilioImpl.
 */
package com.twilio.client.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.net.EventStream;
import com.twilio.client.impl.net.EventStreamFactory;
import com.twilio.client.impl.net.HttpException;
import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.config.AccountConfig;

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
 * Implements EventStream.Listener because setupEventStream registers this object with the stream
 * it creates, so connect, disconnect, message and feature-change callbacks all arrive back here.
 */
public class DeviceImpl extends Device implements EventStream.Listener
{
    private static final Logger logger = Logger.getLogger(Device.class);

    /**
     * One remote client currently seen as available. Only the name is kept because presence
     * messages carry just From and Available.
     */
    private static class RosterEntry
    {
        final String name;

        RosterEntry(String name)
        {
            this.name = name;
        }
    }

    private Context context;

    /**
     * Only touched in release, which shuts it down and sets it to null so a second release call
     * skips it.
     */
    private ExecutorService networkQueue = Executors.newSingleThreadExecutor();

    /**
     * The three sound flags default to on. The incoming flag is read in handleEventInvite and the
     * outgoing flag in connect; the disconnect flag is only stored and returned here.
     */
    private boolean incomingSoundEnabled = true;

    private boolean outgoingSoundEnabled = true;

    private boolean disconnectSoundEnabled = true;

    private CallControlManager callControlManager;

    private MediaManager mediaManager;

    /**
     * Placeholder set by the state-restoring constructor so saved presence and incoming features
     * survive until the app supplies a listener. setDeviceListener clears it on the first real
     * replacement.
     */
    private DeviceListener dummyListener;
    /**
     * Shared across threads: every read or change synchronizes on this list. Methods that call out
     * to connections first copy it under the lock and then work on the copy.
     */
    List<Connection> allConnections = new ArrayList<Connection>();
    /**
     * Filled only by setCapabilities from a parsed token. When non-empty it always holds Boolean
     * INCOMING and OUTGOING entries, so an empty map means no valid token.
     */
    Map<Device.Capability, Object> capabilities = new HashMap<Device.Capability, Object>();
    String capabilityToken = null;
    DeviceListener listener = null;
    PendingIntent incomingIntent = null;

    EventStream eventStream = null;
    /**
     * Features asked of the event stream. It is cleared on token change and replaced with an empty
     * set on disconnect; the presence handlers check it for PRESENCE_EVENTS before notifying.
     */
    EnumSet<EventStream.Feature> curFeatures = EnumSet.noneOf(EventStream.Feature.class);
    /**
     * Sole identity of the device: equals compares it, and parceling writes nothing else.
     */
    private final UUID uuid = UUID.randomUUID();
    /**
     * Available remote clients keyed by name. It is emptied by handleRosterOffline when the stream
     * drops or the token is replaced.
     */
    private final Map<String, RosterEntry> roster = new HashMap<String, RosterEntry>();

    private EventStreamFactory eventStreamFactory;
	private Account account;

    /**
     * Base constructor that the other two call first. setCapabilityToken needs callControlManager
     * and eventStreamFactory, and getState needs context, all taken here from TwilioImpl.
     */
    DeviceImpl(TwilioImpl twImpl)
    {
        this.context = TwilioImpl.getContext();
        this.callControlManager = twImpl.getCallControlManager();
        this.eventStreamFactory = twImpl.getEventStreamFactory();
        this.mediaManager = twImpl.getMediaManager();
    }

    /**
     * The listener is set before the token so it can receive onStopListening on registration
     * failure and be asked receivePresenceEvents in setupEventStream.
     */
    DeviceImpl(TwilioImpl twImpl, String inCapabilityToken, DeviceListener inListener)
    {
        this(twImpl);
        setDeviceListener(inListener);
        setCapabilityToken(inCapabilityToken);
    }

    /**
     * Rebuilds a device from saved state. Example: saved features {INCOMING_CALLS} give
     * presenceEnabled false and incomingCallsEnabled true, so a placeholder listener that answers
     * false to receivePresenceEvents is installed before the token is applied.
     */
    DeviceImpl(TwilioImpl twImpl, DeviceStateInfo deviceInfo)
    {
        this(twImpl);
        boolean incomingCallsEnabled = false;
        boolean presenceEnabled = false;
        for (EventStream.Feature feature : deviceInfo.features)
        {
            if (feature.equals(EventStream.Feature.PRESENCE_EVENTS))
            {
                presenceEnabled = true;
            }
            else if (feature.equals(EventStream.Feature.INCOMING_CALLS))
            {
                incomingCallsEnabled = true;
            }
        }
        // Assigned directly instead of through setIncomingIntent, so TwilioImpl is not told of a
        // change while the device is being restored.
        incomingIntent = deviceInfo.incomingIntent;
        if (presenceEnabled || incomingCallsEnabled)
        {
            final boolean fPresenceEnabled = presenceEnabled;
            // Only receivePresenceEvents has a body. Any start, stop or presence callback that
            // reaches the placeholder is dropped until setDeviceListener replaces it.
            dummyListener = new DeviceListener()
            {
				public boolean receivePresenceEvents(Device inDevice) 
                {
                    return fPresenceEnabled;
                }

                public void onStopListening(Device inDevice, int inErrorCode,
                        String inErrorMessage)
                {

                }

				public void onStopListening(Device inDevice) 
				{
				}

				public void onStartListening(Device inDevice) 
				{	
				}
				
				public void onPresenceChanged(Device inDevice, 
						PresenceEvent inPresenceEvent) 
				{
				}
                
            };
            setDeviceListener(dummyListener);
        }
        // Applied last so setupEventStream sees the placeholder's presence answer.
        setCapabilityToken(deviceInfo.capabilityToken);
    }

    UUID getUUID()
    {
        return uuid;
    }

    PendingIntent getIncomingIntent()
    {
        return incomingIntent;
    }

    EnumSet<EventStream.Feature> getFeatures()
    {
        return curFeatures;
    }

    /**
     * Derives the stream features from the token and the listener. Example: INCOMING true and a
     * listener wanting presence give {PUBLISH_PRESENCE, PRESENCE_EVENTS}, and a stream is created
     * and connected. With INCOMING false no stream is made, though PRESENCE_EVENTS can still be
     * added to curFeatures.
     */
    private void setupEventStream()
    {
        // containsKey short-circuits before the cast, so a missing INCOMING entry reads as false
        // rather than unboxing null.
        boolean publishPresenceEnabled =
            capabilities.containsKey(Device.Capability.INCOMING) &&
            (Boolean)capabilities.get(Device.Capability.INCOMING);
        boolean presenceEventsEnabled =
            (listener != null ? listener.receivePresenceEvents(this) : false);

        if (publishPresenceEnabled)
        {
            curFeatures.add(EventStream.Feature.PUBLISH_PRESENCE);
        }
        if (presenceEventsEnabled)
        {
            curFeatures.add(EventStream.Feature.PRESENCE_EVENTS);
        }

        if (publishPresenceEnabled)
        {
            // DeviceImpl.this is passed as the stream's listener, which routes its callbacks to
            // onEventStreamConnected, onEventStreamDisconnected, onMessageReceived and
            // onFeaturesUpdated.
            eventStream = eventStreamFactory.createEventStream(capabilityToken, capabilities,
                    curFeatures, DeviceImpl.this);
            eventStream.connect();
        }
    }

    /**
     * Sets the capability token (JWT) to be used with Twilio.
     *
     * @param inToken The capability token string.
     */
	protected void setCapabilityToken(String inToken) 
	{		
        // Teardown runs before parsing, in this order: event stream, account, registered-map
        // entry, then the stop-listening notice. The steps that read capabilities must run before
        // capabilities.clear below erases the old token's values.
        if (eventStream != null)
        {
            // We already have an event stream going, destroy it
            boolean notifyRosterOffline = curFeatures.contains(
                    EventStream.Feature.PRESENCE_EVENTS);
            curFeatures.clear();
            // This device is detached as listener before destroy, so the teardown does not report
            // back into onEventStreamDisconnected.
            eventStream.setListener(null);
            eventStream.destroy();
            eventStream = null;

            // go ahead and update the device, but since our roster was at some point populated (the
        	// stream must have been connected), we basically need to transition all of the roster
        	// members to the offline state.
            handleRosterOffline(notifyRosterOffline);
        }
        
        // Drops the account registered for the previous token so a new one can be added below.
        if (account != null) 
        {
        	callControlManager.removeUserAccount(account);
        	account = null;
        }
        
        // Still reads the old token's capabilities. It removes that client's registration entry so
        // getState stops reporting READY for the old identity.
        if (capabilities.containsKey(Capability.CLIENT_NAME)) {
            String newClientName =
                (String) capabilities.get(Device.Capability.CLIENT_NAME);
            String accountId =
                callControlManager.getAccountConfigId(newClientName);
            if (callControlManager.isAccountRegistered(accountId))
            {
                callControlManager.removeAccountFromRegisteredMap(accountId);
            }
        }

        // The listener hears onStopListening only if the old token granted incoming calls.
        if (listener != null
                && !capabilities.isEmpty()
                && capabilities.get(Device.Capability.INCOMING) != null
                && (Boolean) capabilities.get(Device.Capability.INCOMING)) {
            listener.onStopListening(this);
        }
        
        try {
            // The token is stored before parsing, so both catch blocks reset it to null along with
            // the capabilities.
            capabilityToken = inToken;
            capabilities.clear();
            
            CapabilityTokenParser parser = new CapabilityTokenParser(inToken);
            setCapabilities(parser);

            if (capabilities.get(Device.Capability.INCOMING) != null &&
                (Boolean) capabilities.get(Device.Capability.INCOMING)) {
                String clientName =
                    (String) capabilities.get(Device.Capability.CLIENT_NAME);
                String accountSid =
                    (String) capabilities.get(Device.Capability.ACCOUNT_SID);
                // Both values are needed to add the account. Example: a token granting incoming
                // but lacking a client name reports INVALID_JWT_TOKEN with "Missing client name",
                // yet the capabilities stay non-empty, so stream setup still runs.
                if (clientName != null && accountSid != null) {
	                try {
	                	account = callControlManager.addUserAccount(clientName, accountSid, capabilityToken);
	                	account.setDevice(this);
	                } catch (SessionException se) {
	                    // On failure the account field keeps the null set above, and the listener
	                    // gets a GENERIC_ERROR stop.
	                    logger.e("Unable to register for incoming calls", se);

	                    if (listener != null) {
	                        listener.onStopListening(this,
	                                TwilioError.GENERIC_ERROR.getCode(),
	                                "Failed to register");
	                    }
	                }
                } else {
                    // One of the two values is null in this branch, so the if/else-if always sets
                    // errorString.
                    String errorString = null;
                    if (clientName == null) {
                        errorString = "Missing client name";
                    } else if (accountSid == null) {
                        errorString = "Missing account SID";
                    }
                    if (listener != null) {
                        listener.onStopListening(this,
                                TwilioError.INVALID_JWT_TOKEN.getCode(),
                                errorString);
                    }
                }
            }
        } catch (CapabilityTokenParseException e) {
            capabilityToken = null;
            capabilities.clear();
        } catch (Exception e) {
            capabilityToken = null;
            capabilities.clear();
        }

        // An empty map here can only come from a parse failure, because setCapabilities always
        // stores three entries. A malformed token therefore releases the whole device.
        if (capabilities.isEmpty()) {
            // Token was malformed. Destroy device.
            release();
        } else {
            setupEventStream();
        }
    }

    @Override
    public void updateCapabilityToken(String inCapabilityToken) {
        // Reapplies the token, then tells TwilioImpl that this device's saved state changed.
        setCapabilityToken(inCapabilityToken);
        TwilioImpl.getInstance().deviceChanged(this);
    }

    /**
     * Optional values are stored only when non-null, while EXPIRATION, INCOMING and OUTGOING are
     * always stored. A successful parse therefore leaves at least three entries, which is the rule
     * the isEmpty check in setCapabilityToken depends on.
     */
    protected void setCapabilities(CapabilityTokenParser inParser)
    {
        if(inParser.getAccountSID() != null) {
            capabilities.put(Device.Capability.ACCOUNT_SID, inParser.getAccountSID());
        }
        if(inParser.getApplicationParameters() != null) {
            capabilities.put(Device.Capability.APPLICATION_PARAMETERS, inParser.getApplicationParameters());
        }
        capabilities.put(Device.Capability.EXPIRATION, inParser.getExpirationTimestamp());
        capabilities.put(Device.Capability.INCOMING, inParser.hasIncomingCapability());
        capabilities.put(Device.Capability.OUTGOING, inParser.hasOutgoingCapability());
        if(inParser.getApplicationSID() != null) {
            capabilities.put(Device.Capability.APPLICATION_SID, inParser.getApplicationSID());
        }
        if(inParser.getClientName() != null) {
            capabilities.put(Device.Capability.CLIENT_NAME, inParser.getClientName());
        }
    }

    /**
     * The token containing the capabilities and configuration for this Device.
     *
     * @return The capability token string.
     */
    @Override
    public String getCapabilityToken()
    {
        return capabilityToken;
    }

    /**
     * Makes an outgoing connection to Twilio. Only one connection can be
     * active at a time.
     *
     * @param inParameters Parameters to pass to the server with the outgoing
     *                     connection.
     * @param inListener The listener to notify of events related to this
     *                   connection.
     * @return The connection, or {@code null} if none was made.
     */
    @Override
    public Connection connect(Map<String, String> inParameters, ConnectionListener inListener)
    {
        // Only one active connection is allowed. When one is CONNECTING or CONNECTED, the call is
        // logged and null is returned.
        if (getCurrentActiveConnection() != null)
        {
            logger.e("Only one connection can be active at a time");
        }
        else
        {
            if (inParameters == null)
            {
                // A null argument becomes an empty map, so createOutgoingConnection always
                // receives a map.
                inParameters = Collections.emptyMap();
            }
            InternalConnection connection = null;
            if (capabilityToken != null)
            {

                try
                {
                    // Declared final because the sound-completion callback captures it.
                    final InternalConnection finalConnection = callControlManager.createOutgoingConnection(inParameters,
                            DeviceImpl.this, capabilityToken, inListener);
                    if (finalConnection != null)
                    {
                        // The connection goes into the shared list under its lock before it starts
                        // connecting.
                        synchronized (allConnections)
        				{
        					allConnections.add(finalConnection);
        				}
        				// With the outgoing sound on, connect is deferred until the tone finishes
        				// playing. Otherwise the call starts at once.
        				if (isOutgoingSoundEnabled())
                        {
                            mediaManager.queueSound(MediaManager.StockSound.OUTGOING,
                                    0, new MediaManager.SoundPlaybackListener()
                            {
                                public void onCompletion()
                                {
                                    finalConnection.connect();
                                }
                            });
                        }
                        else
                        {
                            finalConnection.connect();
                        }
                        // connection is still null at this point, so the identity test excludes
                        // nothing and each PENDING connection in the list is rejected.
                        rejectAllPendingExcept(connection);
                        connection = finalConnection;
                    }
                }
                catch (Exception e)
                {
                    // Any exception leaves connection null, so the method returns null.
                    logger.e("Connecting new call failed", e);
                }
            }
            else
            {
                // Without a token no connection exists, so the listener gets onDisconnected with a
                // null connection and INVALID_JWT_TOKEN, and null is returned.
                inListener.onDisconnected(connection,
                        TwilioError.INVALID_JWT_TOKEN.getCode(),
                        TwilioError.INVALID_JWT_TOKEN.getMessage());
            }
            return connection;
        }
        return null;
    }

    @Override
    public void disconnectAll() 
    {
        // Ends every connection. Pending ones are ignored and all others are disconnected. It
        // works on a copy so the list can change, for example through didDisconnect, while
        // connections are being ended.
        List<Connection> workingCopyAllConnections = null;
        synchronized (allConnections)
        {
            workingCopyAllConnections = new ArrayList<Connection>(allConnections);
        }

        for(Connection c : workingCopyAllConnections)
        {
            if(c.getState() == Connection.State.PENDING)
            {
                c.ignore();
            }
            else
            {
                c.disconnect();
            }
        }
	}

    /**
     * @return Capabilities of this Device.
     */
    @Override
    public Map<Device.Capability,Object> getCapabilities()
    {
        if(capabilities == null)
        {
            return Collections.emptyMap();
        }
        
        // Callers get a read-only view, which still reflects later token changes to the underlying
        // map.
        return Collections.unmodifiableMap(capabilities);
    }

    @SuppressWarnings("deprecation")
	@Override
    public State getState()
    {
        // Checks run in order. No ConnectivityManager, no capabilities, no connected network, or
        // neither INCOMING nor OUTGOING gives OFFLINE. Any CONNECTING or CONNECTED call gives
        // BUSY. Otherwise the state is READY only if the client's account is registered. Example:
        // a connected network, an outgoing-only token and one CONNECTED call give BUSY.
        ConnectivityManager connectivityManager = 
        		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        if (connectivityManager == null)
        {
            logger.e("Unable to get ConnectivityManager.  Cannot determine Device state.");
            return State.OFFLINE;
        }
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean hasIncoming = false;
        boolean hasOutgoing = false;

        if (!getCapabilities().isEmpty()) {
            hasIncoming = (Boolean)getCapabilities().get(Device.Capability.INCOMING);
            hasOutgoing = (Boolean)getCapabilities().get(Device.Capability.OUTGOING);
            
            if(networkInfo == null
					|| networkInfo.getState() != NetworkInfo.State.CONNECTED
					|| !(hasIncoming || hasOutgoing)) 
            {
                return State.OFFLINE;
            }
            // Uses the public Connection states, whereas getCurrentActiveConnection checks
            // internal states.
            synchronized (allConnections) {
                for(Connection c : allConnections)
                {
                    Connection.State connState = c.getState();
                    if (connState == Connection.State.CONNECTING ||
                            connState == Connection.State.CONNECTED) {
                        return State.BUSY;
                    }
                }
            }
            
            String clientName =
                (String) capabilities.get(Device.Capability.CLIENT_NAME);
            String accountId = callControlManager.getAccountConfigId(clientName);
            if(callControlManager.isAccountRegistered(accountId))
            {
                return State.READY;
            }
            else
            {
                return State.OFFLINE;
            }
        } else {
            return State.OFFLINE;
        }
	}

    /**
     * @param inListener The listener of this Device.
     */
    @Override
    public void setDeviceListener(DeviceListener inListener)
    {
        // The old listener is kept to detect whether the restore placeholder is being replaced.
        DeviceListener oldListener = listener;
        listener = inListener;

        boolean presenceEnabled = (listener != null ? listener.receivePresenceEvents(this) : false);

        // On a live stream the presence feature is added or removed at once. curFeatures itself is
        // not changed here.
        if (eventStream != null)
        {
            if(presenceEnabled)
            {
                eventStream.addFeature(EventStream.Feature.PRESENCE_EVENTS);
            }
            else
            {
                eventStream.removeFeature(EventStream.Feature.PRESENCE_EVENTS);
            }
        }

        if (oldListener != null)
        {
            // On the first real replacement of the placeholder, the app is caught up:
            // onStartListening if the token grants incoming, and one available PresenceEvent per
            // roster entry. dummyListener is nulled so later listener changes do not replay this.
            if ((oldListener == dummyListener) && (listener != null))
            {
                dummyListener = null;

                boolean incomingCallsEnabled =
                    capabilities.containsKey(Device.Capability.INCOMING) &&
                    (Boolean)capabilities.get(Device.Capability.INCOMING);
                if (incomingCallsEnabled)
                {
                    listener.onStartListening(this);
                }

                if (presenceEnabled)
                {
                    for (RosterEntry entry : roster.values())
                    {
                        PresenceEvent event = new PresenceEvent(entry.name, true);
                        listener.onPresenceChanged(this, event);
                    }
                }
            }
        }
    }

    @Override
    /**
     * Call to set the PendingIntent to receive incoming connections.
     *
     * @param intent The PendingIntent to use to notify the application on incoming
     *        calls. The {@code void send (Context context, int code, Intent intent)}
     *        method on the PendingIntent will be called with an intent carrying extra data
     *        for the following keys: "{@code com.twilio.client.Device}" and "{@code com.twilio.client.Connection}".
     */
    public void setIncomingIntent(PendingIntent inIntent)
    {
        // TwilioImpl is notified so the saved device state carries the new intent.
        incomingIntent = inIntent;
        TwilioImpl.getInstance().deviceChanged(this);
    }

    @Override
    /**
     * Start listening for incoming connections if the capabilities allow incoming calls.
     */
    public void listen() {

        // Acts only when the token grants incoming. If registerAccount returns false the client is
        // already registered, so it is only logged and no onStartListening is sent. A
        // SessionException reports a GENERIC_ERROR stop to the listener.
        if (capabilities.get(Device.Capability.INCOMING) != null && (Boolean) capabilities.get(Device.Capability.INCOMING)) {
            String clientName = (String) capabilities.get(Device.Capability.CLIENT_NAME);
            String accountSid = (String) capabilities.get(Device.Capability.ACCOUNT_SID);
            try {
                AccountConfig config = callControlManager.createUserAccountConfig(clientName, accountSid, capabilityToken);
                if (!callControlManager.registerAccount(config)) {
                    logger.i(clientName + " already registered.");
                } else {
                    if(listener != null)
                    {
                        listener.onStartListening(this);
                    }
                }
            } catch (SessionException se) {
                logger.e("Unable to register for incoming calls", se);

                if (listener != null) {
                    listener.onStopListening(this, TwilioError.GENERIC_ERROR.getCode(), "Failed to register");
                }
            }
        }
    }

    @Override
    /**
     * Stop listening for incoming connections.
     */
    public void unlisten()
    {
        // Client name, SID and token are read from the device the account was bound to in
        // setCapabilityToken, to build the config to unregister. The account field is cleared
        // whether or not unregistering threw.
        if (this.capabilities != null && !this.capabilities.isEmpty() && (Boolean) this.capabilities.get(Device.Capability.INCOMING))
        {
            if (this.account != null) 
			{
                String clientName =
                    (String) account.getDevice().getCapabilities().get(Device.Capability.CLIENT_NAME);
                DeviceImpl device = account.getDevice();
                
                String accountSid = (String) device.capabilities.get(Device.Capability.ACCOUNT_SID);
                
                try
				{
					AccountConfig config = callControlManager.createUserAccountConfig(clientName, accountSid, device.capabilityToken);
					callControlManager.unRegisterAccount(config);
				}
				catch (SessionException e) 
				{
					e.printStackTrace();
				}
                this.account = null;
            }
        }

        // The listener hears onStopListening on every call, even when the token never granted
        // incoming.
        if (listener != null)
        {
            listener.onStopListening(this);
        }
    }

    /**
     * Release the device and free all associated resources. The behavior of
     * Devices after release is undefined.
     */
    @Override
    public void release()
    {
    	// Teardown order: stop the executor, end all connections, stop listening, destroy the
    	// stream, then have TwilioImpl drop this device.
    	if (networkQueue != null)
        {
    	    networkQueue.shutdownNow();
    	    networkQueue = null;
        }
        disconnectAll();
        unlisten();

        if (eventStream != null)
        {
            eventStream.setListener(null);
            eventStream.destroy();
            eventStream = null;
        }
        TwilioImpl.getInstance().deviceReleased(this);
    }

    /**
     * Enable or disable sound for incoming connections.
     */
    @Override
    public void setIncomingSoundEnabled(boolean inValue)
    {
        incomingSoundEnabled = inValue;
    }

    /**
     * @return {@code true} if incoming connections will cause sound to be
     * played.
     */
    @Override
    public boolean isIncomingSoundEnabled()
    {
        return incomingSoundEnabled;
    }

    /**
     * Enable or disable sound for outgoing connections.
     */
    @Override
    public void setOutgoingSoundEnabled(boolean inValue)
    {
        outgoingSoundEnabled = inValue;
    }

    /**
     * @return {@code true} if outgoing connections will cause sound to be
     * played.
     */
    @Override
    public boolean isOutgoingSoundEnabled()
    {
        return outgoingSoundEnabled;
    }

    /**
     * Enable or disable sound for disconnecting connections.
     */
    @Override
    public void setDisconnectSoundEnabled(boolean inValue)
    {
        disconnectSoundEnabled = inValue;
    }

    /**
     * @return {@code true} if disconnects will cause sound to be played.
     */
    @Override
    public boolean isDisconnectSoundEnabled()
    {
        return disconnectSoundEnabled;
    }

    @Override
    protected void finalize()
    {
        // Garbage collection runs the same teardown as release.
        release();
    }

    MediaManager getMediaManager()
    {
        return mediaManager;
    }

    /**
     * Builds an incoming connection from an invite. Values under X-Twilio-Params arrive
     * URL-encoded and are decoded with Uri.decode; CallSid is then taken from the decoded map.
     */
    public void handleEventInvite(CallFactory callFactory, String token, Map<String, String> messageParams, Call call)
    {
        Map<String, Object> rawParameters = MessageMapHelper.safeGetMapValueFromStringMap(messageParams, "X-Twilio-Params");
        Map<String, String> parameters = new HashMap<String, String>(rawParameters != null ? rawParameters.size() : 0);

        //Raw parameters arrive urlencoded
        if (rawParameters != null)
        {
            for (Map.Entry<String, Object> entry : rawParameters.entrySet())
            {
                parameters.put(entry.getKey(), Uri.decode(entry.getValue().toString()));
            }
        }

        String callSid = parameters.get("CallSid");
        InternalConnection conn = callControlManager.createIncomingConnection(parameters, DeviceImpl.this, token, callSid);
        try {
            // The new Call and the connection are linked both ways. A SessionException is only
            // logged, and the connection is still added to the list and announced below.
            Call theCall = callFactory.newCall(account, messageParams, conn, null, call.getCallId());
            theCall.setUserData(conn);
            theCall.setMediaServerAddress(call.getMediaServerAddress());
            conn.setCallHandle(theCall);
            theCall.setUserData();
        } catch (SessionException e) {
            logger.e("Failed to create new call ", e);
        }

        // Counting happens after conn is added, so a pending conn counts itself.
        int numActiveConnections = 0;
        int numPendingConnections = 0;

        synchronized (allConnections) {
            allConnections.add(conn);
            for(Connection c : allConnections)
            {
                switch(c.getState())
                {
                case CONNECTED:
                case CONNECTING:
                    ++numActiveConnections;
                    break;
                case PENDING:
                    ++numPendingConnections;
                    break;
                default:
                    break;
                }
            }
        }

        // If the only pending connection is this one, play the sound
        if (conn.getState() == Connection.State.PENDING && isIncomingSoundEnabled() && numPendingConnections == 1) {
            // Rings only when conn is the sole pending connection. Example: with no active calls
            // the tone loops 15 times and its playback id is stored on conn; with a call already
            // active it plays once and no id is kept.
            boolean loop = numActiveConnections == 0;
            int numberOfLoops = loop ? 15 : 0;
            int playbackId = mediaManager.queueSound(MediaManager.StockSound.INCOMING, numberOfLoops);
            if (loop) {
                conn.setIncomingCallSoundId(playbackId);
            }
        }

        // Send broadcast to the PendingIntent, if it was provided
        if (incomingIntent != null) {
            // The device extra parcels only its UUID and is resolved back through TwilioImpl on
            // the receiving side. A cancelled PendingIntent is logged and the connection stays in
            // the list.
            Intent intent = new Intent();
            intent.putExtra("com.twilio.client.Device", this);
            intent.putExtra("com.twilio.client.Connection", conn);
            try {
                incomingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                logger.e("Unable to send PendingIntent for incoming connection", e);
            }
        }
    }

    /**
     * A cancel affects only a PENDING incoming connection with a matching CallSid, which is
     * disconnected with code 0 and no message. Connected calls and unknown SIDs are left alone.
     */
    private void handleEventCancel(Map<String, Object> messageParams)
    {
        String callSid = MessageMapHelper.safeGetStringValue(messageParams, "CallSid");
        if(callSid == null) {
            return;
        }

        InternalConnection conn = findIncomingConnectionByCallSid(callSid);
        if(conn != null && conn.getState() == Connection.State.PENDING) {
            conn.handleStateDisconnected(0, null);
        }
    }

    /**
     * Needs both a listener and PRESENCE_EVENTS. Non-map entries in Roster_v2 are skipped, and
     * each map entry is treated as its own presence event, so the listener gets one event per
     * entry.
     */
    private void handleEventRoster(Map<String, Object> messageParams)
    {
        // If no listener is set, return
        if (listener == null) {
            return;
        }

        // If presence events are not enabled, return
        if (!curFeatures.contains(EventStream.Feature.PRESENCE_EVENTS)) {
            return;
        }

        Object rosterObj = messageParams.get("Roster_v2");
        if (rosterObj == null || !(rosterObj instanceof List)) {
            return;
        }

        List<Object> roster = (List<Object>)rosterObj;
        for (Object item : roster) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> presenceItem = (Map<String, Object>)item;
            handleEventPresence(presenceItem);
        }
    }

    /**
     * A message without From is ignored. Available is compared to "true" ignoring case, so a
     * missing or other value means unavailable. The roster is updated even without a listener.
     */
    private void handleEventPresence(Map<String, Object> messageParams)
    {
        // 'From' is required
        String from = MessageMapHelper.safeGetStringValue(messageParams, "From");
        if (from == null) {
            return;
        }

        String availableStr = MessageMapHelper.safeGetStringValue(messageParams, "Available");
        boolean available = "true".equalsIgnoreCase(availableStr);

        RosterEntry rosterEntry = roster.get(from);

        // If user is now available, but not found in our roster, add to roster
        // OR
        // If user is now unavailable, but is found in our roster, remove from roster
        if (available) {
            if (rosterEntry == null) {
                rosterEntry = new RosterEntry(from);
                roster.put(from, rosterEntry);
            }
        } else {
            if (rosterEntry != null) {
                roster.remove(from);
            }
        }

        // Notify the handler if it is listening
        if (listener != null && curFeatures.contains(EventStream.Feature.PRESENCE_EVENTS)) {
            // The listener is notified on every message, even when the roster did not change; a
            // repeated available message for a known name repeats the event.
            listener.onPresenceChanged(this, new PresenceEvent(from, available));
        }
    }

    /**
     * An unavailable event goes out per entry only when doNotify is set and a listener exists. The
     * roster is always emptied.
     */
    private void handleRosterOffline(boolean doNotify)
    {
        // this method is called when we should basically have the effect
        // that the entire roster goes offline.
        if (doNotify && listener != null)
        {
            for (Map.Entry<String, RosterEntry> entry : roster.entrySet())
            {
                RosterEntry rosterEntry = entry.getValue();
                listener.onPresenceChanged(this, new PresenceEvent(rosterEntry.name, false));
            }
        }
        roster.clear();
    }

    public void onEventStreamConnected()
    {
        // nothing to do
    }

    public void onEventStreamDisconnected()
    {
        // The old set is kept to learn whether presence events were on, and a fresh empty set
        // replaces it.
        EnumSet<EventStream.Feature> oldFeatures = curFeatures;
        curFeatures = EnumSet.noneOf(EventStream.Feature.class);
        handleRosterOffline(oldFeatures.contains(EventStream.Feature.PRESENCE_EVENTS));
    }

    /**
     * Maps HTTP status codes to errors: 400 becomes GENERIC_MALFORMED_REQUEST, 401
     * GENERIC_AUTHORIZATION_ERROR and 404 INVALID_ACCOUNT. Other statuses and non-HTTP errors
     * become GENERIC_ERROR. The listener hears the stop before the roster's offline events.
     */
    public void onEventStreamDisconnected(Exception error, boolean willRetry)
    {
        EnumSet<EventStream.Feature> oldFeatures = curFeatures;
        curFeatures = EnumSet.noneOf(EventStream.Feature.class);
        if (listener != null)
        {
            TwilioError twError = TwilioError.GENERIC_ERROR;
            if (error != null && error instanceof HttpException)
            {
                int httpStatusCode = ((HttpException)error).getStatusCode();
                switch (httpStatusCode)
                {
                    case 400:
                        twError = TwilioError.GENERIC_MALFORMED_REQUEST;
                        break;
                    case 401:
                        twError = TwilioError.GENERIC_AUTHORIZATION_ERROR;
                        break;
                    case 404:
                        twError = TwilioError.INVALID_ACCOUNT;
                        break;
                    default:
                        break;
                }
            }
            listener.onStopListening(this, twError.getCode(), twError.getMessage());
        }
        handleRosterOffline(oldFeatures.contains(EventStream.Feature.PRESENCE_EVENTS));
    }

    /**
     * Returns true only for presence and roster messages. Any other EventType, or none, returns
     * false without handling.
     */
    public boolean onMessageReceived(Map<String, Object> messageParams)
    {
        String eventType = MessageMapHelper.safeGetStringValue(messageParams, "EventType");
        if("presence".equals(eventType)) {
            handleEventPresence(messageParams);
        } else if("roster".equals(eventType)) {
            handleEventRoster(messageParams);
        } else {
            return false;
        }

        return true;
    }

    /**
     * The stream's feature set changed, so TwilioImpl is told to refresh this device's saved
     * state.
     */
    public void onFeaturesUpdated()
    {
        TwilioImpl.getInstance().deviceChanged(this);
    }

    /**
     * Rejects pending connections other than conn, compared by identity. It works on a copy so
     * reject can run outside the lock.
     */
    void rejectAllPendingExcept(Connection conn)
    {
        List<Connection> workingCopyAllConnections = null;
        synchronized (allConnections)
        {
            workingCopyAllConnections = new ArrayList<Connection>(allConnections);
        }

        for(Connection c : workingCopyAllConnections)
        {
            if(conn != c &&
               c.getState() == Connection.State.PENDING)
            {
                c.reject();
            }
        }
    }

    /**
     * Casts each entry to InternalConnectionImpl to read its internal state, and returns the first
     * one CONNECTING or CONNECTED.
     */
    InternalConnection getCurrentActiveConnection()
    {
        synchronized (allConnections)
        {
            for (Connection conn : allConnections)
            {
                InternalConnectionImpl intConn = (InternalConnectionImpl)conn;
                if (intConn.getInternalState() == InternalConnection.InternalState.CONNECTING ||
                        intConn.getInternalState() == InternalConnection.InternalState.CONNECTED)
                {
                    return intConn;
                }
            }

            // If we get here, there is no active call
            return null;
        }
    }
    
    /**
     * Returns the first connection with an equal UUID, or null when none matches.
     */
    protected InternalConnectionImpl findConnectionByUUID(UUID inUUID)
	{
		synchronized (allConnections) {
			for (Connection conn : allConnections) {
				InternalConnection intConn = (InternalConnection) conn;
				UUID uuid = intConn.getUUID();
				if (uuid.equals(inUUID))
					return (InternalConnectionImpl) intConn;
			}
		}
		return null;
	}
	
	protected InternalConnection findIncomingConnectionByCallSid(String callSid)
    {
        synchronized (allConnections)
        {
            for (Connection conn : allConnections)
            {
                InternalConnection intConn = (InternalConnection) conn;
                // isIncoming is tested first, so getIncomingCallSid is read only on incoming
                // connections.
                if (intConn.isIncoming() &&
                        intConn.getIncomingCallSid().equals(callSid))
                {
                    return intConn;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
	void didConnect(Connection c)
	{
	}
	
	/**
	 * Removing c under the lock takes it out of getState, getCurrentActiveConnection and the find
	 * methods.
	 */
	@SuppressWarnings("unused")
	void didDisconnect(Connection c)
	{
		synchronized (allConnections)
		{
		    allConnections.remove(c);
		}
	}

    /**
     * Sends a reinvite for each CONNECTED connection while holding the list lock.
     */
    void onNetworkChanged()
    {
        synchronized (allConnections) {
            for(Connection conn : allConnections)
            {
                InternalConnection intConn = (InternalConnection)conn;
                if (intConn.getState() == Connection.State.CONNECTED)
                {
                    logger.d("Sending reinvite for connection " + intConn);
                    callControlManager.reinvite(intConn);
                }
            }
        }
    }

    EventStream getEventStream()
    {
        return eventStream;
    }

    /**
     * Devices are equal exactly when their UUIDs match.
     */
    @Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DeviceImpl)) return false;
        DeviceImpl other = (DeviceImpl) o;
        return uuid.equals(other.uuid);
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the UUID is written, so createFromParcel returns whatever device TwilioImpl currently
	 * holds under that UUID rather than a copy.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
    {
        out.writeSerializable(uuid);
    }

    public static final Parcelable.Creator<DeviceImpl> CREATOR =
            new Parcelable.Creator<DeviceImpl>()
    {
        @Override
        public DeviceImpl createFromParcel(Parcel in)
        {
            UUID uuid = (UUID)in.readSerializable();
            TwilioImpl twImpl = TwilioImpl.getInstance();
            return twImpl.findDeviceByUUID(uuid);
        }

        // Arrays of devices cannot be unparceled; asking for one throws.
        @Override
        public DeviceImpl[] newArray(int size)
        {
            throw new UnsupportedOperationException();
        }
     };

	/**
	 * Null until incoming registration succeeds in setCapabilityToken, and null again after
	 * unlisten or a token change.
	 */
	Account getAccount() 
	{
		return this.account;
	}

}
