package com.milerel.kclientlibv50;

import static com.milerel.kclientlibv50.BillingManagerTest.inApp;
import static com.milerel.kclientlibv50.BillingManagerTest.offer;
import static com.milerel.kclientlibv50.BillingManagerTest.phase;
import static com.milerel.kclientlibv50.BillingManagerTest.subscription;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import kalpckrt.fb.e0;
import kalpckrt.fb.f0;
import kalpckrt.fb.n;
import kalpckrt.fb.s;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The README's example: an app's screen under Robolectric, and its worker thread making every
 * BillingManager call against the billing client stand-in, which answers unpaid.
 * Run with: mvn -B -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BillingExample {
    @Test
    public void run() {
        // Two in-app items and one subscription whose base plan is listed first, ahead of a trial
        // offer that has a free weekly phase.
        com.android.billingclient.api.a.setCatalog(inApp("coins", 990000), inApp("gems", 1990000),
                subscription("premium", offer(null, phase("P1M", 4990000, 1)),
                        offer("trial", phase("P1W", 0, 2), phase("P1M", 4990000, 1))));
        final ValueHolder screen = new ValueHolder(null);
        // The activity is built on the main looper's thread, which in this looper mode is not the
        // test thread. bWait holds the test thread until screen.value is set.
        CUtil.runOnHandler(true, new Handler(Looper.getMainLooper()),
                () -> screen.value = Robolectric.buildActivity(CMyFormDlg.class).setup().get());
        CMyFormDlg dlg = (CMyFormDlg) screen.value;
        BillingManager billing = new BillingManager();

        print(billing, "initialize", billing.initialize(dlg, dlg.handler, true));
        f0 connectionMessage = new f0();
        System.out.println("waitForConnection: " + billing.waitForConnection(5000, connectionMessage, dlg.handler)
                + " [" + connectionMessage.a + "]");

        for (BillingManager.ProductType type : BillingManager.ProductType.values()) {
            e0 ids = new e0(), titles = new e0(), descriptions = new e0(), currencies = new e0();
            e0 formattedPrices = new e0(), periods = new e0();
            n prices = new n();
            print(billing, "queryProductDetails " + type, billing.queryProductDetails(dlg.handler, type,
                    new String[] {"coins", "gems", "premium"}, ids, titles, descriptions, prices, currencies,
                    formattedPrices, periods));
            System.out.println("  ids " + Arrays.toString(ids.a) + ", titles " + Arrays.toString(titles.a)
                    + ", descriptions " + Arrays.toString(descriptions.a) + ", prices " + Arrays.toString(prices.a)
                    + ", currencies " + Arrays.toString(currencies.a) + ", formatted "
                    + Arrays.toString(formattedPrices.a) + ", periods " + Arrays.toString(periods.a));
        }

        s errorCode = new s(0), state = new s(0);
        f0 orderId = new f0(), token = new f0();
        print(billing, "purchase coins", billing.purchase(dlg, "coins", errorCode, orderId, token, state));
        System.out.println("  error code " + errorCode.a + ", order id " + orderId.a + ", token " + token.a
                + ", state " + state.a);

        e0 orderIds = new e0(), tokens = new e0(), productIds = new e0(), times = new e0();
        print(billing, "queryPurchases", billing.queryPurchases(dlg.handler,
                BillingManager.ProductType.IN_APP_PRODUCT, 2, orderIds, tokens, productIds, times));
        System.out.println("  order ids " + Arrays.toString(orderIds.a) + ", tokens " + Arrays.toString(tokens.a)
                + ", product ids " + Arrays.toString(productIds.a) + ", times " + Arrays.toString(times.a));

        print(billing, "acknowledgePurchase", billing.acknowledgePurchase(dlg.handler, token.a));
        print(billing, "consumePurchase", billing.consumePurchase(dlg.handler, token.a));
        billing.close();
        System.out.println("close: done");
    }

    /**
     * The last message is read right after the call returns, so it belongs to that call.
     */
    private static void print(BillingManager billing, String call, int result) {
        System.out.println(call + ": " + result + " [" + billing.getLastMessage() + "]");
    }
}
