/*
 * Holds one account's identifier, its credential entries and a contact-rewrite flag, all fixed at
 * construction and read back through getters.
 */
package com.twilio.client.impl.useragent.config;

import com.twilio.client.impl.session.CredentialInfo;

import java.util.List;

public class AccountConfig {
    private String id;
    private boolean allowContactRewrite;

    private CredentialInfo[] credInfo;

    public AccountConfig(String id, List<CredentialInfo> credInfo, boolean allowContactRewrite) {
        this.id = id;
        this.allowContactRewrite = allowContactRewrite;

        // A null list leaves credInfo null, so getCredInfo then returns null rather than an empty
        // array; otherwise each element is copied into a new array, e.g. two entries give a
        // length-2 array.
        if (credInfo != null) {
            int nCreds = credInfo.size();
            this.credInfo = new CredentialInfo[nCreds];
            for (int i = 0; i < nCreds; ++i) {
                this.credInfo[i] = credInfo.get(i);
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the internal array itself, so callers share its slots.
     */
    public CredentialInfo[] getCredInfo() {
        return credInfo;
    }

    public boolean allowContactRewrite() {
        return allowContactRewrite;
    }
}
