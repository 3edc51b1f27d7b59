/*
 * Wraps the Google Play Billing client in blocking calls that return int status codes and leave
 * error text in lastMessage. initialize() builds the client on the handler thread, sets CONNECTING
 * and calls billingClient.i(this). The overrides a, b and c then store purchase results and move
 * connectionState between CONNECTING, CONNECTED and DISCONNECTED. waitForConnection() polls that
 * state, and each query, purchase, acknowledge or consume call first needs a stored CONNECTED and
 * a live isConnected() check. Listener callbacks become blocking results through AtomicBoolean
 * done flags, lock objects with timed waits and holder objects. productDetailsCache, filled by
 * queryProductDetails(), supplies purchase().
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The same instance serves as listener in two places: the client builder in initialize() gets it
 * through c(this), and every billingClient.i call gets it directly. The overrides a, b and c below
 * are what those registrations lead back into.
 */
public class BillingManager implements kalpckrt.p2.c, kalpckrt.p2.k  {
    /**
     * Type of product to query or purchase.
     */
    public enum ProductType {
        /**
         * For retrieving inapplication purchases.
         */
        IN_APP_PRODUCT,
        /**
         * For retrieving subscription purchases
         */
        SUBSCRIPTION
    }

    /**
     * initialize(), waitForConnection() and the b and c callbacks write this state, and each
     * public call reads it once at the start. It stays NOT_INITIALIZED until initialize()'s
     * runnable gets past building the client.
     */
    private enum ConnectionState {
        NOT_INITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    // Billing response codes
    private static final int RESPONSE_SERVICE_TIMEOUT = -3;
    /**
     * Each value is compared against c() of a billing result object. responseCodeMessage() turns
     * them into text, and purchase() maps 7, 1 and 4 to its own errorCodeOut values.
     */
    private static final int RESPONSE_FEATURE_NOT_SUPPORTED = -2;
    private static final int RESPONSE_SERVICE_DISCONNECTED = -1;
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_SERVICE_UNAVAILABLE = 2;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_ERROR = 6;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    /**
     * Text explaining the last failure, returned by getLastMessage(). Public methods set it on
     * their failure paths but never clear it on success, so after a success it still holds older
     * text.
     */
    private String lastMessage;
    /**
     * Holds the reason waitForConnection() reports when it runs out of time. initialize() presets
     * it, and the b and c callbacks overwrite it on each failure.
     */
    private String connectionMessage;
    /**
     * Set in initialize() and nulled by close(). Every method and callback that calls it assumes
     * initialize() has run first.
     */
    com.android.billingclient.api.a billingClient;
    private ConnectionState connectionState;
    /**
     * Arms a single automatic retry after a failure or disconnect. Using the retry clears it, and
     * a successful b() callback or initialize() sets it again.
     */
    private boolean canRetryConnection;
    /**
     * True only while waitForConnection() is looping. During that time the callbacks call
     * billingClient.i after every failure instead of at most once.
     */
    private boolean keepReconnecting;
    /**
     * Maps a product id to the details object that queryProductDetails() received, so purchase()
     * can build its flow without another query. initialize() replaces it with an empty table.
     */
    Hashtable productDetailsCache;
    /**
     * Hand-off from the a(billingResult, purchases) callback to purchase(). The callback stores
     * lastPurchaseResult and lastPurchases first, then sets this flag and notifies purchaseLock.
     */
    final AtomicBoolean purchaseUpdated;
    final Object purchaseLock;
    com.android.billingclient.api.d lastPurchaseResult;
    List lastPurchases;

    /**
     * Leaves billingClient null and the state NOT_INITIALIZED. Until initialize() runs, the query,
     * purchase, acknowledge and consume calls return -13 on supported SDKs.
     */
    public BillingManager() {
        lastMessage = "";
        connectionMessage = "";
        billingClient = null;
        connectionState = ConnectionState.NOT_INITIALIZED;
        canRetryConnection = true;
        keepReconnecting = false;
        productDetailsCache = new Hashtable();
        purchaseUpdated = new AtomicBoolean(false);
        purchaseLock = new Object();
        lastPurchaseResult = null;
        lastPurchases = null;
    }

    /**
     * Turns a billing response code into user text. Codes outside -3..8 fall to the default text,
     * which embeds the number through CUtil.intToString.
     */
    private static String responseCodeMessage(int code) {
        switch (code) {
            case RESPONSE_OK: {
                return "Success";
            }
            case RESPONSE_USER_CANCELED: {
                return "User pressed back or canceled a dialog.";
            }
            case RESPONSE_SERVICE_UNAVAILABLE: {
                return "Network connection is down.";
            }
            case RESPONSE_BILLING_UNAVAILABLE: {
                return "Billing API version is not supported for the type requested.";
            }
            case RESPONSE_ITEM_UNAVAILABLE: {
                return "Requested product is not available for purchase.";
            }
            case RESPONSE_DEVELOPER_ERROR: {
                return "Invalid arguments provided to the API.";
            }
            case RESPONSE_ERROR: {
                    return "Fatal error during the API action.";
            }
            case RESPONSE_ITEM_ALREADY_OWNED: {
                return "Failure to purchase since item is already owned.";
            }
            case RESPONSE_ITEM_NOT_OWNED: {
                return "Failure to consume since item is not owned.";
            }
            case RESPONSE_FEATURE_NOT_SUPPORTED: {
                return "Requested feature is not supported by Play Store on the current device.";
            }
            case RESPONSE_SERVICE_DISCONNECTED: {
                return "Play Store service is not connected now - potentially transient state.";
            }
            case RESPONSE_SERVICE_TIMEOUT: {
                return "The request has reached the maximum timeout before Google Play responds.";
            }
            default: {
                return "Unknown error (" + CUtil.intToString(code) + ")!";
            }
        }
    }

