// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: an access token.
package com.sweetzpot.stravazpot.authenticaton.model;

public class Token {
    private final String value;

    public Token(String value) {
        this.value = value;
    }

    /** The bare token text. */
    @Override
    public String toString() {
        return value;
    }
}
