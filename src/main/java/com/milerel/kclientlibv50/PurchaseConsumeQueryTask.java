/*
 * Runs one pass of consumePurchase()'s token search on the handler thread. a() builds params for
 * the list chosen by typeIndex and hands them to manager.billingClient.h with a
 * PurchaseConsumeQueryListener. That listener fills the result holders, done flag and lock this
 * task carries.
 */
package com.milerel.kclientlibv50;

import java.util.concurrent.atomic.AtomicBoolean;

class PurchaseConsumeQueryTask implements kalpckrt.fb.z {
    final BillingManager manager;
    /**
     * consumePurchase() passes its loop counter here, 0 then 1, and keeps the same value to decide
     * whether to add its subscription hint.
     */
    final int typeIndex;
    final ValueHolder result;
    final ValueHolder purchasesResult;
    final AtomicBoolean done;
    final Object lock;

    PurchaseConsumeQueryTask(BillingManager manager, int typeIndex, ValueHolder result,
                             ValueHolder purchasesResult, AtomicBoolean done, Object lock) {
        this.manager = manager;
        this.typeIndex = typeIndex;
        this.result = result;
        this.purchasesResult = purchasesResult;
        this.done = done;
        this.lock = lock;
    }

    @Override
    public void a() {
        // Index 0 queries "subs" and any other value queries "inapp". consumePurchase() relies
        // on 0 meaning the subscription list.
        final String prodType = typeIndex == 0 ? "subs" : "inapp";
        final kalpckrt.p2.l params =
                kalpckrt.p2.l.b()
                        .b(prodType)
                        .a();
        final kalpckrt.p2.j listener = new PurchaseConsumeQueryListener(this);
        manager.billingClient.h(params, listener);
    }
}
