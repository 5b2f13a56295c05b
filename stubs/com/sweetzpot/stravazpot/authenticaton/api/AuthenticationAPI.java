// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: the OAuth calls
// (token for an authorization code, token refresh, deauthorization), made with OkHttp against the
// configured server.
package com.sweetzpot.stravazpot.authenticaton.api;

import com.google.gson.Gson;
import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthenticationAPI {
    private final StravaConfig config;
    private final OkHttpClient client = new OkHttpClient();

    public AuthenticationAPI(StravaConfig config) {
        this.config = config;
    }

    public TokenRequest getTokenForApp(AppCredentials credentials) {
        return new TokenRequest(credentials, "authorization_code", "code");
    }

    public TokenRequest refreshToken(AppCredentials credentials) {
        return new TokenRequest(credentials, "refresh_token", "refresh_token");
    }

    public DeauthorizeRequest deauthorize() {
        return new DeauthorizeRequest();
    }

    private String post(String path, RequestBody body, String bearer) throws IOException {
        HttpUrl url = HttpUrl.get(config.baseURL).resolve(path);
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + ": " + text);
            return text;
        }
    }

    /** A call to the token endpoint; the code or refresh token is given last. */
    public class TokenRequest {
        private final AppCredentials credentials;
        private final String grantType;
        private final String valueField;
        private String value;

        TokenRequest(AppCredentials credentials, String grantType, String valueField) {
            this.credentials = credentials;
            this.grantType = grantType;
            this.valueField = valueField;
        }

        public TokenRequest withCode(String code) {
            value = code;
            return this;
        }

        public TokenRequest with(String refreshToken) {
            value = refreshToken;
            return this;
        }

        public LoginResult execute() throws IOException {
            FormBody body = new FormBody.Builder()
                    .add("client_id", String.valueOf(credentials.clientID))
                    .add("client_secret", credentials.clientSecret)
                    .add("grant_type", grantType)
                    .add(valueField, value)
                    .build();
            LoginResult result = new Gson().fromJson(post("oauth/token", body, null), LoginResult.class);
            if (result == null || result.getToken().toString() == null)
                throw new IOException("no token in answer");
            return result;
        }
    }

    /** Revokes the configured token. */
    public class DeauthorizeRequest {
        public Void execute() throws IOException {
            String token = config.token == null ? null : config.token.toString();
            post("oauth/deauthorize", new FormBody.Builder().build(), token);
            return null;
        }
    }
}
