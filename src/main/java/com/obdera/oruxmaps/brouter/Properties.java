/*
 * Gson model of a GeoJSON feature's properties. Hyphenated JSON keys such as "total-time" and
 * "track-length" are mapped to camel-case fields through @SerializedName. The totals are kept as
 * strings, so callers must parse them. Per-entry data (times, voice hints) and the message table
 * are arrays that stay null when their key is absent.
 */
package com.obdera.oruxmaps.brouter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Properties {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("voicehints")
    @Expose
    private double[][] voicehints = null;
    @SerializedName("messages")
    @Expose
    private String[][] messages = null;
    @SerializedName("times")
    @Expose
    private double[] times = null;
    @SerializedName("creator")
    @Expose
    private String creator;
    /**
     * Held as text exactly as it appears in the JSON. Convert it before doing arithmetic.
     */
    @SerializedName("total-time")
    @Expose
    private String totalTime;
    @SerializedName("total-energy")
    @Expose
    private String totalEnergy;
    @SerializedName("cost")
    @Expose
    private String cost;
    @SerializedName("plain-ascend")
    @Expose
    private String plainAscend;
    /**
     * The JSON key is "filtered ascend" with a space, unlike the hyphenated keys around it. Only
     * that exact spelling binds to this field.
     */
    @SerializedName("filtered ascend")
    @Expose
    private String filteredAscend;
    @SerializedName("track-length")
    @Expose
    private String trackLength;

    public String getCost() {
        return this.cost;
    }

    public String getCreator() {
        return this.creator;
    }

    public String getFilteredAscend() {
        return this.filteredAscend;
    }

    public String[][] getMessages() {
        return this.messages;
    }

    public String getName() {
        return this.name;
    }

    public String getPlainAscend() {
        return this.plainAscend;
    }

    public double[] getTimes() {
        return this.times;
    }

    public String getTotalEnergy() {
        return this.totalEnergy;
    }

    public String getTotalTime() {
        return this.totalTime;
    }

    public String getTrackLength() {
        return this.trackLength;
    }

    public double[][] getVoicehints() {
        return this.voicehints;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setFilteredAscend(String filteredAscend) {
        this.filteredAscend = filteredAscend;
    }

    public void setMessages(String[][] messages) {
        this.messages = messages;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlainAscend(String plainAscend) {
        this.plainAscend = plainAscend;
    }

    public void setTimes(double[] times) {
        this.times = times;
    }

    public void setTotalEnergy(String totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setTrackLength(String trackLength) {
        this.trackLength = trackLength;
    }

    public void setVoicehints(double[][] voicehints) {
        this.voicehints = voicehints;
    }
}
