// Stand-in for the billing client's purchases query listener, not the real service.
package kalpckrt.p2;

import java.util.List;

public interface j {
    void a(com.android.billingclient.api.d result, List purchases);
}
