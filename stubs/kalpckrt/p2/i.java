// Stand-in for the billing client's purchase, not the real service.
package kalpckrt.p2;

import java.util.List;

/**
 * Returns the values given to its constructor, whereas the real purchase is parsed from store
 * data.
 */
public class i {
    private final String orderId;
    private final List<String> productIds;
    private final int purchaseState;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean acknowledged;

    public i(String orderId, List<String> productIds, int purchaseState, long purchaseTime, String purchaseToken,
             boolean acknowledged) {
        this.orderId = orderId;
        this.productIds = productIds;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String a() {
        return orderId;
    }

    public List<String> c() {
        return productIds;
    }

    /** 1 purchased, 2 pending. */
    public int d() {
        return purchaseState;
    }

    public long e() {
        return purchaseTime;
    }

    public String f() {
        return purchaseToken;
    }

    public boolean h() {
        return acknowledged;
    }
}
