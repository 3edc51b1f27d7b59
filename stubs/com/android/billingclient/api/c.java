// Stand-in for the billing client's purchase flow parameters, not the real service.
package com.android.billingclient.api;

import java.util.List;

public class c {
    final List<b> products;

    private c(List<b> products) {
        this.products = products;
    }

    public static a b() {
        return new a();
    }

    public static class a {
        private List<b> products;

        public a b(List<b> products) {
            this.products = products;
            return this;
        }

        /**
         * Builds without checking that any product was given, where the billing library's
         * flow-parameters builder throws when none was.
         */
        public c a() {
            return new c(products);
        }
    }

    /** One product of the flow. */
    public static class b {
        final f details;

        private b(f details) {
            this.details = details;
        }

        public static a b() {
            return new a();
        }

        public static class a {
            private f details;

            public a c(f details) {
                this.details = details;
                return this;
            }

            /** The stand-in sells every offer of a subscription alike. */
            public a b(String offerToken) {
                return this;
            }

            public b a() {
                return new b(details);
            }
        }
    }
}