    /**
     * Gate used by every public method. Below API 23 (Android 6.0) they return early with the
     * unsupported text, and close() leaves the client alone.
     */
    private static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static String unsupportedVersionMessage() {
        return "In App Purchases are not supported on this Android version.\r\nGoogle Play Billing requires Android 6.0 (API 23) or higher.";
    }

    /**
     * Runs billingClient.d() through CUtil.runOnHandler and returns the value the runnable stored.
     * The AtomicBoolean is needed because the anonymous class cannot assign a local variable.
     * billingClient must be non-null here, so callers check connectionState first.
     */
    private boolean isConnected(Handler handler) {
        final AtomicBoolean result = new AtomicBoolean(false);

        CUtil.runOnHandler(true, handler, new kalpckrt.fb.z() {
            @Override
            public void a() {
                result.set(billingClient.d());
            }
        });

        return result.get();
    }

    /**
     * Picks the offer that purchase() attaches to its flow and that selectPricingPhase() reads. It
     * takes the first offer whose a() is null, otherwise the first with exactly one pricing phase
     * whose e() is 1, otherwise the first offer. It returns null when f() lists no offers.
     * Example: for offers A (a() non-null, one phase with e() = 1) and B (a() non-null, two
     * phases), the first loop finds nothing and the second returns A.
     */
    private static com.android.billingclient.api.f.e selectOffer(com.android.billingclient.api.f productDetails) {
        List offers = productDetails.f();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        for (Object offer : offers) {
            com.android.billingclient.api.f.e subscriptionOffer = (com.android.billingclient.api.f.e) offer;
            if (subscriptionOffer.a() == null) {
                return subscriptionOffer;
            }
        }
        for (Object offer : offers) {
            com.android.billingclient.api.f.e subscriptionOffer = (com.android.billingclient.api.f.e) offer;
            List pricingPhases = subscriptionOffer.c().a();
            if (pricingPhases != null && pricingPhases.size() == 1
                && ((com.android.billingclient.api.f.c) pricingPhases.get(0)).e() == 1) {
                return subscriptionOffer;
            }
        }
        return (com.android.billingclient.api.f.e) offers.get(0);
    }

    /**
     * Chooses the phase whose price queryProductDetails() reports for a product without a one-time
     * offer. Within selectOffer()'s offer it takes the first phase with e() equal to 1, otherwise
     * the last phase. Example: e() values 2, 3 give the second phase, and 2, 1, 1 also give the
     * second.
     */
    private static com.android.billingclient.api.f.c selectPricingPhase(com.android.billingclient.api.f productDetails) {
        com.android.billingclient.api.f.e offer = selectOffer(productDetails);
        if (offer == null) {
            return null;
        }
        List pricingPhases = offer.c().a();
        if (pricingPhases == null || pricingPhases.isEmpty()) {
            return null;
        }
        for (Object phase : pricingPhases) {
            com.android.billingclient.api.f.c pricingPhase = (com.android.billingclient.api.f.c) phase;
            if (pricingPhase.e() == 1) {
                return pricingPhase;
            }
        }
        return (com.android.billingclient.api.f.c) pricingPhases.get(pricingPhases.size() - 1);
    }

    /**
     * Each call overwrites the previous result. Both fields are stored before the flag is raised,
     * so purchase() reads a complete pair once it sees the flag true. The notify must happen
     * inside synchronized, and purchase()'s one-second timed wait covers a notify that arrives
     * before it starts waiting.
     */
    @Override
    public void a(com.android.billingclient.api.d billingResult, List purchases) {
        lastPurchaseResult = billingResult;
        lastPurchases = purchases;
        purchaseUpdated.set(true);
        synchronized (purchaseLock) {
            purchaseLock.notify();
        }
    }

    /**
     * On OK the state becomes CONNECTED and the single retry is re-armed. On failure the response
     * text is saved and the state becomes DISCONNECTED. While waitForConnection() is looping, it
     * then sets CONNECTING and calls billingClient.i(this) every time; otherwise it does so only
     * if canRetryConnection is still set. Example: outside waitForConnection, two failures in a
     * row give one retry, and the state then stays DISCONNECTED.
     */
    @Override
    public void b(com.android.billingclient.api.d billingResult) {
        if (billingResult.c() == RESPONSE_OK) {
            connectionState = ConnectionState.CONNECTED;
            canRetryConnection = true;
            return;
        }
        connectionMessage = responseCodeMessage(billingResult.c());
        connectionState = ConnectionState.DISCONNECTED;
        if (keepReconnecting) {
            connectionState = ConnectionState.CONNECTING;
            billingClient.i(this);
            return;
        }
        // Only one automatic retry until the next successful connection
        if (canRetryConnection) {
            connectionState = ConnectionState.CONNECTING;
            canRetryConnection = false;
            billingClient.i(this);
        }
    }

