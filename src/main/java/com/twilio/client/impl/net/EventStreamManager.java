/*
 * Shares one EventStream per capability token string. get() returns the existing stream for a
 * token or creates one, which starts connecting in its constructor; caps and features are used
 * only at creation. All map access locks on the map itself. When a stream is destroyed it calls
 * handleStreamDestroyed on the singleton to drop its own entry, and destroy() tears down every
 * stream and clears the singleton.
 */
package com.twilio.client.impl.net;

import com.twilio.client.Device;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manager for EventStream's
 * 
 */
public class EventStreamManager implements EventStreamFactory {
	
    private static volatile EventStreamManager instance;

    public static final EventStreamManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new EventStreamManager();
                }
            }
        }
        return instance;
    }

    /**
     * instance is cleared only after destroyAllStreams, so each stream's destroy() still reaches
     * this manager through getInstance() to remove its entry.
     */
    public static void destroy() {
        synchronized (instanceLock) {
        	if (instance != null) {
	            instance.destroyAllStreams();
	            instance = null;
        	}
        }
    }

    private static final Object instanceLock = new Object();
    
    private final Map<String, EventStream> eventStreams;
    
    public EventStreamManager() {
        eventStreams = new WeakHashMap<String, EventStream>();
    }

    /**
     * Obtain the persistent out-stream for posting messages
     * to.
     * 
     * @param capability
     *            Capability token to use for identity
     * @return The stream for the capability token
     */
    public EventStream get(final String capability, final Map<Device.Capability,Object> caps, final EnumSet<EventStream.Feature> features) {
        synchronized (eventStreams) {
            // A second call with the same token ignores its caps and features and returns the
            // stream built by the first call.
            EventStream stream = eventStreams.get(capability);
            if (stream == null) {
                stream = new EventStream(capability, caps, features);
                eventStreams.put(capability, stream);
            }
            return stream;
        }
    }
    
    public void reconnectAll() {
    	synchronized(eventStreams) {
    		// Each stream drops its long-poll connection and opens a new one built from its
    		// current features; no entries are removed.
    		for (Map.Entry<String, EventStream> entry : eventStreams.entrySet()) {
    			EventStream stream = entry.getValue();
    			stream.disconnect();
    			stream.connect();
    		}
    	}
    }

    void handleStreamDestroyed(EventStream stream) {
        synchronized (eventStreams) {
            eventStreams.remove(stream.getCapabilityToken());
        }
    }
    
    private void destroyAllStreams() {
        synchronized (eventStreams) {
            // A copy is needed because each destroy() calls handleStreamDestroyed, which removes
            // from this map while the loop runs.
            List<EventStream> streamsCopy = new ArrayList<EventStream>(eventStreams.values());
            for (EventStream s : streamsCopy) {
                s.destroy();
            }
        }
    }
}
