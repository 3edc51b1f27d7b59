/*
 * Runs one pass of acknowledgePurchase()'s token search on the handler thread. a() builds params
 * for the list chosen by typeIndex and hands them to manager.billingClient.h with a
 * PurchaseCheckQueryListener. That listener fills the result holders, done flag and lock this task
 * carries.
 */
package com.milerel.kclientlibv50;

import java.util.concurrent.atomic.AtomicBoolean;

class PurchaseCheckQueryTask implements kalpckrt.fb.z {
    final BillingManager manager;
    /**
     * acknowledgePurchase() passes its loop counter here, so it is 0 on the first pass and 1 on
     * the second.
     */
    final int typeIndex;
    final ValueHolder result;
    final ValueHolder purchasesResult;
    final AtomicBoolean done;
    final Object lock;

    PurchaseCheckQueryTask(BillingManager manager, int typeIndex, ValueHolder result,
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
        // Index 0 queries "subs" and any other value queries "inapp", which gives the
        // subscriptions-first search order.
        final String prodType = typeIndex == 0 ? "subs" : "inapp";
        final kalpckrt.p2.l params =
                kalpckrt.p2.l.b()
                        .b(prodType)
                        .a();
        final kalpckrt.p2.j listener = new PurchaseCheckQueryListener(this);
        manager.billingClient.h(params, listener);
    }
}