    /**
     * Sets connectionMessage to "Connection lost!" and applies the same retry rules as the failure
     * path of b().
     */
    @Override
    public void c() {
        connectionMessage = "Connection lost!";
        connectionState = ConnectionState.DISCONNECTED;
        if (keepReconnecting) {
            connectionState = ConnectionState.CONNECTING;
            billingClient.i(this);
            return;
        }
        if (canRetryConnection) {
            connectionState = ConnectionState.CONNECTING;
            canRetryConnection = false;
            billingClient.i(this);
        }
    }

    /// <summary>
    /// Used to retrieve the last error message.
    /// Useful when one of the methods here returns an error or to get additional information on the last operation.
    /// </summary>
    public String getLastMessage() {
        return lastMessage;
    }

    /// <summary>
    /// Initializes the BillingManager. Call this before calling any other method here.
    /// </summary>
    /// <param name="context">The Context passed to the method.</param>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <param name="bEnablePendingPurchases">True to enable support for pending purchases.</param>
    /// <returns>0 on success, -1 on error.</returns>
    public int initialize(final Context context, Handler handler, boolean bEnablePendingPurchases) {
        // Returning here leaves connectionState NOT_INITIALIZED, so later calls report "not
        // initialized" rather than a connection error.
        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        // A holder is used because the anonymous runnable cannot assign a local int. It keeps 0
        // unless the catch below sets -1.
        final kalpckrt.fb.s result = new kalpckrt.fb.s(0);

        CUtil.runOnHandler(true, handler, new kalpckrt.fb.z() {
            @Override
            public void a() {
                try {
                    // Only the pending-purchases branch adds the extra builder step b(...). Both
                    // branches register this object through c(BillingManager.this).
                    if (bEnablePendingPurchases) {
                        billingClient = com.android.billingclient.api.a.f(context)
                                .c(BillingManager.this)
                                .b(com.android.billingclient.api.e.c().b().a())
                                .a();
                    } else {
                        billingClient = com.android.billingclient.api.a.f(context)
                                .c(BillingManager.this)
                                .a();
                    }
                    // A fresh cache on each initialize() drops details cached for an earlier
                    // client.
                    productDetailsCache = new Hashtable();
                    // The state and retry flag are set before billingClient.i is called, so any
                    // callback that follows finds CONNECTING and one armed retry.
                    connectionState = ConnectionState.CONNECTING;
                    canRetryConnection = true;
                    // Preset so waitForConnection() has a reason to report if no callback replaces
                    // it before time runs out.
                    connectionMessage = "Timeout waiting for connection";
                    billingClient.i(BillingManager.this);
                } catch (Exception ex) {
                    lastMessage = CUtil.getExceptionMessage(ex);
                    result.a = -1;
                }
            }
        });

        // 0 on success, or -1 when building the client threw inside the runnable; the exception
        // text is then in lastMessage.
        return result.a;
    }

    /// <summary>
    /// Waits for successful connection to the Google Play Billing service.
    /// </summary>
    /// <param name="nMaxWaitTimeMillis">Time, in milliseconds, to wait on connection before aborting.</param>
    /// <param name="connectionMessageOut">Receives details about the error.</param>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <returns>True on success, false otherwise.</returns>
    public boolean waitForConnection(int nMaxWaitTimeMillis, kalpckrt.fb.f0 connectionMessageOut, Handler handler) {
        // Cleared first so that every true return leaves the out-parameter empty.
        if (connectionMessageOut != null) {
            connectionMessageOut.a = "";
        }
        if (!isSupportedVersion()) {
            if (connectionMessageOut != null) {
                connectionMessageOut.a = unsupportedVersionMessage();
            }
            return false;
        }

        // The state is read once. A stored CONNECTED is re-checked live, and if isConnected()
        // disagrees it is demoted to DISCONNECTED so the loop below calls billingClient.i again.
        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            if (connectionMessageOut != null) {
                connectionMessageOut.a = "Billing not initialized.\r\nCall Initialize() first!";
            }
            return false;
        }
        if (state == ConnectionState.CONNECTED) {
            if (isConnected(handler)) {
                return true;
            } else {
                connectionState = ConnectionState.DISCONNECTED;
            }
        }

        // Makes the callbacks retry after every failure for the whole wait, not just once.
        keepReconnecting = true;

        // Polls in steps of at most 500 ms until the budget is spent. Example: 1200 ms sleeps 500,
        // 500, then 200 and stops. A budget of 0 or less skips the loop and returns false with the
        // current connectionMessage at once.
        int nInterval = Math.min(nMaxWaitTimeMillis, 500);
        while (nInterval > 0) {
            CUtil.sleep(nInterval);
            ConnectionState currentState = connectionState;
            if (currentState == ConnectionState.CONNECTED) {
                keepReconnecting = false;
                return true;
            }

            // The callbacks leave DISCONNECTED only when they did not call billingClient.i, so
            // here the loop sets CONNECTING and calls it itself.
            if (currentState == ConnectionState.DISCONNECTED) {
                connectionState = ConnectionState.CONNECTING;
                billingClient.i(this);
            }
            nMaxWaitTimeMillis -= nInterval;
            nInterval = Math.min(nMaxWaitTimeMillis, 500);
        }

        // Cleared on the timeout path as well, so the callbacks go back to the one-retry rule.
        keepReconnecting = false;

