/*
 * Holds app-wide constants: tab positions, SharedPreferences keys, Intent extra names, request
 * codes, feature switches and the data keys of incoming push messages. STARTUP_TIME_NANO is the
 * only value computed at run time.
 */
package de.alderix.apps.rebuild;

/**
 * Placeholder for internal constants. Everything not intended to change without rebuilds should be listed here.
 */
public final class OmConstants {
    /**
     * Set when this class is first initialized, so it marks the first use of OmConstants rather
     * than process start; nanoTime is only meaningful as a difference.
     */
    public static final long STARTUP_TIME_NANO = System.nanoTime();
    //tab id's
    public static final int ORDER_TAB = 0;
    public static final int PROFILE_TAB = 1;
    public static final int MESSAGE_HUB_TAB = 2;
    public static final int VOUCHER_TAB = 3;

    //values for saving login
    public static final String NEVER_SAVE_PASSWORD = "NeverSavePassword";
    /**
     * OmDialogs stores these two keys as plain strings in MainActivity's private preferences when
     * the user agrees to save a login.
     */
    public static final String USER = "User";
    public static final String PASS = "Pass";

    public static final String ORDER_SUCCESS_COUNT = "OrderSuccessCount";

    //for tab navigation
    public final static String TAB_CHANGE_IS_INTENDED = "tabChangeIsIntended";
    public final static String TARGET_TAB_ID = "targetTabId";
    public final static String TARGET_URL = "targetUrl";

    //magic numbers
    public final static int TAB_RESELECTION_COUNTER_TIMEOUT = 300;
    public final static int ACTIVITY_CLOSING_DELAY = 1000;

    //Feature option
    public final static boolean GLOBAL_HISTORY = true;
    public static final boolean GO_BACK_WA_STYLE = false;
    // OS magic numbers
    public final static int MAX_HISTORY_SIZE = 50;
    public final static int FILECHOOSER_RESULTCODE = 1;
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public static final String STORE_CODE = "StoreCode";

    public static final int VOUCHER_PERMISSION_REQUEST_CODE = 42;

    //keys for push:
    public static final String PUSH_KEY_TITLE = "title";
    public static final String PUSH_KEY_BODY = "body";

    /**
     * Data-map keys read in OmFirebaseMessagingService; the target and browser URL keys also serve
     * as extra names on the Intent sent to OmPushReceiverActivity.
     */
    public static final String PUSH_KEY_TARGET_URL = "targeturl";
    public static final String PUSH_KEY_IMAGE_URL = "base64image";
    public static final String PUSH_KEY_BROWSER_URL = "browserurl";
    public static final String PUSH_KEY_VISIBLE_UNTIL = "visible_until";
    /**
     * A push carrying this key is stored in the database, and its value must parse as a long.
     */
    public static final String PUSH_KEY_NOTIFICATION_ID = "id";
    public static final String ACCESS_FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
}
