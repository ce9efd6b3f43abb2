/*
 * Connects one tab's WebView to its owning OmWebViewFragment. It reports page start and finish
 * back to the fragment. It sends a local offline broadcast whenever the network is unavailable
 * after a page finishes, after a resource error, or on any navigation attempt. It also routes
 * in-page navigation: a custom scheme is swallowed and tel: links open the dialer. Other links
 * load in place until the fragment enables overriding after its first finished page; from then on
 * they are assigned to a tab by keyword lists from resources and handed to
 * OmUtil.sendUrlLoadingIntent.
 */
package de.alderix.apps.rebuild;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

public class OmWebViewClient extends WebViewClient  {

    private final static boolean LOG = false;
    public final static String TAG = OmWebViewClient.class.getName();

    /**
     * Keyword lists stay null until the first routed URL, then are read once from resources and
     * cached.
     */
    private List<String> urlRedirectionsToTab0;
    private List<String> urlRedirectionsToTab1;
    private List<String> urlRedirectionsToTab3;

    private OmWebViewFragment callbackClass = null;
    private WebView webView = null;
    /**
     * False until the fragment calls setShouldOverrideUrlLoading(true), so links load in the
     * current view until then.
     */
    private boolean shouldOverrideUrlLoading = false;
    private boolean isOnline = true;

    public OmWebViewClient(OmWebViewFragment callbackClass, WebView webView) {
        super();
        this.urlRedirectionsToTab0 = null;
        this.urlRedirectionsToTab1 = null;
        this.urlRedirectionsToTab3 = null;
        this.shouldOverrideUrlLoading = false;
        this.isOnline = true;

        this.callbackClass = callbackClass;
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view,String url,Bitmap loadedIcon) {
        if (null != callbackClass) callbackClass.PageStarted();
        super.onPageStarted(view, url, loadedIcon);
    }

    @Override
    public void onPageFinished(WebView view,String url) {

        if (null != callbackClass) callbackClass.PageFinished();
        super.onPageFinished(view, url);
        // The check runs after the fragment has already been told the page finished, so the
        // offline broadcast follows PageFinished.
        if (!NetworkUtil.isNetworkAvailable(webView.getContext()))
        {
            sendOfflineIntent();
        }

    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

        // For Android versions lower than Android O, apps will
        // continue to get a call to onRenderProcessGone(), but the
        // default behavior will be to terminate the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Returning false here leaves the platform's default, which ends the app process.
            return false;
        }

        super.onRenderProcessGone(view, detail);

        // Only a render process killed by the system is recovered, by reloading every tab from its
        // initial URL; returning true tells the WebView the app handled the loss.
        if (detail.didCrash()) {

            // The render process has crashed.
            return false;
        } else {

            // The system killed the render process, so all tabs are re-created.
            MainActivity.getMainActivity().getTabManager().reloadAllTabsWithInitialUrl();

            return true;
        }
    }
    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
    {
        if (!NetworkUtil.isNetworkAvailable(webView.getContext()))
        {
            sendOfflineIntent();
        }

        // Only this overload, which takes a WebResourceRequest, is overridden, and errors are only
        // logged.
        Log.d(TAG + ": onReceivedError", error.toString());

    }

    private void sendOfflineIntent()
    {
        Intent offlineIntent = new Intent(LocalIntentMessages.WEBVIEW_OFFLINE);
        // The tab id is sent as a string so receivers can tell which tab went offline.
        offlineIntent.putExtra(OmConstants.TARGET_TAB_ID, "" + callbackClass.getTabId());
        LocalBroadcastManager.getInstance(webView.getContext()
                .getApplicationContext()).sendBroadcast(offlineIntent);
    }

    public void setShouldOverrideUrlLoading(boolean shouldOverrideUrlLoading) {

        this.shouldOverrideUrlLoading = shouldOverrideUrlLoading;
    }

    public void setOnline(boolean isOnline) {

        this.isOnline = isOnline;
    }

    /*
     * Decides in which tab a URL is loaded: URLs matching the redirection keyword lists
     * of tab 1 or tab 3 go to that tab, all others to tab 0.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // With no network, every navigation is cancelled, including tel: links, and the offline
        // broadcast is sent instead.
        if(!NetworkUtil.isNetworkAvailable(webView.getContext())){
            sendOfflineIntent();

            return true;
        }

        if (url.startsWith("callapizza://")) {
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            MainActivity.getMainActivity().startActivity(intent);
            return true;
        } else if (!shouldOverrideUrlLoading) {
            return false;
        }
        else{
            // urlRedirectionsToTab0 is loaded here like the other two lists but is not consulted
            // in the matching below.
            if (urlRedirectionsToTab0 == null)
            {
                urlRedirectionsToTab0 = Arrays.asList(
                        view.getResources().getStringArray(R.array.url_redirections_to_tab0));
            }

            if (urlRedirectionsToTab1 == null)
            {
                urlRedirectionsToTab1 = Arrays.asList(
                        view.getResources().getStringArray(R.array.url_redirections_to_tab1));
            }

            if (urlRedirectionsToTab3 == null)
            {
                urlRedirectionsToTab3 = Arrays.asList(
                        view.getResources().getStringArray(R.array.url_redirections_to_tab3));
            }

            // detect the target tab by URL keywords, defaulting to tab 0
            int targetTabId;
            // Tab 1's list is checked first, so a URL matching both lists goes to PROFILE_TAB. For
            // example, a URL matching only the tab 3 list gets VOUCHER_TAB.
            if (OmUtil.urlMatches(url, urlRedirectionsToTab1))
            {
                targetTabId = OmConstants.PROFILE_TAB;
            }
            else if(OmUtil.urlMatches(url, urlRedirectionsToTab3))
            {
                targetTabId = OmConstants.VOUCHER_TAB;
            }
            else
            {
                targetTabId = OmConstants.ORDER_TAB;
            }

            // Login page in tab 1 and cart page in tab 0 are loaded in the current tab.
            if (OmWebViewTabManager.currentTabId == OmConstants.PROFILE_TAB
                    && url.endsWith(view.getResources().getString(R.string.loginSuffix))) {
                return false;
            }
            else if(OmWebViewTabManager.currentTabId == OmConstants.ORDER_TAB
                    && url.endsWith(view.getResources().getString(R.string.cartSuffix)))
            {
                return false;
            }
            // The third argument is "true" when the target differs from this fragment's tab. For
            // example, a link in the ORDER_TAB fragment that matches the tab 1 list sends
            // targetTabId PROFILE_TAB with "true".
            OmUtil.sendUrlLoadingIntent(url, Integer.toString(targetTabId), Boolean.toString(targetTabId != callbackClass
                            .getTabId()),
                    (MainActivity) callbackClass.getActivity());

            return true; // URL has been handled by application, do not load it into current view
        }
    }
}
