/*
 * Sets up the SIP user agent once per process: the signalling and media transports, a default
 * account and the codec priorities. It then turns each connection action (make, accept, reject,
 * hang up, digits, mute) into a command posted to one shared command handler, so callers return at
 * once. As the user agent's callback receiver, it tracks the currently connected transport, turns
 * received SIP responses and X-Twilio-Error headers into error codes, passes call states to the
 * InternalConnection stored as each call's user data, and wires active media to the sound device.
 * getInstance publishes an instance only after initialize succeeds. destroy releases the handler
 * and the user agent and clears the singleton. The protected constructor lets a caller supply its
 * own factories and handler.
 */
package com.twilio.client.impl;

import android.net.Uri;

import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.impl.net.EventStream;
import com.twilio.client.impl.net.EventStreamFactory;
import com.twilio.client.impl.net.EventStreamManager;
import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.CredentialInfo;
import com.twilio.client.impl.session.Event;
import com.twilio.client.impl.session.InviteState;
import com.twilio.client.impl.session.Message;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.session.Transport;
import com.twilio.client.impl.session.events.RxMessageEvent;
import com.twilio.client.impl.session.events.TsxStateEvent;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.Codec;
import com.twilio.client.impl.useragent.ConfPort;
import com.twilio.client.impl.useragent.MessageData;
import com.twilio.client.impl.useragent.UserAgent;
import com.twilio.client.impl.useragent.config.AccountConfig;
import com.twilio.client.impl.useragent.config.LoggingConfig;
import com.twilio.client.impl.useragent.config.MediaConfig;
import com.twilio.client.impl.useragent.config.TransportConfig;
import com.twilio.client.impl.useragent.config.UserAgentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements UserAgentConfig.Callbacks because initialize passes this to UserAgentConfig, so
 * transport, call and media callbacks all arrive here. It is also its own default CallFactory.
 */
public class CallControlManager implements UserAgentConfig.Callbacks, CallFactory {

    /**
     * A coarse signalling protocol: initialize folds the IPv4 and IPv6 transport types into the
     * same value, and TLS chooses the secure port in addDefaultUserAccount.
     */
    public static enum CallControlProtocol {
        UDP {
            public String toString() {
                return "UDP";
            }
        },
        TCP {
            public String toString() {
                return "TCP";
            }
        },
        TLS {
            public String toString() {
                return "TLS";
            }
        }
    };

    /**
     * Never null once built, because every constructor path falls back to a default TwilioConfig.
     */
    private TwilioConfig configuration = null;

    /**
     * volatile so that the unlocked first read in getInstance sees a fully built instance, as
     * double-checked locking requires.
     */
    static volatile CallControlManager sInstance = null;
    UserAgent userAgent = null;
    Account defaultAccount = null;
    Random mediaPortRandomGenerator = new Random();
    /**
     * Holds UDP until initialize sets it from the configured transport type.
     */
    CallControlProtocol protocol = CallControlProtocol.UDP;
    CallFactory callFactory = null;
    EventStreamFactory eventStreamFactory = null;
    /**
     * May stay null until initialize or getCallCommandHandler creates one. destroy sets it back to
     * null.
     */
    CallCommandHandler callCommandHandler = null;
    /**
     * The transport most recently reported as CONNECTED. onCallState attaches it to calls when
     * they reach CONFIRMED.
     */
    Transport   currentTransport = null;
    
    /**
     * Protected constructor for CallControlManager
     */
    protected CallControlManager() {
        this(new TwilioConfig());
    }
    
    protected CallControlManager(TwilioConfig inConfig) {
        this(inConfig, null, null, null);
    }

    /**
     * A null argument gets a default: a new TwilioConfig, this as the call factory, or the
     * EventStreamManager singleton. A null handler is left null so that initialize or
     * getCallCommandHandler creates one later.
     */
    protected CallControlManager(TwilioConfig inConfig, CallFactory inCallFactory, EventStreamFactory inEventStreamFactory, CallCommandHandler inHandler) {
        if (inConfig != null) {
            configuration = inConfig;
        }
        else {
            configuration = new TwilioConfig();
        }
        
        if (inCallFactory != null) {
            callFactory = inCallFactory;
        }
        else {
            callFactory = this;
        }

        if (inEventStreamFactory != null) {
            eventStreamFactory = inEventStreamFactory;
        }
        else {
            eventStreamFactory = EventStreamManager.getInstance();
        }
        
        if (inHandler != null) {
            callCommandHandler = inHandler;
        }
    }
    
