// Stand-in for the billing client's product details query, not the real service.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class g {
    final List<b> products;

    private g(List<b> products) {
        this.products = products;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private List<b> products;

        public a b(List products) {
            this.products = new ArrayList<b>(products);
            return this;
        }

        public g a() {
            if (products == null) {
                throw new IllegalArgumentException("Product list must be set.");
            }
            return new g(products);
        }
    }

    /** One product of the query. */
    public static class b {
        final String id;
        final String type;

        private b(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public static a b() {
            return new a();
        }

        public static class a {
            private String id;
            private String type;

            public a b(String id) {
                this.id = id;
                return this;
            }

            public a c(String type) {
                this.type = type;
                return this;
            }

            /**
             * Accepts a null id or type, which the billing library's product builder rejects with
             * an exception.
             */
            public b a() {
                return new b(id, type);
            }
        }
    }
}
