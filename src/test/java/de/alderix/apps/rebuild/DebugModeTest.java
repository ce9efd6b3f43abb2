/*
 * Tests the hidden debug mode through the real MainActivity. A bridge login with the debug user
 * and password turns debug mode on. Three quick bottom-bar taps then open an overview of six
 * entries, which entry(which) opens by index. Taps are timed by overwriting the tab manager's last
 * tap time, so no real waiting is needed. Each interaction is followed by idling the main looper,
 * so dialogs and loads happen before the asserts read the latest dialog, tab URLs, cookies or
 * preferences.
 */
package de.alderix.apps.rebuild;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.alderix.apps.rebuild.stubs.ServerStandIn;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DebugModeTest extends AppTestBase {
    private MainActivity a;
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        // Each test gets a fresh MainActivity. prefs is that activity's private preferences, which
        // the data reset and feedback tests inspect.
        a = start().get();
        prefs = a.getPreferences(0);
    }

    private static void idle() {
        // Runs every queued main-looper task, so dialogs and page loads caused by a click exist
        // before the next assert.
        shadowOf(getMainLooper()).idle();
    }

    /** The login page's form is submitted (the bridge call the page's script makes). */
    private void login(String pass) {
        // Puts tab 0 on the shop's login path, as when the page's form is submitted there.
        a.tabManager.loadURLinTab(0, a.getString(R.string.base_url) + "default/customer/account/login/");
        a.jsInterface.loginPressed(a.getString(R.string.debugModeUser), pass);
        idle();
    }

    /** Taps a bottom item gapMs after the last tap (the tab manager times taps by the wall clock). */
    private void tap(int item, long gapMs) throws Exception {
        // Sets lastTabReselectionTime to now minus gapMs, so the next tap appears that long after
        // the previous one. A gap of 0 counts as quick; a gap of 301 is outside the 300 ms window.
        Field last = OmWebViewTabManager.class.getDeclaredField("lastTabReselectionTime");
        last.setAccessible(true);
        last.setLong(a.tabManager, System.currentTimeMillis() - gapMs);
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Debug login, three quick taps, then the overview's entry; returns the latest dialog. */
    private AlertDialog entry(int which) throws Exception {
        // Logs in only when debug mode is off, so repeated entries within one test do not log in
        // again.
        if (!a.isDebugModeEnabled()) login(a.getString(R.string.debugModePass));
        for (int i = 0; i < 3; i++) tap(R.id.order_menu_item, 0);
        // Picks the overview entry at that index. latest() then returns whatever dialog the entry
        // opened, or still the overview if it opened none.
        shadowOf(latest()).clickOnItem(which);
        idle();
        return latest();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private String url(int tab) {
        return tabs(a).getItem(tab).getUrl();
    }

    @Test
    public void debugLoginTurnsDebugModeOnAndOffersNoPasswordSaving() throws Exception {
        // A wrong password leaves debug mode off and shows the save-password dialog. After the
        // right one, latest is still that same dialog, so no new save prompt appeared.
        login("wrong");
        assertFalse(a.isDebugModeEnabled());
        AlertDialog savePassword = latest();
        login(a.getString(R.string.debugModePass));
        assertTrue(a.isDebugModeEnabled());
        assertSame(savePassword, latest());
    }

    @Test
    public void threeQuickTabChangesOrReselectionsOpenTheDebugOverview() throws Exception {
        login(a.getString(R.string.debugModePass));
        // A tab change followed by two reselections also counts as three quick taps.
        tap(R.id.order_menu_item, 0);
        tap(R.id.profile_menu_item, 0);
        tap(R.id.profile_menu_item, 0);
        assertEquals(a.getString(R.string.alertDebug), shadowOf(latest()).getTitle());
        // Six entries, matching the indexes 0 to 5 that entry() uses in the tests below.
        assertEquals(6, shadowOf(latest()).getItems().length);
    }

    @Test
    public void onlyTapsWithin300msInDebugModeCount() throws Exception {
        // Outside debug mode, even three quick taps open nothing.
        for (int i = 0; i < 3; i++) tap(R.id.order_menu_item, 0);
        assertNull(latest());
        login(a.getString(R.string.debugModePass));
        // Trace: the gap-0 tap counts 1 and the 200 ms tap counts 2. The 301 ms tap restarts the
        // count at 1, and the next quick tap makes 2, so no dialog appears yet.
        tap(R.id.order_menu_item, 0);
        tap(R.id.order_menu_item, 200);
        tap(R.id.order_menu_item, 301);
        tap(R.id.order_menu_item, 0);
        assertNull(latest());
        // The third quick tap in a row opens the overview.
        tap(R.id.order_menu_item, 0);
        AlertDialog overview = latest();
        assertNotNull(overview);
        // the count restarts after the dialog: two more quick taps are not enough
        tap(R.id.order_menu_item, 0);
        tap(R.id.order_menu_item, 0);
        assertSame(overview, latest());
        tap(R.id.order_menu_item, 0);
        assertNotSame(overview, latest());
    }

    @Test
    public void openUrlLoadsInTheChosenTabOrOffersItOutside() throws Exception {
        AlertDialog d = entry(0);
        // Child 0 of the form is the URL field and child 1 the tab spinner; selection 1 sends the
        // URL to tab 1.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText("https://shop.example-pizza.de/debug/page");
        ((Spinner) form.getChildAt(1)).setSelection(1);
        press(d, BUTTON_POSITIVE);
        assertEquals("https://shop.example-pizza.de/debug/page", url(1));

        d = entry(0);
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("https://outside.example/");
        // The negative button sends the URL outside the app, which first shows the external-link
        // dialog.
        press(d, BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.alertOpenExternLinkTitle), shadowOf(latest()).getTitle());
    }

    @Test
    public void externLinkTestPageAndLeavingDebugMode() throws Exception {
        // Entry 1 loads the external-link test page into tab 0.
        entry(1);
        assertEquals(a.getString(R.string.testurl_externlink), url(0));
        // Entry 4 leaves debug mode. Three quick taps afterwards open nothing, so latest is still
        // the overview.
        AlertDialog overview = entry(4);
        assertFalse(a.isDebugModeEnabled());
        for (int i = 0; i < 3; i++) tap(R.id.order_menu_item, 0);
        assertSame(overview, latest());
    }

    @Test
    public void dataResetRemovesTheChosenData() throws Exception {
        String shop = a.getString(R.string.base_url);
        // A shop cookie and a preference are set so each reset choice can be seen to remove only
        // its own kind of data.
        CookieManager.getInstance().setCookie(shop, "store=abc");
        prefs.edit().putString(OmConstants.USER, "me").commit();

        AlertDialog d = entry(2);
        // Choice 0 removes cookies and keeps the preference; choice 1 below clears all preferences
        // and keeps the cookie.
        shadowOf(d).clickOnItem(0);
        press(d, BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie(shop));
        assertEquals("me", prefs.getString(OmConstants.USER, null));

        CookieManager.getInstance().setCookie(shop, "store=abc");
        d = entry(2);
        shadowOf(d).clickOnItem(1);
        press(d, BUTTON_POSITIVE);
        assertTrue(prefs.getAll().isEmpty());
        assertNotNull(CookieManager.getInstance().getCookie(shop));
    }

    @Test
    public void pushBackendRequestSendsTheTypedUserAndStoreCode() throws Exception {
        OmFirebaseMessagingService.saveTokenToPrefs("debug-token");
        AlertDialog d = entry(5);
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText("tester@example.de");
        ((EditText) form.getChildAt(1)).setText("s42");
        press(d, BUTTON_POSITIVE);
        // The request finishes off the main thread, so this polls ServerStandIn for up to 200 × 50
        // ms = 10 s until a device is registered.
        for (int i = 0; i < 200 && ServerStandIn.registeredDevices().isEmpty(); i++) Thread.sleep(50);
        // The first registered device carries the mail and store code typed into the two fields.
        JSONObject device = ServerStandIn.registeredDevices().values().iterator().next();
        assertEquals("tester@example.de", device.getString("mail"));
        assertEquals("s42", device.getString("store_code"));
    }

    private void feedback(int button) {
        // The feedback buttons are found in the latest dialog's own layout.
        latest().findViewById(button).performClick();
        idle();
    }

    @Test
    public void feedbackLaterComesBackNoThanksNever() throws Exception {
        // Opening the feedback entry sets ORDER_SUCCESS_COUNT to -1; the default of 0 shows the
        // value was written.
        assertTrue(entry(3).isShowing());
        assertEquals(-1, prefs.getInt(OmConstants.ORDER_SUCCESS_COUNT, 0));
        feedback(R.id.feedbackButton3);
        // "Later" resets the count to 0 (the default of -2 rules out a missing key), and the
        // dialog can be shown again.
        assertEquals(0, prefs.getInt(OmConstants.ORDER_SUCCESS_COUNT, -2));
        AlertDialog again = entry(3);
        assertTrue(again.isShowing());
        // "No thanks" closes the dialog and stores -1, after which entry 3 shows no feedback
        // dialog.
        feedback(R.id.feedbackButton2);
        assertFalse(again.isShowing());
        assertEquals(-1, prefs.getInt(OmConstants.ORDER_SUCCESS_COUNT, 0));
        assertFalse(entry(3).isShowing());
    }

    @Test
    public void feedbackRatesInTheStoreOrOnTheWeb() throws Exception {
        // Registers an activity with an https VIEW filter, so the web rating and store pages can
        // be resolved.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, https);
        String id = "details?id=" + BuildConfig.APPLICATION_ID;

        entry(3);
        feedback(R.id.feedbackButton0);
        // The first button opens the market: URI for the app's id.
        assertEquals("market://" + id, shadowOf(a).getNextStartedActivity().getDataString());
        // Reopens the feedback dialog directly, without the debug overview.
        OmDialogs.showFeedbackDialog(a);
        feedback(R.id.feedbackButton1);
        assertEquals(a.getString(R.string.webview_url_rate), shadowOf(a).getNextStartedActivity().getDataString());
        // no market app: the store's web page
        shadowOf(a.getApplication()).checkActivities(true);
        OmDialogs.showFeedbackDialog(a);
        feedback(R.id.feedbackButton0);
        assertEquals("https://apps.store.example/" + id, shadowOf(a).getNextStartedActivity().getDataString());
    }
}
