package com.twilio.client.impl;

import com.twilio.client.impl.session.Account;
import com.twilio.client.impl.session.SessionException;
import com.twilio.client.impl.useragent.Call;

import java.util.Map;

/**
 * Factory for creation of {@link Call} objects.
 */
public interface CallFactory {
    
    /**
     * Create a new Call object
     * 
     * @param inAccount
     * @param headerParameters
     * @param inUserData
     * @param url
     * @return
     * @throws SessionException
     */
    Call newCall(Account inAccount, Map<String, String> headerParameters, Object inUserData, String url) throws SessionException;
}
