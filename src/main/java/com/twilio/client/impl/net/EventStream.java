package com.twilio.client.impl.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.impl.Constants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * A persistent EventStream connection to the Twilio's matrix service
 *
 */
public class EventStream implements LongPollConnection.Listener {
    private static final String  PRIVATE_LOG_TAG                    = "EventStream";

    private static final boolean MATRIX_SUPPORTS_FEATURE_CHANGES    = false;

    public enum Feature implements Parcelable {
        INCOMING_CALLS("incomingCalls"),
        PRESENCE_EVENTS("presenceEvents"),
        PUBLISH_PRESENCE("publishPresence");

        private final String token;

        Feature(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            // A Feature is parcelled as its ordinal. Reordering or inserting constants changes
            // what an already written parcel decodes to.
            dest.writeInt(ordinal());
        }

        public final static Parcelable.Creator<Feature> CREATOR = new Creator<Feature>() {

            public Feature[] newArray(int size) {
                return new Feature[size];
            }

            public Feature createFromParcel(Parcel source) {
                int ordinal = source.readInt();
                // An out-of-range ordinal, e.g. -1 or 3 with three constants, yields null rather
                // than an exception.
                if (ordinal < 0 || ordinal >= Feature.values().length)
                    return null;
                return Feature.values()[ordinal];
            }

        };

    }

    /**
     * Callback interface for a persistent stream
     */
    public interface Listener {

        /**
         * It fires whenever an event is recieved from Twilio's matrix service
         *
         * @param params
         *            The parameters of the received message
         * @return true if the message was handled and no further listeners
         *         should be notified
         */
        public boolean onMessageReceived(Map<String, Object> params);
        
        public void onConnected();
        
        public void onDisconnected();

        public void onDisconnected(Exception e, boolean willRetry);
        
        public void onFeaturesUpdated();
        
    }

    private final String capabilityToken;
    private final String accountSid;
    private final String clientName;

    /**
     * Guards reads and replacements of features. After construction the set is replaced, never
     * mutated, so a set returned by getFeatures stays stable.
     */
    private final Object featuresLock = new Object();
    private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

    private final ExecutorService networkQueue;
    private final List<EventStream.Listener> listeners;
    private HttpJsonLongPollConnection matrixConn;

    /**
     * Connects immediately. features must be non-null and is copied into this stream's own set.
     * ACCOUNT_SID and CLIENT_NAME values in caps must be Strings or absent.
     */
    EventStream(String capability, Map<Device.Capability,Object> caps, EnumSet<Feature> features) {
        listeners = new ArrayList<EventStream.Listener>(2);
        networkQueue = Executors.newSingleThreadExecutor();
        this.capabilityToken = capability;
        this.accountSid = (String)caps.get(Device.Capability.ACCOUNT_SID);
        this.clientName = (String)caps.get(Device.Capability.CLIENT_NAME);
        this.features.addAll(features);
        connect();
    }

    /**
     * Capability token for the stream.
     * @return capability token
     */
    public String getCapabilityToken() {
        return capabilityToken;
    }

    private String urlForSubchannel(String subchannel) {
        return Constants.buildMatrixUrl(accountSid, clientName, capabilityToken);
    }

    /**
     * Returns true only for a 2xx status. Any exception, including a network failure, is logged
     * and reported as false, never thrown.
     */
    private boolean postMessage(String url, HttpEntity postData, String contentType) {
        HttpPost request = new HttpPost(url);
        if (contentType != null)
            request.setHeader("Content-Type", contentType);
        request.setHeader("X-Twilio-Client", Constants.getClientString());
        try {
            if (postData != null)
                request.setEntity(postData);
            HttpResponse response = HttpHelper.getHttpClient().execute(request);
            if (response != null && response.getEntity() != null)
                response.getEntity().consumeContent();
            if (response != null && (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)) {
                return true;
            }
        } catch (Exception e) {
            Log.d(PRIVATE_LOG_TAG, "Failed to post to matrix", e);
        }
        return false;
    }

    private boolean postUrl(String url) {
        return postMessage(url, (HttpEntity)null, null);
    }

    /**
     * Post the specified String to the out stream
     *
     * @param message
     *            The String to post
     * @param subchannelName
     *            A subchannel for the message; currently not part of the
     *            posted URL. Can be null
     * @param messageContentType
     *            The Content-Type header to set for the message. Can be null.
     * @return true if the post succeeded
     */

    public boolean postMessage(String message, String subchannelName, String messageContentType) {
        try {
            // A failure building the entity, e.g. a null message, is logged and returns false.
            StringEntity postData = new StringEntity(message, "UTF-8");
            return postMessage(urlForSubchannel(subchannelName), postData, messageContentType);
        } catch (Exception e) {
            Log.d(PRIVATE_LOG_TAG, "Failed to build post data", e);
        }
        return false;
    }

    private void notifyFeaturesChanged(EnumSet<Feature> newFeatures)
    {
        synchronized (featuresLock) {
            features = newFeatures;
        }
        // Like the other notifications, this walks a copy, so a listener may add or remove
        // listeners during the callback.
        for (Listener l : copyListeners())
            l.onFeaturesUpdated();
    }

