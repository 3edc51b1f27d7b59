// Stand-in for the billing client's pending-purchases parameters, not the real service.
package com.android.billingclient.api;

public class e {
    public static a c() {
        return new a();
    }

    public static class a {
        public a b() {
            return this;
        }

        public e a() {
            return new e();
        }
    }
}
