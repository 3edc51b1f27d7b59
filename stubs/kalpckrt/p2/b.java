// Stand-in for the billing client's acknowledge listener, not the real service.
package kalpckrt.p2;

public interface b {
    void a(com.android.billingclient.api.d result);
}
