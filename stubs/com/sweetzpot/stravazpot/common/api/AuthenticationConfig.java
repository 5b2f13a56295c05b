// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: configuration of the
// calls made before there is a token.
package com.sweetzpot.stravazpot.common.api;

public class AuthenticationConfig extends StravaConfig {

    public AuthenticationConfig(String baseURL) {
        super(baseURL, null);
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private String baseURL = DEFAULT_BASE_URL;

        public Builder withBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public AuthenticationConfig build() {
            return new AuthenticationConfig(baseURL);
        }
    }
}
