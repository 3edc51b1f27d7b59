package com.milerel.kclientlibv50;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.f;

import java.util.Arrays;
import java.util.Locale;

import kalpckrt.fb.e0;
import kalpckrt.fb.f0;
import kalpckrt.fb.n;
import kalpckrt.fb.s;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Calls BillingManager from the test thread, as an app's worker thread does, while the main
 * looper runs on its own thread and the billing client stand-in answers there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BillingManagerTest {
    private CMyFormDlg dlg;
    private BillingManager manager;

    @Before
    public void setUp() {
        com.android.billingclient.api.a.setCatalog(inApp("coins", 990000), inApp("gems", 1990000),
                // The base plan is preferred over an offer listed before it.
                subscription("premium", offer("trial", phase("P1W", 0, 2), phase("P1M", 4990000, 1)),
                        offer(null, phase("P1M", 4990000, 1))),
                // Without a base plan, the offer with a single infinite phase.
                subscription("pro", offer("intro", phase("P1M", 1990000, 2), phase("P1Y", 49990000, 1)),
                        offer("yearly", phase("P1Y", 39990000, 1))),
                // Else the first offer, and in it the first infinite phase...
                subscription("family", offer("first", phase("P1W", 0, 2), phase("P1M", 2990000, 1)),
                        offer("second", phase("P3M", 5990000, 3))),
                // ...or, with none, its last phase.
                subscription("season", offer("once", phase("P1W", 0, 2), phase("P6M", 19990000, 3))));
        // The lambda assigns the field on the main thread. Because bWait is set, the test thread
        // reads dlg only after that assignment.
        CUtil.runOnHandler(true, new Handler(Looper.getMainLooper()),
                () -> dlg = Robolectric.buildActivity(CMyFormDlg.class).setup().get());
        manager = new BillingManager();
    }

    /**
     * Micro-amounts are millionths of the currency, so 990000 makes a one-time offer priced
     * "$0.99". In-app products carry no subscription offers.
     */
    static f inApp(String id, long micros) {
        return new f(id, "inapp", id + " title", id + " description", new f.b(price(micros), micros, "USD"), null);
    }

    static f subscription(String id, f.e... offers) {
        return new f(id, "subs", id + " title", id + " description", null, Arrays.asList(offers));
    }

    /**
     * The token is the offer id plus "-token", so a base plan with a null id gets "null-token".
     */
    static f.e offer(String offerId, f.c... phases) {
        return new f.e(offerId, offerId + "-token", new f.d(Arrays.asList(phases)));
    }

    static f.c phase(String period, long micros, int recurrence) {
        return new f.c(period, price(micros), micros, "USD", recurrence);
    }

    static String price(long micros) {
        return String.format(Locale.ROOT, "$%.2f", micros / 1e6);
    }

    private void connect() {
        assertEquals(0, manager.initialize(dlg, dlg.handler, true));
        f0 message = new f0();
        assertTrue(message.a, manager.waitForConnection(5000, message, dlg.handler));
    }

    /**
     * The assertion holds only after answerPaid() and only for a product not already owned. The
     * method returns the new purchase token.
     */
    private String buy(String productId) {
        f0 orderId = new f0();
        f0 token = new f0();
        s state = new s(-1);
        assertEquals(manager.getLastMessage(), 0, manager.purchase(dlg, productId, new s(-1), orderId, token, state));
        return token.a;
    }

    /** Rows of queryPurchases: product id, order id, token and time, or null when none pass. */
    private e0[] queryPurchases(BillingManager.ProductType type, int filter) {
        // The rows are filled as product ids, order ids, tokens and times, although queryPurchases
        // takes order ids first.
        e0[] out = {new e0(), new e0(), new e0(), new e0()};
        assertEquals(manager.getLastMessage(), 0,
                manager.queryPurchases(dlg.handler, type, filter, out[1], out[2], out[0], out[3]));
        return out;
    }

    @Test
    public void connectsAndReconnectsAfterLostConnection() {
        connect();
        Handler main = dlg.handler;
        CUtil.runOnHandler(true, main, () -> {
            manager.billingClient.c();
            manager.c();
        });
        // The reconnect's answer was posted before this task, so it has arrived once it ran.
        CUtil.runOnHandler(true, main, () -> { });
        e0 ids = new e0();
        assertEquals(manager.getLastMessage(), 0, manager.queryProductDetails(main,
                BillingManager.ProductType.IN_APP_PRODUCT, new String[] {"coins"}, ids, null, null, null, null, null, null));
        assertArrayEquals(new String[] {"coins"}, ids.a);
    }

    @Test
    public void callsBeforeInitializeAnswerNotInitialized() {
        // Without initialize, every call answers -13 and accepts null out-parameters without
        // throwing.
        f0 message = new f0();
        assertFalse(manager.waitForConnection(1000, message, dlg.handler));
        assertTrue(message.a.startsWith("Billing not initialized."));
        assertEquals(-13, manager.queryProductDetails(dlg.handler, BillingManager.ProductType.IN_APP_PRODUCT,
                new String[] {"coins"}, null, null, null, null, null, null, null));
        assertEquals(-13, manager.purchase(dlg, "coins", null, null, null, null));
        assertEquals(-13, manager.queryPurchases(dlg.handler, BillingManager.ProductType.IN_APP_PRODUCT, 1,
                null, null, null, null));
        assertEquals(-13, manager.acknowledgePurchase(dlg.handler, "token"));
        assertEquals(-13, manager.consumePurchase(dlg.handler, "token"));
        assertTrue(manager.getLastMessage().startsWith("Billing not initialized."));
    }

    @Test
    public void queriesInAppProductDetails() {
        connect();
        e0 ids = new e0(), titles = new e0(), currencies = new e0(), formatted = new e0(), periods = new e0();
        n prices = new n();
        // "unknown" is not in the catalog and "premium" is a subscription, so two ids come back.
        // They come in catalog order, coins before gems, not in request order. The null
        // descriptions output is simply skipped.
        assertEquals(0, manager.queryProductDetails(dlg.handler, BillingManager.ProductType.IN_APP_PRODUCT,
                new String[] {"gems", "unknown", "coins", "premium"}, ids, titles, null, prices, currencies, formatted,
                periods));
        assertArrayEquals(new String[] {"coins", "gems"}, ids.a);
        assertArrayEquals(new String[] {"coins title", "gems title"}, titles.a);
        // Each price is the micro-amount divided by a million, so 990000 gives 0.99. In-app
        // products get an empty period.
        assertArrayEquals(new double[] {0.99, 1.99}, prices.a, 1e-9);
        assertArrayEquals(new String[] {"USD", "USD"}, currencies.a);
        assertArrayEquals(new String[] {"$0.99", "$1.99"}, formatted.a);
        assertArrayEquals(new String[] {"", ""}, periods.a);

        assertEquals(-1, manager.queryProductDetails(dlg.handler, BillingManager.ProductType.IN_APP_PRODUCT,
                new String[0], ids, null, null, null, null, null, null));
        assertFalse(manager.getLastMessage().isEmpty());
    }

    @Test
    public void subscriptionPricesFollowOfferAndPhaseSelection() {
        connect();
        e0 ids = new e0(), periods = new e0();
        n prices = new n();
        // Trace of the setUp rules. premium takes its base plan, P1M at 4990000. pro takes yearly,
        // its offer with one infinite phase. family takes the first infinite phase of its first
        // offer, P1M. season has no infinite phase, so it takes its last phase, P6M. "coins" is
        // dropped as an in-app id.
        assertEquals(0, manager.queryProductDetails(dlg.handler, BillingManager.ProductType.SUBSCRIPTION,
                new String[] {"premium", "pro", "family", "season", "coins"}, ids, null, null, prices, null, null,
                periods));
        assertArrayEquals(new String[] {"premium", "pro", "family", "season"}, ids.a);
        assertArrayEquals(new double[] {4.99, 39.99, 2.99, 19.99}, prices.a, 1e-9);
        assertArrayEquals(new String[] {"P1M", "P1Y", "P1M", "P6M"}, periods.a);
    }

    @Test
    public void purchaseAnswersUnpaidUntilATestSaysPaid() {
        connect();
        s error = new s(-1), state = new s(-1);
        f0 orderId = new f0(), token = new f0();
        assertEquals(-1, manager.purchase(dlg, "coins", error, orderId, token, state));
        assertEquals(2, error.a);
        assertEquals("User pressed back or canceled a dialog.", manager.getLastMessage());
        assertFalse(dlg.billingFlowActive);
        assertTrue(dlg.billingFlowLaunched);

        // With state 1 the next flow stores a purchase and answers 0, which fills the order id and
        // the token.
        com.android.billingclient.api.a.answerPaid(1);
        assertEquals(0, manager.purchase(dlg, "coins", error, orderId, token, state));
        assertEquals(0, error.a);
        assertEquals(1, state.a);
        assertNotNull(orderId.a);
        assertNotNull(token.a);

        assertEquals(-1, manager.purchase(dlg, "coins", error, orderId, token, state));
        assertEquals(1, error.a);

        assertEquals(-17, manager.purchase(dlg, "nothing", error, orderId, token, state));
        assertEquals("Unable to retrieve product information from server or product does not exist!",
                manager.getLastMessage());
    }

    @Test
    public void queryPurchasesListsThePurchasesOfOneType() {
        connect();
        com.android.billingclient.api.a.answerPaid(1);
        buy("coins");
        String token = buy("premium");
        e0[] rows = queryPurchases(BillingManager.ProductType.SUBSCRIPTION, 2);
        assertArrayEquals(new String[] {"premium"}, rows[0].a);
        assertArrayEquals(new String[] {token}, rows[2].a);
        assertNotNull(rows[1].a[0]);
        assertTrue(rows[3].a[0], rows[3].a[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void acknowledgeMarksThePurchaseAndTheStateFiltersFollowIt() {
        connect();
        com.android.billingclient.api.a.answerPaid(1);
        String coins = buy("coins");
        // gems is stored in state 2 and coins in state 1. Only coins is then acknowledged.
        com.android.billingclient.api.a.answerPaid(2);
        buy("gems");
        assertEquals(manager.getLastMessage(), 0, manager.acknowledgePurchase(dlg.handler, coins));
        assertEquals(-1, manager.acknowledgePurchase(dlg.handler, "unknown"));
        assertEquals("Purchase not found!", manager.getLastMessage());

        // Purchased items pass by their acknowledged flag, pending ones unless the filter is 3.
        assertArrayEquals(new String[] {"coins", "gems"}, queryPurchases(BillingManager.ProductType.IN_APP_PRODUCT, 1)[0].a);
        // Filter 2 drops the acknowledged coins and keeps the pending gems. Filter 3 leaves
        // nothing, so the helper gets null arrays.
        assertArrayEquals(new String[] {"gems"}, queryPurchases(BillingManager.ProductType.IN_APP_PRODUCT, 2)[0].a);
        assertNull(queryPurchases(BillingManager.ProductType.IN_APP_PRODUCT, 3)[0].a);
    }

    @Test
    public void consumeRemovesAnInAppPurchaseButNotASubscription() {
        connect();
        com.android.billingclient.api.a.answerPaid(1);
        String coins = buy("coins");
        String premium = buy("premium");
        assertEquals(manager.getLastMessage(), 0, manager.consumePurchase(dlg.handler, coins));
        assertNull(queryPurchases(BillingManager.ProductType.IN_APP_PRODUCT, 2)[0].a);

        assertEquals(-1, manager.consumePurchase(dlg.handler, premium));
        assertTrue(manager.getLastMessage(), manager.getLastMessage().endsWith("Subscriptions cannot be consumed!"));
    }

    @Test
    public void closeEndsTheConnection() {
        connect();
        com.android.billingclient.api.a client = manager.billingClient;
        manager.close();
        assertNull(manager.billingClient);
        assertFalse(client.d());
    }
}
