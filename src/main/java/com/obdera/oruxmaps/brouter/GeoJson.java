/*
 * Gson model of a top-level GeoJSON object: a type string and its array of features.
 */
package com.obdera.oruxmaps.brouter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeoJson {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("features")
    @Expose
    private Feature[] features = null;

    public Feature[] getFeatures() {
        return features;
    }

    public String getType() {
        return type;
    }

    public void setFeatures(Feature[] features) {
        this.features = features;
    }

    public void setType(String type) {
        this.type = type;
    }
}
