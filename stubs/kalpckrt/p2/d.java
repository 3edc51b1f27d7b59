// Stand-in for the billing client's consume parameters, not the real service.
package kalpckrt.p2;

public class d {
    public final String purchaseToken;

    private d(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a b() {
        return new a();
    }

    public static class a {
        private String purchaseToken;

        public a b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public d a() {
            // A null token passes here, but Play Billing's build throws.
            return new d(purchaseToken);
        }
    }
}
