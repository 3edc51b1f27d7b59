// Stand-in for the billing client's product details, not the real service. setCatalog() takes
// these: in-app products ("inapp") with a one-time offer, subscriptions ("subs") with offers.
package com.android.billingclient.api;

import java.util.List;

/**
 * Returns product values exactly as passed to its constructor, whereas the real billing library
 * builds product details from the store's response; nothing here ties the one-time offer or offer
 * list to the type, so callers' data alone decides which is null.
 */
public class f {
    private final String id;
    final String type;
    private final String title;
    private final String description;
    private final b oneTimeOffer;
    private final List<e> offers;

    public f(String id, String type, String title, String description, b oneTimeOffer, List<e> offers) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
        this.offers = offers;
    }

    public String d() {
        return id;
    }

    public String g() {
        return title;
    }

    public String a() {
        return description;
    }

    public b b() {
        return oneTimeOffer;
    }

    public List f() {
        return offers;
    }

    /** A one-time offer. */
    public static class b {
        private final String formattedPrice;
        private final long priceMicros;
        private final String currency;

        public b(String formattedPrice, long priceMicros, String currency) {
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public String a() {
            return formattedPrice;
        }

        public long c() {
            return priceMicros;
        }

        public String d() {
            return currency;
        }
    }

    /** A pricing phase: recurrence 1 infinite, 2 finite, 3 none. */
    public static class c {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceMicros;
        private final String currency;
        private final int recurrenceMode;

        public c(String billingPeriod, String formattedPrice, long priceMicros, String currency, int recurrenceMode) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.recurrenceMode = recurrenceMode;
        }

        public String a() {
            return billingPeriod;
        }

        public String b() {
            return formattedPrice;
        }

        public long c() {
            return priceMicros;
        }

        public String d() {
            return currency;
        }

        public int e() {
            return recurrenceMode;
        }
    }

    /** The pricing phases of an offer. */
    public static class d {
        private final List<c> phases;

        public d(List<c> phases) {
            this.phases = phases;
        }

        public List a() {
            return phases;
        }
    }

    /** A subscription offer; its id is null for the base plan. */
    public static class e {
        private final String offerId;
        private final String offerToken;
        private final d pricingPhases;

        public e(String offerId, String offerToken, d pricingPhases) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String a() {
            return offerId;
        }

        public String b() {
            return offerToken;
        }

        public d c() {
            return pricingPhases;
        }
    }
}
