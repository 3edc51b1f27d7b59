package com.milerel.kclientlibv50;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Base class of an app's screens. BillingManager.purchase() runs its billing flow on this screen.
 */
public class CMyFormDlg extends Activity {
    /**
     * Runs code on the screen's UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a billing flow launched from this screen waits for its outcome.
     */
    public boolean billingFlowActive;
    /**
     * Set once a billing flow has been launched from this screen.
     */
    public boolean billingFlowLaunched;
}
