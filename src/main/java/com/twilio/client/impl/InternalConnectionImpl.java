package com.twilio.client.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * implementation of InternalConnection
 *
 */
public class InternalConnectionImpl implements InternalConnection {
    /**
     * Public log tag that is meant to be seen by our library users
     */
    static final String PUBLIC_LOG_TAG = "Connection";

    /**
     * Tag for internal logging.
     */
    static final String PRIVATE_LOG_TAG = "InternalConnectionImpl";

    /**
     * Enumerates the different connection states including intermediate ones.
     */
    static enum InternalState {
        /**
         * Intermediate states are folded by getState(): DISCONNECTING reports CONNECTED, and
         * UNINITIALIZED falls to DISCONNECTED.
         */
        UNINITIALIZED,
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * A user defined handle
     */
    Object callHandle = null;

    /**
     * Listener for Connections events
     */
    ConnectionListener listener = null;

    /**
     * Flag to check if this connection is muted.
     */
    boolean muted;

    /**
     * The DeviceImpl that created this Connection.
     */
    DeviceImpl device = null;

    /**
     * Is this connection incoming or outgoing. Rejected or ignored incoming
     * calls will be transitioned to the DISCONNECTED state.
     */
    boolean isIncoming = false;

    /**
     * Stores the current state of this connection
     */
    InternalState state = InternalState.UNINITIALIZED;

    /**
     * The parameters that will be sent with the call
     */
    Map<String, String> parameters = null;

    /**
     * This value is only set for incoming connections
     */
    String incomingCallSID = null;

    /**
     * This value is set only for incoming connections if reject channel was
     * specified in incoming push notification
     */
    String rejectChannel = null;

    /**
     * Token string provided from application. the token will be used to create
     * either a X-Twilio-token or a X-Twilio-Bridge header on the outbound
     * invite/join.
     */
    String token = null;

    /**
     * the soundId being played back for this incoming call connection
     */
    AtomicInteger incomingCallSoundId = new AtomicInteger(MediaManager.INVALID_PLAYBACK_ID);

    /**
     * Identifies this connection when it is passed through a Parcel.
     */
    private final UUID uuid;

    /**
     * Keep a reference to the call control manager
     */
    private CallControlManager callManager = null;

    /**
     * Creates an InternalConnection. Should only be called by DeviceImpl.
     *
     * @param inCallControlManager the call control manager
     */
    InternalConnectionImpl(CallControlManager inCallControlManager) {
        // The UUID is the only identity that survives a Parcel round trip. createFromParcel looks
        // the connection up by it.
        uuid = UUID.randomUUID();
        callManager = inCallControlManager;
    }

