// Stand-in for the billing client's connection listener, not the real service.
package kalpckrt.p2;

public interface c {
    void b(com.android.billingclient.api.d result);

    void c();
}
