/*
 * Carries a device's capability token, incoming-call PendingIntent and enabled stream features
 * across a Parcel. writeToParcel writes the three values in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together. Features are held as an array copied from an EnumSet.
 */
package com.twilio.client.impl;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.client.impl.net.EventStream;

import java.util.EnumSet;

class DeviceStateInfo implements Parcelable {
    String                capabilityToken;
    PendingIntent         incomingIntent;
    EventStream.Feature[] features;

    DeviceStateInfo(String capabilityToken, PendingIntent incomingIntent, EnumSet<EventStream.Feature> features) {
        this.capabilityToken = capabilityToken;
        this.incomingIntent = incomingIntent;
        setFeatures(features);
    }

    private DeviceStateInfo(Parcel in) {
        capabilityToken = in.readString();
        incomingIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
        // Entries that are not features are skipped, which leaves null slots at the end of the
        // array: with three entries read and two of them features, the last slot stays null. A
        // null array yields an empty one.
        Object[] featuresAsObj = in.readParcelableArray(EventStream.Feature.class.getClassLoader());
        features = new EventStream.Feature[featuresAsObj != null ? featuresAsObj.length : 0];
        if (featuresAsObj != null) {
            int i = 0;
            for (Object featureAsObj : featuresAsObj) {
                if (featureAsObj instanceof EventStream.Feature) {
                    features[i++] = (EventStream.Feature) featureAsObj;
                }
            }
        }
    }

    public void setFeatures(EnumSet<EventStream.Feature> features) {
        // The array is sized from the set, so a null set throws. EnumSet yields its values in
        // declaration order, which fixes the array order.
        this.features = new EventStream.Feature[features.size()];
        features.toArray(this.features);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(capabilityToken);
        PendingIntent.writePendingIntentOrNullToParcel(incomingIntent, dest);
        dest.writeParcelableArray(features, 0);
    }

    /**
     * Parcelable.Creator instance for this class.
     */
    public static final Parcelable.Creator<DeviceStateInfo> CREATOR = new Parcelable.Creator<DeviceStateInfo>() {

        public DeviceStateInfo createFromParcel(Parcel in) {
            return new DeviceStateInfo(in);
        }

        public DeviceStateInfo[] newArray(int size) {
            return new DeviceStateInfo[size];
        }
    };
}
