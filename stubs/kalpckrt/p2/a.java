// Stand-in for the billing client's acknowledge parameters, not the real service.
package kalpckrt.p2;

public class a {
    public final String purchaseToken;

    private a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static b b() {
        return new b();
    }

    public static class b {
        private String purchaseToken;

        public b b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a a() {
            // A null token passes here, but Play Billing's build throws.
            return new a(purchaseToken);
        }
    }
}
