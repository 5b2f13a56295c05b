// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: OAuth access scopes.
package com.sweetzpot.stravazpot.authenticaton.api;

public enum AccessScope {
    VIEW_PRIVATE_WRITE("view_private,write");

    public final String rawValue;

    AccessScope(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
