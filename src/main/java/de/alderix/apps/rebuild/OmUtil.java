/*
 * Static helpers shared by the app's activities and tab fragments. They normalize and compare
 * URLs, read and write WebView cookies through CookieManager under a dot-prefixed host, pull store
 * codes out of URLs and cookies, and resolve each tab's default URL, store code and title, filling
 * the $store_code$ placeholder last. Other helpers send local broadcasts to the tabs, start
 * external views and settings screens, and push stored notifications into a tab's WebView as
 * JavaScript calls. Several paths read MainActivity.getMainActivity(), and the OAuth parameter
 * string and the NotificationViewModel are cached in static fields.
 */
package de.alderix.apps.rebuild;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OmUtil {
    private final static String TAG = OmUtil.class.getName();
    private final static boolean LOG = false;

    /**
     * Process-wide and empty at start; setGoogleOauthParams replaces it and getGoogleOauthParams
     * returns the last value set.
     */
    private static String googleOauthParams = "";
    private static NotificationViewModel notificationViewModel;

    public static String getGoogleOauthParams() {
        return googleOauthParams;
    }

    public static void setGoogleOauthParams(String encryptParams) {
        OmUtil.googleOauthParams = encryptParams;
    }

    /**
     * Compares each running task's base activity class name with ActivityName and stops at the
     * first match, so an activity that sits above a different base activity in its task is not
     * found.
     */
    protected static boolean isActivityStarted(String ActivityName, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for(ActivityManager.RunningTaskInfo info : list) {
            if(info.baseActivity.getClassName().equals(ActivityName)) {
                return true;
            }
        }
        return false;
    }

    protected static String sanitizeTargetUrl(String targetUrl) {
        if (! targetUrl.startsWith("https://") && ! targetUrl.startsWith("http://") && ! targetUrl.startsWith("file:///")) {
            if (! targetUrl.startsWith("www.")) {
                targetUrl = "www." + targetUrl;
            }
            targetUrl = "https://" + targetUrl;
        }
        return targetUrl;
    }

    // example: "OrderMatic-Reloaded/1.7.1 (Build: 1731510166; Device: Samsung Galaxy S4 (GT-I9505)\, API 18)"
    @SuppressWarnings("unused")
    public static String getCustomUserAgent(String userAgent) {
        String customUserAgent = " " +  userAgent + "/" + BuildConfig.VERSION_NAME + " (Build: " + BuildConfig.VERSION_CODE + "; Device: " + Build.MANUFACTURER + "  (" + Build.PRODUCT + ")\\, API " + Build.VERSION.SDK_INT + ")";
        Log.d(TAG, "Setting custom userAgent to use for requests: " + customUserAgent);
        return customUserAgent;
    }

    /**
     * A plain substring test against each filter entry, not a prefix or host match; an empty list
     * gives false, while an empty entry matches every URL.
     */
    public static boolean urlMatches(String targetUrl, List<String> urlFilter) {
        for (String filteredUrl : urlFilter) {
            if (targetUrl.contains(filteredUrl)) {
                return true;
            }
        }
        return false;
    }

    public static boolean urlsAreEqual(String url1, String url2) {
        url1 = trimTrailingSlashes(url1);
        url2 = trimTrailingSlashes(url2);
        return OmUtil.trimTrailingSlashes(url1).equals(OmUtil.trimTrailingSlashes(url2));
    }

    /**
     * Recursive, removing one trailing slash per call until none is left; null, "/" and "///" all
     * give "".
     */
    private static String trimTrailingSlashes(String source) {

        if (source == null) {
            return "";
        }

        // If the last character is a slash
        if (source.endsWith("/")) {
            // Get everything up to the last character
            int last = source.length() - 1;

            if (last < 0) {
                return "";
            }
            // Trim the rest of the string again
            source = trimTrailingSlashes(source.substring(0, last));
        }
        return source;
    }

    /**
     * Takes the text after the first "store=" up to the next semicolon, so "a=1; store=abc; b=2"
     * gives "abc". With no "store=", or with it at the very end, split leaves a single piece,
     * index 1 throws and the result stays ""; null also gives "".
     */
    private static String extractStoreCodeFromCookie(String cookie){
        String store = "";

        if (cookie != null) {
            try {
                store = cookie.split("store=")[1].split(";")[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.d("extractStoreCode()", "No store code has been set yet!");
            }

        }
        return store;
    }

    /**
     * Begins with a space so it can be appended to an existing agent string, as the Sentry
     * transport factory does; the backslash before the comma is part of the output.
     */
    public static String getCustomUserAgent(Context context) {
        String customUserAgent = " " +  context.getResources().getString(R.string.webview_user_agent) + "/" + BuildConfig.VERSION_NAME + " (Build: " + BuildConfig.VERSION_CODE + "; Device: " + Build.MANUFACTURER + "  (" + Build.PRODUCT + ")\\, API " + Build.VERSION.SDK_INT + ")";
        Log.d(TAG, "Setting custom userAgent to use for requests: " + customUserAgent);
        return customUserAgent;
    }

    public static String extractStoreCodeFromUrl(String targetUrl) {
        String storeCode = null;
        try {
            storeCode = targetUrl.split("\\.de/")[1].split("/")[0];
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
        return storeCode;
    }

    /**
     * Reads cookies for the URL's host with a leading dot added, splits on "; " and then at the
     * first "=", so values may contain "=" and a bare name maps to ""; a repeated name keeps its
     * last value. The URL must have a host, since a null from getHost() would fail on startsWith.
     */
    public static Map<String, String> getCurrentCookies(String targetUrl) {
        String webDomain = Uri.parse(targetUrl).getHost();
        if (! webDomain.startsWith(".")) {
            webDomain = "." + webDomain;
        }
        Map<String, String> cookies = new HashMap<>();

        Log.d(TAG, "Get current cookies as list for domain " + webDomain);

        final CookieManager cookieManager = CookieManager.getInstance();

        final String cookieString = cookieManager.getCookie(webDomain);
        if (cookieString != null){
            String[] cookieArray = cookieString.split("; ");
            for (String thisCookie : cookieArray) {
                String[] parts = thisCookie.split("=", 2);
                cookies.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return cookies;
    }

    /**
     * Writes each entry as its own name=value cookie on the dot-prefixed host; an empty map writes
     * nothing.
     */
    public static void addCookies(String targetUrl, Map<String, String> cookies) {
        if (android.webkit.CookieManager.getInstance() != null){
            String webDomain = Uri.parse(targetUrl).getHost();
            if (!webDomain.startsWith(".")){
                webDomain = "." + webDomain;
            }
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                CookieManager.getInstance().setCookie(webDomain,cookie.getKey() + "=" + cookie.getValue());
            }
        }
    }

    /**
     * The current cookies are searched only to choose a log message: found or not, the same
     * name=value cookie is written on the dot-prefixed host.
     */
    public static void replaceOrSetCookie(String targetUrl, String cookieName, String cookieValue){
        Log.d(TAG, "Wants to replace cookie " + cookieName + " with value " + cookieValue);
        Boolean cookieFound = false;
        String webDomain = Uri.parse(targetUrl).getHost();
        if (!webDomain.startsWith(".")){
            webDomain = "." + webDomain;
        }

        if(CookieManager.getInstance() != null){
            String cookies = CookieManager.getInstance().getCookie(webDomain);
            if (cookies != null){
                String[] cookiearr = cookies.split("; ");
                cookiecheck:
                for (String cookie: cookiearr){
                    String[] nameAndValue = cookie.split("=", 2);
                    if (Objects.equals(nameAndValue[0], cookieName)){
                        cookieFound = true;
                        Log.d(TAG, "Fixing " + cookieName + " from " + nameAndValue[1] + " to " + cookieValue);
                        CookieManager.getInstance().setCookie(webDomain,cookieName +  "=" + cookieValue);
                        break cookiecheck;
                    }
                }
            }
            if (!cookieFound){
                Log.d(TAG, "Didnt find cookie " + cookieName + " setting value " + cookieValue);
                CookieManager.getInstance().setCookie(webDomain,cookieName + "=" + cookieValue);
            }
        }
    }

    /**
     * Unlike the other cookie helpers, this queries CookieManager with the URL as given, not with
     * a dot-prefixed host; a null URL gives "".
     */
    public static String getStoreCodeFromCookie(String targetUrl){
        String storecode = null;
        if (targetUrl == null) { return "";}

        if (CookieManager.getInstance() != null){
            storecode = extractStoreCodeFromCookie(CookieManager.getInstance().getCookie(targetUrl));
        } else {
            storecode = "";
        }
        return storecode;
    }

    /**
     * Chooses a resource URL pattern per tab and then substitutes the store code. The order tab
     * uses MainActivity's intentUrl when the activity was started by an intent, the message hub
     * and voucher tabs show the push-permission page while push notifications are off, and unknown
     * ids give "".
     */
    public static String getDefaultUrlForTab(int tabId, String newStoreCode, Context context) {
        String url;

        // static urls with $store_code$ placeholder
        MainActivity mainActivity = MainActivity.getMainActivity();
        switch (tabId) {
            case OmConstants.ORDER_TAB : {
                if (mainActivity == null || !mainActivity.startedByIntent) {
                    url = context.getResources().getString(R.string.tab_0_url_profile_pattern);
                } else {
                    // use url from intent if applicable
                    url = mainActivity.intentUrl;
                }
                break;
            }
            case OmConstants.PROFILE_TAB : {
                url = context.getResources().getString(R.string.tab_1_url_profile_pattern);
                break;
            }
            case OmConstants.MESSAGE_HUB_TAB : {
                if (mainActivity != null && !mainActivity.arePushNotificationsEnabled()){
                    url = context.getResources().getString(R.string.webview_url_pushbutton);
                } else {
                    url = context.getResources().getString(R.string.tab_2_url_profile_pattern);
                }

                break;
            }
            case OmConstants.VOUCHER_TAB : {
                String newStoreCodeIfExists;
                // Store code precedence for vouchers is the tab manager's current code, then the
                // argument, then the store cookie of the order tab's current URL; if all are
                // empty, the backup pattern is used.
                if (TextUtils.isEmpty(MainActivity.getMainActivity().tabManager.getCurrentStoreCode())) {
                    newStoreCodeIfExists = newStoreCode;
                } else {
                    newStoreCodeIfExists = MainActivity.getMainActivity().tabManager.getCurrentStoreCode();
                }

                if (TextUtils.isEmpty(newStoreCodeIfExists)) {
                    newStoreCodeIfExists = getStoreCodeFromCookie(MainActivity.getMainActivity().tabManager.getCurrentUrlInOrderTab());
                }

                if (mainActivity != null && !mainActivity.arePushNotificationsEnabled()) {
                    url = context.getResources().getString(R.string.webview_url_pushbutton);
                } else if (TextUtils.isEmpty(newStoreCodeIfExists)) {
                    url = context.getResources().getString(R.string.tab_3_url_gutscheine_backup_pattern);
                } else {
                    url = context.getResources().getString(R.string.tab_3_url_gutscheine_pattern);
                    // Overwrites the argument so the final substitution uses the resolved code;
                    // for example, a current code abc with an argument xyz yields a voucher URL
                    // containing abc.
                    newStoreCode = newStoreCodeIfExists;
                }
                break;
            }
            default:
                url = "";
        }

        return replaceStoreCodeInUrl(url, newStoreCode);
    }
    public static String replaceStoreCodeInUrl(String url, String newStoreCode) {
        return url.replace("$store_code$", newStoreCode);
    }
    /**
     * The order tab and any other non-negative id keep currentStoreCode, and any other negative id
     * such as -1 gives "". The profile tab falls back to the default_store_code resource when the
     * code is empty.
     */
    protected static String getDefaultStoreCodeForTab(int tabId, String currentStoreCode, Context context) {
        String newStoreCode;

        switch (tabId) {
            case OmConstants.ORDER_TAB : {
                newStoreCode = currentStoreCode;
                break;
            }
            case OmConstants.PROFILE_TAB : {
                // offer default store code
                if (currentStoreCode.equals("")){
                    newStoreCode = context.getResources().getString(R.string.default_store_code);
                } else {
                    newStoreCode = currentStoreCode;
                }
                break;
            }
            default : {
                // no store code for negative tab ids, other tabs keep the current one
                newStoreCode = tabId < 0 ? "" : currentStoreCode;
                break;
            }
        }

        return newStoreCode;
    }

    /**
     * Indexes the tab_titles array with tabId; an out-of-range or negative id throws an
     * IndexOutOfBoundsException subclass, which is caught and turned into "".
     */
    protected static String getDefaultTitleForTab(int tabId, Context context) {
        List<String> tabTitles = Arrays.asList(context.getResources().getStringArray(R.array.tab_titles));
        String title;
        try {
            title = tabTitles.get(tabId);
        } catch (IndexOutOfBoundsException e) {
            Log.d("getDefaultTitleForTab", "No entry for tabId=" + tabId + "found!");
            title = "";
        }
        return title;
    }

    /**
     * The result is in nanoseconds, because the difference is taken against System.nanoTime().
     */
    public static long getTimeSinceStartup() {
        return System.nanoTime() - OmConstants.STARTUP_TIME_NANO;
    }

    /**
     * The toast is shown before restyling; when getView() is null, is not a TextView, or holds no
     * android.R.id.message child, the toast keeps its default look.
     */
    protected static void showToast(Context context, int toastMessageResId) {
        Toast toast = Toast.makeText(context, toastMessageResId, Toast.LENGTH_SHORT);
        toast.show();

        TextView toastView;
        try {
            toastView = (TextView) toast.getView();
        } catch (ClassCastException ex) {
            return;
        }
        if (toastView == null) {
            return;
        }
        TextView toastMessage = toastView.findViewById(android.R.id.message);
        if (toastMessage == null) {
            return;
        }
        toastMessage.setTextColor(Color.BLACK);
        toastMessage.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The tab id and the tab-change flag are passed as strings, e.g. Boolean.toString(true) gives
     * "true"; the broadcast stays inside this app's process.
     */
    protected static void sendUrlLoadingIntent(String targetUrl, String targetTabId, String tabChangeIsIntended, MainActivity mainActivity) {
        // broadcast the set url to be used by tabFragments in order to update text field
        Intent makeUrlIntent = new Intent(LocalIntentMessages.WEBVIEW_URL_REDIRECTION);
        makeUrlIntent.putExtra(OmConstants.TARGET_URL, targetUrl);
        makeUrlIntent.putExtra(OmConstants.TARGET_TAB_ID, targetTabId);
        makeUrlIntent.putExtra(OmConstants.TAB_CHANGE_IS_INTENDED, tabChangeIsIntended);

        // broadcast the intent
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(makeUrlIntent);
    }

    /**
     * Sanitizes the URL first, then starts it only if some activity resolves ACTION_VIEW for it;
     * otherwise nothing happens.
     */
    public static void sendExternUrlLoadingIntent(String targetUrl, MainActivity mainActivity) {
        Intent externUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sanitizeTargetUrl(targetUrl)));
        externUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(externUrlIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(externUrlIntent);
        }

    }

    /**
     * Carries the same three extras as the URL loading broadcast, with an empty URL, the order tab
     * and a tab change requested.
     */
    protected static void sendVoucherLoadingIntent(MainActivity mainActivity) {
        // ask the tabs to reload the voucher url
        Intent voucherIntent = new Intent(LocalIntentMessages.WEBVIEW_LOAD_VOUCHER_URL);

        // add dummy parameters
        voucherIntent.putExtra(OmConstants.TARGET_URL, "");
        voucherIntent.putExtra(OmConstants.TARGET_TAB_ID, Integer.toString(OmConstants.ORDER_TAB));
        voucherIntent.putExtra(OmConstants.TAB_CHANGE_IS_INTENDED, Boolean.toString(true));

        // broadcast the intent
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(voucherIntent);
    }

    /**
     * Tries the marketurl_prefix URI first and falls back to the playurl_prefix URI only when no
     * activity can handle the first one.
     */
    protected static void sendRatingLoadingIntent(MainActivity mainActivity) {
        Uri uri;
        String packageName = mainActivity.getPackageName();

        try {
            uri = Uri.parse(mainActivity.getString(R.string.marketurl_prefix) + packageName);
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            uri = Uri.parse(mainActivity.getString(R.string.playurl_prefix) + packageName);
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Sets the package under both extra names the settings screen may read, plus the uid; the
     * result returns to mainActivity with VOUCHER_PERMISSION_REQUEST_CODE.
     */
    protected static void sendPushPermissionRequestIntent(MainActivity mainActivity) {
        // open the app notification settings to let the user grant push notifications
        Intent pushPermissionRequestIntent = new Intent();
        pushPermissionRequestIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        pushPermissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pushPermissionRequestIntent.putExtra("app_package", mainActivity.getPackageName());
        pushPermissionRequestIntent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
        pushPermissionRequestIntent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
        mainActivity.startActivityForResult(pushPermissionRequestIntent, OmConstants.VOUCHER_PERMISSION_REQUEST_CODE);
    }

    /**
     * Button 0 opens the store rating, button 1 opens webview_url_rate externally, and button 3
     * resets the order success count; any other id does nothing.
     */
    protected static void fireFeedbackAction(int feedbackButtonId, MainActivity mainActivity) {
        switch (feedbackButtonId) {
            case R.id.feedbackButton0 : {
                OmUtil.sendRatingLoadingIntent(mainActivity);
                break;
            }
            case R.id.feedbackButton1 : {
                OmUtil.sendExternUrlLoadingIntent(mainActivity.getString(R.string.webview_url_rate), mainActivity);
                break;
            }

            case R.id.feedbackButton3 : {
                mainActivity.tabManager.resetOrderSuccessCount();
                break;
            }
        }
    }

    /**
     * The overloads chain down to this one: the no-argument form reads the saved user mail, the
     * mail form adds the tab manager's current store code, and this form adds the
     * customer_shortcode resource before calling MercuryClient.
     */
    protected static void sendMercuryRequest(String mail, String currentStoreCode, MainActivity mainActivity) {
        MercuryClient.RegisterOrUpdate(mail, mainActivity.getResources().getString(R.string.customer_shortcode), currentStoreCode, mainActivity.getApplicationContext(), mainActivity.tabManager);
    }

    protected static void sendMercuryRequest(String mail, MainActivity mainActivity) {
        sendMercuryRequest(mail, mainActivity.tabManager.getCurrentStoreCode(), mainActivity);
    }

    protected static void sendMercuryRequest(MainActivity mainActivity) {
        // read the stored user from shared preferences
        SharedPreferences preferences = mainActivity.getPreferences(android.content.Context.MODE_PRIVATE);
        // A missing user entry yields "" rather than null; getPreferences reads the activity's own
        // private preference file.
        String mail = preferences.getString(OmConstants.USER, "");
        sendMercuryRequest(mail, mainActivity);
    }

    /**
     * Rebuilds a tab's notification list in its WebView. It returns early, without touching the
     * page, when the adapter, the fragment or the list is null, or when the list is empty.
     * Otherwise it queues clearNotifications() and then one addNotification call per kept entry.
     * runOnUiThread either runs at once or posts in call order, so the clear always precedes the
     * additions.
     */
    public static void addNotificationsToTab(int tabId, OmViewPagerAdapter adapter, List<Notification> notifications) {
        try {
            Objects.requireNonNull(adapter);
            Objects.requireNonNull(adapter.getItem(tabId));
            Objects.requireNonNull(notifications);
        } catch (NullPointerException e) {
            return;
        }

        if (notifications.isEmpty()) {
            return;
        }

        OmWebViewFragment fragment = adapter.getItem(tabId);
        if (fragment == null) {
            return;
        }

        MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadNewUrlToWebView("javascript:clearNotifications()");
                    }
                });

        // If the view model cannot be obtained, the method stops here after the clear was already
        // queued, so the tab is left empty.
        if (notificationViewModel == null) {
            notificationViewModel = getNotificationViewModel();
            try {
                Objects.requireNonNull(notificationViewModel);
            } catch (NullPointerException e) {
                return;
            }
        }

        boolean dottedTab = false;
        for (final Notification finalNotification: notifications) {
            // visible_until and receivedOn are in seconds and are scaled by 1000 to compare with
            // the clock in milliseconds; an entry that is still visible is added regardless of its
            // age.
            if (finalNotification.visible_until * 1000L > Calendar.getInstance().getTimeInMillis()) {
                MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON goes through escapeForJsString before it is placed inside the
                        // single-quoted JavaScript argument.
                        fragment.loadNewUrlToWebView("javascript:addNotification('" + OmWebViewJsInterface.escapeForJsString(finalNotification.toJson()) + "')");
                    }
                });
            } else {
                // notifications older than 30 days are no longer new
                if (finalNotification.isNew
                        && (finalNotification.receivedOn + 30 * 24 * 60 * 60L) * 1000L < Calendar.getInstance().getTimeInMillis()) {
                    // The 30-day window is 30 * 24 * 60 * 60 = 2,592,000 seconds; a new entry
                    // received 31 days ago is marked not new and written back through the view
                    // model.
                    finalNotification.isNew = false;
                    Log.d(TAG, "updateing pn " + finalNotification.id);
                    notificationViewModel.update(finalNotification);
                }
                // Expired entries are still shown while they were received within the last 30
                // days; one received exactly 30 days ago fails both tests and is neither updated
                // nor added.
                if ((finalNotification.receivedOn + 30 * 24 * 60 * 60L) * 1000L > Calendar.getInstance().getTimeInMillis()) {
                    Log.d("NotificationDatabase", "Adding Message...");

                    dottedTab = dottedTab || (finalNotification.isNew && !finalNotification.used);

                    // Serialize and do WebView calls
                    MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.loadNewUrlToWebView("javascript:addNotification('" + OmWebViewJsInterface.escapeForJsString(finalNotification.toJson()) + "')");

                        }
                    });
                }

            }
        }
        // Runs once after the loop, even when no entry was added.
        notificationViewModel.updateQueuedNotifications();
        Log.d("NotificationDatabase", "addNotificationsToTab: all done!");
    }
    /**
     * Scopes the view model to the current MainActivity; any failure returns null and leaves the
     * cache empty, so the next call tries again.
     */
    private static NotificationViewModel getNotificationViewModel() {
        if (notificationViewModel == null) {
            try {
                notificationViewModel = new ViewModelProvider(MainActivity.getMainActivity()).get(NotificationViewModel.class);
            } catch (Exception e) {
                return null;
            }
        }
        return notificationViewModel;
    }

    protected static String removeLeadingSlashes(String url) {
        int i;
        for (i = 0; i < url.length(); i++) {
            if (url.charAt(i) != '/') {
                break;
            }
        }

        return "https://" + url.substring(i);
    }
}