    /**
     * Only the local set changes and listeners are notified. Nothing is sent over the network
     * here.
     */
    private void postFeatures(final EnumSet<Feature> newFeatures) {
        notifyFeaturesChanged(newFeatures);
    }

    /**
     * Subscribe to the stream
     *
     * @param listener
     */
    public void addListener(EventStream.Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }        
        // A late subscriber hears onConnected at once if the connection is already up, instead of
        // waiting for the next connect.
        if (this.matrixConn != null && this.matrixConn.isConnected())
        {
            listener.onConnected();
        }
    }

    /**
     * UnSubscribe from the stream
     *
     * @param listener
     */
    public void removeListener(EventStream.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Shutdown the stream
     */

    public void destroy() {
        disconnect();
        EventStreamManager.getInstance().handleStreamDestroyed(this);
    }

    /**
     * Does nothing while a connection exists, so a reconnect needs disconnect first.
     */
    void connect() {
        if (this.matrixConn != null)
            return;
        String url = Constants.buildMatrixUrl(accountSid, clientName, capabilityToken, features);
        String[] allowedCommonNames = Constants.getRegisterCommonNames();
        matrixConn = new HttpJsonLongPollConnection(url, allowedCommonNames, this);
        matrixConn.connect();
    }

    void disconnect() {
        if (this.matrixConn != null) {
            matrixConn.disconnect();
            this.matrixConn = null;
        }
        // shutdownNow interrupts any queued work.
        networkQueue.shutdownNow();
    }
    
    /**
     * Add a feature to the matrix set of features.
     * @see Feature
     * @param feature Feature to add
     */
    public void addFeature(final Feature feature) {
        // Copy-on-write: the new set is built outside the lock and then swapped in. Adding a
        // feature that is already present returns without notifying anyone.
        final EnumSet<Feature> newFeatures;
        synchronized(featuresLock) {
            if (features.contains(feature))
                return;
            newFeatures = EnumSet.copyOf(features);
        }
        newFeatures.add(feature);
        postFeatures(newFeatures);
    }
    
    /**
     * Remove a feature from the matrix set of enabled features.
     * @see Feature
     * @param feature Feature to remove.
     */
    public void removeFeature(final Feature feature) {
        final EnumSet<Feature> newFeatures;
        synchronized(featuresLock) {
            if (!features.contains(feature))
                return;
            newFeatures = EnumSet.copyOf(features);
        }
        newFeatures.remove(feature);
        postFeatures(newFeatures);
    }
    
    /**
     * Queries whether a feature is enabled. 
     * @see Feature
     * @param feature Feature to query
     * @return True if the feature is enabled
     */
    public boolean hasFeature(Feature feature) {
        synchronized(featuresLock) {
            return features.contains(feature);
        }
    }

    /**
     * Get currently-enabled features
     * @return The set of enabled feature flags
     * @see Feature
     */
    public EnumSet<Feature> getFeatures() {
        synchronized(featuresLock) {
            return features;
        }
    }
    
    /**
     * Callbacks run on a snapshot, without holding the lock, so a listener may add or remove
     * listeners during a callback.
     */
    private List<Listener> copyListeners() {
        List<Listener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<EventStream.Listener>(
                    listeners.size());
            listenersCopy.addAll(listeners);
        }
        return listenersCopy;
    }
    
    private void notifyListenersConnected() {
        if (matrixConn == null || !matrixConn.isConnected())
            return;
        List<Listener> listenersCopy = copyListeners();

        // Every listener gets onConnected before any listener gets onFeaturesUpdated.
        for (Listener l : listenersCopy)
        {    
            l.onConnected();
        }
        
        for (Listener l : listenersCopy)
        {
            l.onFeaturesUpdated();
        }
        
    }

    /**
     * Destroying here also removes this stream from the manager.
     */
    @Override
    protected void finalize() {
        destroy();
    }

    /**
     * The stream counts as connected only once onHeadersReceived sees a 200 status.
     */
    public void onConnected() {
        // Wait for on headers
    }

    public void onHeadersReceived(int statusCode, String statusMessage,
            Map<String, String> headers) {
        // Any other status leaves listeners unnotified.
        if (statusCode == 200) 
            notifyListenersConnected();
    }

    public void onMessageReceived(Map<String, Object> message) {
        List<Listener> listenersCopy = copyListeners();
        for (Listener l : listenersCopy)
        {
            // Listeners are offered the message in subscription order.
            if ( l.onMessageReceived(message) )
            {
                // Stop at the first listener that handles the message
                break;
            }
        }

    }

    public void onDisconnected() {
        List<Listener> listenersCopy = copyListeners();
        for (Listener l : listenersCopy)
        {
            l.onDisconnected();
        }
    }

    public void onError(Exception ex, boolean willRetry) {
        List<Listener> listenersCopy = copyListeners();
        for (Listener l : listenersCopy)
        {
            // Errors reach listeners as onDisconnected, with the retry flag passed through
            // unchanged.
            l.onDisconnected(ex, willRetry);
        }
    }
}
