// Stand-in for the billing client's purchases query, not the real service.
package kalpckrt.p2;

public class l {
    public final String productType;

    private l(String productType) {
        this.productType = productType;
    }

    public static a b() {
        return new a();
    }

    public static class a {
        private String productType;

        public a b(String productType) {
            this.productType = productType;
            return this;
        }

        public l a() {
            // A null type passes here, but Play Billing's build throws.
            return new l(productType);
        }
    }
}
