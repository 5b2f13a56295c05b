// Stand-in for Google Play Billing (com.android.billingclient): the billing result, called by its
// minified name `a` in the app (c() = response code, a() = debug message, b() = sub-response code).
package com.android.billingclient.api;

public class a {
    private final int responseCode;
    private final String debugMessage;
    private final int subResponseCode;

    public a(int responseCode, String debugMessage, int subResponseCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.subResponseCode = subResponseCode;
    }

    public String a() {
        return debugMessage;
    }

    public int b() {
        return subResponseCode;
    }

    public int c() {
        return responseCode;
    }
}
