/*
 * Hosts the WebView of one tab. onCreateView builds the loading indicator, configures the WebView
 * with a chrome client for geolocation and file picking, attaches OmWebViewClient and the JS
 * interface, and loads the initial URL. The client drives PageStarted and PageFinished.
 * PageFinished swaps the indicator back, turns on link routing, injects the per-tab script plus
 * login or checkout scripts, and handles the store code. On the first suitable page the store code
 * is broadcast to the activity, which later calls validateStoreCode to rewrite the tab's URL with
 * its own code. The tab manager switches tabs offline and online, and back navigation is limited
 * to the order tab.
 */
package de.alderix.apps.rebuild;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class OmWebViewFragment extends Fragment {

    public final static String TAG = OmWebViewFragment.class.getName();
    private final static boolean LOG = false;
    /**
     * Once true, updateStoreCode injects the extraction script instead of broadcasting the initial
     * store code; both updateStoreCode and validateStoreCode set it.
     */
    private boolean storeCodeHasBeenInitialized = false;

    private View view = null;
    /**
     * Static, so every fragment uses the same indicator. It decides whether animationImage and
     * customLoadingAnimation or spinner is set up in onCreateView, and only that pair is non-null.
     */
    private static boolean customLoadingAnimationActivated = true;
    private ImageView animationImage = null;
    private AnimationDrawable customLoadingAnimation = null;
    private ProgressBar spinner = null;
    private WebView webView = null;
    private OmWebViewClient webViewClient = null;
    private OmWebViewJsInterface jsInterface = null;
    private int tabId;

    private SwipeRefreshLayout swipeRefreshLayout;

    private String currentStoreCode;

    private String currentUrl; // needed to reload and for storeCode validaton

    // Empty constructor required for re-creating the fragment
    public OmWebViewFragment() {
    }

    /**
     * Used when the app creates a tab. A fragment re-created through the empty constructor keeps
     * tabId at 0 and has no URL, store code or JS interface.
     */
    public OmWebViewFragment(String url, String storeCode, int tabId, OmWebViewJsInterface jsInterface) {
        currentUrl = url;
        currentStoreCode = storeCode;
        this.tabId = tabId;
        this.jsInterface = jsInterface;

    }

    /**
     * Called by OmWebViewClient.onPageStarted; like the other view methods it needs onCreateView
     * to have run.
     */
    public void PageStarted() {
        displayLoadingAnimation();
    }

    public void displayLoadingAnimation() {

        if (customLoadingAnimationActivated) {
            webView.setVisibility(View.GONE);
            animationImage.setVisibility(View.VISIBLE);
            customLoadingAnimation.start();
        } else {

            spinner.setVisibility(View.VISIBLE); // USING DEFAULT SPINNER
            webView.setVisibility(View.GONE);
        }
    }

    public void PageFinished() {

        // Taken from the WebView rather than the requested URL, so redirects are reflected in
        // later store-code handling and in reload().
        this.currentUrl = webView.getUrl();

        if(tabId!=OmConstants.MESSAGE_HUB_TAB){

            if (tabId == OmConstants.PROFILE_TAB)
            {
                // When the profile tab reaches the account index or logout-success page, the
                // voucher tab is reloaded.
                if (currentUrl != null && (currentUrl.contains("account/index")
                        || currentUrl.contains("account/logoutSuccess")))
                {
                    MainActivity.getMainActivity().tabManager.reloadTab(OmConstants.VOUCHER_TAB);
                }
            }

        }

        stopLoadingAnimation();

        Log.d("PageFinished(tabId: "+ tabId + ") ", this.currentUrl);

        String onPageFinishedJs;

        // Enabling redirects inside the webview once a page has finished.
        webViewClient.setShouldOverrideUrlLoading(true);

        // Adding the JS to be run onPageFinished().
        onPageFinishedJs = OmWebViewJsInterface.getOnPageFinishedScript(tabId);

        // If this is the login page, add the JS filling in the credentials.
        if (currentUrl != null && currentUrl.contains("/customer/account/login")) {

            String userCredentialsJs = jsInterface.getFillUserCredentialsScript();
            // Empty scripts are skipped. The getters must return non-null strings because equals
            // is called on them.
            if (!userCredentialsJs.equals("")) {
                onPageFinishedJs += userCredentialsJs;
            }
        }
        // On the checkout page, add the JS pushing the order.
        else if (currentUrl != null && currentUrl.contains("/checkout/onepage")) {
            String pushAfterOrderJs = jsInterface.getPushAfterOrderScript();
            if (!pushAfterOrderJs.equals("")) {
                onPageFinishedJs += pushAfterOrderJs;
            }
        }

        // The per-tab script and any appended script are passed together in one loadUrl call.
        webView.loadUrl(onPageFinishedJs);

        updateStoreCode();

    }

    public void stopLoadingAnimation() {

        if (customLoadingAnimationActivated) {
            webView.setVisibility(View.VISIBLE);
            animationImage.setVisibility(View.GONE);
            customLoadingAnimation.stop();
            webView.setVisibility(View.VISIBLE);

        } else {

            spinner.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Store-code handling only runs for tabs other than the profile and voucher tabs.
     */
    private void updateStoreCode() {

        // No validation needed for tab 1
        if (tabId == OmConstants.PROFILE_TAB) {
            return;
        }

        // No validation needed for tab 3
        if (tabId == OmConstants.VOUCHER_TAB) {
            return;
        }


        if (storeCodeHasBeenInitialized) {
            // Extract the storeCode from webview and send it to the Activity
            String extractStoreCodeJs = jsInterface.getExtractStoreCodeScript();

            webView.loadUrl(extractStoreCodeJs);

        } else {

            // Before initialization, the broadcast is sent when the cookie store code for
            // currentUrl is non-empty or when this tab has no store code. For example, with
            // currentStoreCode "s12" and an empty cookie code nothing is sent, the flag stays
            // false, and the check repeats on the next finished page.
            if (!TextUtils.isEmpty(OmUtil.getStoreCodeFromCookie(currentUrl)) ||
                    TextUtils.isEmpty(currentStoreCode)) {
                // Send the store code to the activity to validate the current url
                Intent storeCodeInitIntent = new Intent(LocalIntentMessages.WEBVIEW_STORECODE_INITIALIZED);
                storeCodeInitIntent.putExtra(OmConstants.STORE_CODE, currentStoreCode);
                LocalBroadcastManager.getInstance(webView.getContext()
                        .getApplicationContext()).sendBroadcast(storeCodeInitIntent);

                storeCodeHasBeenInitialized = true;
            }

        }
    }

    public int getTabId() {

        return tabId;
    }

    public String getUrl() {

        if (webView == null) {
            // Returns an empty string rather than null before the view exists.
            return "";
        }

        return webView.getUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.webview, container, false);


        if (customLoadingAnimationActivated) {
            animationImage = view.findViewById(R.id.progressBarCustom0);
            animationImage.setBackgroundResource(R.drawable.custom_loading_animation);
            customLoadingAnimation = (AnimationDrawable) animationImage.getBackground();
        } else {

            spinner = view.findViewById(R.id.progressBar1);
            spinner.setVisibility(View.GONE);
        }

        initWebView();

        // Loading only after initWebView means the client is already attached, so this first load
        // also triggers PageStarted and PageFinished.
        if (currentUrl != null) {
            webView.loadUrl(currentUrl);
        }

        initSwipeRefresh();

        return view;
    }

    public void initSwipeRefresh() {

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The pull indicator is cleared at once; reload fires PageStarted, which
                        // shows the fragment's own loading indicator instead.
                        webView.reload();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }


    public void deactivateSwipeRefresh() {
        // Both toggles need initSwipeRefresh to have run in onCreateView.
        swipeRefreshLayout.setEnabled(false);
    }

    public void activateSwipeRefresh() {
        swipeRefreshLayout.setEnabled(true);
    }

    public void initWebView() {

        // init webview settings
        webView = view.findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,
                null);


        // enable geolocation
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(getContext().getFilesDir()
                .getPath());
        webView.setWebChromeClient(new WebChromeClient() {
            // Unless the customer shortcode resource equals "tepi", the prompt returns without
            // answering the callback.
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // geolocation only enabled for a single customer shortcode
                if (!getString(R.string.customer_shortcode).equals("tepi"))
                {
                    return;
                }

                // Remote content debugging is switched on for debuggable builds, and only when
                // this prompt path is reached.
                if ((getContext().getApplicationInfo().flags &
                        ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android M and newer, the dialog receives the callback and answers the
                    // request. Older versions grant at once with retain set to true.
                    OmDialogs.showOkCancelDialog(Manifest.permission.ACCESS_FINE_LOCATION,
                            OmConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS,
                            origin,
                            callback,
                            getActivity());
                    return;
                }

                callback.invoke(origin, true, true);
            }

            // Lets file inputs in the web pages pick an image.
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType("image/*");
                // The callback is stored in MainActivity before the chooser starts. If no app can
                // handle the intent it is cleared, and false tells the WebView no chooser was
                // shown.
                MainActivity.getMainActivity().setUploadMessage(filePathCallback);

                try {
                    MainActivity.getMainActivity().startActivityForResult(intent, OmConstants.FILECHOOSER_RESULTCODE);
                } catch (ActivityNotFoundException anf) {
                    MainActivity.getMainActivity().resetUploadMessage();
                    return false;
                }
                return true;
            }
        });


        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        // Enable database and domStorage for html5 and localstorage
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The custom part is appended to the WebView's default user agent, not substituted for it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + getCustomUserAgent());

        // The client receives this fragment, so its page callbacks and offline broadcasts are tied
        // to this tab's id.
        webViewClient = new OmWebViewClient(this, webView);
        webView.setWebViewClient(webViewClient);

        // set javascript interface for communicating back from webview
        webView.addJavascriptInterface(jsInterface, "CallaPizzaApp");
        webView.addJavascriptInterface(jsInterface, "callNativeApp");
    }

    /**
     * Ignored before the view exists. currentUrl changes only when the load actually happens.
     */
    public void loadNewUrlToWebView(String url) {

        if (webView != null) {

            // Tab 3 does not load URLs while the device is offline.
            if(this.tabId == OmConstants.VOUCHER_TAB && !NetworkUtil.isNetworkAvailable(MainActivity.getContext())){
                Log.d("loadNewUrl...(tabId: "+ tabId + ")", "Blocked " + url + " since device is offline!");
            }
            else{
                Log.d("loadNewUrl...(tabId: "+ tabId + ")", "URL " + url);
                this.currentUrl = url;
                webView.loadUrl(url);
            }
        }
    }

    public void loadUrlToWebViewIfNotLoaded(String url) {

        // The url must be non-null; loading is skipped when the WebView already shows exactly this
        // URL.
        if (webView != null && !(url.equals(webView.getUrl()))) {
            loadNewUrlToWebView(url);
        }

    }

    /**
     * Returns false if the view was not created yet. Routing is switched off so the offline page
     * and any links in it load in this tab.
     */
    public boolean setOffline(String offlineUrl) {

        if (webView == null || view == null) {
            return false;
        }

        Log.d("setOffline(tabId: "+ tabId + ")", "Setting tab " + tabId + " offline, URL: " + offlineUrl);

        // Don't override redirects as long as webView is offline.
        webViewClient.setShouldOverrideUrlLoading(false);
        webViewClient.setOnline(false);
        webView.loadUrl(offlineUrl);

        return true;
    }

    public boolean setOnline() {

        if (webView == null || view == null) {
            return false;
        }

        webViewClient.setShouldOverrideUrlLoading(true);
        webViewClient.setOnline(true);
        // Steps back one history entry, which returns to the page before the offline URL when that
        // URL was the last load.
        webView.goBack();
        return true;
    }

    public boolean canGoBackFallback() {

        // Only the order tab reports back history; the other tabs always return false here.
        if (tabId == OmConstants.ORDER_TAB) {
            return canGoBack();
        }

        return false;
    }

    public boolean canGoBack() {

        // web history navigation
        return webView.canGoBackOrForward(-1);
    }

    /**
     * Back navigation happens only in the order tab; other tabs ignore the call.
     */
    public void goBackFallback(boolean disableScrollArrows) {

        if (tabId == OmConstants.ORDER_TAB) {

            goBack();
        }

    }


    public void goBack(){

        // No-op when there is no previous history entry.
        if(!canGoBack()){
            return;
        }

        webView.goBackOrForward(-1);

        Log.d("Fragment.goBack(): ", ", storeCode (cookie): " +
                OmUtil.getStoreCodeFromCookie(webView.getUrl()));
    }


    private String getCustomUserAgent() {

        return OmUtil.getCustomUserAgent(getResources().getString(R.string.webview_user_agent));
    }

    /**
     * The method stops on an empty or null activity code, on a code equal to this tab's, or for
     * the message hub tab. A tab without its own code derives one from currentUrl and stops if
     * none is found.
     */
    public void validateStoreCode(String activityStoreCode,
                                  boolean eventIsProvider) {

        Log.d("validation", currentStoreCode + ", " +activityStoreCode);

        if (activityStoreCode == null || activityStoreCode.equals("")) {

            return;
        }

        if (activityStoreCode.equals(currentStoreCode)) {

            return;
        }

        if(this.tabId==OmConstants.MESSAGE_HUB_TAB){
            return;
        }

        if (TextUtils.isEmpty(currentStoreCode)) {

            currentStoreCode = OmUtil.extractStoreCodeFromUrl(currentUrl);

            if (currentStoreCode == null) {
                return;
            }
        }

        // String.replace swaps every occurrence of the old code in the URL. For example,
        // ".../s12/menu" with old code "s12" and activity code "s34" becomes ".../s34/menu".
        currentUrl = currentUrl.replace(currentStoreCode,
                activityStoreCode);
        currentStoreCode = activityStoreCode;

        storeCodeHasBeenInitialized = true;

        if(eventIsProvider){
            // The update broadcast is sent even when loadNewUrlToWebView skips the load for an
            // offline voucher tab.
            loadNewUrlToWebView(currentUrl);
            // the reload is an auto reload step of this tab in the history
            Intent storeCodeUpdatedIntent = new Intent(LocalIntentMessages.WEBVIEW_STORECODE_UPDATED);
            storeCodeUpdatedIntent.putExtra(OmConstants.TARGET_TAB_ID, "" + tabId);
            LocalBroadcastManager.getInstance(MainActivity.getContext()).sendBroadcast(storeCodeUpdatedIntent);
        }


    }

    protected void reload(){

        // Reloads through loadNewUrlToWebView, so the offline block for the voucher tab also
        // applies here, unlike the swipe refresh, which calls WebView.reload.
        loadNewUrlToWebView(this.currentUrl);
    }

}
