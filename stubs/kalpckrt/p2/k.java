// Stand-in for the billing client's purchases listener, not the real service.
package kalpckrt.p2;

import java.util.List;

public interface k {
    void a(com.android.billingclient.api.d result, List purchases);
}
