package de.alderix.apps.rebuild;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the ViewPager, TabLayout and bottom navigation in step and records navigation in the
 * history. It also reacts to the webviews' local broadcasts and to connectivity changes. Tab
 * positions used here: 0 order, 1 profile, 2 message hub, 3 voucher.
 */
public class OmWebViewTabManager implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener {
    private static final String VOUCHERS_APP ="/gutscheine-app";
    private static final String VOUCHERS ="/gutscheine";

    /**
     * Static, so every instance shares it. It holds -1 until the constructor reads the pager's
     * current item.
     */
    public static int currentTabId = -1;
    private MainActivity mainActivity;
    /** This member is used for automatically navigating backwards and retrieving an appropriate url depending on the last accessed tab */
    public NavigationTransactionStack history;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private BottomNavigationView bottomNavigation;
    private OmViewPagerAdapter adapter;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager broadcastManager;
    private String currentStoreCode;
    /**
     * This flag indicates if the page selection listener should update the history on the next page change.
     * It is switched off when tabs are changed programmatically.
     */
    private boolean selectionListenerActive = true;
    private boolean isOnline = true;
    private boolean isSomeoneLoggedIn = false;
    private long lastTabReselectionTime = 0;
    private int reselectionCount = 0;
    private NotificationViewModel notificationViewModel;
    private static final boolean LOG = false;

    public static final String TAG = "de.alderix.apps.rebuild.OmWebViewTabManager";


    public OmWebViewTabManager(final MainActivity mainActivity, final ViewPager viewPager, TabLayout tabLayout, BottomNavigationView bottomNavigationView) {
        this.mainActivity = mainActivity;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.bottomNavigation = bottomNavigationView;
        history = new NavigationTransactionStack();
        adapter = new OmViewPagerAdapter(mainActivity.getSupportFragmentManager());
        this.viewPager.setAdapter(adapter);
        currentTabId = this.viewPager.getCurrentItem();

        // create receiver for the broadcasts of the webviews and for connectivity changes.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check the connectivity status. If connected, set the tabs online again.
                if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
                    if (NetworkUtil.isNetworkAvailable(mainActivity)) {
                        if (LOG) Log.d("ConnectivityChange!", "Network is available now!");
                        setTabsOnline();
                    }
                } else if (intent.getAction() != LocalIntentMessages.WEBVIEW_OFFLINE && NetworkUtil.isNetworkAvailable(mainActivity) && intent.getAction() != "noConnectivity") {
                    if (intent.getAction() == LocalIntentMessages.WEBVIEW_URL_REDIRECTION
                            || intent.getAction() == LocalIntentMessages.WEBVIEW_LOAD_VOUCHER_URL) {
                        handleIntentUrlRedirection(context, intent);
                    } else if (intent.getAction() == LocalIntentMessages.WEBVIEW_STORECODE_INITIALIZED) {
                        // the storecode has been captured. Save it in the tab manager and shared preferences.
                        String tempStoreCode = intent.getStringExtra(OmConstants.STORE_CODE);
                        // A null or unchanged store code is ignored, so preferences are written
                        // only on a real change.
                        if (tempStoreCode != null && !tempStoreCode.equals(currentStoreCode)) {
                            currentStoreCode = tempStoreCode;
                            storeInitialStoreCode();
                        }

                    } else if (intent.getAction() == LocalIntentMessages.WEBVIEW_STORECODE_UPDATED) {
                        // pass the tab that sent the broadcast to the history for an auto reload
                        int targetTabId = Integer.parseInt(intent.getStringExtra(OmConstants.TARGET_TAB_ID));
                        history.autoReload(targetTabId);
                    }
                } else {
                    if (LOG) Log.d("ConnectivityChange!", "... but network is disabled...");
                    setTabsOffline();
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(LocalIntentMessages.WEBVIEW_URL_REDIRECTION);
        filter.addAction(LocalIntentMessages.WEBVIEW_OFFLINE);
        filter.addAction(LocalIntentMessages.WEBVIEW_STORECODE_INITIALIZED);
        filter.addAction(LocalIntentMessages.WEBVIEW_STORECODE_UPDATED);
        filter.addAction(LocalIntentMessages.WEBVIEW_LOAD_VOUCHER_URL);

        broadcastManager = LocalBroadcastManager.getInstance(mainActivity);
        broadcastManager.registerReceiver(broadcastReceiver, filter);

        // The same receiver is registered twice, locally and with the activity.
        // unregisterBroadcastReceivers() must remove both.
        mainActivity.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        this.viewPager.addOnPageChangeListener(this);
        lastTabReselectionTime = System.currentTimeMillis();
    }

