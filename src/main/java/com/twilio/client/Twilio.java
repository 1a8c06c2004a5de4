/*
 * A static entry point that hands every call to the TwilioImpl singleton. The class is abstract
 * and its constructor is private, so it can never be instantiated. initialize checks its arguments
 * itself before delegating; shutdown, isInitialized, createDevice and listDevices pass their
 * arguments straight through unchanged.
 */
package com.twilio.client;

import android.content.Context;

import com.twilio.client.impl.TwilioImpl;

import java.util.List;

public abstract class Twilio {
    
    public interface InitListener {
        public void onInitialized();
        
        public void onError(Exception e);
    }

    private Twilio() {
    }
    
    /**
     * Both arguments are checked before the singleton is touched, so a null argument throws
     * IllegalArgumentException and no initialization starts.
     */
    public static void initialize(Context inContext, InitListener inListener) {
        if (inContext == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (inListener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        TwilioImpl.getInstance().initialize(inContext, inListener);
    }
    
    public static void shutdown() {
        TwilioImpl.getInstance().shutdown();
    }
    
    public static boolean isInitialized() {
        return TwilioImpl.getInstance().isInitialized();
    }
        
    public static Device createDevice(String inCapabilityToken, DeviceListener inListener) {
        return TwilioImpl.getInstance().createDevice(inCapabilityToken, inListener);
    }
    
    public static List<Device> listDevices() {
        return TwilioImpl.getInstance().listDevices();
    }
}