        if (connectionMessageOut != null) {
            connectionMessageOut.a = this.connectionMessage;
        }
        return false;
    }


    /// <summary>
    /// Retrieves product information for the specified products.
    /// </summary>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <param name="productType">Type of product to retrieve.</param>
    /// <param name="productIdList">String array of product ids to retrieve.</param>
    /// <param name="productIds">Returns the ids of the retrieved products.</param>
    /// <param name="productTitles">Returns the product titles for the products.</param>
    /// <param name="productDescriptions">Returns the product descriptions for the products.</param>
    /// <param name="productPrices">Returns the product prices for the products.</param>
    /// <param name="productPriceCurrencies">Returns the product price currencies for the products.</param>
    /// <param name="productFormattedPriceOut">Returns the formatted product price of the products (includes currency symbol).</param>
    /// <param name="billingPeriodOut">Returns the billing periods of the products.</param>
    /// <returns>0 on success, -1 or -13 on error.</returns>
    public int queryProductDetails(Handler handler, ProductType productType, String[] productIdList, kalpckrt.fb.e0 productIds,
                 kalpckrt.fb.e0 productTitles, kalpckrt.fb.e0 productDescriptions,
                 kalpckrt.fb.n productPrices, kalpckrt.fb.e0 productPriceCurrencies,
                 kalpckrt.fb.e0 productFormattedPriceOut, kalpckrt.fb.e0 billingPeriodOut) {

        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        // Rejects the call unless both the stored state and the live isConnected() check say
        // connected. Those two cases return -13; the remaining failures return -1.
        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            lastMessage = "Billing not initialized.\r\nCall Initialize() first!";
            return -13;
        }
        if (state != ConnectionState.CONNECTED) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        if (!isConnected(handler)) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        final kalpckrt.fb.s result = new kalpckrt.fb.s(0);

