/*
 * Immutable friend entry (name, styling ints, description, distance, timestamp, url and favorite
 * flag) that sorts favorites first and can pass between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel must handle the same fields in the same order, and CREATOR
 * hands the Parcel constructor to the framework.
 */
package com.obdera.oruxmaps.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

public class Friend implements Comparable<Friend>, Parcelable {
    final public int icon;
    final public int radius;
    final public int color;
    final public String description;
    final public double distance;
    final public long timestamp;
    final public String url;
    final public String name;
    final public boolean favorite;
    /**
     * Starts with no referent, so get() returns null until another object assigns a new reference.
     * Because the reference is weak, whatever it holds can be collected at any time.
     */
    public WeakReference imageRef = new WeakReference<>(null);

    public Friend(String name, int color, int icon, int radius, String description, double distance, long timestamp, String url, boolean favorite) {
        this.name = name;
        this.color = color;
        this.icon = icon;
        this.radius = radius;
        this.description = description;
        this.distance = distance;
        this.timestamp = timestamp;
        this.url = url;
        this.favorite = favorite;
    }

    /**
     * Favorites sort before non-favorites. Within the same flag, names compare ignoring case, so
     * "bob" sorts before "Carol".
     */
    @Override
    public int compareTo(Friend friend) {
        if (favorite == friend.favorite) {
            return name.compareToIgnoreCase(friend.name);
        }
        if (favorite) return -1;
        return 1;
    }

    public static final Parcelable.Creator<Friend> CREATOR
            = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one field shifts
     * every field after it.
     */
    public Friend(Parcel p) {
        name = p.readString();
        color = p.readInt();
        icon = p.readInt();
        radius = p.readInt();
        description = p.readString();
        distance = p.readDouble();
        timestamp = p.readLong();
        url = p.readString();
        favorite = p.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null name or url is written as "", so a round trip gives an empty string, not null.
        // The description is written as it is.
        dest.writeString(name != null ? name : "");
        dest.writeInt(color);
        dest.writeInt(icon);
        dest.writeInt(radius);
        dest.writeString(description);
        dest.writeDouble(distance);
        dest.writeLong(timestamp);
        dest.writeString(url != null ? url : "");
        dest.writeInt(favorite ? 1 : 0);
    }
}
