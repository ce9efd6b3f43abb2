/*
 * Plays the web engine and the shop pages against MainActivity: tests call the tab WebViews'
 * clients and the JS bridge directly. They read back each WebView's last loaded URL, the pager
 * position, the app's navigation history, preferences, dialogs and toasts. The Engine shadow,
 * installed through @Config, keeps a page's URL across javascript: loads and answers single back
 * steps, which the back and script-injection checks depend on. Before each test the
 * LocalBroadcastManager singleton is cleared and a fresh activity is started. finish() and link()
 * stand for the engine finishing a page and a page following a link, and both idle the main looper
 * afterwards.
 */
package de.alderix.apps.rebuild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Back, link routing, redirection, page lifecycle, offline, the JS bridge and file upload: the tests play the web engine and the pages (client callbacks, bridge calls). */
@Config(shadows = WebShellTest.Engine.class)
public class WebShellTest extends AppTestBase {
    /** The engine's part Robolectric leaves out: a javascript: URL runs in the page without leaving it; the back list answers canGoBackOrForward. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is read before super.loadUrl changes it.
            String page = getUrl();
            super.loadUrl(url, headers);
            // For a javascript: URL, ShadowWebView's originalUrl field is set back to the page, so
            // getUrl() keeps returning the page while getLastLoadedUrl() returns the script.
            if (url.startsWith("javascript:")) ReflectionHelpers.setField(this, "originalUrl", page);
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // Only a single step back is answered, and only as canGoBack() reports; any other step
            // count answers false.
            return steps == -1 && canGoBack();
        }
    }

    /**
     * Paths are appended to S; OFFLINE and NO_PUSH are the local asset pages the tests expect in
     * place of shop pages.
     */
    static final String S = "https://shop.example-pizza.de/", LOGIN = S + "default/customer/account/login/",
            ACCOUNT = S + "default/customer/account/", OFFLINE = "file:///android_asset/offline.html",
            NO_PUSH = "file:///android_asset/push_disabled.html";
    MainActivity a;

