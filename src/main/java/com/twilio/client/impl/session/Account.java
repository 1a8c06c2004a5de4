/*
 * Read-only account record holding an id and a default flag; only a private constructor exists and
 * there are no setters.
 */
package com.twilio.client.impl.session;

public class Account {

  private int accountId;
  private boolean isDefault;

  private Account() {}

  public int getAccountId() {
    return accountId;
  }

  public boolean isDefault() {
    return isDefault;
  }
}
