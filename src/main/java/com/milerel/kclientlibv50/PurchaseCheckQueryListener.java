/*
 * Copies the a(dr, list) callback's result and list into its PurchaseCheckQueryTask's holders,
 * sets done, then notifies the lock, which ends acknowledgePurchase()'s wait for that pass.
 */
package com.milerel.kclientlibv50;

import java.util.List;

class PurchaseCheckQueryListener implements kalpckrt.p2.j {
    final PurchaseCheckQueryTask task;

    PurchaseCheckQueryListener(PurchaseCheckQueryTask task) {
        this.task = task;
    }

    @Override
    public void a(com.android.billingclient.api.d dr, List list) {
        task.result.value = dr;
        task.purchasesResult.value = list;
        task.done.set(true);

        synchronized (task.lock) {
            task.lock.notify();
        }
    }
}
