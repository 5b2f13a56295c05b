// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: OAuth approval prompt.
package com.sweetzpot.stravazpot.authenticaton.api;

public enum ApprovalPrompt {
    AUTO("auto");

    public final String rawValue;

    ApprovalPrompt(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
