// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: server address and
// access token of API calls.
package com.sweetzpot.stravazpot.common.api;

import com.sweetzpot.stravazpot.authenticaton.model.Token;

public class StravaConfig {
    public static final String DEFAULT_BASE_URL = "https://www.strava.com/";

    public final String baseURL;
    public final Token token;

    public StravaConfig(String baseURL, Token token) {
        this.baseURL = baseURL;
        this.token = token;
    }

    public static Builder withToken(Token token) {
        return new Builder(token);
    }

    public static class Builder {
        private final Token token;
        private String baseURL = DEFAULT_BASE_URL;

        Builder(Token token) {
            this.token = token;
        }

        public Builder withBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public StravaConfig build() {
            return new StravaConfig(baseURL, token);
        }
    }
}
