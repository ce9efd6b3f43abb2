/*
 * Holds string constants that serve as intent message names, each built by joining the application
 * id and a suffix; the class has no methods or mutable state.
 */
package de.alderix.apps.rebuild;

public class LocalIntentMessages {
    private static final boolean LOG = false;
    private static final String TAG = LocalIntentMessages.class.getCanonicalName();

    /**
     * The constants are fixed at compile time, so WEBVIEW_OFFLINE becomes
     * "de.alderix.callapizza.WEBVIEW_OFFLINE".
     */
    public static final String WEBVIEW_OFFLINE = BuildConfig.APPLICATION_ID + ".WEBVIEW_OFFLINE";
    public static final String WEBVIEW_LOAD_VOUCHER_URL = BuildConfig.APPLICATION_ID + ".WEBVIEW_LOAD_VOUCHER_URL";
    public static final String WEBVIEW_STORECODE_UPDATED = BuildConfig.APPLICATION_ID + ".WEBVIEW_STORECODE_UPDATED";
    public static final String WEBVIEW_STORECODE_INITIALIZED = BuildConfig.APPLICATION_ID + ".WEBVIEW_STORECODE_INITIALIZED";
    public static final String WEBVIEW_URL_REDIRECTION = BuildConfig.APPLICATION_ID + ".WEBVIEW_URL_REDIRECTION";
}
