package com.twilio.client.impl.session;

/**
 * Credential made of an authentication scheme, a realm, a username and the secret data.
 */
public class CredentialInfo {
    /**
     * PLAIN_PASSWD is the only data type defined, so data is read as a password.
     */
    public enum DataType {
        PLAIN_PASSWD
    }

    private String realm;
    private String scheme;
    private String username;
    private DataType dataType;
    private String data;

    /**
     * Constructs CredentialInfo object based on given parameters
     *
     * @param realm Realm of authentication challenge
     * @param scheme Type of authentication scheme
     * @param username User identifier
     * @param dataType DataType of credential, as PLAIN_PASSWD
     * @param data The secret data for the credential, i.e. password
     */
    public CredentialInfo(String realm, String scheme, String username, DataType dataType, String data) {
        // Values are stored as given without checks. Null is accepted for any of them and returned
        // unchanged by the getters.
        this.realm = realm;
        this.scheme = scheme;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getRealm() {
        return realm;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getData() {
        return data;
    }
}
