// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: the app's client id
// and secret.
package com.sweetzpot.stravazpot.authenticaton.model;

public class AppCredentials {
    public final int clientID;
    public final String clientSecret;

    private AppCredentials(int clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials with(int clientID, String clientSecret) {
        return new AppCredentials(clientID, clientSecret);
    }
}