    @Override
    public void onPageSelected(int tabId) {
        // Tab changes count as taps toward the debug dialog, just like reselecting a tab.
        if (currentTabId != tabId) {
            // Count the tab change for opening the debug overview dialog
            onTabReselected(null);
        }

        // The selection listener is disabled when tabs are changed programmatically,
        // in that case the history must not be updated for this page change.
        if (selectionListenerActive) {
            // The tab being left is recorded before currentTabId is updated. Swapping these lines
            // would record the new tab instead.
            history.tabChanged(currentTabId);
            currentTabId = tabId;
            history.optimizeTransactionHistory(tabId);
        } else {
            // One programmatic change suppresses exactly one history update, and the flag is
            // re-armed here. In that case currentTabId is not updated here; the callers set it
            // themselves.
            selectionListenerActive = true;
        }

        Log.d(" Changed Tab", "tabId " + tabId + "(selectionListenerActive == " + selectionListenerActive + "; currentStoreCode: " + currentStoreCode);

        // Validate Storecode in current tab, if not messages tab.
        if (currentTabId != OmConstants.MESSAGE_HUB_TAB) {
            OmWebViewFragment fragment = adapter.getItem(currentTabId);
            fragment.validateStoreCode(currentStoreCode, true);
        }

        hideKeyboard();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Changes the tab while the selection listener is switched off.
     */
    private void changeTabWithoutSelectionListener(int goBackTabId) {
        selectionListenerActive = false;
        viewPager.setCurrentItem(goBackTabId);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs 2 and 3 both show this page while push notifications are disabled. Otherwise they
        // load their default URL only if nothing is loaded yet.
        String noNotificationsUrl = mainActivity.getResources().getString(R.string.webview_url_pushbutton);
        // message hub
        if(tab.getPosition() == OmConstants.MESSAGE_HUB_TAB){
            if(!mainActivity.arePushNotificationsEnabled()){
                adapter.getItem(tab.getPosition()).loadNewUrlToWebView(noNotificationsUrl);
            } else {
                adapter.getItem(tab.getPosition()).loadUrlToWebViewIfNotLoaded(OmUtil.getDefaultUrlForTab(tab.getPosition(), currentStoreCode, mainActivity));
            }
        }
        // voucher
        if(tab.getPosition() == OmConstants.VOUCHER_TAB){
            if(!mainActivity.arePushNotificationsEnabled()){
                adapter.getItem(tab.getPosition()).loadNewUrlToWebView(noNotificationsUrl);
            } else {
                adapter.getItem(tab.getPosition()).loadUrlToWebViewIfNotLoaded(OmUtil.getDefaultUrlForTab(tab.getPosition(), currentStoreCode, mainActivity));

            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        /* is not being used */
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (mainActivity.isDebugModeEnabled()) {
            // show the debug overview dialog after three quick taps
            long now = System.currentTimeMillis();
            // Each tap must come within 300 ms of the previous one. Example: taps at 0, 250 and
            // 480 ms give counts 1, 2, 3 and open the dialog. A tap at 700 ms would restart at 1.
            if (now - lastTabReselectionTime > OmConstants.TAB_RESELECTION_COUNTER_TIMEOUT) {
                reselectionCount = 1;
            } else {
                ++reselectionCount;
            }
            lastTabReselectionTime = now;

            if (reselectionCount == 3) {
                OmDialogs.showDebugOverviewDialog(mainActivity);
                // After the dialog the count restarts at 0, so the next quick tap counts as the
                // first.
                reselectionCount = 0;
            }
        }
    }

    /**
     * Loads the default url into the given tab if it has not been loaded yet.
     */
    public void resumeTab(int tabToResume) {
        OmWebViewFragment webViewFragment = adapter.getItem(tabToResume);
        if (webViewFragment != null) {
            webViewFragment.loadUrlToWebViewIfNotLoaded(OmUtil.getDefaultUrlForTab(tabToResume,
                    currentStoreCode, mainActivity));
        }
    }

    /**
     * records an opened modal box of the current tab in the history.
     */
    public void modalBoxOpenedInHistory() {
        history.modalBoxOpened(currentTabId);
    }

    /**
     * hides the keyboard if it is shown
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = mainActivity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(mainActivity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * process the url in the received intent.
     */
    private void handleIntentUrlRedirection(Context context, Intent intent) {
        String targetUrl = intent.getStringExtra(OmConstants.TARGET_URL);
        // WhatsApp links open outside the app. The method returns before targetTabId is parsed, so
        // these intents need no tab extra.
        if (targetUrl.contains("://wa.me")) { //for sharing the link via WhatsApp
            Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            waIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(waIntent);
            return;
        }

        int targetTabId = Integer.parseInt(intent.getStringExtra(OmConstants.TARGET_TAB_ID));
        // Boolean.parseBoolean gives false for a missing extra and for anything other than "true",
        // ignoring case.
        boolean tabChangeIsIntended = Boolean.parseBoolean(intent.getStringExtra(OmConstants.TAB_CHANGE_IS_INTENDED));

        OmWebViewFragment targetWebViewFragment = adapter.getItem(targetTabId);
        // The previous URL comes from the tab named in the intent, read before the voucher branch
        // can retarget tab 3.
        String oldTargetTabUrl = targetWebViewFragment.getUrl();

        if (intent.getAction() == LocalIntentMessages.WEBVIEW_LOAD_VOUCHER_URL || isVoucherUrl(targetUrl)) {
            targetWebViewFragment = adapter.getItem(OmConstants.VOUCHER_TAB);
            targetTabId = OmConstants.VOUCHER_TAB;
            // The voucher target is tab 3's default URL plus a suffix. For example, ".../shop"
            // becomes ".../shop/gutscheine" with push enabled and ".../shop/gutscheine-app"
            // without.
            targetUrl = OmUtil.getDefaultUrlForTab(OmConstants.VOUCHER_TAB, currentStoreCode, mainActivity);
            if (!targetUrl.startsWith("file:///android_asset/")) {
                targetUrl += mainActivity.arePushNotificationsEnabled() ? VOUCHERS : VOUCHERS_APP;
            } else {
                // A local asset page gets no suffix.
                tabChangeIsIntended = true; // on local asset pages we want the tab to switch and show the page
            }
        }

        boolean urlsAreEqual = OmUtil.urlsAreEqual(oldTargetTabUrl, targetUrl);
        boolean isSameTabAsCurrent = currentTabId == targetTabId;

        // An open modal box in the current tab is closed first. This happens only when the
        // navigation affects that tab or leaves it.
        if (history.isModalBoxOpen() && (isSameTabAsCurrent || tabChangeIsIntended)) {
            adapter.getItem(currentTabId).goBack();
            mainActivity.showAppBar();
        }

        if (!urlsAreEqual) {
            //urls are different, so record the change in the history
            history.urlChanged(oldTargetTabUrl, currentTabId);
            targetUrl = OmUtil.sanitizeTargetUrl(targetUrl);
        }

        if (isSameTabAsCurrent == false && tabChangeIsIntended) {
            try {
                if (!urlsAreEqual) {
                    // The listener is silenced only when a URL change was already recorded.
                    // Otherwise the page change is recorded as an ordinary tab change.
                    selectionListenerActive = false;
                }
                viewPager.setCurrentItem(targetTabId);
                // This is set explicitly because the silenced listener does not update
                // currentTabId.
                currentTabId = targetTabId;

            } catch (NullPointerException e) {
                e.printStackTrace();
                //we just don't change the tab...
            }
        }

        // Loaded after the switch: selecting tab 2 or 3 loads its default URL, which would replace the target.
        if (!urlsAreEqual) {
            targetWebViewFragment.loadNewUrlToWebView(targetUrl);
        }

        // feedback dialog
        if (targetUrl.contains("checkout/onepage/success")) {
            incrementOrderSuccessCount();
            Log.d("OrderSuccess", "Increased counter!");
        }
        //Set isSomeoneLoggedin
        if (targetUrl.endsWith("/customer/account/index/")) {

            isSomeoneLoggedIn = true;
        }
    }

    /**
     * loads another URL in a given tab.
     *
     * @param tabId target tab.
     * @param url   url to be loaded in the webview of the target tab.
     */
    public void loadURLinTab(int tabId, String url) {
        adapter.getItem(tabId).loadNewUrlToWebView(url);
    }

    public void switchTabAndLoadURL(int tabId, String url) {
        OmWebViewFragment targetTabFragment = adapter.getItem(tabId);
        targetTabFragment.loadNewUrlToWebView(url);
        viewPager.setCurrentItem(tabId, true);
    }

    public void switchTab(int tabId) {
        viewPager.setCurrentItem(tabId, true);
    }

    /**
     * Add a tab with the default url.
     *
     * @param tabId            the id of the tab to add
     * @param jsInterface      the js interface.
     */
    public void addNewDefaultOmWebFragment(int tabId, OmWebViewJsInterface jsInterface) {
        String thisStoreCode = OmUtil.getDefaultStoreCodeForTab(tabId, currentStoreCode, mainActivity);

        OmWebViewFragment fragment = new OmWebViewFragment(OmUtil.getDefaultUrlForTab(tabId, thisStoreCode, mainActivity), thisStoreCode, tabId, jsInterface);
        adapter.addFragment(fragment, OmUtil.getDefaultTitleForTab(tabId, mainActivity));

        // set number of kept pages so they can be easily accessed without having to load them
        viewPager.setOffscreenPageLimit(Math.max(adapter.getCount() - 1, 1));
    }

    public void resetTab(int tabId) {
        Log.d("Reset Tab(tabId: " + tabId + ")", "Resetting tab...");

        String thisStoreCode = OmUtil.getDefaultStoreCodeForTab(tabId, currentStoreCode, mainActivity);
        OmWebViewFragment currentFragment = adapter.getItem(tabId);
        currentFragment.loadNewUrlToWebView(OmUtil.getDefaultUrlForTab(tabId, thisStoreCode, mainActivity));
    }

    public void reloadTab(int tabId) {
        Log.d("Reset Tab(tabId: " + tabId + ")", "Resetting tab...");
        OmWebViewFragment fragment = adapter.getItem(tabId);
        fragment.reload();
    }

    public void reloadAllTabs() {
        for (int i = 0; i < adapter.getCount(); i++) {
            reloadTab(i);
        }
    }

    public void reloadAllTabsWithInitialUrl(){
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        String storeCode = getCurrentStoreCode();
        for (int i = 0; i < adapter.getCount(); i++) {
            String defaultUrlForTab = OmUtil.getDefaultUrlForTab(i, OmUtil.getDefaultStoreCodeForTab(i, storeCode, context), context);
            OmWebViewFragment fragment = adapter.getItem(i);
            fragment.loadNewUrlToWebView(defaultUrlForTab);
        }
    }

    /**
     * display the progress circle.
     */
    public void displayLoadingAnimation() {
        adapter.getItem(currentTabId).displayLoadingAnimation();
    }

    /**
     * stop the progress circle
     */
    public void stopLoadingAnimation() {
        adapter.getItem(currentTabId).stopLoadingAnimation();
    }

    protected void unregisterBroadcastReceivers() {
        broadcastManager.unregisterReceiver(broadcastReceiver);
        mainActivity.unregisterReceiver(broadcastReceiver);
    }

    protected boolean isVoucherUrl(String targetUrl) {
        return targetUrl.endsWith(VOUCHERS) || targetUrl.endsWith(VOUCHERS_APP);
    }

    protected Activity getActivity() {
        return mainActivity;
    }

    protected String getCurrentUrl() {
        return adapter.getItem(currentTabId).getUrl();
    }

    protected String getCurrentUrlInOrderTab() {
        if (adapter == null) {
            return "";
        }

        OmWebViewFragment fragment = adapter.getItem(OmConstants.ORDER_TAB);
        if (fragment == null) {
            return "";
        }

        return fragment.getUrl();
    }

    protected void reloadCurrentPage() {
        adapter.getItem(currentTabId).reload();
    }

    /**
     * @return the current storeCode, indicating which store is maintaining the order and dialog in the app.
     */
    public String getCurrentStoreCode() {
        // The cookie fallback is not cached. The method returns "" when no store code is found,
        // never null.
        if (currentStoreCode == null) {
            //if not set, try to obtain the storecode via the cookie
            String storeCode = OmUtil.getStoreCodeFromCookie(adapter.getItem(OmConstants.ORDER_TAB).getUrl());
            if (!TextUtils.isEmpty(storeCode)) {
                return storeCode;
            }
            return "";
        }
        return currentStoreCode;
    }

    /**
     * get the initial storecode from the cookie or, if missing, from shared preferences.
     */
    public void loadInitialStoreCode() {
        // The cookie of tab 0's default URL, built with an empty store code, takes priority over
        // the saved preference. The cookie lookup must return non-null for equals() to work. The
        // result is "" when neither source has a value.
        currentStoreCode = OmUtil.getStoreCodeFromCookie(OmUtil.getDefaultUrlForTab(OmConstants.ORDER_TAB, "", mainActivity));
        if (currentStoreCode.equals("")) {
            currentStoreCode = mainActivity.getPreferences(Context.MODE_PRIVATE).getString(OmConstants.STORE_CODE, "");
        }
        Log.d("loadInitialStoreCode()", " '" + currentStoreCode + "'");
    }

    /**
     * store the current storecode in shared preferences.
     */
    public void storeInitialStoreCode() {
        SharedPreferences.Editor preferenceEdit = mainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        preferenceEdit.putString(OmConstants.STORE_CODE, currentStoreCode);
        // commit() writes synchronously on the calling thread.
        preferenceEdit.commit();
    }

    /**
     * set a new storecode (means switch another store).
     */
    public void overrideStoreCode(String newStoreCode) {
        if (TextUtils.isEmpty(newStoreCode)) return;
        // currentStoreCode must already be non-null, so loadInitialStoreCode() has to run first.
        if (currentStoreCode.equals(newStoreCode)) return;
        currentStoreCode = newStoreCode;
        storeInitialStoreCode();
        // The current tab only validates the new code, without the flag used on page changes. The
        // other tabs are reset below.
        if (currentTabId != OmConstants.MESSAGE_HUB_TAB) {
            OmWebViewFragment fragment = adapter.getItem(currentTabId);
            fragment.validateStoreCode(currentStoreCode, false);
        }
        // Load new store in the other tabs
        if (currentTabId == OmConstants.ORDER_TAB) {
            resetTab(OmConstants.VOUCHER_TAB);
            resetTab(OmConstants.PROFILE_TAB);
        } else if (currentTabId == OmConstants.VOUCHER_TAB) {
            resetTab(OmConstants.PROFILE_TAB);
        }

        Log.d("overrideStoreCode() ", currentStoreCode + " in tab " + currentTabId);
    }

    /**
     * increments order success count in the shared preferences.
     */
    public void incrementOrderSuccessCount() {
        SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        int successCount = preferences.getInt(OmConstants.ORDER_SUCCESS_COUNT, 0);
        // -1 means feedback is disabled for good, until resetOrderSuccessCount() writes 0 again.
        // Example: stored counts go 1, 2, then on the third success the dialog opens and -1 is
        // stored.
        if (successCount == -1) {
            // prohibit changing the value if feedback is disabled
            return;
        }
        successCount++;
        if (successCount == 3) {
            successCount = -1;
            OmDialogs.showFeedbackDialog(mainActivity);
        }
        SharedPreferences.Editor preferenceEdit = preferences.edit();
        preferenceEdit.putInt(OmConstants.ORDER_SUCCESS_COUNT, successCount);
        preferenceEdit.commit();
    }

    /**
     * reset the order success count in the shared preferences.
     */
    public void resetOrderSuccessCount() {
        SharedPreferences.Editor preferenceEdit = mainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        preferenceEdit.putInt(OmConstants.ORDER_SUCCESS_COUNT, 0);
        preferenceEdit.commit();
    }

    /**
     * change all current tabs to offline mode.
     */
    private void setTabsOffline() {
        if (!isOnline) return;
        final String errorUrl = mainActivity.getResources().getString(R.string.webview_url_offline);
        // isOnline ends false only if every tab's setOffline returned true, which also holds when
        // there are no tabs. A single false keeps isOnline true, so a later broadcast tries again.
        boolean allTabsOffline = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            allTabsOffline &= adapter.getItem(i).setOffline(errorUrl);
        }
        mainActivity.showAppBar();
        isOnline = !allTabsOffline;
        Log.d("setTabsOffline()", "finished at " + OmUtil.getTimeSinceStartup());
    }

    /**
     * change all current tabs to online mode.
     */
    public void setTabsOnline() {
        if (isOnline) return;
        // isOnline becomes true only if every setOnline returned true. Otherwise it stays false,
        // and the next connectivity broadcast retries.
        boolean allTabsOnline = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            allTabsOnline &= adapter.getItem(i).setOnline();
        }
        isOnline = allTabsOnline;
        Log.d("setTabsOnline()", "finished at " + OmUtil.getTimeSinceStartup());
    }

    /**
     * @return if there is a connection to network
     */
    protected boolean isOnline() {
        return isOnline;
    }

    /**
     * @return true if there is a possibility to go back within the apps history. results false if there is a connection error.
     */
    public boolean canGoBack() {
        // Going back through the history is refused while offline.
        return !history.empty() && isOnline;
    }

    public boolean canGoBackFallback() {
        return adapter.getItem(currentTabId).canGoBackFallback() && isOnline;
    }

    /**
     * This function lets the user navigate back in the apps history.
     */
    public void goBack() {
        if (history.empty()) {
            // The stack is empty, so pass the back press to the webview of the current tab.
            adapter.getItem(viewPager.getCurrentItem()).goBack();
            Log.d(TAG + "goBack()", "Back stack is empty!");
            return;
        }

        NavigationTransaction navTrans = history.pop();

        if (navTrans == null) {
            return;
        }

        int tabId = navTrans.getTabId();
        boolean isListed = false;
        // go back in the webview as well.
        if (navTrans.getTransactionType() == NavigationTransaction.URL_CHANGED_TYPE) {
            // The webview steps back before any tab switch, so it acts on the tab that was
            // showing.
            adapter.getItem(currentTabId).goBack();

            // Once someone is logged in, skip the login page of the profile tab by going back once more.
            if (tabId == OmConstants.PROFILE_TAB
                    && isSomeoneLoggedIn
                    && navTrans.getUrl().contains("/customer/account/login")) {
                // isListed makes the recursive goBack() at the end consume one more transaction.
                isListed = true;
            } else if (history.nextTransactionIsOfType(NavigationTransaction.URL_CHANGED_TYPE)
                    && navTrans.getUrl().contains("ajax")) {
                // don't allow ajax updates to stay in the back stack
                history.pop();
            }

            if (tabId != currentTabId) {
                changeTabWithoutSelectionListener(tabId); //only change if needed
            }
            // Removes every modal-box transaction now on top of the stack, one per recursive call.
            trimModalBoxPlaceholders(0);

        } else if (navTrans.getTransactionType() == NavigationTransaction.TAB_CHANGED_TYPE) {
            changeTabWithoutSelectionListener(tabId); // always switch back to the previous tab (this happens, if the user swipes tabs in a weird order)
        } else if (navTrans.getTransactionType() == NavigationTransaction.MODALBOX_OPENED_TYPE) {
            // close the modalbox
            adapter.getItem(currentTabId).goBack();
            mainActivity.showAppBar();
        } else if (navTrans.getTransactionType() == NavigationTransaction.AUTORELOAD_TYPE) {
            // An auto reload steps back in its own tab, then continues with the next transaction.
            isListed = true;
            adapter.getItem(tabId).goBack();
        }

        // Re-synced from the pager because the switches above ran with the listener silenced.
        currentTabId = viewPager.getCurrentItem();

        if (isListed) {
            goBack();
        }
    }

    /**
     * trims all modalbox-elements from the top of the history stack, so that a normal goback() call wont be confused.
     */
    private void trimModalBoxPlaceholders(int removedModalboxElements) {
        if (history.nextTransactionIsOfType(NavigationTransaction.MODALBOX_OPENED_TYPE)) {
            history.pop();
            trimModalBoxPlaceholders(removedModalboxElements + 1);
            if (removedModalboxElements == 0) {
                mainActivity.showAppBar();
            }
        }
    }

    /**
     * same as the normal one, just this time we use the back button of the current webview rather than the one of the back stack.
     */
    public void goBackFallback() {
        adapter.getItem(currentTabId).goBackFallback(true);
    }

    /**
     * navigate back to the previous page based on whatsapp's design
     * if activity is on home page, nothing will be executed.
     *
     * @return true if the activity will handle the back press, false if user want to close it.
     */
    public boolean goBackWAStyle() {
        if (currentTabId != OmConstants.ORDER_TAB) {
            // Any tab other than 0 returns to tab 0 and consumes the back press. On tab 0 the
            // caller handles it.
            viewPager.setCurrentItem(OmConstants.ORDER_TAB); // back to bestellen
            return true;
        }
        return false;
    }

    public void fillMessageHub(int tabId) {
        NotificationViewModel viewModel = getNotificationViewModel();

        // If view model is not initialized, message hub is not fillable.
        if (viewModel == null) {
            return;
        }

        // The try covers only creating the executor and submitting the task. Exceptions inside the
        // task never reach this catch. shutdown() lets the submitted task finish and does not wait
        // for it.
        ExecutorService executor = null;
        try {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // to evaluate the mercury webhooks and store the notifications.
                MercuryClient.saveLatestNotificationsToLocalDatabase();

                // loading notifications from database
                List<Notification> notifications = viewModel.getAllNotifications();

                // get webview and fill the message hub
                OmUtil.addNotificationsToTab(tabId, adapter, notifications);
            });
        } catch (Throwable t) {
            Log.d(TAG, "Error fetching data from mercury messageHub");
            Log.d(TAG, Objects.requireNonNull(t.getMessage()));
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    private NotificationViewModel getNotificationViewModel() {
        if (notificationViewModel == null) {
            // Created once against the activity returned by MainActivity.getMainActivity(), then
            // reused.
            notificationViewModel = new ViewModelProvider(MainActivity.getMainActivity()).get(NotificationViewModel.class);
        }
        return notificationViewModel;
    }

    /**
     * disable swipe-to-refresh in the current tab.
     */
    public void deactivateSwipeRefresh() {
        adapter.getItem(currentTabId).deactivateSwipeRefresh();
    }

    /**
     * enable swipe-to-refresh in the current tab.
     */
    public void activateSwipeRefresh() {
        adapter.getItem(currentTabId).activateSwipeRefresh();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stores_menu_item:
                // change the page for stores menu item
                tabLayout.getTabAt(OmConstants.ORDER_TAB).select();
                bottomNavigation.getMenu().findItem(R.id.order_menu_item).setChecked(true);
                OmWebViewFragment fragment = adapter.getItem(OmConstants.ORDER_TAB);
                fragment.loadUrlToWebViewIfNotLoaded(mainActivity.getString(R.string.chooseStoreUrl));
                return false;
            case R.id.message_hub_menu_item:
                tabLayout.getTabAt(OmConstants.MESSAGE_HUB_TAB).select();
                break;
            case R.id.order_menu_item:
                tabLayout.getTabAt(OmConstants.ORDER_TAB).select();
                break;
            case R.id.profile_menu_item:
                tabLayout.getTabAt(OmConstants.PROFILE_TAB).select();
                break;
            case R.id.voucher_menu_item:
                tabLayout.getTabAt(OmConstants.VOUCHER_TAB).select();
                break;
        }

        // Returning true marks the tapped item as selected.
        return true;
    }
}