    /**
     * Get a singleton instance of the {@link CallControlManager}
     * 
     * @return
     * @throws TwilioClientException
     */
    public static CallControlManager getInstance() throws TwilioClientException {
        // The first check skips the lock on the common path. The second check, inside the lock,
        // stops two threads that both saw null from each building a user agent.
        if (sInstance == null) {
            synchronized (CallControlManager.class) {
                if (sInstance == null) {
                    // Published only once initialized, so no caller gets a half-initialized instance.
                    CallControlManager instance = new CallControlManager();
                    try {
                        // initialize may already have started the user agent or the handler before
                        // failing.
                        instance.initialize();
                    } 
                    catch (TwilioClientException e) {
                        e.printStackTrace();
                        // Release what the failed initialization started, so that a later call can retry.
                        sInstance = instance;
                        destroy();
                        throw e;
                    }
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }
    
    /** 
     * Destroys the instance of the {@link CallControlManager}
     */
    public static void destroy() {
        // The handler is destroyed before the user agent. A SessionException from either one is
        // swallowed, and the finally block clears all three references even when teardown fails.
        if (sInstance != null) {
            try {
                if (sInstance.callCommandHandler != null) {
                    sInstance.callCommandHandler.destroy();
                }
                if (sInstance.userAgent != null) {
                    sInstance.userAgent.destroy();
                }
            } catch (SessionException e) {
            } finally {
                sInstance.callCommandHandler = null;
                sInstance.userAgent = null;
                sInstance = null;
            }
        }
    }

    /**
     * Initialize the {@link CallControlManager}
     * 
     * @throws TwilioClientException
     */
    protected void initialize() throws TwilioClientException {

        // Check the protocol
        switch (configuration.transportConfig.transportType) {
            case UDP:
            case UDP6:
                protocol = CallControlProtocol.UDP;
                break;
            case TCP:
            case TCP6:
                protocol = CallControlProtocol.TCP;
                break;
            case TLS:
                protocol = CallControlProtocol.TLS;
                break;
            default:
                throw new TwilioClientException("Failed to initialize.  Transport type is invalid.");
        }

        try {
            userAgent = UserAgent.get();
            // Passing this makes this manager the receiver of every user-agent callback below.
            UserAgentConfig userAgentCfg = new UserAgentConfig(this, Constants.SESSION_EXPIRES_SECONDS, null);
            LoggingConfig loggingCfg = new LoggingConfig();
            loggingCfg.consoleLevel = 6;
            MediaConfig mediaCfg = new MediaConfig(
                    !configuration.mediaConfig.vadEnabled, // Boolean that is true when VAD is NOT enabled
                    configuration.mediaConfig.voiceQuality,
                    configuration.mediaConfig.echoCancellationTailMS,
                    configuration.mediaConfig.soundRecordLatencyMS,
                    configuration.mediaConfig.soundPlaybackLatencyMS);

            // Initialize the user agent
            userAgent.init(userAgentCfg, loggingCfg, mediaCfg);

            // Create a SIP transport of the configured type.
            Transport.Type transportType = configuration.transportConfig.transportType;
            TransportConfig transportCfg;

            // Only the TLS transport gets explicit settings, pinned to the TLS 1.2 method; UDP and
            // TCP use a default TransportConfig.
            if (transportType == Transport.Type.TLS) {
                TransportConfig.TLSSettings tlsSettings = new TransportConfig.TLSSettings();
                tlsSettings.sslMethod = TransportConfig.TLSSettings.SSLMethod.TLSV1_2;
                transportCfg = new TransportConfig(tlsSettings);
            } else {
                transportCfg = new TransportConfig();
            }

            userAgent.createTransport(transportType, transportCfg);

            // Create media transports on a random UDP port in the range 4000 - 4999
            int transportPort = mediaPortRandomGenerator.nextInt(1000) + 4000;          
            TransportConfig mediaTransportCfg = new TransportConfig(transportPort, TransportConfig.QosType.VOICE);
            userAgent.createMediaTransports(mediaTransportCfg);
            
            // Start User Agent
            userAgent.start();          
            
            // Add default user account
            defaultAccount = addDefaultUserAccount();
            
            // Create Call Command Handler if none was given.
            if (callCommandHandler == null) {
                callCommandHandler = new CallCommandHandlerImpl();
            }

        } catch (SessionException e) {
            // The message of the SessionException is carried into the TwilioClientException that
            // getInstance rethrows.
            throw new TwilioClientException("Error during initialization: " +  e.getMessage());
        }
        
        // Disable the codecs that are not used; missing ones are ignored
        String[] codecsToDisable = new String[] {
                "speex/32000",
                "speex/16000",
                "iLBC/8000",
                "GSM/8000",
                "PCMA/8000",
                "PCMU/8000",
                "G722/16000",
                "L16/44100"
        };
        
        int PJ_ENOTFOUND = 70006;
        // Each prefix is disabled in order. The status PJ_ENOTFOUND is skipped; any other failure
        // aborts initialization and leaves the remaining codecs as they were.
        for (String codec : codecsToDisable) {
            try {
                Codec.setPriorityByPrefix(codec, Codec.Priority.DISABLED);
            } catch (SessionException e) {
                if (e.getStatusCode() != PJ_ENOTFOUND) {
                    throw new TwilioClientException("Error setting codecs initialization: " +  e.getMessage());
                }
            }
        }
        // Speex at 8 kHz must be available.
        List<Codec> speex = Codec.get("speex/8000");
        // This check runs after the user agent has started, so a failure here also reaches the
        // teardown in getInstance.
        if (speex.isEmpty()) {
            throw new TwilioClientException("Failed to initialize.  Unable to find Speex @ 8 kHz codec");
        }
    }
    
    /**
     * Create the default {@link Account} for the call control host.
     * 
     * @return     newly created account
     * @throws SessionException
     */
    private Account addDefaultUserAccount() throws SessionException {

        String             sipDomain;
        // With SRV lookup available the bare host is enough. Otherwise the port is appended, and
        // the TLS flag chooses which port.
        if (userAgent.canResolveSrvRecords()) {
            sipDomain = Constants.getCallControlHost();
        } else {
            sipDomain = Constants.getCallControlHost() + ":" +
                    Constants.getCallControlPort(protocol == CallControlProtocol.TLS);
        }
        String             sipUsername = Constants.TWILIO_DEFAULT_SIP_USERNAME;
        String             sipPassword = Constants.TWILIO_DEFAULT_SIP_PASSWORD;
        
        // Create ID
        StringBuilder sb = new StringBuilder();
        // A username u and domain d give the ID sip:u@d. When SRV lookup is unavailable, d already
        // includes the port.
        sb.append("sip:").append(sipUsername).append('@').append(sipDomain);
        String acctId = sb.toString();
        
        // Create credential info.
        List<CredentialInfo> credentialInfo = new ArrayList<CredentialInfo>(1);
        // The realm is the same sipDomain string, so it also carries the port when one was
        // appended. The list holds exactly one digest credential with a plain password.
        credentialInfo.add(new CredentialInfo(sipDomain /* realm */, 
                "digest" /* scheme */,
                sipUsername /* username */,
                CredentialInfo.DataType.PLAIN_PASSWD /* data type */,
                sipPassword /* password data */));
        
        // Create new Account.
        AccountConfig config = new AccountConfig(acctId, credentialInfo, true /* alwaysRefresh */);
        // The new account becomes the user agent's default, and alwaysRefresh is set in its
        // config.
        return userAgent.addAccount(config, true /* setDefault */);
    }

    /**
     * Make a call. 
     * 
     * @param inConnection   The Connection that will be associated with the call
     * @param inAccountSid   The AccountSid in the CapabilityToken
     * @param inAppSid       The AppSid in the CapabilityToken
     * @param inAppParameters The extra app parameters that will be send to the server for the application with the call.
     */
    public void makeCall(InternalConnection inConnection, 
            String inAccountSid,
            String inAppSid,
            Map<String, String> inAppParameters)
    {   
        // Nothing is dialled here: the command gets the default account, the protocol and a flag
        // that is true when SRV records cannot be resolved, which is the same condition under
        // which the account domain gained a port. userAgent is dereferenced, so initialize must
        // have completed.
        getCallCommandHandler(inConnection).postCommand(new MakeCallCommand(inConnection, inAccountSid, inAppSid, inAppParameters, callFactory, defaultAccount, protocol, !userAgent.canResolveSrvRecords()));
    }
    

    /**
     * Accept a Pending call.
     * 
     * @param inConnection   The connection to accept.
     * @param inAccountSid   AccountSid in the CapabilityToken
     * @param inAppSid       AppSid in the CapabilityToken
     * @param inParameters   Custom parameters to pass to the app as needed.
     */
    public void acceptCall(InternalConnection inConnection,
            String inAccountSid,
            String inAppSid,
            Map<String, String> inParameters)
    {
        // Accepting a pending call follows exactly the outgoing path, posting a MakeCallCommand
        // for this connection.
        makeCall(inConnection, inAccountSid, inAppSid, inParameters);
    }

    /**
     * Reject a Pending call.
     * 
     * @param inConnection   The connection to reject.
     */
    public void rejectCall(InternalConnection inConnection) {
        
        // The event stream is fetched on the caller's thread from the device's current token and
        // capabilities, with null as the third argument. The stream is then handed to the posted
        // RejectCallCommand.
        String capabilityToken = inConnection.getDevice().getCapabilityToken();
        Map<Device.Capability, Object> capabilities = inConnection.getDevice().getCapabilities();
        EventStream matrixStream = eventStreamFactory.get(capabilityToken, capabilities, null);
        getCallCommandHandler(inConnection).postCommand(new RejectCallCommand(matrixStream, inConnection));
    }

    
    /**
     * Hangup an active call
     * 
     * @param inConnection   The Connection to disconnect.
     * 
     */
    public void hangupCall(InternalConnection inConnection) {
        // Like the other actions, this only queues a command. getCallCommandHandler ignores the
        // connection, so commands for all connections go to the same handler.
        getCallCommandHandler(inConnection).postCommand(new HangupCallCommand(inConnection));
    }
    
    /**
     * Send digits associated with an active call.
     * 
     * @param inConnection      The Connection that the send digits are for.
     * @param inDigitsString    The digits to send
     * 
     */
    public void sendDigits(InternalConnection inConnection, String inDigitsString) {
        getCallCommandHandler(inConnection).postCommand(new SendDigitsCommand(inConnection, inDigitsString));
    }
    
    /**
     * Mute or unmute an active call.
     * 
     * @param inConnection   The Connection to Mute/unMute
     * @param inMuted        Flag indicating if the call should be muted or not: TRUE = Don't send audio, FALSE = send audio.
     */
    public void setCallMuted(InternalConnection inConnection, boolean inMuted) {
        getCallCommandHandler(inConnection).postCommand(new MuteCallCommand(inConnection, inMuted));
    }

    // Callback
    @Override
    public void onTransportState(Transport transport, Transport.State state, Transport.StateInfo info) {
        // A CONNECTED report always replaces the current transport. A DISCONNECTED report clears
        // it only if it is that same transport, so a late disconnect of an older transport does
        // not drop the newer one.
        if (state == Transport.State.CONNECTED) {
            currentTransport = transport;
        }
        else if (state == Transport.State.DISCONNECTED &&
                 transport == currentTransport) {
            currentTransport = null;
        }
    }

    @Override
    public void onCallState(Call call, Event event) {        
        if (call != null && event != null) {
            try {
                // 0 means no error; it stays 0 unless a received message sets it below.
                int errorCode = 0;
                String errorMessage = null;
                
                // Only transaction-state events caused by a received message are checked for
                // errors; every other event goes straight to state dispatch with errorCode 0.
                if (event.getType() == Event.Type.TSX_STATE &&
                        ((TsxStateEvent)event).getSourceEventType() == Event.Type.RX_MSG) {
                    
                    RxMessageEvent.RxData rxData = (RxMessageEvent.RxData) ((TsxStateEvent)event).getSourceEventData();
                    if (rxData != null && rxData.getMessage() != null) {
                        Message message = rxData.getMessage();
                        
                        Map<String, String> headers = message.getHeaders();

                        // The header is read as "<code> <URL-encoded text>". For example, "123
                        // Not%20found" gives code 123 and message "Not found". A header with no
                        // space keeps GENERIC_ERROR's code and a null message, and a non-numeric
                        // code falls into the catch below.
                        if (headers != null && headers.containsKey("X-Twilio-Error")) {
                            errorCode = TwilioError.GENERIC_ERROR.getCode();
                            String errorHeader = headers.get("X-Twilio-Error");
                            if (errorHeader != null) {
                                int indexOfSpace = errorHeader.indexOf(' ');
                                if (indexOfSpace != -1 && errorHeader.length() > 1) {
                                    errorMessage = Uri.decode(errorHeader.substring(indexOfSpace + 1).trim());
                                    String errorCodeStr = errorHeader.substring(0, indexOfSpace).trim();
                                    try {
                                        errorCode = Integer.parseInt(errorCodeStr);
                                    }
                                    catch (NumberFormatException nfe) {
                                        // Not a numeric code; report the whole header as a generic error.
                                        errorCode = TwilioError.GENERIC_ERROR.getCode();
                                        errorMessage = "Server error: " + errorHeader;
                                    }
                                }
                            }
                        }

                        // SIP status mapping only runs when no header set an error code, so the
                        // header takes precedence over the status line.
                        if (errorCode == 0 && message.getStatusLine() != null) {

                            int sipStatusCode = message.getStatusLine().getCode();
                            // Statuses below 400 are not errors, and errorCode stays 0.
                            if (sipStatusCode >= 400) {

                                switch (sipStatusCode) {
                                    case 400:
                                        errorCode = TwilioError.GENERIC_MALFORMED_REQUEST.getCode();
                                        errorMessage = TwilioError.GENERIC_MALFORMED_REQUEST.getMessage();
                                        break;
                                    case 401:
                                    case 407:
                                        errorCode = TwilioError.GENERIC_AUTHORIZATION_ERROR.getCode();
                                        errorMessage = TwilioError.GENERIC_AUTHORIZATION_ERROR.getMessage();
                                        break;
                                    case 404:
                                        errorCode = TwilioError.APPLICATION_NOT_FOUND.getCode();
                                        errorMessage = TwilioError.APPLICATION_NOT_FOUND.getMessage();
                                        break;
                                    case 408:
                                        errorCode = TwilioError.CONNECTION_TIMEOUT.getCode();
                                        errorMessage = TwilioError.CONNECTION_TIMEOUT.getMessage();
                                        break;
                                    case 603:
                                        errorCode = TwilioError.CONNECTION_DECLINED.getCode();
                                        errorMessage = TwilioError.CONNECTION_DECLINED.getMessage();
                                        break;
                                    default: // Unhandled error
                                        // An unlisted status below GENERIC_ERROR's code collapses
                                        // to GENERIC_ERROR. At or above it, the status itself
                                        // becomes the code, and the message comes from
                                        // TwilioError.fromCode, then the status line's reason,
                                        // then a fixed placeholder.
                                        if (sipStatusCode < TwilioError.GENERIC_ERROR.getCode()) {
                                            errorCode = TwilioError.GENERIC_ERROR.getCode();
                                            errorMessage = TwilioError.GENERIC_ERROR.getMessage();
                                        }
                                        else {
                                            errorCode = sipStatusCode;
                                            TwilioError twilioError = TwilioError.fromCode(sipStatusCode);
                                            if (twilioError != null) { 
                                                errorMessage = twilioError.getMessage();
                                            }
                                            else {
                                                // Take the reason if no specific code mapping exists.
                                                errorMessage = message.getStatusLine().getReason();
                                                if (errorMessage == null || errorMessage.length() == 0) {
                                                    errorMessage = "(unrecognized error code)";
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
                
                // This is the user data given to newCall, so the connection follows its call
                // through every callback. The cast at the next statement assumes it is an
                // InternalConnectionImpl.
                InternalConnection connection = (InternalConnection) call.getUserData();
                if (connection != null && call.getCallInfo() != null) {

                    InternalConnectionImpl.InternalState internalState =
                        ((InternalConnectionImpl) connection).getInternalState();
                    InviteState callState = call.getCallInfo().getState();
                    
                    // If internal state is DISCONNECTING, hang up instead of handling
                    // the reported call state
                    if (internalState == InternalConnectionImpl.InternalState.DISCONNECTING && callState != InviteState.DISCONNECTED) {
                        hangupCall(connection);
                    }
                    else {
                        // Call states not listed here are ignored.
                        switch (callState) {
                            case INCOMING:
                                connection.handleStateIncoming();
                                break;
                            case CALLING:
                                connection.handleStateCalling();
                                break;
                            case EARLY:
                                connection.handleStateEarly();
                                break;
                            case CONNECTING:
                                connection.handleStateConnecting();
                                break;
                            case CONFIRMED:
                                // The transport is attached only once the call is confirmed. On
                                // disconnect it is detached after the connection has been notified
                                // with the error computed above.
                                if(currentTransport != null) {
                                    // Set the current transport
                                    call.setTransport(currentTransport);
                                }
                                connection.handleStateConfirmed();
                                break;
                            case DISCONNECTED:
                                connection.handleStateDisconnected(errorCode, errorMessage);
                                if(currentTransport != null) {
                                    // Clear current transport
                                    call.setTransport(null);
                                }
                                break;
                        }
                    }
                }
            } catch (SessionException e) {
            }
        }
    }

    @Override
    public void onCallMediaState(Call call) {
        
        try {
            Call.Info info = call.getCallInfo();
            
            // Only ACTIVE media is wired up, and only when a sound device exists; other media
            // states leave the ports as they are. A SessionException is swallowed.
            if (info.getMediaStatus() == Call.MediaStatus.ACTIVE) {
                
                // Authorize Sound Playback.
                if (ConfPort.getSoundDevice() != null) {
                    // Connect the sound device to the call for transmitting.
                    ConfPort.getSoundDevice().connect(call.getConfPort());

                    // Connect the call to the sound device for receiving.
                    call.getConfPort().connect(ConfPort.getSoundDevice());
                }
            }
            
        } catch (SessionException e) {
        }
    }

    public InternalConnection createOutgoingConnection(Map<String, String> inParameters,
                                       DeviceImpl inDevice,
                                       String inCapabilityToken,
                                       ConnectionListener inListener)
    {
        // The connection is bound to this manager, which is how its actions come back to makeCall,
        // hangupCall and the others.
        InternalConnectionImpl connection = new InternalConnectionImpl(this);
        connection.initOutgoingConnection(inParameters, inDevice, inCapabilityToken, inListener);
        return connection;
    }

    public InternalConnection createIncomingConnection(Map<String, String> inParameters,
                                       DeviceImpl inDevice,
                                       String inBridgeToken,
                                       String inIncomingCallSID,
                                       String inRejectChannel)
    {
        // An incoming connection also carries the bridge token, the incoming call SID and the
        // reject channel it needs later.
        InternalConnectionImpl connection = new InternalConnectionImpl(this);
        connection.initIncomingConnection(inParameters, inDevice, inBridgeToken, inIncomingCallSID, inRejectChannel);
        return connection;
    }
    
    /**
     * Create a new {@link com.twilio.client.impl.useragent.Call}
     * 
     * @param inAccount
     * @param headerParameters
     * @param inUserData
     * @param url
     * @return
     * @throws SessionException
     */
    @Override
    public Call newCall(Account inAccount, Map<String, String> headerParameters, Object inUserData, String url) throws SessionException {
        
        // A null account is rejected before any Call is built. The header map is wrapped in
        // MessageData, and inUserData is the object that onCallState later reads back as the
        // connection.
        if (inAccount == null) {
            throw new IllegalArgumentException("Account cannot be null when making a call");
        }
        return new Call(inAccount, url, inUserData, new MessageData(headerParameters));
    }
    
    /**
     * Set the CallFactory.
     * 
     * @param inFactory
     */
    protected void setCallFactory(CallFactory inFactory) {
        this.callFactory = inFactory;
    }
    
    /**
     * Get the CallFactory
     * 
     * @return   The CallFactory for generating Call objects.
     */
    protected CallFactory getCallFactory() {
        // If setCallFactory was given null, the factory falls back to this manager.
        if (callFactory == null) {
            callFactory = this;
        }
        return callFactory;
    }
    
    /**
     * Get the call command handler, creating it if needed.
     * 
     * @param inConnection
     * @return
     */
    protected CallCommandHandler getCallCommandHandler(InternalConnection inConnection) {
        // Creates a handler when initialize did not set one or destroy cleared it. The connection
        // argument is not used.
        if (callCommandHandler == null) {
            callCommandHandler = new CallCommandHandlerImpl();
        }
        return callCommandHandler;
    }


    /**
     * If the network changes we need to update the name servers and
     * refresh the account.
     */
    void onNetworkChanged() {
        // Does nothing before initialize or after destroy, when userAgent is null. Nameservers are
        // refreshed before the account is replaced so that the new account resolves with them.
        if (userAgent != null) {
            try {
                userAgent.updateNameservers();

                // The new account is added first, so the old one stays if that fails.
                Account oldAccount = defaultAccount;
                defaultAccount = addDefaultUserAccount();

                // If deleteAccount throws, the new account is already the default and the old one
                // stays registered, because the exception is swallowed.
                if (oldAccount != null) {
                    userAgent.deleteAccount(oldAccount);
                }
            } catch (SessionException e) {}
        }
    }
}
