package com.twilio.client.impl.useragent;

/**
 * Utility class for shared native methods
 * 
 *
 */
public abstract class Utils {

  /**
   * Native; calling it before its library is loaded throws UnsatisfiedLinkError.
   */
  public static native boolean verifyUrl(String url);

}
