// Stand-in for the billing client's product details answer, not the real service.
package com.android.billingclient.api;

import java.util.List;

public class h {
    private final List<f> products;

    h(List<f> products) {
        this.products = products;
    }

    public List<f> a() {
        return products;
    }
}
