// Stand-in for the billing client's call result, not the real service.
package com.android.billingclient.api;

public class d {
    /**
     * Holds only the response code, while the billing library's result also carries a debug
     * message.
     */
    private final int responseCode;

    public d(int responseCode) {
        this.responseCode = responseCode;
    }

    public int c() {
        return responseCode;
    }
}
