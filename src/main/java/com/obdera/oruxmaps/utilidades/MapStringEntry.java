/*
 * Provides an immutable key-value pair of strings that can be passed between Android components as
 * a Parcelable.
 */
package com.obdera.oruxmaps.utilidades;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class MapStringEntry implements Map.Entry<String, String>, Parcelable {
  public final String key, value;
  public MapStringEntry(String key, String value){
        this.key = key;
        this.value = value;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String setValue(String value) {
    // Always throws because both fields are final; callers must build a new entry instead.
    throw new RuntimeException("bad!!");
  }

  @Override
  public int describeContents() {
    // Returns 0 because the entry holds no file descriptors.
    return 0;
  }

  /**
   * Writes the key before the value. The Parcel constructor reads them back in the same order, so
   * the two must change together.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(key);
    dest.writeString(value);
  }

  public static final Parcelable.Creator<MapStringEntry> CREATOR = new Parcelable.Creator<MapStringEntry>() {
    @Override
    public MapStringEntry createFromParcel(Parcel in) {
      return new MapStringEntry(in);
    }

    @Override
    public MapStringEntry[] newArray(int size) {
      return new MapStringEntry[size];
    }
  };

  public MapStringEntry(Parcel in) {
    key = in.readString();
    value = in.readString();
  }

}