    @Before
    public void go() {
        // LocalBroadcastManager's instance would outlive the test with the earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        a = start().get();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    OmWebViewFragment tab(int i) { return tabs(a).getItem(i); }
    OmViewPager pager() { return a.findViewById(R.id.viewpager); }
    WebView web(int i) { return webView(a, i); }
    String last(int i) { return shadowOf(web(i)).getLastLoadedUrl(); }
    OmWebViewClient client(int i) { return (OmWebViewClient) shadowOf(web(i)).getWebViewClient(); }

    /** The engine has loaded url in tab i (an entry in its back list) and finishes it. */
    void finish(int i, String url) {
        // The entry is pushed before the client hears of the finish, so canGoBack and the engine's
        // back list already include the URL.
        shadowOf(web(i)).pushEntryToHistory(url);
        client(i).onPageFinished(web(i), url);
        idle();
    }

    /** The page in tab i follows a link. */
    boolean link(int i, String url) {
        // true means the app handled the link itself; false leaves the load to the engine in the
        // same WebView.
        boolean handled = client(i).shouldOverrideUrlLoading(web(i), url);
        idle();
        return handled;
    }

    /**
     * net sets whether Robolectric's default network is active; push sets whether the app's
     * notifications are enabled.
     */
    void net(boolean on) { shadowOf(a.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(on); }
    void push(boolean on) { shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(on); }
    SharedPreferences prefs() { return a.getPreferences(Context.MODE_PRIVATE); }

    void click(int button) {
        // Presses a button of the most recent alert dialog and lets the work it queued run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void backWalksHistoryThenQuitsOnSecondPressWithinASecond() {
        finish(0, S);
        finish(1, ACCOUNT);
        // A login link in tab 0 is routed to tab 1 and handled by the app.
        assertTrue(link(0, LOGIN));
        assertEquals(1, pager().getCurrentItem());
        finish(1, LOGIN);
        assertTrue(link(1, S + "default/customer/account/index/"));
        finish(1, S + "default/customer/account/index/");
        // Two app history entries exist at this point.
        assertEquals(2, a.tabManager.history.size());
        // back: the login page is skipped once logged in, the webview steps back twice, tab 0 returns
        a.onBackPressed();
        assertTrue(a.tabManager.history.empty());
        assertEquals(2, shadowOf(web(1)).getGoBackInvocations());
        assertEquals(0, pager().getCurrentItem());
        // ajax steps are skipped together with the step before them
        a.tabManager.history.urlChanged(S + "a", 0);
        a.tabManager.history.urlChanged(S + "ajax/cart", 0);
        a.onBackPressed();
        assertTrue(a.tabManager.history.empty());
        // nothing left: a toast; after a second a press only toasts again; a quick second press quits
        a.onBackPressed();
        assertEquals(a.getString(R.string.toastMessageQuit), ShadowToast.getTextOfLatestToast());
        // 1001 ms lies past the one-second window, so the next press only shows another toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // A press right after the second toast quits.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyDropsRedundantTabChangesAndKeepsFifty() {
        // Moving from 0 to 2, 3 and back to 2 leaves one entry, and back returns to tab 0, so that
        // entry records where the moves began.
        pager().setCurrentItem(2);
        pager().setCurrentItem(3);
        pager().setCurrentItem(2);
        assertEquals(1, a.tabManager.history.size());
        a.onBackPressed();
        assertEquals(0, pager().getCurrentItem());
        NavigationTransactionStack h = new NavigationTransactionStack();
        // Sixty URL changes keep only the last 50.
        for (int i = 0; i < 60; i++) h.urlChanged(S + i, 0);
        assertEquals(50, h.size());
        // Popped URLs carry an apptime parameter, joined with & when the URL already has a query
        // and with ? otherwise.
        h.urlChanged(S + "p?x=1", 1);
        assertTrue(h.pop().getUrl().startsWith(S + "p?x=1&apptime="));
        assertTrue(h.pop().getUrl().startsWith(S + "59?apptime="));
        // Popping an empty stack yields a tab change to tab 0 rather than null.
        NavigationTransaction t = new NavigationTransactionStack().pop();
        assertEquals(NavigationTransaction.TAB_CHANGED_TYPE, t.getTransactionType());
        assertEquals(0, t.getTabId());
    }

    @Test
    public void linksRouteByKeywordsDialAndRenderProcessLossReloadsTabs() {
        assertFalse(link(0, S + "x")); // no routing before a page has finished
        finish(0, S);
        String orders = S + "default/sales/order/history/", cart = S + "default/checkout/cart/";
        // Order history is routed to tab 1, which is then shown.
        assertTrue(link(0, orders));
        assertEquals(orders, last(1));
        assertEquals(1, pager().getCurrentItem());
        finish(1, orders);
        // Login followed from tab 1 is not routed; the engine loads it in place.
        assertFalse(link(1, LOGIN));
        assertTrue(link(1, cart));
        assertEquals(cart, last(0));
        assertEquals(0, pager().getCurrentItem());
        // The cart followed from tab 0 itself is left to the engine.
        assertFalse(link(0, cart));
        // Offers pages are routed to tab 3.
        assertTrue(link(0, S + "default/angebote/pizza"));
        assertEquals(S + "default/angebote/pizza", last(3));
        assertEquals(3, pager().getCurrentItem());
        // tel: links open the dialer with ACTION_DIAL and the same number.
        assertTrue(link(0, "tel:0800123"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800123", dial.getDataString());
        assertTrue(link(0, "callapizza://url/x"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(cart, last(0));
        // A crash answers false, and a render process gone without a crash answers true;
        // afterwards each tab holds its start URL again.
        assertFalse(client(0).onRenderProcessGone(web(0), gone(true)));
        assertTrue(client(0).onRenderProcessGone(web(0), gone(false)));
        String[] start = {S, ACCOUNT, S + "app/messagehub/", S + "default/angebote"};
        for (int i = 0; i < 4; i++) assertEquals(start[i], last(i));
    }

    static RenderProcessGoneDetail gone(boolean crashed) {
        // A minimal detail whose didCrash answers as given.
        return new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return crashed;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    @Test
    public void redirectionLoadsSwitchesRecordsVouchersAndCountsOrders() {
        OmUtil.sendUrlLoadingIntent("shop.example-pizza.de/default/customer/account/edit", "1", "true", a);
        idle();
        assertEquals("https://www.shop.example-pizza.de/default/customer/account/edit", last(1));
        assertEquals(1, pager().getCurrentItem());
        // The redirect left one URL-change entry with tab id 0, holding the account page with an
        // apptime parameter.
        NavigationTransaction t = a.tabManager.history.pop();
        assertEquals(NavigationTransaction.URL_CHANGED_TYPE, t.getTransactionType());
        assertTrue(t.getUrl().startsWith(ACCOUNT + "?apptime="));
        assertEquals(0, t.getTabId());
        OmUtil.sendUrlLoadingIntent(S + "default/angebote/", "3", "false", a); // equal: nothing
        // Flag "false" loads tab 0 without switching: the pager stays on 1 and the history does
        // not grow.
        OmUtil.sendUrlLoadingIntent(S + "x", "0", "false", a);
        idle();
        assertEquals(S + "x", last(0));
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, a.tabManager.history.size());
        // vouchers: push off gives the local page and switches; push on appends "/gutscheine"
        push(false);
        OmUtil.sendUrlLoadingIntent(S + "s/gutscheine", "3", "false", a);
        idle();
        assertEquals(NO_PUSH, last(3));
        assertEquals(3, pager().getCurrentItem());
        pager().setCurrentItem(0);
        push(true);
        // With notifications on, the voucher intent loads the offers page plus /gutscheine into
        // tab 3 and switches to it.
        OmUtil.sendVoucherLoadingIntent(a);
        idle();
        assertEquals(S + "default/angebote/gutscheine", last(3));
        assertEquals(3, pager().getCurrentItem());
        // an open modal box closes first
        a.jsInterface.modalBoxOpened();
        OmUtil.sendUrlLoadingIntent(S + "default/angebote/deal", "3", "false", a);
        idle();
        // After modalBoxOpened, a further load turns paging back on.
        assertTrue(paging()); // showAppBar
        // A URL outside the shop with flag true is started as an activity from the application
        // context.
        OmUtil.sendUrlLoadingIntent("https://wa.me/?text=pizza", "0", "true", a);
        idle();
        assertEquals("https://wa.me/?text=pizza", shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
        // the third successful order opens the feedback dialog, then never again
        for (int i = 1; i <= 4; i++) {
            OmUtil.sendUrlLoadingIntent(S + "checkout/onepage/success/", "0", "false", a);
            idle();
            // Shown dialogs accumulate across orders: 0, 0, 1, 1.
            assertEquals(i < 3 ? 0 : 1, ShadowDialog.getShownDialogs().size());
        }
        // The counter is left at -1 after the dialog.
        assertEquals(-1, prefs().getInt("OrderSuccessCount", 0));
    }

    @Test
    public void pageLifecycleAnimatesInjectsScriptsAndCapturesStoreCode() {
        View animation = tab(0).getView().findViewById(R.id.progressBarCustom0);
        // onPageStarted hides the WebView and shows tab 0's progress animation until the page
        // finishes.
        client(0).onPageStarted(web(0), S, null);
        assertEquals(View.GONE, web(0).getVisibility());
        assertEquals(View.VISIBLE, animation.getVisibility());
        List<Intent> init = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                init.add(i);
            }
        }, new IntentFilter("de.alderix.callapizza.WEBVIEW_STORECODE_INITIALIZED"));
        // A saved token makes the injected script carry it in its json object.
        OmFirebaseMessagingService.saveTokenToPrefs("tok");
        tab(0).loadNewUrlToWebView(S + "checkout/onepage/");
        finish(0, S + "checkout/onepage/");
        assertEquals(View.VISIBLE, web(0).getVisibility());
        assertEquals(View.GONE, animation.getVisibility());
        // Finishing a checkout page injects a script guarded by scriptsHaveBeenInjected, visible
        // as the last javascript: URL.
        assertTrue(last(0).startsWith("javascript:if(scriptsHaveBeenInjected==undefined){"));
        assertTrue(last(0).contains("var json = {\"token\":\"tok\""));
        // Finishing the start page broadcasts WEBVIEW_STORECODE_INITIALIZED once and has the page
        // report its store_code through the bridge.
        finish(0, S);
        assertEquals(1, init.size());
        assertEquals("javascript:CallaPizzaApp.storeCodeChanged(store_code || '');", last(0));
        // credentials are filled into the login page, escaped
        prefs().edit().putString("User", "o'neil").putString("Pass", "p\\w").commit();
        tab(1).loadNewUrlToWebView(LOGIN);
        finish(1, LOGIN);
        // Inside the JS strings a single quote becomes \' and a backslash becomes \\, so o'neil is
        // filled in as 'o\'neil'.
        assertTrue(last(1).endsWith("$j('#email').val('o\\'neil');$j('#pass').val('p\\\\w');"));
        finish(3, S + "default/angebote");
        // The offers page gets a click handler on its coupon slides.
        assertTrue(last(3).contains("$j('.slick-slide.coupon').click(copyToClipboard)"));
        // a captured store code is kept; a changed one switches the store and resets tabs 1 and 3
        LocalBroadcastManager.getInstance(a).sendBroadcast(init.get(0).putExtra("StoreCode", "neu"));
        idle();
        assertEquals("neu", prefs().getString("StoreCode", ""));
        // storeCodeChanged stores s1 at once and reloads tabs 1 and 3 under the /s1/ path.
        a.jsInterface.storeCodeChanged("s1");
        assertEquals("s1", prefs().getString("StoreCode", ""));
        assertEquals(S + "s1/customer/account/", last(1));
        assertEquals(S + "s1/angebote", last(3));
        // tab 1 still holds the old store code: selecting it reloads it, an auto reload in the history
        pager().setCurrentItem(1);
        idle();
        // Two history entries: the tab change and the auto reload.
        assertEquals(2, a.tabManager.history.size());
        assertTrue(a.tabManager.history.nextTransactionIsOfType(NavigationTransaction.AUTORELOAD_TYPE));
    }

    @Test
    public void credentialsFillLoginPageThatTabOneReachedInPlace() {
        prefs().edit().putString("User", "u").putString("Pass", "p").commit();
        pager().setCurrentItem(1);
        finish(1, ACCOUNT);
        assertFalse(link(1, LOGIN)); // the engine loads it in tab 1
        finish(1, LOGIN);
        // Tab 1 reached the login page in place and still got the credentials filled in.
        assertTrue(last(1).endsWith("$j('#email').val('u');$j('#pass').val('p');"));
    }

    @Test
    public void storeCodeArrivingAfterTabZerosFirstFinishKeepsItsUrl() {
        finish(0, S);
        pager().setCurrentItem(2);
        // The store code arrives after tab 0 finished, while another tab is shown; returning to
        // tab 0 must leave its URL on the start page.
        a.jsInterface.storeCodeChanged("ost");
        idle();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.order_menu_item);
        idle();
        assertEquals(0, pager().getCurrentItem());
        assertEquals(S, web(0).getUrl());
    }

    @Test
    public void tabsTwoAndThreeShowPushDisabledPageWhileNotificationsOff() {
        // With notifications disabled, selecting tab 2 or 3 loads the local push_disabled page
        // into it.
        push(false);
        pager().setCurrentItem(2);
        assertEquals(NO_PUSH, last(2));
        pager().setCurrentItem(3);
        assertEquals(NO_PUSH, last(3));
    }

    @Test
    public void offlinePageInEveryTabUntilConnectivityOrRetry() {
        finish(0, S);
        // The modal box is opened before going offline; the bottom navigation must still be
        // visible once offline.
        a.jsInterface.modalBoxOpened();
        idle();
        net(false);
        // Following a link while offline is handled by the app and puts the offline page into all
        // four tabs.
        assertTrue(link(0, S + "x"));
        for (int i = 0; i < 4; i++) assertEquals(OFFLINE, last(i));
        assertFalse(a.tabManager.isOnline());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_navigation).getVisibility());
        a.onBackPressed(); // offline: the history is not walked
        assertEquals(1, a.tabManager.history.size());
        assertEquals(a.getString(R.string.toastMessageQuit), ShadowToast.getTextOfLatestToast());
        // Each tab can go back, so on reconnect each steps back once from the offline page.
        for (int i = 0; i < 4; i++) shadowOf(web(i)).setCanGoBack(true);
        net(true);
        // The platform connectivity broadcast makes the app check the network again.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(a.tabManager.isOnline());
        for (int i = 0; i < 4; i++) assertEquals(1, shadowOf(web(i)).getGoBackInvocations());
        // the offline page's retry button (bridge name "callNativeApp")
        net(false);
        // Finishing the offline page while the network is down marks the app offline again.
        client(2).onPageFinished(web(2), OFFLINE);
        idle();
        assertFalse(a.tabManager.isOnline());
        net(true);
        ((OmWebViewJsInterface) shadowOf(web(2)).getJavascriptInterface("callNativeApp")).retryConnection();
        assertTrue(a.tabManager.isOnline());
        // Tab 3 stepped back a second time after retry; the first step was at the earlier
        // reconnect.
        assertEquals(2, shadowOf(web(3)).getGoBackInvocations());
    }

    @Test
    public void bridgeOpensExternLinksSharesCopiesAndChoosesStore() {
        // The interface registered as CallaPizzaApp on tab 0 is the activity's own jsInterface
        // instance.
        OmWebViewJsInterface js = (OmWebViewJsInterface) shadowOf(web(0)).getJavascriptInterface("CallaPizzaApp");
        assertSame(a.jsInterface, js);
        String ext = "https://partner.example/menu";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Robolectric's package manager is given an activity that resolves ACTION_VIEW for the
        // external URL.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ext)), browser);
        js.openExternLink(ext, "Partner");
        idle();
        // The confirm dialog names the link's label; its positive button starts the view intent.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Partner"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ext, shadowOf(a).getNextStartedActivity().getDataString());
        js.share("Pizza", "Lecker", S);
        // share starts a chooser whose EXTRA_INTENT holds the send intent; text and URL are joined
        // by a newline.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Pizza", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Lecker\n" + S, send.getStringExtra(Intent.EXTRA_TEXT));
        js.copyToClipboard("PIZZA10");
        assertEquals("PIZZA10", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        pager().setCurrentItem(1);
        // chooseStore loads the store finder into tab 0 and selects it, even from tab 1.
        js.chooseStore();
        assertEquals(S + "filialfinder", last(0));
        assertEquals(0, pager().getCurrentItem());
    }

    /**
     * Reads OmViewPager's private pagingEnabled field by reflection.
     */
    boolean paging() { return ReflectionHelpers.getField(pager(), "pagingEnabled"); }

    @Test
    public void modalBoxHidesBarsStopsSwipeAndPagingAndBackClosesIt() {
        SwipeRefreshLayout swipe = tab(0).getView().findViewById(R.id.swipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web(0)).getReloadInvocations());
        a.jsInterface.modalBoxOpened();
        // One second of looper time passes before the bars are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_navigation).getVisibility());
        assertFalse(swipe.isEnabled());
        assertTrue(a.tabManager.history.isModalBoxOpen());
        // With the modal box open, a page-finished callback without a slider still leaves paging
        // off.
        a.jsInterface.pageFinishedIndicatorCallback(0, false);
        assertFalse(paging());
        // modalBoxClosed brings back the bars, swipe and paging, and leaves no history entry.
        a.jsInterface.modalBoxClosed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(swipe.isEnabled());
        assertTrue(paging());
        assertTrue(a.tabManager.history.empty());
        a.jsInterface.pageFinishedIndicatorCallback(0, true); // a page with a slider
        assertFalse(paging());
        a.jsInterface.pageFinishedIndicatorCallback(0, false);
        assertTrue(paging());
        // Back with the modal box open closes it instead of walking the history.
        a.jsInterface.modalBoxOpened();
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(a.tabManager.history.empty());
    }

    @Test
    public void loginOnLoginPageOffersToSaveCredentials() {
        OmWebViewJsInterface js = a.jsInterface;
        js.loginPressed("u", "p"); // not the login page
        // Tab 1 is put on the login page and shown, so that the next login counts.
        OmUtil.sendUrlLoadingIntent(LOGIN, "1", "true", a);
        idle();
        js.loginPressed("u", "p");
        // The positive button stores both user and password.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("u", prefs().getString("User", null));
        assertEquals("p", prefs().getString("Pass", null));
        js.loginPressed("u", "p"); // already kept
        js.loginPressed("v", "q");
        // New credentials ask again; the negative button keeps the stored ones, making two dialogs
        // so far.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("u", prefs().getString("User", null));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        js.loginPressed("v", "q");
        // The neutral button sets NeverSavePassword; the next new login shows no dialog, so the
        // count stays at 3.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean("NeverSavePassword", false));
        js.loginPressed("w", "r");
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // Logging in with the debug credentials from the resources turns debug mode on.
        js.loginPressed(a.getString(R.string.debugModeUser), a.getString(R.string.debugModePass));
        assertTrue(a.isDebugModeEnabled());
    }

    @Test
    public void pushButtonOpensNotificationSettingsAndReturnResetsTabs2And3() {
        tab(2).loadNewUrlToWebView(S + "x");
        tab(3).loadNewUrlToWebView(S + "y");
        a.jsInterface.pushButtonClicked();
        // The app notification settings are opened for result with request code 42; returning
        // resets tabs 2 and 3 to their start URLs.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", r.intent.getAction());
        assertEquals(42, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(S + "app/messagehub/", last(2));
        assertEquals(S + "default/angebote", last(3));
    }

    @Test
    public void fileInputPicksImageAndLocationPromptOnlyOnTepi() {
        WebChromeClient chrome = shadowOf(web(0)).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // The chooser runs twice: once returning a picked image, once a cancel with null data.
        for (Intent data : new Intent[]{new Intent().setData(Uri.parse("content://img/1")), null}) {
            assertTrue(chrome.onShowFileChooser(web(0), picked::add, null));
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(1, r.requestCode);
            assertEquals("image/*", r.intent.getType());
            shadowOf(a).receiveResult(r.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
        assertEquals(Uri.parse("content://img/1"), picked.get(0)[0]);
        // A cancel passes null to the callback rather than an empty array.
        assertNull(picked.get(1));
        List<String> asked = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(S, (origin, allow, retain) -> asked.add(origin));
        assertTrue(asked.isEmpty()); // this build is "cap"
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String[] fine = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 124 with the fine location permission: granted and denied each show their
        // own toast.
        a.onRequestPermissionsResult(124, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(a.getString(R.string.toastPermissionSuccess), ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(124, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.toastPermissionFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlEqualitySanitisingAndStoreCodeExtraction() {
        // urlsAreEqual ignores trailing slashes, and null counts as equal to "/".
        assertTrue(OmUtil.urlsAreEqual(S + "a//", S + "a"));
        assertFalse(OmUtil.urlsAreEqual(S + "a", S + "b"));
        assertTrue(OmUtil.urlsAreEqual(null, "/"));
        assertEquals("https://www.a.de/x", OmUtil.sanitizeTargetUrl("a.de/x"));
        assertEquals("https://www.a.de", OmUtil.sanitizeTargetUrl("www.a.de"));
        for (String u : new String[]{"http://a.de", S, OFFLINE}) assertEquals(u, OmUtil.sanitizeTargetUrl(u));
        // The store code is the first path segment; the bare shop URL has none and gives null.
        assertEquals("s1", OmUtil.extractStoreCodeFromUrl(S + "s1/angebote"));
        assertNull(OmUtil.extractStoreCodeFromUrl(S));
        CookieManager.getInstance().setCookie(S, "store=c9");
        assertEquals("c9", OmUtil.getStoreCodeFromCookie(S));
        // A null URL gives an empty store code, not null.
        assertEquals("", OmUtil.getStoreCodeFromCookie(null));
        // A gutscheine-app segment counts as a voucher URL; a path below gutscheine does not.
        assertTrue(a.tabManager.isVoucherUrl(S + "s1/gutscheine-app"));
        assertFalse(a.tabManager.isVoucherUrl(S + "s1/gutscheine/x"));
    }
}
