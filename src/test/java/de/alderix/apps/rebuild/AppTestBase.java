/*
 * Base for Robolectric tests that drive the whole app. ServerStandIn starts once per test class
 * and is reset before each test. Firebase's init provider is set up before each test, so a
 * FirebaseApp exists when MainActivity starts, and it is cleared afterwards. The helpers start
 * MainActivity through its full lifecycle, reach the pager's adapter and a tab's WebView, and open
 * the DAO through the app's own database.
 */
package de.alderix.apps.rebuild;

import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: Firebase's init provider first, then MainActivity; the servers'
 * stand-in answers in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServers() throws Exception {
        ServerStandIn.start();
    }

    @Before
    public void startFirebase() throws Exception {
        ServerStandIn.reset();
        // The provider authority must match the one the app declares, which is built from the
        // application id.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
    }

    @After
    public void clearFirebase() {
        // Clears the FirebaseApp instances so the next test's provider setup starts with none.
        FirebaseApp.clearInstancesForTest();
    }

    protected static ActivityController<MainActivity> start() {
        // setup() runs create, start, resume and the rest of the normal launch, so views and tabs
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static OmViewPagerAdapter tabs(MainActivity activity) {
        return (OmViewPagerAdapter) activity.<OmViewPager>findViewById(R.id.viewpager).getAdapter();
    }

    protected static WebView webView(MainActivity activity, int tab) {
        // Works only once the tab's fragment has created its view; start() ensures this for the
        // tabs the activity shows.
        return tabs(activity).getItem(tab).getView().findViewById(R.id.webView1);
    }

    protected static NotificationDao dao() {
        return NotificationDatabase.getNotificationDatabase(RuntimeEnvironment.getApplication()).notificationDao();
    }
}
