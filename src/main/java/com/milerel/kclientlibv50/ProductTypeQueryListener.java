/*
 * Copies the a(dr, list) callback's result and list into its ProductTypeQueryTask's holders, sets
 * done, then notifies the task's lock, which ends queryPurchases()' 20-second wait.
 */
package com.milerel.kclientlibv50;

import java.util.List;

class ProductTypeQueryListener implements kalpckrt.p2.j {
    final ProductTypeQueryTask task;

    ProductTypeQueryListener(ProductTypeQueryTask task) {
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
