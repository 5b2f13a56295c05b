// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: stored login (the
// app's fork of the library keeps token, refresh token and expiry together).
package com.sweetzpot.stravazpot.authenticaton.model;

public class LoginData {
    public final Token token;
    public final String refreshToken;
    public final long expiresAt;

    public LoginData(Token token, String refreshToken, long expiresAt) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }
}
