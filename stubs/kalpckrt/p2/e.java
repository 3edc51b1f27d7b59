// Stand-in for the billing client's consume listener, not the real service.
package kalpckrt.p2;

public interface e {
    void a(com.android.billingclient.api.d result, String purchaseToken);
}
