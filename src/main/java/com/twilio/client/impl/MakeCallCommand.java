/*
 * Runnable that places an outgoing call. The constructor checks and captures the connection, SIDs,
 * parameters, factory, account and transport choices, and run builds a SIP URI plus Twilio headers
 * and asks the factory for a new Call. The Call becomes the connection's call handle. On a thrown
 * failure the handle is cleared and the connection is driven to its disconnected state with an
 * error code. createTwilioHeaders is public and reads the accountSid field, so it needs a
 * constructed command.
 */
package com.twilio.client.impl;

import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MakeCallCommand implements Runnable {
    InternalConnection connection = null;
    String accountSid = null;
    String appSid = null;
    Map<String, String> appParameters = null;
    CallFactory callFactory = null;
    Account account = null;
    CallControlManager.CallControlProtocol protocol;
    boolean needCallControlPort;

    /**
     * Create a make call async operation
     *
     * @param inConnection
     *            a call connection associated with the call
     * @param inAccountSid
     *            the account name
     * @param inAppSid
     *            the application name
     * @param inAppParameters
     *            any application specific parameters
     * @param inCallFactory
     *            the factory to create the new Call instance
     * @param inAccount
     *            the SIP account context
     */
    public MakeCallCommand(InternalConnection inConnection, String inAccountSid, String inAppSid,
            Map<String, String> inAppParameters, CallFactory inCallFactory, Account inAccount,
            CallControlManager.CallControlProtocol inControlProtocol, boolean inNeedCallControlPort) {

        // Only these four inputs are checked; account, app parameters and protocol may be null
        // here.
        if (inConnection == null) {
            throw new IllegalArgumentException("Connection cannot be null when making a call");
        }

        if (inAccountSid == null) {
            throw new IllegalArgumentException("Account SID cannot be null when making a call");
        }

        if (inAppSid == null) {
            throw new IllegalArgumentException("App SID cannot be null when making a call");
        }

        if (inCallFactory == null) {
            throw new IllegalArgumentException("CallFactory cannot be null when making a call");
        }

        connection = inConnection;
        accountSid = inAccountSid;
        appSid = inAppSid;
        appParameters = inAppParameters;
        callFactory = inCallFactory;
        account = inAccount;
        protocol = inControlProtocol;
        needCallControlPort = inNeedCallControlPort;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Incoming connections carry a bridge token, so the direction picks which header name
        // carries the token.
        boolean isIncoming = connection.isIncoming();
        Map<String, String> headerParameters = createTwilioHeaders(isIncoming, connection.getToken(), appParameters,
                connection.getParameters());

        // Place the call by sending an INVITE to the application server

        StringBuilder sb = new StringBuilder("sip:").append(appSid).append('@').append(Constants.getCallControlHost());
        // The port depends on whether the protocol is TLS. Example: appSid "AP1" with a port
        // needed gives sip:AP1@host:port;transport= followed by the protocol's string form;
        // without it the host part has no port.
        if (needCallControlPort) {
            sb.append(':');
            sb.append(Constants.getCallControlPort(protocol == CallControlManager.CallControlProtocol.TLS));
        }
        sb.append(";transport=").append(protocol);

        String url = sb.toString();

        try {
            // If verifyUrl returns false nothing happens: no call is made, the handle is not
            // changed and the connection is not disconnected.
            if (Utils.verifyUrl(url)) {
                Call theCall = callFactory.newCall(account, headerParameters, connection, url);
                connection.setCallHandle(theCall);
            }
        } catch (SessionException e) {
            connection.setCallHandle(null);

            // Session errors are mapped to a TwilioError so the listener gets its code and
            // message; other throwables use the generic code with the exception's message.
            TwilioError twError = TwilioError.fromSessionException(e);
            connection.handleStateDisconnected(twError.getCode(), twError.getMessage());
        } catch (Throwable e) {
            connection.setCallHandle(null);
            connection.handleStateDisconnected(TwilioError.GENERIC_ERROR.getCode(), e.getLocalizedMessage());
        }
    }

    public Map<String, String> createTwilioHeaders(boolean isIncoming, String token, Map<String, String> inAppParams,
                                                   Map<String, String> inConnectionParams) {
        Map<String, String> headers = new HashMap<String, String>();

        String tokenName = isIncoming ? "X-Twilio-Bridge" : "X-Twilio-Token";
        headers.put(tokenName, token);

        // If the app or connection parameters are not empty, then
        // create an X-Twilio-Params header
        if (((inConnectionParams != null) && (inConnectionParams.size() != 0))
                || (((inAppParams != null) && (inAppParams.size() != 0)))) {
            // Connection parameters go in first and app parameters overwrite them on equal keys.
            // Example: connection {To=1} and app {To=2} give To=2.
            Map<String, String> paramsMap = new HashMap<String, String>();

            if (inConnectionParams != null) {
                paramsMap.putAll(inConnectionParams);
            }

            if (inAppParams != null) {
                paramsMap.putAll(inAppParams);
            }

            int paramIndex = 0;

            StringBuilder paramsSB = new StringBuilder();
            Iterator<Entry<String, String>> iterator = paramsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();

                // Only values are encoded, not keys; a null value yields "key=" with nothing after
                // it.
                paramsSB.append(key).append('=');

                if (null != value) {
                    // The one-argument URLEncoder.encode uses the platform default charset and
                    // turns spaces into '+'.
                    value = URLEncoder.encode(value);
                    paramsSB.append(value);
                }

                // The counter puts '&' between entries but not after the last one; for example two
                // entries give a=1&b=2, in HashMap iteration order.
                if (++paramIndex < paramsMap.size()) {
                    paramsSB.append('&');
                }
            }
            headers.put("X-Twilio-Params", paramsSB.toString());
        }

        // Always set this header
        headers.put("X-Twilio-Client", Constants.getClientString());

        // Reads the field set by the constructor, not a parameter of this method.
        headers.put("X-Twilio-Accountsid", accountSid);

        return headers;
    }
}