    /*
    * (non-Javadoc)
    *
    * @see
    * com.twilio.client.impl.InternalConnection#initOutgoingConnection(java.util
    * .Map, com.twilio.client.impl.DeviceImpl, java.lang.String,
    * com.twilio.client.ConnectionListener)
    */
    @Override
    public void initOutgoingConnection(Map<String, String> inParameters, DeviceImpl inDevice, String inCapabilityToken,
                                       ConnectionListener inListener) {

        initCommon(inParameters, inDevice, inCapabilityToken, inListener, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.twilio.client.impl.InternalConnection#initIncomingConnection(java.util
     * .Map, com.twilio.client.impl.DeviceImpl, java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void initIncomingConnection(Map<String, String> inParameters, DeviceImpl inDevice, String inBridgeToken,
                                       String inIncomingCallSID, String inRejectChannel) {
        // Checked before initCommon, so a bad SID leaves the connection untouched.
        if (inIncomingCallSID == null) {
            throw new IllegalArgumentException("incomingCallSID parameter must be non-null");
        }

        // Incoming connections start without a listener, so any earlier listener is cleared.
        initCommon(inParameters, inDevice, inBridgeToken, null, true);

        incomingCallSID = inIncomingCallSID;
        rejectChannel = inRejectChannel;
        // Must follow initCommon, which resets state to UNINITIALIZED.
        state = InternalState.PENDING;
    }

    /*
     * Helper method to unify the parameters validation between incoming / outgoing
     * connection initialization
     */
    private void initCommon(Map<String, String> inParameters, DeviceImpl inDevice, String inToken,
                            ConnectionListener inListener, boolean inIsIncoming) {
        parameters = inParameters;
        token = inToken;
        device = inDevice;

        if (device == null) {
            throw new IllegalArgumentException("Device parameter must be non-null");
        }

        isIncoming = inIsIncoming;
        setConnectionListener(inListener);
        state = InternalState.UNINITIALIZED;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#getState()
     */
    @Override
    public State getState() {
        State externalState = null;

        // UNINITIALIZED has no public counterpart and reaches the default branch.
        switch (state) {
        case PENDING:
            externalState = State.PENDING;
            break;
        case CONNECTING:
            externalState = State.CONNECTING;
            break;
        case CONNECTED:
        case DISCONNECTING:
            externalState = State.CONNECTED;
            break;
        case DISCONNECTED:
        default:
            externalState = State.DISCONNECTED;
            break;
        }

        return externalState;
    }

    /**
     * Returns the internal state, including intermediate states.
     */
    InternalState getInternalState() {
        return state;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#getParameters()
     */
    @Override
    public Map<String, String> getParameters() {
        // Read-only view of the stored map, or null when no parameters were given.
        return (parameters != null) ? Collections.<String, String> unmodifiableMap(parameters) : null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#isIncoming()
     */
    @Override
    public boolean isIncoming() {
        return isIncoming;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#accept()
     */
    @Override
    public void accept() {
        // Only a pending incoming connection can be accepted. Otherwise the call does nothing.
        if (isIncoming() && state == InternalState.PENDING) {
            // Stop ringing sound
            int tmpPlaybackId = incomingCallSoundId.getAndSet(MediaManager.INVALID_PLAYBACK_ID);
            // getAndSet hands the ringing id to exactly one caller, so accept and disconnect
            // never both cancel it.
            if (tmpPlaybackId != MediaManager.INVALID_PLAYBACK_ID && getDevice().getMediaManager() != null) {
                getDevice().getMediaManager().cancel(tmpPlaybackId);
            }

            // The ringing is already stopped here, but the connection stays PENDING and can still
            // be accepted later.
            if (device.getCurrentActiveConnection() != null) {
                Log.w(PUBLIC_LOG_TAG, "Cannot accept new connection while another connection is in progress");
            } else {
                try {
                    // State moves before the call manager runs; if it throws, the connection
                    // ends with the error.
                    state = InternalState.CONNECTING;
                    String accountSid = (String) device.getCapabilities().get(Device.Capability.ACCOUNT_SID);
                    String appSID = (String) device.getCapabilities().get(Device.Capability.APPLICATION_SID);
                    callManager.acceptCall(this, accountSid, appSID, parameters);
                    // Other pending invites are rejected only after acceptCall returns without
                    // throwing.
                    device.rejectAllPendingExcept(this);
                } catch (Exception e) {
                    Log.e(PUBLIC_LOG_TAG, e.getMessage());
                    handleStateDisconnected(TwilioError.GENERIC_ERROR.getCode(), e.getMessage());
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#ignore()
     */
    @Override
    public void ignore() {
        // Only a pending connection is ignored, and only local state changes. Nothing is sent to
        // the call manager.
        if (state == InternalState.PENDING) {
            handleStateDisconnected(0, null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#reject()
     */
    @Override
    public void reject() {
        // The local disconnect runs only if rejectCall did not throw.
        if (state == InternalState.PENDING) {
            try {
                callManager.rejectCall(this);
                handleStateDisconnected(0, null);
            } catch (Exception e) {
                Log.e(PUBLIC_LOG_TAG, e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#disconnect()
     */
    @Override
    public void disconnect() {
        // DISCONNECTING makes a repeated disconnect() a no-op. DISCONNECTED arrives later through
        // handleStateDisconnected.
        if (state == InternalState.CONNECTED || state == InternalState.CONNECTING) {
            try {
                state = InternalState.DISCONNECTING;
                callManager.hangupCall(this);
            } catch (Exception e) {
                Log.e(PUBLIC_LOG_TAG, e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#connect()
     */
    @Override
    public void connect() {
        // Only a fresh outgoing connection is placed. Incoming (PENDING) and already started
        // connections are ignored.
        if (state == InternalState.UNINITIALIZED) {
            try {
                state = InternalState.CONNECTING;
                String accountSid = (String) device.getCapabilities().get(Device.Capability.ACCOUNT_SID);
                String appSid = (String) device.getCapabilities().get(Device.Capability.APPLICATION_SID);
                Map<String, String> appParams = (Map<String, String>) device.getCapabilities()
                        .get(Device.Capability.APPLICATION_PARAMETERS);

                callManager.makeCall(this, accountSid, appSid, appParams);
            } catch (Exception e) {
                Log.e(PUBLIC_LOG_TAG, e.getMessage());
                handleStateDisconnected(TwilioError.GENERIC_ERROR.getCode(), e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.twilio.client.Connection#setConnectionListener(com.twilio.
     * client.ConnectionListener)
     */
    @Override
    public void setConnectionListener(ConnectionListener inListener) {
        listener = inListener;
    }

    /**
     * Sets the id of the sound being played during incoming call
     *
     * @param id - sound id, the value of 0 means that no sound is being played
     *             during this connection
     */
    @Override
    public void setIncomingCallSoundId(int id) {
        // Zero means no sound is playing. accept() and handleStateDisconnected() treat it as
        // nothing to cancel.
        incomingCallSoundId.set(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#setCallHandle(java.lang.Object)
     */
    @Override
    public void setCallHandle(Object inHandle) {
        callHandle = inHandle;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#getCallHandle()
     */
    @Override
    public Object getCallHandle() {
        return callHandle;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#getIncomingCallSid()
     */
    @Override
    public String getIncomingCallSid() {
        return incomingCallSID;
    }

    /**
     * Get reject channel for this call invite
     *
     * @return reject channel or null if it was not specified with the call invite
     */
    public String getRejectChannel() {
        return rejectChannel;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#getDevice()
     */
    @Override
    public DeviceImpl getDevice() {
        return device;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#getUUID()
     */
    @Override
    public UUID getUUID() {
        return uuid;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.twilio.client.Connection#setMuted
    */
    public void setMuted(boolean inMuted) {
        // Muting is allowed only while CONNECTED. The manager is called only when the value
        // actually changes.
        if (state == InternalState.CONNECTED) {
            try {
                if (muted != inMuted) {
                    muted = inMuted;
                    callManager.setCallMuted(this, muted);
                }
            } catch (Exception e) {
                Log.e(PUBLIC_LOG_TAG, e.getMessage());
            }
        }
    }

    /*
   * (non-Javadoc)
   *
   * @see com.twilio.client.Connection#isMuted
   */
    public boolean isMuted() {
        return muted;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.Connection#sendDigits
     */
    public void sendDigits(String inDigitsString) {
        // Digits outside the CONNECTED state are dropped without notice.
        if (state == InternalState.CONNECTED) {
            try {
                callManager.sendDigits(this, inDigitsString);
            } catch (Exception e) {
                Log.e(PUBLIC_LOG_TAG, e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#handleStateCalling()
     */
    public void handleStateCalling() {
        if (listener != null) {
            listener.onConnecting(this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#handleStateEarly()
     */
    public void handleStateEarly() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#handleStateIncoming()
     */
    public void handleStateIncoming() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#handleStateConnecting()
     */
    public void handleStateConnecting() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.twilio.client.impl.InternalConnection#handleStateConfirmed()
     */
    public void handleStateConfirmed() {
        // Set before the callbacks so the listener and device already see CONNECTED.
        state = InternalState.CONNECTED;

        if (listener != null) {
            listener.onConnected(this);
        }

        if (device != null) {
            device.didConnect(this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.twilio.client.impl.InternalConnection#handleStateDisconnected(int,
     * java.lang.String)
     */
    public void handleStateDisconnected(int inErrorCode, String inErrorMessage) {
        // This guard makes disconnect idempotent: sound, listener and device are notified at most
        // once.
        if (state != InternalState.DISCONNECTED) {
            state = InternalState.DISCONNECTED;

            // Stop ringing sound
            int tmpPlaybackId = incomingCallSoundId.getAndSet(MediaManager.INVALID_PLAYBACK_ID);
            if (tmpPlaybackId != MediaManager.INVALID_PLAYBACK_ID && getDevice().getMediaManager() != null) {
                getDevice().getMediaManager().cancel(tmpPlaybackId);
            }

            // Must run before the handle is cleared. The disconnect sound plays only if a call
            // handle was ever stored.
            if (getCallHandle() != null && getDevice().isDisconnectSoundEnabled()
                    && getDevice().getMediaManager() != null) {
                getDevice().getMediaManager().queueSound(MediaManager.StockSound.DISCONNECT, 0);
            }

            // Cleared before the callbacks, so listeners see no call handle.
            setCallHandle(null);

            if (listener != null) {
                // Error code 0 means a normal hangup and selects the overload without an error.
                if (inErrorCode != 0) {
                    listener.onDisconnected(this, inErrorCode, inErrorMessage);
                } else {
                    listener.onDisconnected(this);
                }
            } else {
                if (inErrorCode != 0) {
                    Log.e(PUBLIC_LOG_TAG,
                            "Connection disconnected with error code " + inErrorCode + " and message " + inErrorMessage);
                } else {
                    Log.e(PUBLIC_LOG_TAG, "Connection disconnected successfully.");
                }
            }

            if (device != null) {
                device.didDisconnect(this);
            }

            callHandle = null;
        }
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write the device, which has a registry of all connections
        dest.writeParcelable(device, 0);
        // Only the device and UUID are written. State stays in the live instance held by the
        // device.
        dest.writeSerializable(uuid);
    }

    /**
     * Parcelable.Creator instance for this class.
     */
    public static final Parcelable.Creator<InternalConnectionImpl> CREATOR = new Parcelable.Creator<InternalConnectionImpl>() {

        // Returns the existing instance from the device's registry. The result is null if the
        // device is absent or the UUID is unknown.
        public InternalConnectionImpl createFromParcel(Parcel in) {
            InternalConnectionImpl conn = null;
            DeviceImpl device = in.readParcelable(DeviceImpl.class.getClassLoader());

            if (device != null) {
                UUID uuid = (UUID) in.readSerializable();

                // Find the connection and return it
                conn = device.findConnectionByUUID(uuid);
            }

            return conn;
        }

        public InternalConnectionImpl[] newArray(int size) {
            // Arrays of connections cannot be rebuilt from a Parcel.
            throw new UnsupportedOperationException();
        }
    };
}
