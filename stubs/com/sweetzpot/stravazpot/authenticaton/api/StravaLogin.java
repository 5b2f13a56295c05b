// Stand-in for StravaZpot (com.sweetzpot.stravazpot), Strava web API client: builds the OAuth
// authorize address and puts it in an intent for the login activity.
package com.sweetzpot.stravazpot.authenticaton.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

public class StravaLogin {
    private final Context context;
    private int clientID;
    private String redirectURI;
    private ApprovalPrompt approvalPrompt;
    private AccessScope accessScope;
    private String baseURL = StravaConfig.DEFAULT_BASE_URL;

    private StravaLogin(Context context) {
        this.context = context;
    }

    public static StravaLogin withContext(Context context) {
        return new StravaLogin(context);
    }

    public StravaLogin withClientID(int clientID) {
        this.clientID = clientID;
        return this;
    }

    public StravaLogin withRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public StravaLogin withApprovalPrompt(ApprovalPrompt approvalPrompt) {
        this.approvalPrompt = approvalPrompt;
        return this;
    }

    public StravaLogin withAccessScope(AccessScope accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    /** Server address, default https://www.strava.com/. */
    public StravaLogin withBaseURL(String baseURL) {
        this.baseURL = baseURL;
        return this;
    }

    public Intent makeIntent(Class<? extends StravaLoginActivity> activity) {
        Uri.Builder uri = Uri.parse(baseURL).buildUpon()
                .appendEncodedPath("oauth/authorize")
                .appendQueryParameter("client_id", String.valueOf(clientID))
                .appendQueryParameter("redirect_uri", redirectURI)
                .appendQueryParameter("response_type", "code");
        if (approvalPrompt != null) uri.appendQueryParameter("approval_prompt", approvalPrompt.toString());
        if (accessScope != null) uri.appendQueryParameter("scope", accessScope.toString());
        Intent intent = new Intent(context, activity);
        intent.putExtra(StravaLoginActivity.EXTRA_LOGIN_URL, uri.build().toString());
        return intent;
    }
}
