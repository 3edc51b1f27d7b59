// Stand-in for the billing client, not the real service: one store kept in memory, its catalog
// set by setCatalog(). Every answer is posted to the main thread. Purchase flows answer unpaid
// (USER_CANCELED) unless a test calls answerPaid().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class a {
    private static final List<f> catalog = new ArrayList<>();
    private static final List<kalpckrt.p2.i> owned = new ArrayList<>();
    /** The product type of each owned purchase, by its token. */
    private static final Map<String, String> ownedTypes = new HashMap<>();
    /** The state of the purchases that flows answer with, 0 for unpaid. */
    private static int paidState;
    private static int orderCount;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final kalpckrt.p2.k purchasesListener;
    private volatile boolean connected;

    private a(kalpckrt.p2.k purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Set-up: replaces the catalog and starts the store anew, with no purchases and unpaid flows. */
    public static synchronized void setCatalog(f... products) {
        catalog.clear();
        catalog.addAll(Arrays.asList(products));
        owned.clear();
        ownedTypes.clear();
        paidState = 0;
    }

    /** Set-up for tests only: the flows after it answer with a purchase in this state (1 or 2). */
    public static synchronized void answerPaid(int purchaseState) {
        paidState = purchaseState;
    }

    public static b f(Context context) {
        return new b();
    }

    public static class b {
        private kalpckrt.p2.k purchasesListener;

        public b c(kalpckrt.p2.k listener) {
            purchasesListener = listener;
            return this;
        }

        public b b(e pendingPurchases) {
            return this;
        }

        /**
         * This stub builds with no checks. It drops the pending-purchases parameters and accepts a
         * missing purchases listener, where the billing library's builder throws without either.
         */
        public a a() {
            return new a(purchasesListener);
        }
    }

    public void i(final kalpckrt.p2.c listener) {
        main.post(() -> {
            connected = true;
            listener.b(new d(0));
        });
    }

    public boolean d() {
        return connected;
    }

    public void c() {
        connected = false;
    }

    /**
     * No call here checks connected. The billing library answers a client that is not ready with
     * SERVICE_DISCONNECTED instead of serving the call.
     */
    public void g(final g params, final kalpckrt.p2.h listener) {
        main.post(() -> {
            List<f> found = new ArrayList<>();
            synchronized (a.class) {
                for (f product : catalog) {
                    for (g.b wanted : params.products) {
                        if (wanted.id.equals(product.d()) && wanted.type.equals(product.type)) {
                            found.add(product);
                            break;
                        }
                    }
                }
            }
            listener.a(new d(0), new h(found));
        });
    }

    public d e(Activity activity, c params) {
        final f product = params.products.get(0).details;
        main.post(() -> {
            int code = 1;
            List<kalpckrt.p2.i> purchases = null;
            synchronized (a.class) {
                for (kalpckrt.p2.i purchase : owned) {
                    if (purchase.c().contains(product.d())) {
                        code = 7;
                        break;
                    }
                }
                if (code != 7 && paidState != 0) {
                    code = 0;
                    kalpckrt.p2.i purchase = new kalpckrt.p2.i("order-" + ++orderCount,
                            Collections.singletonList(product.d()), paidState, System.currentTimeMillis(),
                            UUID.randomUUID().toString(), false);
                    owned.add(purchase);
                    ownedTypes.put(purchase.f(), product.type);
                    purchases = Collections.singletonList(purchase);
                }
            }
            purchasesListener.a(new d(code), purchases);
        });
        return new d(0);
    }

    public void h(final kalpckrt.p2.l params, final kalpckrt.p2.j listener) {
        main.post(() -> {
            List<kalpckrt.p2.i> purchases = new ArrayList<>();
            synchronized (a.class) {
                for (kalpckrt.p2.i purchase : owned) {
                    if (ownedTypes.get(purchase.f()).equals(params.productType)) {
                        purchases.add(purchase);
                    }
                }
            }
            listener.a(new d(0), purchases);
        });
    }

    public void a(final kalpckrt.p2.a params, final kalpckrt.p2.b listener) {
        main.post(() -> {
            int code = 8;
            synchronized (a.class) {
                kalpckrt.p2.i purchase = find(params.purchaseToken);
                if (purchase != null) {
                    owned.set(owned.indexOf(purchase), new kalpckrt.p2.i(purchase.a(), purchase.c(), purchase.d(),
                            purchase.e(), purchase.f(), true));
                    code = 0;
                }
            }
            listener.a(new d(code));
        });
    }

    public void b(final kalpckrt.p2.d params, final kalpckrt.p2.e listener) {
        main.post(() -> {
            int code = 8;
            synchronized (a.class) {
                kalpckrt.p2.i purchase = find(params.purchaseToken);
                if (purchase != null && ownedTypes.get(purchase.f()).equals("subs")) {
                    code = 5;
                } else if (purchase != null) {
                    owned.remove(purchase);
                    code = 0;
                }
            }
            listener.a(new d(code), params.purchaseToken);
        });
    }

    private static kalpckrt.p2.i find(String purchaseToken) {
        for (kalpckrt.p2.i purchase : owned) {
            if (purchase.f().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
