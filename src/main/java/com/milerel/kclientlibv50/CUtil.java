/*
 * Static helpers: runOnHandler moves a task onto a Handler's thread and can block until it has
 * run, which the tests use to build screens on the main thread from their own. The others turn
 * ints, exceptions and Calendar fields into text, and sleep without throwing.
 */
package com.milerel.kclientlibv50;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Helpers shared by the library's classes.
 */
public class CUtil {
    public static String intToString(int value) {
        return Integer.toString(value);
    }

    /**
     * Runs the task on the handler's thread. With bWait the call returns only once the task has
     * run. On the handler's own thread the task runs at once.
     */
    public static void runOnHandler(boolean bWait, Handler handler, final kalpckrt.fb.z task) {
        // Posting and then waiting from the handler's own thread would block the thread that must
        // run the task, so it runs inline here, whatever bWait says.
        if (Looper.myLooper() == handler.getLooper()) {
            task.a();
            return;
        }
        final CountDownLatch finished = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.a();
                } finally {
                    // Counting down in finally releases the waiter even when the task throws,
                    // though the exception stays on the handler's thread.
                    finished.countDown();
                }
            }
        });
        // An interrupt restarts the wait and is not restored. With bWait false the call returns
        // right after posting.
        while (bWait) {
            try {
                finished.await();
                return;
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    public static String getExceptionMessage(Exception ex) {
        String message = ex.getMessage();
        // A NullPointerException built without a message gives java.lang.NullPointerException.
        if (message == null || message.isEmpty()) {
            return ex.getClass().getName();
        }
        return message;
    }

    public static void sleep(int nMillis) {
        try {
            Thread.sleep(nMillis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Formats as yyyy-MM-dd HH:mm, followed by :ss when bSeconds is set.
     */
    public static String formatDateTime(Calendar c, boolean bSeconds) {
        // Calendar.MONTH counts from 0, so January prints as 01. Locale.ROOT keeps ASCII digits
        // under any default locale.
        String text = String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
        if (bSeconds) {
            text += String.format(Locale.ROOT, ":%02d", c.get(Calendar.SECOND));
        }
        return text;
    }
}
