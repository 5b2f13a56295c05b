// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: the signed-in athlete.
package com.sweetzpot.stravazpot.authenticaton.model;

import com.google.gson.annotations.SerializedName;

public class Athlete {
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
