package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of an OAuth2 token endpoint.
 */
public class TokenResponse {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("token_type")
    public String tokenType;
    /** Expiry time, seconds since the epoch. */
    @SerializedName("expires_at")
    public long expiresAt;
}
