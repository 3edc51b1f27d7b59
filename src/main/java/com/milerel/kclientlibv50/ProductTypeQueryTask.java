/*
 * Carries a queryPurchases() request onto the handler thread. It keeps the manager, the requested
 * ProductType, and the holders, done flag and lock that queryPurchases() waits on. a() builds
 * params naming the product type and passes them to manager.billingClient.h, together with a
 * ProductTypeQueryListener that fills those holders.
 */
package com.milerel.kclientlibv50;

import java.util.concurrent.atomic.AtomicBoolean;

class ProductTypeQueryTask implements kalpckrt.fb.z {
    final BillingManager manager;
    final BillingManager.ProductType productType;
    final ValueHolder result;
    final ValueHolder purchasesResult;
    final AtomicBoolean done;
    final Object lock;

    ProductTypeQueryTask(BillingManager manager, BillingManager.ProductType productType, ValueHolder result,
                         ValueHolder purchasesResult, AtomicBoolean done, Object lock) {
        this.manager = manager;
        this.productType = productType;
        this.result = result;
        this.purchasesResult = purchasesResult;
        this.done = done;
        this.lock = lock;
    }

    @Override
    public void a() {
        // Only SUBSCRIPTION maps to "subs"; any other value, null included, maps to "inapp".
        final String prodType = productType == BillingManager.ProductType.SUBSCRIPTION ? "subs" : "inapp";
        final kalpckrt.p2.l params =
                kalpckrt.p2.l.b()
                        .b(prodType)
                        .a();
        final kalpckrt.p2.j listener = new ProductTypeQueryListener(this);
        manager.billingClient.h(params, listener);
    }
}
