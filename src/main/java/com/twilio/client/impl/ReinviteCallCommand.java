/*
 * Packages one re-INVITE of a call to a SIP URI as a Runnable that can run later, logging any
 * session failure instead of throwing it.
 */
package com.twilio.client.impl;

import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;

public class ReinviteCallCommand implements Runnable {
    private static final Logger logger = Logger.getLogger(ReinviteCallCommand.class);

    private final Call call;
    private final Account account;
    private final String sipUri;

    public ReinviteCallCommand(Call call, Account account, String sipUri) {
        this.call = call;
        this.account = account;
        this.sipUri = sipUri;
    }

    @Override
    public void run() {
        try {
            call.sendReinvite(account, sipUri);
        } catch (SessionException e) {
            // run returns normally here, so whoever executes this command never sees the failure.
            logger.e("Failed to update call on IP address change; call will not be notified if the other party hangs up");
        }
    }
}