        try {
            // With a null or empty productIdList, no product list is set on the params and the
            // request is sent as built.
            com.android.billingclient.api.g.a params = com.android.billingclient.api.g.a();
            // Any other value, null included, is sent as "subs".
            final String productTypeString = productType == ProductType.IN_APP_PRODUCT ? "inapp" : "subs";
            if (productIdList != null && productIdList.length > 0) {
                List productList = new ArrayList();
                for (String productId : productIdList) {
                    productList.add(
                            com.android.billingclient.api.g.b.b()
                                    .b(productId)
                                    .c(productTypeString)
                                    .a());
                }
                params.b(productList);
            }

            final AtomicBoolean done = new AtomicBoolean(false);
            final Object lock = new Object();

            // The listener fills the caller's outputs and sets done. This thread blocks in the
            // loop further down until that happens.
            billingClient.g(params.a(), new kalpckrt.p2.h() {
                @Override
                public void a(com.android.billingclient.api.d dr, com.android.billingclient.api.h pd) {
                    String[] returnedProductIds     = null;
                    String[] titles        = null;
                    String[] descriptions  = null;
                    double[] prices        = null;
                    String[] priceCurrencies  = null;
                    String[] productFormattedPrices = null;
                    String[] billingPeriods         = null;

                    // On OK, each returned product fills index i of seven parallel arrays, in the
                    // order pd.a() lists them.
                    if (dr.c() == RESPONSE_OK) {
                        List<com.android.billingclient.api.f> prods = (pd == null ? null : pd.a());
                        // An OK response with no products still overwrites each non-null output
                        // with null.
                        if (prods != null && prods.size() > 0) {
                            returnedProductIds     = new String[prods.size()];
                            titles        = new String[prods.size()];
                            descriptions  = new String[prods.size()];
                            prices        = new double[prods.size()];
                            priceCurrencies  = new String[prods.size()];
                            productFormattedPrices = new String[prods.size()];
                            billingPeriods         = new String[prods.size()];

                            int i = 0;
                            for (com.android.billingclient.api.f det : prods) {
                                returnedProductIds[i]     = det.d();
                                titles[i]        = det.g();
                                descriptions[i]  = det.a();

                                long priceMicros = 0L;
                                String currency = "";
                                String formattedPrice = "";
                                String billingPeriod = "";

                                // A product with a one-time offer takes price, currency and
                                // formatted text from it and keeps an empty billing period.
                                // Otherwise the values come from selectPricingPhase(), and they
                                // stay 0 and empty strings when no phase is found.
                                com.android.billingclient.api.f.b oneTimeOffer = det.b();
                                if (oneTimeOffer != null) {
                                    priceMicros = oneTimeOffer.c();
                                    currency = oneTimeOffer.d();
                                    formattedPrice = oneTimeOffer.a();
                                } else {
                                    com.android.billingclient.api.f.c phase = selectPricingPhase(det);
                                    if (phase != null) {
                                        priceMicros = phase.c();
                                        currency = phase.d();
                                        formattedPrice = phase.b();
                                        billingPeriod = phase.a();
                                    }
                                }

                                // Prices arrive in micro-units, so dividing by 1,000,000 as a
                                // double turns 1990000 into 1.99.
                                prices[i] = priceMicros / 1_000_000d;
                                priceCurrencies[i]   = currency;
                                productFormattedPrices[i] = formattedPrice;
                                billingPeriods[i]         = billingPeriod;
                                // Cached under the returned id, which is the key purchase() looks
                                // up.
                                productDetailsCache.put(det.d(), det);

                                i++;
                            }
                        }

                        if (productIds != null) {
                            productIds.a = returnedProductIds;
                        }
                        if (productTitles != null) {
                            productTitles.a = titles;
                        }
                        if (productDescriptions != null) {
                            productDescriptions.a = descriptions;
                        }
                        if (productPrices != null) {
                            productPrices.a = prices;
                        }
                        if (productPriceCurrencies != null) {
                            productPriceCurrencies.a = priceCurrencies;
                        }
                        if (productFormattedPriceOut != null) {
                            productFormattedPriceOut.a = productFormattedPrices;
                        }
                        if (billingPeriodOut != null) {
                            billingPeriodOut.a = billingPeriods;
                        }
                    } else {
                        // On a non-OK response the outputs keep their previous contents and the
                        // call returns -1.
                        lastMessage = responseCodeMessage(dr.c());
                        result.a = -1;
                    }

                    // done is set before notify, and the waiting loop checks done before each
                    // timed wait, so a notify that arrives early costs at most one second.
                    done.set(true);

                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            // Waits in one-second slices until done is set. Interrupts are swallowed, and there is
            // no overall time limit.
            while (!done.get()) {
                synchronized (lock) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } catch (Exception ex) {
            // An exception while building params or starting the query returns -1 with its
            // message.
            lastMessage = CUtil.getExceptionMessage(ex);
            return -1;
        }

        return result.a;
    }

    /// <summary>
    /// Starts product purchase process.
    /// </summary>
    /// <param name="dlg">CMyFormDlg derived class instance.</param>
    /// <param name="strProductId">Id of product to purchase.</param>
    /// <param name="errorCodeOut">Set to 1 (already owned), 2 (user canceled), 3 (product unavailable), or 0 otherwise.</param>
    /// <param name="orderIdOut">Order id of purchase.</param>
    /// <param name="purchaseTokenOut">Purchase token of purchase.</param>
    /// <param name="purchaseStateOut">Purchase state of purchase.</param>
    /// <returns>0 on success, -1, -13 or -17 on error.</returns>
    public int purchase(CMyFormDlg dlg, String strProductId, kalpckrt.fb.s errorCodeOut,
                 kalpckrt.fb.f0 orderIdOut, kalpckrt.fb.f0 purchaseTokenOut,
                 kalpckrt.fb.s purchaseStateOut) {
        // Reset so that every early return leaves 0. Only already-owned, canceled and unavailable
        // outcomes set 1, 2 or 3.
        if (errorCodeOut != null) {
            errorCodeOut.a = 0;
        }
        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            lastMessage = "Billing not initialized.\r\nCall Initialize() first!";
            return -13;
        }
        if (state != ConnectionState.CONNECTED) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        if (!isConnected(dlg.handler)) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        try {
            // Cached details are used first. On a miss the id is queried as an in-app product,
            // then as a subscription. A failing query's own code (-1 or -13) is returned as is,
            // and -17 means neither query produced details for this exact id.
            com.android.billingclient.api.f prodDetails = (com.android.billingclient.api.f) productDetailsCache.get(strProductId);
            if (prodDetails == null) {
                int result = queryProductDetails(dlg.handler, ProductType.IN_APP_PRODUCT, new String[] { strProductId }, null, null, null, null, null, null, null);
                if (result != 0) {
                    return result;
                }
                prodDetails = (com.android.billingclient.api.f) productDetailsCache.get(strProductId);
            }
            if (prodDetails == null) {
                int result = queryProductDetails(dlg.handler, ProductType.SUBSCRIPTION, new String[] { strProductId }, null, null, null, null, null, null, null);
                if (result != 0) {
                    return result;
                }
                prodDetails = (com.android.billingclient.api.f) productDetailsCache.get(strProductId);
            }
            if (prodDetails == null) {
                lastMessage = "Unable to retrieve product information from server or product does not exist!";
                return -17;
            }

            // The selected offer's b() is attached only when selectOffer() finds one, that is,
            // when f() lists any offers.
            com.android.billingclient.api.c.b.a productParamsBuilder = com.android.billingclient.api.c.b.b()
                    .c(prodDetails);

            com.android.billingclient.api.f.e selectedOffer = selectOffer(prodDetails);
            if (selectedOffer != null) {
                productParamsBuilder.b(selectedOffer.b());
            }

            final com.android.billingclient.api.c flowParams = com.android.billingclient.api.c.b()
                    .b(Collections.singletonList(productParamsBuilder.a()))
                    .a();

            // purchaseUpdated is cleared before launching so that a result left over from an
            // earlier purchase cannot end this wait. Both dlg flags are set before the flow, and
            // billingFlowActive is cleared on either launch outcome.
            final ValueHolder launchResultHolder = new ValueHolder(null);
            dlg.billingFlowActive = true;
            dlg.billingFlowLaunched = true;
            purchaseUpdated.set(false);
            CUtil.runOnHandler(true, dlg.handler, new kalpckrt.fb.z() {
                @Override
                public void a() {
                    launchResultHolder.value = billingClient.e(dlg, flowParams);
                }
            });

            com.android.billingclient.api.d launchResult = (com.android.billingclient.api.d) launchResultHolder.value;

            // After an OK launch, this waits with no time limit for the a() callback, re-checking
            // the flag each second, then reads the pair that callback stored.
            if (launchResult.c() == RESPONSE_OK) {
                // Wait until the purchases listener reports the outcome
                while (!purchaseUpdated.get()) {
                    synchronized (purchaseLock) {
                        try {
                            purchaseLock.wait(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                dlg.billingFlowActive = false;

                com.android.billingclient.api.d res = this.lastPurchaseResult;
                List purchases = this.lastPurchases;

                // Maps already owned to 1, user canceled to 2 and item unavailable to 3. Other
                // codes leave errorCodeOut at 0, and only lastMessage explains them.
                if (!(res.c() == RESPONSE_OK)) {
                    if (errorCodeOut != null) {
                        if (res.c() == RESPONSE_ITEM_ALREADY_OWNED) {
                            errorCodeOut.a = 1;
                        } else if (res.c() == RESPONSE_USER_CANCELED) {
                            errorCodeOut.a = 2;
                        } else if (res.c() == RESPONSE_ITEM_UNAVAILABLE) {
                            errorCodeOut.a = 3;
                        }
                    }
                    lastMessage = responseCodeMessage(res.c());

                    if (lastMessage.isEmpty()) {
                        lastMessage = "Error making purchase!";
                    }

                    return -1;
                }

                // Returns the first purchase listing strProductId, compared ignoring case.
                // purchaseStateOut gets d() when it is 1 or 2, and 0 otherwise. The three outputs
                // are written without null checks, so callers must pass all of them.
                if (purchases != null) {
                    for (Object o_purchase : purchases) {
                        kalpckrt.p2.i purchase = (kalpckrt.p2.i) o_purchase;
                        for (String prod : (List<String>) purchase.c()) {
                            if (prod.equalsIgnoreCase(strProductId)) {
                                if (purchase.d() == 2) {
                                    purchaseStateOut.a = 2;
                                } else if (purchase.d() == 1) {
                                    purchaseStateOut.a = 1;
                                } else {
                                    purchaseStateOut.a = 0;
                                }

                                orderIdOut.a = purchase.a();
                                purchaseTokenOut.a = purchase.f();

                                return 0;
                            }
                        }
                    }
                }

                // Reached when an OK result carries no purchase for this product, or a null list.
                lastMessage = "Error making purchase! Unable to retrieve purchase state!";
                return -1;
            } else {
                // The flow did not launch, so no callback is awaited. The same errorCodeOut
                // mapping is applied to the launch result.
                dlg.billingFlowActive = false;

                if (errorCodeOut != null) {
                    if (launchResult.c() == RESPONSE_ITEM_ALREADY_OWNED) {
                        errorCodeOut.a = 1;
                    } else if (launchResult.c() == RESPONSE_USER_CANCELED) {
                        errorCodeOut.a = 2;
                    } else if (launchResult.c() == RESPONSE_ITEM_UNAVAILABLE) {
                        errorCodeOut.a = 3;
                    }
                }

                lastMessage = responseCodeMessage(launchResult.c());

                if (lastMessage.isEmpty()) {
                    lastMessage = "Error in purchase!";
                }

                return -1;
            }
        } catch (Exception ex) {
            lastMessage = CUtil.getExceptionMessage(ex);
            return -1;
        }
    }

    /// <summary>
    /// Retrieves the user's purchases of the given product type.
    /// </summary>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <param name="productType">Type of product to retrieve.</param>
    /// <param name="purchaseState">Filter: 1 returns acknowledged purchased items, 2 unacknowledged purchased items; purchases in other states are returned unless the filter is 3.</param>
    /// <param name="orderIds">Returns an array of orders ids.</param>
    /// <param name="purchaseTokens">Returns an array of purchase tokens.</param>
    /// <param name="productIds">Returns an array of products ids.</param>
    /// <param name="purchaseTimes">Returns an array of purchase times.</param>
    /// <returns>0 on success, -1 or -13 on error.</returns>
    public int queryPurchases(Handler handler, ProductType productType, int purchaseState, kalpckrt.fb.e0 orderIds,
                 kalpckrt.fb.e0 purchaseTokens, kalpckrt.fb.e0 productIds,
                 kalpckrt.fb.e0 purchaseTimes) {

        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            lastMessage = "Billing not initialized.\r\nCall Initialize() first!";
            return -13;
        }
        if (state != ConnectionState.CONNECTED) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        if (!isConnected(handler)) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        // Filled by ProductTypeQueryListener when the query answers. done and lock let this thread
        // wait for that answer.
        final ValueHolder result = new ValueHolder(null);
        final ValueHolder purchasesResult = new ValueHolder(null);

        final AtomicBoolean done = new AtomicBoolean(false);
        final Object lock = new Object();

        CUtil.runOnHandler(true, handler, new ProductTypeQueryTask(this, productType, result, purchasesResult, done, lock));

        // A single wait of up to 20 seconds. Afterwards only done decides: an answer that came
        // before the wait began still counts, and no answer gives -1 with a timeout message.
        synchronized (lock) {
            try {
                lock.wait(20000);
                if (!done.get()) {
                    throw new InterruptedException("Timeout");
                }
            } catch (InterruptedException e) {
                lastMessage = "Timeout waiting to retrieve purchase information from server!";
                return -1;
            }
        }

        // A null result and a non-OK code both give the same -1 message.
        if (result.value == null) {
            lastMessage = "Unable to retrieve purchase information from server!";
            return -1;
        }
        if (((com.android.billingclient.api.d) result.value).c() != RESPONSE_OK) {
            lastMessage = "Unable to retrieve purchase information from server!";
            return -1;
        }

        List purchases = (List) purchasesResult.value;
        ArrayList returnedOrderIds   = new ArrayList();
        ArrayList tmpPurchaseTokens = new ArrayList();
        ArrayList returnedProductIds = new ArrayList();
        ArrayList tmpPurchaseTimes  = new ArrayList();

        if (purchases != null && purchases.size() > 0) {
            for (Object o_purchase : purchases) {
                kalpckrt.p2.i purchase = (kalpckrt.p2.i) o_purchase;
                // Rows with d() == 1 are kept only for filter 1 with h() true, or filter 2 with
                // h() false. Rows with any other d() are kept unless the filter is 3. Example:
                // filter 2 keeps an unacknowledged d()=1 row and a d()=2 row but skips an
                // acknowledged d()=1 row, while filter 0 keeps only rows whose d() is not 1.
                if (purchase.d() == 1) {
                    // Purchased items are filtered by their acknowledged flag
                    if (purchaseState == 1) {
                        if (!purchase.h()) {
                            continue;
                        }
                    } else if (purchaseState != 2 || purchase.h()) {
                        continue;
                    }
                } else if (purchaseState == 3) {
                    continue;
                }

                // One row per product id, so a purchase listing two products adds two rows sharing
                // its order id and token. This keeps the four arrays the same length and aligned.
                for (Object o_productId : (List) purchase.c()) {
                    String productId = o_productId.toString();
                    returnedOrderIds.add(purchase.a());
                    tmpPurchaseTokens.add(purchase.f());
                    returnedProductIds.add(productId);
                    // e() is used as epoch milliseconds and formatted by CUtil.formatDateTime in
                    // the default calendar and time zone.
                    final Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(purchase.e());
                    tmpPurchaseTimes.add(CUtil.formatDateTime(c, true));
                }
            }
        }

        // No kept rows sets every output to null rather than to an empty array. All four holders
        // must be non-null.
        if (returnedOrderIds.isEmpty()) {
            orderIds.a = null;
            purchaseTokens.a = null;
            productIds.a = null;
            purchaseTimes.a = null;
        } else {
            orderIds.a =  (String[]) returnedOrderIds.toArray(new String[returnedOrderIds.size()]);
            purchaseTokens.a = (String[]) tmpPurchaseTokens.toArray(new String[tmpPurchaseTokens.size()]);
            productIds.a =  (String[]) returnedProductIds.toArray(new String[returnedProductIds.size()]);
            purchaseTimes.a = (String[]) tmpPurchaseTimes.toArray(new String[tmpPurchaseTimes.size()]);
        }

        return 0;
    }

    /// <summary>
    /// Sends an Purchase Acknowledged request to the Google Play Store server.</summary>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <param name="strPurchaseToken">Purchase token returned by purchase() or queryPurchases()</param>
    /// <returns>0 on success, -1 or -13 on error.</returns>
    public int acknowledgePurchase(Handler handler, String strPurchaseToken) {

        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            lastMessage = "Billing not initialized.\r\nCall Initialize() first!";
            return -13;
        }
        if (state != ConnectionState.CONNECTED) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        if (!isConnected(handler)) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        // Look in subscriptions first, then in in-app products
        for (int nType = 0; nType < 2; nType++) {

            // Each pass gets its own holders, flag and lock, so the in-app pass never reads values
            // left by the subscription pass.
            final ValueHolder result = new ValueHolder(null);
            final ValueHolder purchasesResult = new ValueHolder(null);

            final AtomicBoolean done = new AtomicBoolean(false);
            final Object lock = new Object();

            CUtil.runOnHandler(true, handler, new PurchaseCheckQueryTask(this, nType, result, purchasesResult, done, lock));

            synchronized (lock) {
                try {
                    lock.wait(20000);
                    if (!done.get()) {
                        throw new InterruptedException("Timeout");
                    }
                } catch (InterruptedException e) {
                    lastMessage = "Timeout waiting to retrieve purchase information from server!";
                    return -1;
                }
            }

            // A failed query ends the whole call with -1, so a failure on the subscription pass
            // means the in-app list is never searched.
            if (result.value == null) {
                lastMessage = "Unable to retrieve purchase information from server!";
                return -1;
            }
            if (((com.android.billingclient.api.d) result.value).c() != RESPONSE_OK) {
                lastMessage = "Unable to retrieve purchase information from server!";
                return -1;
            }

            List purchases = (List) purchasesResult.value;

            if (purchases != null && purchases.size() > 0) {
                for (Object o_purchase : purchases) {
                    kalpckrt.p2.i purchase = (kalpckrt.p2.i) o_purchase;

                    // Tokens are compared exactly. The first match decides the return value, and
                    // any remaining pass is skipped.
                    if (purchase.f().equals(strPurchaseToken)) {
                        final kalpckrt.fb.s result2 = new kalpckrt.fb.s(0);

                        // When h() is true nothing is sent and 0 is returned.
                        if (!purchase.h()) {
                            final kalpckrt.p2.a params =
                                    kalpckrt.p2.a.b()
                                            .b(strPurchaseToken)
                                            .a();

                            final AtomicBoolean done2 = new AtomicBoolean(false);
                            final Object lock2 = new Object();

                            final kalpckrt.p2.b ackListener = new kalpckrt.p2.b() {
                                @Override
                                public void a(com.android.billingclient.api.d dr) {
                                    if (!(dr.c() == RESPONSE_OK)) {
                                        lastMessage = "Unable to send purchase acknowledge to the server!";
                                        result2.a = -1;
                                    }

                                    done2.set(true);

                                    synchronized (lock2) {
                                        lock2.notify();
                                    }
                                }
                            };

                            // Called on this thread, not through the handler. The loop below waits
                            // in one-second slices with no limit until the listener sets done2,
                            // and result2 becomes -1 only on a non-OK response.
                            billingClient.a(params, ackListener);

                            while (!done2.get()) {
                                synchronized (lock2) {
                                    try {
                                        lock2.wait(1000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }

                        return result2.a;
                    }
                }
            }
        }

        // Reached when neither list holds the token.
        lastMessage = "Purchase not found!";
        return -1;
    }

    /// <summary>
    /// Sends an Purchase Consumed request to the Google Play Store server.</summary>
    /// <param name="handler">Handler used to run code on the UI thread.</param>
    /// <param name="strPurchaseToken">Purchase token returned by purchase() or queryPurchases()</param>
    /// <returns>0 on success, -1 or -13 on error.</returns>
    public int consumePurchase(Handler handler, String strPurchaseToken) {

        if (!isSupportedVersion()) {
            lastMessage = unsupportedVersionMessage();
            return -1;
        }

        ConnectionState state = connectionState;
        if (state == ConnectionState.NOT_INITIALIZED) {
            lastMessage = "Billing not initialized.\r\nCall Initialize() first!";
            return -13;
        }
        if (state != ConnectionState.CONNECTED) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        if (!isConnected(handler)) {
            lastMessage = "Not connected to billing service!";
            return -13;
        }

        // Look in subscriptions first, then in in-app products
        for (int nType = 0; nType < 2; nType++) {

            final ValueHolder result = new ValueHolder(null);
            final ValueHolder purchasesResult = new ValueHolder(null);

            final AtomicBoolean done = new AtomicBoolean(false);
            final Object lock = new Object();

            CUtil.runOnHandler(true, handler, new PurchaseConsumeQueryTask(this, nType, result, purchasesResult, done, lock));

            synchronized (lock) {
                try {
                    lock.wait(20000);
                    if (!done.get()) {
                        throw new InterruptedException("Timeout");
                    }
                } catch (InterruptedException e) {
                    lastMessage = "Timeout waiting to retrieve purchase information from server!";
                    return -1;
                }
            }

            if (result.value == null) {
                lastMessage = "Unable to retrieve purchase information from server!";
                return -1;
            }
            if (((com.android.billingclient.api.d) result.value).c() != RESPONSE_OK) {
                lastMessage = "Unable to retrieve purchase information from server!";
                return -1;
            }

            List purchases = (List) purchasesResult.value;
            if (purchases != null && purchases.size() > 0) {
                for (Object o_purchase : purchases) {
                    kalpckrt.p2.i purchase = (kalpckrt.p2.i) o_purchase;
                    // Unlike acknowledgePurchase(), a match is sent for consumption whatever h()
                    // returns.
                    if (purchase.f().equals(strPurchaseToken)) {
                        // nType is copied into a final local so the listener can append the
                        // subscription hint when the match came from the first pass.
                        final int typeIndex = nType;

                        final kalpckrt.fb.s result2 = new kalpckrt.fb.s(0);

                        final kalpckrt.p2.d params = kalpckrt.p2.d.b()
                                .b(strPurchaseToken)
                                .a();

                        final AtomicBoolean done2 = new AtomicBoolean(false);
                        final Object lock2 = new Object();

                        final kalpckrt.p2.e consumeListener = new kalpckrt.p2.e() {
                            @Override
                            public void a(com.android.billingclient.api.d dr, String token) {
                                if (!(dr.c() == RESPONSE_OK)) {
                                    // The failure text joins a fixed line with the response code's
                                    // message, separated by CRLF, so the caller sees both.
                                    lastMessage = "Unable to send purchase consume to the server!" +
                                            "\r\n" + responseCodeMessage(dr.c());
                                    if (typeIndex == 0) {
                                        lastMessage += "\r\nSubscriptions cannot be consumed!";
                                    }
                                    result2.a = -1;
                                }

                                done2.set(true);

                                synchronized (lock2) {
                                    lock2.notify();
                                }
                            }
                        };

                        // Called on this thread. It then waits in one-second slices with no limit
                        // until the listener sets done2.
                        billingClient.b(params, consumeListener);

                        while (!done2.get()) {
                            synchronized (lock2) {
                                try {
                                    lock2.wait(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        return result2.a;
                    }
                }
            }
        }

        lastMessage = "Purchase not found!";
        return -1;
    }

    /// <summary>
    /// Closes the BillingManager. Call this when exiting your app.
    /// </summary>
    public void close() {
        // Skipped on old SDKs and when already closed. Nulling the reference makes a second
        // close() do nothing.
        if (isSupportedVersion() && billingClient != null) {
            billingClient.c();
            billingClient = null;
        }
    }
}
