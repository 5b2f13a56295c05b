package com.obdera.oauth.authenticaton.rest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import unnamed.TokenResponse;

/**
 * This interface contains all REST api functions
 */
public interface AuthenticationRest {

    /**
     * Gets the token from the authentication server by making a call with the parameters passed
     * @param clientId Unique ID for each application
     * @param clientSecret Secret used by the application
     * @param grantType type of grant
     * @param redirectUri redirect uri sent with the token request
     * @param code callback code used to get the token
     * @return tokens encapsulated in the TokenResponse, used as the response when the call is done
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<TokenResponse> token(@Field("client_id") String clientId, @Field("client_secret") String clientSecret, @Field("grant_type") String grantType, @Field("redirect_uri") String redirectUri, @Field("code") String code);

    /**
     * Calls the authentication server using the refresh token in order to get a new access token
     * @param clientId Unique ID for each application
     * @param clientSecret Secret used by the application
     * @param grantType type of grant
     * @param refreshToken the refresh token used to get the new token
     * @return tokens encapsulated in the TokenResponse, used as the response when the call is done
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<TokenResponse> refreshToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret, @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);

    /**
     * Deauthorizes the application in the server
     * @return empty response
     */
    @POST("/oauth2/deauthorize")
    Call<Void> deauthorize();
}
