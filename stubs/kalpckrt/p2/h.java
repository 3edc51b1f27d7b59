// Stand-in for the billing client's product details listener, not the real service.
package kalpckrt.p2;

public interface h {
    void a(com.android.billingclient.api.d result, com.android.billingclient.api.h details);
}
