/*
 * Describes a person or object being searched for: when it went missing and was found, a location
 * kept as separate longitude and latitude, and a list of picture strings. similar compares two
 * targets field by field, treating the pictures as a set.
 */
package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SarTarget extends SarItem implements Serializable {

    @Expose
    private final String idSearch;
    @Expose
    private long lostDate;
    @Expose
    private long foundDate;
    @Expose
    private double locationLonCoordinates;
    @Expose
    private double locationLatCoordinates;
    /**
     * Not annotated with Expose, so the pictures may not travel through Gson serialization;
     * getPictures recreates the list when it is null.
     */
    private List<String> pictures = new ArrayList<>();

    public SarTarget(String idSearch, String name, String description) {
        super(name, description);
        this.idSearch = idSearch;
    }

    public SarTarget(String idSearch, String id, String name, String description) {
        super(id, name, description);
        this.idSearch = idSearch;
    }

    public long getFoundDate() {
        return foundDate;
    }

    public String getIdSearch() {
        return idSearch;
    }

    public double getLocationLatCoordinates() {
        return locationLatCoordinates;
    }

    public double getLocationLonCoordinates() {
        return locationLonCoordinates;
    }

    public long getLostDate() {
        return lostDate;
    }

    public List<String> getPictures() {
        // The field may be null if the object was built without running field initializers, as
        // Gson does for a class with no no-argument constructor. Creating the list here lets
        // callers add to the returned list directly.
        if (pictures == null) pictures = new ArrayList<>();
        return pictures;
    }

    public void setFoundDate(long foundDate) {
        this.foundDate = foundDate;
    }

    public void setLocationLatCoordinates(double locationLatCoordinates) {
        this.locationLatCoordinates = locationLatCoordinates;
    }

    public void setLocationLonCoordinates(double locationLonCoordinates) {
        this.locationLonCoordinates = locationLonCoordinates;
    }

    public void setLostDate(long lostDate) {
        this.lostDate = lostDate;
    }

    /**
     * Checks that every string in one appears in two and every string in two appears in one,
     * ignoring order and repeats. For example, ["a","a","b"] and ["b","a"] match, while ["a"] and
     * ["a","b"] do not. The cost grows with the product of the two sizes.
     */
    private boolean samePictures(List<String> one, List<String> two){
        for (String oneP : one){
            boolean found = false;
            for (String twoP : two){
                if (oneP.equals(twoP)){
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        for (String twoP : two){
            boolean found = false;
            for (String oneP : one){
                if (oneP.equals(twoP)){
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Compares id, name and description with null-tolerant string equality, then both dates and
     * the pictures. Coordinates and idSearch are not compared, so two targets at different
     * locations can still count as similar.
     */
    public boolean similar(SarTarget target){
        return StringUtils.equals(this.getId(), target.getId()) &&
                StringUtils.equals(this.getDescription(), target.getDescription()) &&
                StringUtils.equals(this.getName(), target.getName()) &&
                this.lostDate == target.lostDate &&
                this.foundDate == target.foundDate &&
                samePictures(this.getPictures(), target.getPictures());
    }


}
