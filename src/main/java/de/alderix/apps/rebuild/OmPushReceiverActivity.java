/*
 * Receives a push notification's open intent, copies its target and browser URLs into static
 * fields, brings MainActivity up and finishes at once. The URLs are dispatched later by
 * consumeLastUrl, either 1000 ms after onCreate when MainActivity was already running, or 500 ms
 * after setMainActivity registers an instance while a URL is pending; each dispatch clears both
 * fields.
 */
package de.alderix.apps.rebuild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class OmPushReceiverActivity extends Activity {

    /**
     * The instance that receives the loading intents; consumeLastUrl reads it when its delayed
     * task runs, not when that task is scheduled.
     */
    private static MainActivity mainActivity;
    public static void setMainActivity(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
        Log.d("MESSAGE", "(setMainActivity)");

        // consume the last url, which has previously been stored by the push receiver
        if (isLastUrlSet()) {
            consumeLastUrl(500);
        }
    }

    /**
     * Static so the URLs outlive this activity after finish(); a later push overwrites any URL
     * that was not yet consumed.
     */
    private static String targetUrl;
    private static String browserUrl;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.d("OmPushReceiver", "(created)");

        storeLastUrls(getIntent());

        // detect if MainActivity is started; signum "-1"=not started, "0"=foreground, "1"=background
        int mainActivityStatus = !OmUtil.isActivityStarted(MainActivity.class.getCanonicalName(), this) ? -1
                                : !MainActivity.isActivityVisible() ? 1 : 0;

        Log.d("OmPushReceiver", "Detected MainActivity status: " + (mainActivityStatus==-1 ? "Inactive" : "Active " + (mainActivityStatus==0 ? "(foreground)" : "(background)")));

        // start the MainActivity
        final Intent mainIntent = new Intent(this, MainActivity.class);
        // Only an already running MainActivity is brought forward with REORDER_TO_FRONT; otherwise
        // the intent is sent without flags.
        if (mainActivityStatus != -1) {
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(mainIntent);
            }
        });

        // a bit of patience, until the main activity is fully loaded
        if (mainActivityStatus != -1) {
            // When MainActivity was not running, nothing is scheduled here and the URLs wait for
            // setMainActivity.
            consumeLastUrl(1000);
        }

        Log.d("OmPushReceiver", "(finished)");

        finish();
    }

    private static void consumeLastUrl(final int offsetInMs) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            public void run() {
                // Empty strings count as absent, and targetUrl wins over browserUrl, loading in
                // the order tab with a tab change requested.
                if (targetUrl != null && !targetUrl.equals("")) {
                    // load url in webview
                    OmUtil.sendUrlLoadingIntent(targetUrl, Integer.toString(OmConstants.ORDER_TAB), Boolean.toString(true), mainActivity);
                    Log.d("OmPushReceiver", "(sent intern url loading intent)");
                } else if (browserUrl != null && !browserUrl.equals("")) {
                    // load url with extern browser
                    OmUtil.sendExternUrlLoadingIntent(browserUrl, mainActivity);
                    Log.d("OmPushReceiver", "(sent extern url loading intent)");
                }

                deleteLastUrls();
            }
        }, offsetInMs);
    }

    /**
     * Also true for empty strings; consumeLastUrl then sends nothing and just clears them.
     */
    private static boolean isLastUrlSet() {
        return targetUrl != null || browserUrl != null;
    }

    private static void deleteLastUrls() {
        targetUrl = null;
        browserUrl = null;
    }

    private static void storeLastUrls(Intent receivedIntent) {
        targetUrl = receivedIntent.getStringExtra(OmConstants.PUSH_KEY_TARGET_URL);
        browserUrl = receivedIntent.getStringExtra(OmConstants.PUSH_KEY_BROWSER_URL);
    }
}
