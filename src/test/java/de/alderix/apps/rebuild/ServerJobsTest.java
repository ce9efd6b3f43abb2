/*
 * Drives the app's server-facing jobs (push device registration, notification sync, opening stored
 * notifications, Google sign-in, error reporting and the Magnes call) and checks what
 * ServerStandIn recorded or what the UI then shows. Each test gets a fresh activity controller in
 * open(). open() also empties the notification table and clears OmUtil's static view model,
 * because both outlive a test. Work the code requires off the main thread goes through bg(), which
 * keeps idling the main looper while it waits. Asynchronous outcomes are polled with waitFor().
 * settle() runs after every test, and inside one test, so that background threads of the app's
 * package finish first.
 */
package de.alderix.apps.rebuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.stubs.ServerStandIn;

import io.sentry.IHub;
import io.sentry.Sentry;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that talk to the push backend and the shop, against the stand-in. */
public class ServerJobsTest extends AppTestBase {
    /**
     * Base of every shop URL in these tests; paths such as default/angebote are appended to it.
     */
    private static final String SHOP = "https://shop.example-pizza.de/";
    /**
     * Controller and activity of the current test; the error-report test replaces a with a freshly
     * started activity.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void open() throws Exception {
        c = start();
        a = c.get();
        // the database and OmUtil's view model outlive a test in this JVM
        bg(() -> { for (Notification n : dao().loadAllNotifications()) dao().deleteNotification(n); return null; });
        // The field is nulled by reflection, so no view model left from an earlier test's activity
        // is reached through OmUtil.
        ReflectionHelpers.setStaticField(OmUtil.class, "notificationViewModel", null);
    }

    @After
    public void settle() throws Exception {
        // background work of a test (sync threads, executors, AsyncTasks) must not run into the next one
        for (int quiet = 0, i = 0; quiet < 2 && i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // A thread is busy when any frame on its stack belongs to a class of the app's
            // package. The current thread is left out because this test class is in that package
            // too, so its own stack would always match.
            boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("de.alderix.apps.rebuild.")));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    @Test
    public void resumeRegistersOnceThenLoginUpdatesWithMail() throws Exception {
        // A token must exist before resume; without one nothing is registered, as the next test
        // shows.
        Robolectric.setupService(OmFirebaseMessagingService.class).onNewToken("tok");
        c.pause().resume();
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
        // Polls until the preference holds 1, the key under which the device is then looked up in
        // registeredDevices(); -1 is only the default for a missing key.
        waitFor(() -> prefs.getLong("push_notification_id", -1) == 1);
        // The login URL is put into tab 0 before the bridge reports the login with mail and
        // password.
        a.tabManager.loadURLinTab(0, SHOP + "default/customer/account/login");
        bg(() -> { a.jsInterface.loginPressed("anna@example.org", "pw"); return null; });
        // The update after login is taken as arrived once entry 1 holds an "id" field.
        waitFor(() -> ServerStandIn.registeredDevices().get(1L).has("id"));
        JSONObject device = ServerStandIn.registeredDevices().get(1L);
        assertEquals("anna@example.org tok", device.getString("mail") + " " + device.getString("token"));
        // A single entry shows that the login updated the device registered on resume rather than
        // adding a second one.
        assertEquals(1, ServerStandIn.registeredDevices().size());
    }

    @Test
    public void nothingIsSentWithoutTokenOrOffline() throws Exception {
        c.pause().resume();
        assertTrue(ServerStandIn.registeredDevices().isEmpty());
        Robolectric.setupService(OmFirebaseMessagingService.class).onNewToken("tok");
        // The offline broadcast comes after the token exists, so the following resume must stay
        // silent because of being offline alone.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("de.alderix.callapizza.WEBVIEW_OFFLINE"));
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().resume();
        // Waits out any background registration, so that the emptiness check is not racing it.
        settle();
        assertTrue(ServerStandIn.registeredDevices().isEmpty());
    }

    @Test
    public void syncStoresOnlyNotificationsNotYetStored() throws Exception {
        // Row 102 is stored beforehand with its own title, so that the sync can be seen not to
        // overwrite it.
        Notification kept = new Notification(102);
        kept.title = "kept";
        kept.body = "";
        bg(() -> { dao().insertNotification(kept); return null; });
        Robolectric.setupService(OmFirebaseMessagingService.class).onNewToken("tok");
        c.pause().resume();
        // The count is read inside bg because the DAO is used off the main thread; four rows in
        // all are expected after the sync.
        waitFor(() -> bg(() -> dao().loadAllNotifications().size() == 4));
        assertEquals("kept", stored(102).title);
    }

    @Test
    public void openingANotificationMarksItUsedAndLoadsItsTarget() throws Exception {
        Robolectric.setupService(OmFirebaseMessagingService.class).onNewToken("tok");
        // The notifications are fetched into the database directly instead of through resume.
        bg(() -> { MercuryClient.saveLatestNotificationsToLocalDatabase(); return null; });
        // Opening goes through the JS bridge with the stored row's JSON, as the message hub page
        // would send it.
        openFromHub(stored(101).toJson());
        assertEquals(0, pager().getCurrentItem());
        assertEquals(SHOP + "default/angebote", shadowOf(webView(a, 0)).getLastLoadedUrl());
        // The used flag is set asynchronously, so it is polled rather than asserted at once.
        waitFor(() -> stored(101).used);
    }

    @Test
    public void openingANotificationFollowsItsKindOfTarget() throws Exception {
        Robolectric.setupService(OmFirebaseMessagingService.class).onNewToken("tok");
        bg(() -> { MercuryClient.saveLatestNotificationsToLocalDatabase(); return null; });
        // The target page is made known to ServerStandIn before it is opened; notification 103
        // below ends in the dialog saying the target is no longer available.
        ServerStandIn.addPage(SHOP + "default/gutscheine");
        openFromHub(page(SHOP + "default/gutscheine"));
        assertEquals(3, pager().getCurrentItem());
        // A goto:tab/N target selects tab N.
        openFromHub(page("goto:tab/2"));
        assertEquals(2, pager().getCurrentItem());
        openFromHub(stored(104).toJson());
        // Notification 104's target leaves the app as an ACTION_VIEW intent for the shop URL.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + SHOP + "bewertung", browser.getAction() + " " + browser.getData());
        openFromHub(stored(103).toJson());
        assertEquals("Das Ziel dieser Push-Notification ist leider nicht mehr verfügbar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void googleSignInReplacesTheSessionCookie() throws Exception {
        // Five cookies are seeded. frontend and frontend_cid must be replaced by the new session's
        // values, while store, an empty voucher and a basket whose value contains '=' must survive
        // unchanged.
        CookieManager.getInstance().setCookie(".shop.example-pizza.de", "frontend=old");
        CookieManager.getInstance().setCookie(".shop.example-pizza.de", "frontend_cid=7");
        CookieManager.getInstance().setCookie(".shop.example-pizza.de", "store=default");
        CookieManager.getInstance().setCookie(".shop.example-pizza.de", "voucher=");
        CookieManager.getInstance().setCookie(".shop.example-pizza.de", "basket=a=b");
        signIn("code-1", null);
        JSONObject session = ServerStandIn.sessions().values().iterator().next();
        // ServerStandIn stored the auth code together with the params string passed to
        // triggerGoogleSignIn.
        assertEquals("code-1 params", session.getString("serverAuthCode") + " " + session.getString("googleOauthParams"));
        String cookies = CookieManager.getInstance().getCookie(".shop.example-pizza.de");
        assertTrue(cookies, cookies.contains("frontend_cid=" + session.getLong("cid")) && cookies.contains("store=default"));
        assertTrue(cookies, cookies.contains("voucher=") && cookies.contains("basket=a=b"));
        // The new frontend value is the key under which ServerStandIn keeps the session.
        assertTrue(cookies, cookies.contains("frontend=" + ServerStandIn.sessions().keySet().iterator().next()));
        assertEquals("Du wirst nun weitergeleitet ...", ShadowToast.getTextOfLatestToast());
        // No Google account is left signed in after the exchange.
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
    }

    @Test
    public void googleSignInFailuresShowTheirMessage() throws Exception {
        // Each row pairs a status code with the string resource whose text the toast must show.
        int[][] cases = {{12501, R.string.google_signin_err_12501}, {12500, R.string.google_signin_err_12500},
                {12502, R.string.google_signin_err_12502}};
        for (int[] status : cases) {
            signIn(null, new Status(status[0]));
            assertEquals(a.getString(status[1]), ShadowToast.getTextOfLatestToast());
        }
        // An account whose auth code is empty is a failure of its own with a fixed message.
        signIn("", null);
        assertEquals("Bitte versuche es noch einmal oder logge dich mit deinem normalem Account ein.",
                ShadowToast.getTextOfLatestToast());
        // None of the failures creates a session.
        assertTrue(ServerStandIn.sessions().isEmpty());
    }

    @Test
    public void errorReportsGoToTheStoreOrTheDsnWhileOnline() throws Exception {
        // Without a store code the report goes to the Sentry DSN host.
        report("no store");
        a.tabManager.overrideStoreCode("default");
        // A fresh activity is started after the store code is set; its report goes to the shop.
        a = start().get();
        report("store");
        ConnectivityManager cm = a.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Capabilities without any entry make the network count as offline, so this third report
        // must not be sent.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        report("offline");
        // Only envelopes whose body carries a "report ..." message are counted, so other traffic
        // to the same hosts is ignored.
        ServerStandIn.ErrorReport[] reports = ServerStandIn.errorReports().stream()
                .filter(r -> r.body.contains("\"report ")).toArray(ServerStandIn.ErrorReport[]::new);
        // Two, not three: the offline report was never sent.
        assertEquals(2, reports.length);
        assertEquals("sentry.example/api/0/envelope/", reports[0].host + reports[0].path);
        assertEquals("shop.example-pizza.de/default/error/reporting/reportingAndroid", reports[1].host + reports[1].path);
        assertTrue(reports[1].body, reports[1].body.contains("\"report store\""));
        assertTrue(reports[1].header("User-Agent"), reports[1].header("User-Agent").contains(" PizzaShopApp/1.7.1 "));
    }

    @Test
    public void magnesTakesACodeWithoutBreakingTheApp() throws Exception {
        // The test only checks that the call does not finish the activity.
        bg(() -> { a.jsInterface.postToMagnes("magnes-code"); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    private void signIn(String code, Status status) throws Exception {
        // Tab 1 is blanked so that the later load of the account page can be told apart from what
        // was there before.
        webView(a, 1).loadUrl("about:blank");
        bg(() -> { a.jsInterface.triggerGoogleSignIn("params"); return null; });
        // The bridge must have started an activity for result with the sign-in request code.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.GOOGLE_SIGN_IN_REQUEST_CODE, request.requestCode);
        Intent result = new Intent();
        // A failure result carries only a Status under googleSignInStatus; a success carries an
        // account under googleSignInAccount.
        if (status != null) {
            result.putExtra("googleSignInStatus", status);
        } else {
            // The account's JSON holds the code that the test expects back as serverAuthCode in
            // ServerStandIn's session.
            GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("serverAuthCode", code)
                    .put("obfuscatedIdentifier", "x").put("expirationTime", "4102444800000")
                    .put("grantedScopes", new org.json.JSONArray()).toString());
            zbn.zbc(a).zbe(a.gso, account);
            result.putExtra("googleSignInAccount", account);
        }
        // shopBusy signals that the other thread holds ServerStandIn's class lock; shopFree
        // releases it, at the latest after 5 seconds.
        CountDownLatch shopBusy = new CountDownLatch(1), shopFree = new CountDownLatch(1);
        // While this thread holds the monitor of ServerStandIn.class, any code synchronized on
        // that class waits, so the UI can be checked while the shop's answer is pending.
        new Thread(() -> { synchronized (ServerStandIn.class) { shopBusy.countDown(); try { shopFree.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } } }).start();
        // The result is delivered only once the lock is actually taken.
        shopBusy.await();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // the UI thread does not wait for the shop's answer; the tabs reload once it is in
        assertEquals(status == null, "about:blank".equals(shadowOf(webView(a, 1)).getLastLoadedUrl()));
        // Releasing the lock lets the pending answer through; in every case tab 1 ends on the
        // account page.
        shopFree.countDown();
        waitFor(() -> (SHOP + "default/customer/account/").equals(shadowOf(webView(a, 1)).getLastLoadedUrl()));
    }

    private void report(String text) throws Exception {
        // The formatted message starts with "report ", which is how the error-report test filters
        // these envelopes from other traffic.
        SentryEvent event = new SentryEvent();
        Message message = new Message();
        message.setFormatted("report " + text);
        event.setMessage(message);
        IHub hub = Sentry.getCurrentHub();
        // The event goes through the current hub as an envelope, and flush waits up to 5000 ms for
        // delivery.
        hub.captureEnvelope(SentryEnvelope.from(hub.getOptions().getSerializer(), event, hub.getOptions().getSdkVersion()));
        Sentry.flush(5000);
    }

    private void openFromHub(String json) throws Exception {
        bg(() -> { a.jsInterface.openPushNotification(json); return null; });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page(String target) {
        // Builds notification JSON with id 900 and the given target, which is never stored, for
        // opening targets that no stored row has.
        Notification n = new Notification(900);
        n.title = "t";
        n.body = "b";
        n.targeturl = target;
        n.visible_until = 4102444800L;
        return n.toJson();
    }

    private Notification stored(long id) throws Exception {
        // get() throws NoSuchElementException when no row has the id, which fails the test.
        return bg(() -> dao().loadAllNotifications().stream().filter(n -> n.id == id).findFirst().get());
    }

    private OmViewPager pager() {
        return a.findViewById(R.id.viewpager);
    }

    /** Runs a job off the main thread, as the JS bridge and the database want it, idling the main looper meanwhile. */
    private static <T> T bg(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        // Idling the looper while waiting lets a job that posts to the main thread and depends on
        // that post finish instead of hanging.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // get() rethrows an exception from the job wrapped in ExecutionException.
        return task.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times at 50 ms (at least 20 s), idling the main looper each round. The
        // final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
