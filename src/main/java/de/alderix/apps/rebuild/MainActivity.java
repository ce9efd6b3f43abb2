/*
 * Hosts the app's web content as WebView tabs in a pager and wires the Android pieces around them.
 * onCreate reads a VIEW intent into intentUrl, builds the layout and an OmWebViewTabManager that
 * owns the tabs and listens to both the bottom navigation and the tab strip, and picks the visible
 * chrome by the customer_shortcode resource. A static mainActivity reference lets static helpers
 * such as activityResumed, reloadMessageHub and updateTabIcons reach the live instance. Lifecycle
 * callbacks fetch the FCM token, send requests through OmUtil and MercuryClient, and flush
 * cookies. onActivityResult routes file-chooser, permission and Google sign-in results; the
 * sign-in result is posted to the backend on a worker thread, and the returned session cookies are
 * installed.
 */
package de.alderix.apps.rebuild;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import de.alderix.apps.rebuild.exceptions.OmGoogleAuthException;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getCanonicalName();

    private static final boolean LOG = false;

    /**
     * Request code passed with the Google sign-in intent and matched in onActivityResult; it must
     * differ from the other request codes handled there.
     */
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 1688992369;

    /**
     * Application context, assigned part-way through onCreate after the tab manager has been
     * created; it is null until then, so static getContext, hideAppBar, showAppBar,
     * onCreateOptionsMenu and onStart depend on onCreate having reached that point.
     */
    private static Context context;

    /**
     * Most recently created instance, set in onCreate; the static helpers reach the tab manager
     * and tab layout only through this reference and do nothing while it is null.
     */
    private static MainActivity mainActivity;

    @SuppressWarnings("FieldCanBeLocal")
    private Menu menu;

    protected OmWebViewJsInterface jsInterface;
    private OmViewPager viewPager;
    protected OmWebViewTabManager tabManager;
    private TabLayout tabLayout;
    private BottomNavigationView bottomNavigation;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private NotificationViewModel notificationViewModel;

    /**
     * Pending WebView file-chooser callback, answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> uploadMessage;

    /**
     * True during the short window after a back press with no history left; a second press inside
     * that window closes the activity.
     */
    private boolean backPressFinal = false;

    /**
     * Set in onCreate when the activity was opened through a VIEW intent that carries a loadable
     * URL, which is then kept in intentUrl.
     */
    protected boolean startedByIntent;
    protected String intentUrl;

    private boolean debugModeEnabled = false;

    /**
     * Process-wide visibility flag, set in activityResumed and cleared in activityPaused.
     */
    private static boolean activityVisible;
    /**
     * Makes the work for the first finished page in tab position 0 run once per onCreate.
     */
    private boolean somePageHasBeenLoaded = false;
    /**
     * While true, page-finished callbacks leave paging alone, so the pager stays locked until
     * showAppBar.
     */
    private boolean modalBoxOpen = false;

    private int appBarHeight = -1;
    private int defaultAppBarHeight = 159;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Called from onResume. MESSAGE_HUB_TAB and VOUCHER_TAB are only added in onCreate when
     * customer_shortcode is not "flying", so the same check guards resuming them here.
     */
    public static void activityResumed() {
        activityVisible = true;
        MainActivity main = mainActivity;
        if (main != null && !(null == main.tabManager)) {
            if (!mainActivity.getApplicationContext().getResources().getString(R.string.customer_shortcode).equals("flying")) {
                mainActivity.tabManager.resumeTab(OmConstants.MESSAGE_HUB_TAB);
                mainActivity.tabManager.resumeTab(OmConstants.VOUCHER_TAB);
            }
        }
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * The first finished page in position 0 sends the Mercury request and hands this activity to
     * OmPushReceiverActivity, once per onCreate. After that, each finished page turns pager
     * swiping off when it reports a slick slider and back on when it does not, unless a modal box
     * is open.
     */
    protected void onJSInterfacePageFinishedIndicatorCallback(int viewPagerPosition, boolean containsSlickSlider) {
        if (!somePageHasBeenLoaded && viewPagerPosition == 0) {
            OmUtil.sendMercuryRequest(this);
            OmPushReceiverActivity.setMainActivity(this);
            somePageHasBeenLoaded = true;
        }
        if (!modalBoxOpen) {
            viewPager.setPagingEnabled(!containsSlickSlider);
            Log.e(TAG, "Page in tab " + viewPagerPosition + "contains a slider element: " + containsSlickSlider);
        }

    }

    public OmWebViewTabManager getTabManager() {
        return tabManager;
    }

    /**
     * For "tepi" the whole top chrome is hidden at once. Otherwise the bottom navigation slides
     * down by its own height over 100 ms and is set GONE when the animation ends. In both cases
     * the modal is recorded in the tab history, paging is locked, and modalBoxOpen stops page
     * callbacks from unlocking it.
     */
    protected void hideAppBar() {
        if (context.getResources().getString(R.string.customer_shortcode).equals("tepi")) {
            if (appBar != null) {
                tabLayout.setVisibility(View.GONE);
                this.findViewById(R.id.coordinatorLayout).setVisibility(View.GONE);
                appBar.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            }
        } else {
            bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            bottomNavigation.setVisibility(View.GONE);
                        }
                    });
        }
        tabManager.modalBoxOpenedInHistory();
        viewPager.setPagingEnabled(false);
        modalBoxOpen = true;
    }

    /**
     * Reverses hideAppBar. The bottom navigation is made visible at once and slides back to
     * translation 0. ViewPropertyAnimator keeps a single listener, so setting this no-op listener
     * replaces the one from hideAppBar; without it, the end of this animation would set the view
     * GONE again.
     */
    protected void showAppBar() {
        if (context.getResources().getString(R.string.customer_shortcode).equals("tepi")) {
            if (appBar != null) {
                tabLayout.setVisibility(View.VISIBLE);
                this.findViewById(R.id.coordinatorLayout).setVisibility(View.VISIBLE);
                appBar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            bottomNavigation.animate().translationY(0).setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            bottomNavigation.setVisibility(View.VISIBLE);
        }
        viewPager.setPagingEnabled(true);
        modalBoxOpen = false;
    }

    protected void deleteSharedPreferences() {
        // Clears only this activity's own preference file; commit writes synchronously before
        // returning.
        getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
    }

    protected void deleteCookies() {
        // removeAllCookies runs asynchronously with no callback; flush then persists the cookie
        // store.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    protected boolean arePushNotificationsEnabled() {
        // Below Android N the check is skipped and the method reports notifications as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Both values are compared with the debugModeUser and debugModePass resources. A match
     * switches debug mode on; a mismatch returns false and never switches it off.
     */
    protected boolean isDebugLogin(String user, String pass) {
        if (user.equals(getResources().getString(R.string.debugModeUser)) && pass.equals(getResources().getString(R.string.debugModePass))) {
            setDebugModeEnabled(true);
            return true;
        }
        return false;
    }

    protected boolean isDebugModeEnabled() {
        return this.debugModeEnabled;
    }

    protected void setDebugModeEnabled(boolean enabled) {
        this.debugModeEnabled = enabled;
    }

    /**
     * The tabs and bottom navigation items exist by the time the menu is created, so icons and
     * titles are set here rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_main, menu);

        if (context.getResources().getString(R.string.customer_shortcode).equals("tepi")) {
            initTabIconsTepi();
        } else {
            initTabIconsCap();
            initTabTitlesCap();
        }

        return true;
    }

    /**
     * Intent parsing and the Google client setup run before super.onCreate. The client options
     * request profile and email scopes, an ID token and a server auth code, both for the
     * oauth_webclient_id resource. gso and gsc stay null when google_sign_in_feature_enabled is
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.startedByIntent = false;
        Intent intent = this.getIntent();
        String action = intent != null ? intent.getAction() : null;

        if (getResources().getBoolean(R.bool.google_sign_in_feature_enabled)){
            // Setup Google Signin
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                    .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.email"))
                    .requestIdToken(getString(R.string.oauth_webclient_id))
                    .requestServerAuthCode(getString(R.string.oauth_webclient_id), true)
                    .requestEmail()
                    .build();

            gsc = GoogleSignIn.getClient(this, gso);
        }

        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {

            Uri uri = intent.getData();

            if (null != uri) {
                String scheme = uri.getScheme();
                // contains("http") accepts both http and https, and the whole URI becomes
                // intentUrl.
                if (scheme.contains("http")) {
                    Log.d("Intent", "Loading "+uri.toString());
                    this.startedByIntent = true;
                    intentUrl = uri.toString();
                } else {

                    Log.i("intent", uri.toString());
                    String host = uri.getHost();
                    // For any other scheme, only a URI whose host is "url" is used; its path,
                    // passed through OmUtil.removeLeadingSlashes, becomes intentUrl. Other hosts
                    // leave startedByIntent false.
                    switch (host) {
                        case "url":
                            Log.i("Intent", "URL-Command detected!");
                            String url = OmUtil.removeLeadingSlashes(uri.getPath());
                            Log.i("Intent", "Loading " + url);
                            this.startedByIntent = true;
                            intentUrl = url;
                        default:
                    }
                }
            }
        }
        somePageHasBeenLoaded = false;
        // Published before super.onCreate so the static helpers can see the instance while the
        // views are set up.
        MainActivity.mainActivity = this;
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        CookieManager.getInstance().setAcceptCookie(true);

        setContentView(R.layout.activity_main);

        appBar = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom navigation's checked item in step with swipes. A position not
                // listed here leaves the previous item checked.
                switch (position) {
                    case OmConstants.ORDER_TAB:
                        bottomNavigation.getMenu().findItem(R.id.order_menu_item).setChecked(true);
                        break;
                    case OmConstants.PROFILE_TAB:
                        bottomNavigation.getMenu().findItem(R.id.profile_menu_item).setChecked(true);
                        break;
                    case OmConstants.MESSAGE_HUB_TAB:
                        bottomNavigation.getMenu().findItem(R.id.message_hub_menu_item).setChecked(true);
                        break;
                    case OmConstants.VOUCHER_TAB:
                        bottomNavigation.getMenu().findItem(R.id.voucher_menu_item).setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Setup tab-layout
        tabLayout = findViewById(R.id.tabs);
        // Creates the tab strip entries from the pager adapter; tab icons are assigned later in
        // onCreateOptionsMenu.
        tabLayout.setupWithViewPager(viewPager);

        bottomNavigation = this.findViewById(R.id.bottom_navigation);

        // Always show the labels of the bottom navigation items
        bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        // The tab manager receives the pager, tab strip and bottom navigation, and is then
        // registered as the item listener of the bottom navigation and the tab listener of the
        // strip, so both controls drive the same tabs.
        tabManager = new OmWebViewTabManager(this, viewPager, tabLayout, bottomNavigation);
        tabManager.loadInitialStoreCode();

        bottomNavigation.setOnNavigationItemSelectedListener(tabManager);

        bottomNavigation.getMenu().findItem(R.id.order_menu_item).setChecked(true);

        jsInterface = new OmWebViewJsInterface(this);

        context = getApplicationContext();

        // Tabs are added in constant order: ORDER_TAB and PROFILE_TAB always, MESSAGE_HUB_TAB and
        // VOUCHER_TAB only for shortcodes other than "flying". Later code that touches the last
        // two repeats this check.
        tabManager.addNewDefaultOmWebFragment(OmConstants.ORDER_TAB, jsInterface);
        tabManager.addNewDefaultOmWebFragment(OmConstants.PROFILE_TAB, jsInterface);

        if (!context.getResources().getString(R.string.customer_shortcode).equals("flying")){
            tabManager.addNewDefaultOmWebFragment(OmConstants.MESSAGE_HUB_TAB, jsInterface);
            tabManager.addNewDefaultOmWebFragment(OmConstants.VOUCHER_TAB, jsInterface);
        }

        tabLayout.addOnTabSelectedListener(tabManager);

        // "cap" uses fixed status and navigation bar colours; every other shortcode uses
        // colorPrimary for both.
        if(context.getResources().getString(R.string.customer_shortcode).equals("cap")){
            this.getWindow().setStatusBarColor(Color.parseColor("#CF0004"));
            this.getWindow().setNavigationBarColor(Color.parseColor("#E60004"));
        } else {
            this.getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimary));
            this.getWindow().setNavigationBarColor(context.getResources().getColor(R.color.colorPrimary));
        }

        // "tepi" shows the top app bar with its tab strip and hides the bottom navigation; every
        // other shortcode does the opposite. hideAppBar and showAppBar follow the same split.
        if(context.getResources().getString(R.string.customer_shortcode).equals("tepi")){
            bottomNavigation.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            this.findViewById(R.id.coordinatorLayout).setVisibility(View.VISIBLE);
            appBar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            this.findViewById(R.id.coordinatorLayout).setVisibility(View.GONE);
            appBar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }

        initSentry();
    }

    /**
     * Sends a fixed message and reports any exception thrown by that call.
     */
    private static void sendTestSentryMessage() {
        // Sends a test message to Sentry for debugging purposes
        try {
            Sentry.captureMessage("Hello World");
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Events go through OmSentryTransportFactory, and OmSentryTransportGate decides whether they
     * may be sent. With 0.1 for the event, trace and profile rates, about one in ten of each is
     * kept. Any Throwable from init is only logged, so a failed setup does not stop onCreate.
     */
    private void initSentry() {

        try {
            SentryAndroid.init(this, options -> {
                options.setDsn("http://notNeeded@sentry.example/0");
                options.setTransportFactory(new OmSentryTransportFactory(context, this));
                options.setTransportGate(new OmSentryTransportGate(context));
                // Set tracesSampleRate to 1.0 to capture 100% of transactions for performance
                // monitoring.
                options.setTracesSampleRate(0.1);
                // Set sampleRate to 1.0 to capture 100% of transactions for tracing.
                options.setSampleRate(0.1);
                // Set profilesSampleRate to 1.0 to profile 100% of sampled transactions:
                options.setProfilesSampleRate(0.1);
                options.setDebug(false);
            });
        } catch (Throwable throwable) {
            Log.e(TAG, Log.getStackTraceString(throwable));
        }

    }

    @Override
    public void onStart() {
        // The Magnes SDK is set up again on every start, before super.onStart, using the
        // application context stored in onCreate.
        MagnesSettings magnesSettings = new MagnesSettings.Builder(context).build();
        MagnesSDK.getInstance().setUp(magnesSettings);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Token retrieval is asynchronous; a successful token is stored through
        // OmFirebaseMessagingService.saveTokenToPrefs, and a failure is only logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        OmFirebaseMessagingService.saveTokenToPrefs(token);

                    }
                });

        OmUtil.sendMercuryRequest(this);
        // Saving the latest notifications to the local database runs on a new background thread on
        // every resume, so it does not block the UI thread.
        new Thread(MercuryClient::saveLatestNotificationsToLocalDatabase).start();

        MainActivity.activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushing on pause writes the WebView cookies to storage, so a session survives if the
        // process is killed while in the background.
        CookieManager.getInstance().flush();
        MainActivity.activityPaused();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers the tab manager registered; this runs after super.onDestroy.
        tabManager.unregisterBroadcastReceivers();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // The checks below are independent. A voucher permission result resets both the message
        // hub and voucher tabs, whatever the result code.
        switch (requestCode) {
            case OmConstants.VOUCHER_PERMISSION_REQUEST_CODE:
                tabManager.resetTab(OmConstants.MESSAGE_HUB_TAB);
                tabManager.resetTab(OmConstants.VOUCHER_TAB);
                break;
        }
        // The WebView file-chooser callback receives one answer: the picked Uri when the result is
        // OK and has data, otherwise null for a cancel. The callback is then cleared so a later
        // result cannot answer it twice.
        if (requestCode == OmConstants.FILECHOOSER_RESULTCODE) {
            if (uploadMessage == null) {
                return;
            }
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            if (result == null) {
                uploadMessage.onReceiveValue(null);
            } else {
                uploadMessage.onReceiveValue(new Uri[]{result});
            }
            uploadMessage = null;
        }
        // The sign-in result is handled only while the feature flag is on, which is also the only
        // case in which gsc was built.
        if (getResources().getBoolean(R.bool.google_sign_in_feature_enabled)) {
            if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
                handleGoogleSignInRequestFromUser(intent);
            }
        }
    }

    /**
     * Sign-in options and client built in onCreate when the feature is enabled; null otherwise.
     */
    GoogleSignInOptions gso;
    GoogleSignInClient gsc;
    /**
     * Written by the sign-in worker thread and read on the UI thread inside the runOnUiThread
     * block that follows the write.
     */
    String googleMagentoLoginResponse;

    /**
     * getResult throws ApiException when sign-in failed. On success, the server auth code and the
     * Google OAuth parameters are sent as a JSON request to base_url plus
     * google_signin_request_path on a worker thread. The response is then handled on the UI
     * thread, and all tabs are reloaded whatever the outcome.
     */
    private void handleGoogleSignInRequestFromUser(@Nullable Intent intent) {
        String errorMessage = "Bitte versuche es noch einmal oder logge dich mit deinem normalem Account ein.";

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            account = GoogleSignIn.getLastSignedInAccount(context);
            if (account == null) {
                return;
            }
            String serverAuthCode = account.getServerAuthCode();
            Map<String, String> data = new HashMap<>();
            data.put("serverAuthCode", serverAuthCode);
            data.put("googleOauthParams", OmUtil.getGoogleOauthParams());

            String request = NetworkUtil.createJsonRequestObject(data);
            Log.d("GoogleLogin", "Request created: " + request);

            String url = getString(R.string.base_url).concat(getString(R.string.google_signin_request_path));
            Log.d("GoogleLogin", "Trying to register at " + url);

            // errorMessage is reassigned in the catch block, so it is not effectively final; this
            // final copy is what the inner Runnable can capture.
            final String failureMessage = errorMessage;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    String customUserAgent = OmUtil.getCustomUserAgent(mainActivity.getResources().getString(R.string.webview_user_agent));
                    googleMagentoLoginResponse = NetworkUtil.httpPostRequest(url, request, customUserAgent);
                    Log.d("GoogleLogin", "Magento response: " + googleMagentoLoginResponse);
                    // The UI thread does not wait for the shop: the response is handled there once it is in.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handleBackendResponseFromGoogleSignInRequest();
                            } catch (OmGoogleAuthException | JSONException e) {
                                Log.d("GoogleLogin", Objects.requireNonNull(e.getMessage()));
                                Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                            }
                            tabManager.reloadAllTabs();
                        }
                    });
                }
            });
            t.start();
            // Returns early so the reload at the end runs only on the ApiException path; the
            // success path reloads inside the UI-thread Runnable instead.
            return;

        } catch (ApiException e) {
            Log.d("GoogleLogin", e.getMessage());
            // Only the cancelled, in-progress and failed codes get their own resource strings; any
            // other status code keeps the default message.
            switch (e.getStatusCode()) {
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    errorMessage = getString(R.string.google_signin_err_12501);
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                    errorMessage = getString(R.string.google_signin_err_12502);
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                    errorMessage = getString(R.string.google_signin_err_12500);
                    break;
            }
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        tabManager.reloadAllTabs();
    }

    /**
     * An empty response, or a "success" field that is false, raises OmGoogleAuthException; a
     * missing field or malformed JSON raises JSONException. Both cases make the caller show the
     * failure toast.
     */
    private void handleBackendResponseFromGoogleSignInRequest() throws JSONException, OmGoogleAuthException {
        if (TextUtils.isEmpty(googleMagentoLoginResponse))
            throw new OmGoogleAuthException("Empty response");

        JSONObject obj = new JSONObject(googleMagentoLoginResponse);
        if (!obj.getBoolean("success")) {
            throw new OmGoogleAuthException("Response was not successful.");
        } else {
            gsc.signOut();
            Toast.makeText(getApplicationContext(), "Du wirst nun weitergeleitet ...", Toast.LENGTH_LONG).show();
            String sessionCookieName = obj.getString("cookie_name");
            Map<String, String> cookies = OmUtil.getCurrentCookies(tabManager.getCurrentUrlInOrderTab());

            // Removes every existing cookie whose name starts with the session cookie name. For
            // cookie_name "abc", both "abc" and "abc_cid" are dropped, and so is any other name
            // beginning with "abc".
            for (Iterator<String> cookieIterator = cookies.keySet().iterator(); cookieIterator.hasNext(); ) {
                String cookieName = cookieIterator.next();
                if (cookieName.startsWith(sessionCookieName)) {
                    cookieIterator.remove();
                }
            }

            // The store is emptied so that only the kept cookies plus the two fresh session values
            // from the response, written next for the order tab's current URL, remain, and flush
            // then persists them.
            CookieManager.getInstance().removeAllCookies(null);

            OmUtil.addCookies(tabManager.getCurrentUrlInOrderTab(), cookies);
            OmUtil.replaceOrSetCookie(tabManager.getCurrentUrlInOrderTab(), sessionCookieName, obj.getString(sessionCookieName));
            OmUtil.replaceOrSetCookie(tabManager.getCurrentUrlInOrderTab(), sessionCookieName + "_cid", obj.getString(sessionCookieName + "_cid"));
            CookieManager.getInstance().flush();
        }


    }

    /**
     * Only the multiple-permissions request is handled here; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        if (requestCode != OmConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Map<String, Integer> perms = new HashMap<>();

            // Fine location is pre-seeded as granted, so if it is absent from the returned
            // permissions the success toast is shown. A denied entry in the results overwrites the
            // seed and gives the failure toast.
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.toastPermissionSuccess, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.toastPermissionFail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back first navigates inside the tabs. When there is no history, the first press shows a quit
     * toast and sets backPressFinal; a second press within ACTIVITY_CLOSING_DELAY finishes the
     * activity. The Handler is created on the UI thread, so the reset runs there after the delay.
     */
    @Override
    @Deprecated
    public void onBackPressed() {

        if (backPressFinal) {
            super.onBackPressed();
            return;
        }

        if (tabManager.canGoBack()) {
            this.backPressFinal = false;
            tabManager.goBack();
        } else {
            this.backPressFinal = true;
            OmUtil.showToast(this, R.string.toastMessageQuit);
            new Handler()
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    backPressFinal = false;
                                }
                            },
                            OmConstants.ACTIVITY_CLOSING_DELAY);
        }
        Log.d("onBackPressed()", tabManager.history.toString());
    }

    /**
     * Used for "tepi", whose top tab strip is visible. The news and voucher tabs exist only when
     * the shortcode is not "flying", so getTabAt is only called for them in that case.
     */
    private void initTabIconsTepi() {
        tabLayout.getTabAt(OmConstants.ORDER_TAB).setIcon(R.drawable.ic_order_tab);
        tabLayout.getTabAt(OmConstants.PROFILE_TAB).setIcon(R.drawable.ic_profile_tab);
        if(!getApplicationContext().getResources().getString(R.string.customer_shortcode).equals("flying")) {
            tabLayout.getTabAt(OmConstants.MESSAGE_HUB_TAB).setIcon(R.drawable.ic_news_tab);
            tabLayout.getTabAt(OmConstants.VOUCHER_TAB).setIcon(R.drawable.ic_voucher_tab);
        }
    }

    /**
     * Sets fixed icons for bottom-navigation items 0 to 4, so the bottom navigation menu must hold
     * at least five items.
     */
    private void initTabIconsCap() {
        Menu bottom_navigation_menu = ((BottomNavigationView) this.findViewById(R.id.bottom_navigation)).getMenu();

        bottom_navigation_menu.getItem(0).setIcon(R.drawable.ic_stores_tab);
        bottom_navigation_menu.getItem(1).setIcon(R.drawable.ic_order_tab);
        bottom_navigation_menu.getItem(2).setIcon(R.drawable.ic_profile_tab);
        bottom_navigation_menu.getItem(3).setIcon(R.drawable.ic_news_tab);
        bottom_navigation_menu.getItem(4).setIcon(R.drawable.ic_voucher_tab);
    }

    /**
     * Item 0 takes titles[4] and items 1 to 4 take titles[0] to titles[3]. For example, item 2
     * gets titles[1]. The tab_titles array therefore needs at least five entries.
     */
    private void initTabTitlesCap() {
        Menu bottom_navigation_menu = ((BottomNavigationView) this.findViewById(R.id.bottom_navigation)).getMenu();

        String[] titles = getResources().getStringArray(R.array.tab_titles);

        bottom_navigation_menu.getItem(0).setTitle(titles[4]);
        bottom_navigation_menu.getItem(1).setTitle(titles[0]);
        bottom_navigation_menu.getItem(2).setTitle(titles[1]);
        bottom_navigation_menu.getItem(3).setTitle(titles[2]);
        bottom_navigation_menu.getItem(4).setTitle(titles[3]);
    }

    /**
     * Does nothing until an activity has been created; otherwise asks the tab manager to refill
     * the message hub tab.
     */
    public static void reloadMessageHub() {
        if (mainActivity != null) {
            Log.d("reloadMessageHub", "Reloading...");
            mainActivity.tabManager.fillMessageHub(OmConstants.MESSAGE_HUB_TAB);
        }
    }

    /**
     * The icon is changed inside runOnUiThread, so this can be called from a background thread. It
     * swaps the message hub tab's icon in the top tab strip between the new-notification and the
     * normal news icon.
     */
    public static void updateTabIcons(final boolean newNotifications) {
        if (mainActivity != null)
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newNotifications) {
                        MainActivity.mainActivity.tabLayout.getTabAt(OmConstants.MESSAGE_HUB_TAB).setIcon(R.drawable.ic_new_notification);
                    } else {
                        MainActivity.mainActivity.tabLayout.getTabAt(OmConstants.MESSAGE_HUB_TAB).setIcon(R.drawable.ic_news_tab);
                    }
                }
            });
    }

    /**
     * Returns the application context, which is null before the first onCreate has reached the
     * point where it is assigned.
     */
    public static Context getContext() {
        return context;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Shows a fixed notice that the target of a push notification is no longer available.
     */
    public void showDialog(String path, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Das Ziel dieser Push-Notification ist leider nicht mehr verfügbar.").setTitle("Achtung");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Passes the change to the tab manager and logs it; activateSwipeToRefresh is its counterpart.
     */
    public void deactivateSwipeToRefresh(){
        tabManager.deactivateSwipeRefresh();
        Log.d("SwipeToRefresh", "SwipeToRefresh disabled!");
    }

    public void activateSwipeToRefresh(){
        tabManager.activateSwipeRefresh();
        Log.d("SwipeToRefresh", "SwipeToRefresh enabled!");
    }

    /**
     * Stores the WebView file-chooser callback so onActivityResult can answer it when the chooser
     * returns.
     */
    public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    /**
     * Clears the pending chooser callback so onActivityResult returns early for a later chooser
     * result.
     */
    public void resetUploadMessage() {
        this.setUploadMessage(null);
    }
}
