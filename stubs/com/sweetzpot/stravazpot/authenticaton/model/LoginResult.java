// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: the answer of the
// OAuth token endpoint.
package com.sweetzpot.stravazpot.authenticaton.model;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_at")
    private long expiresAt;
    @SerializedName("athlete")
    private Athlete athlete;

    public Token getToken() {
        return new Token(accessToken);
    }

    public String getRefresh_token() {
        return refreshToken;
    }

    public long getExpires_at() {
        return expiresAt;
    }

    public Athlete getAthlete() {
        return athlete;
    }
}
