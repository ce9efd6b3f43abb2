/*
 * Builds the JavaScript that MainActivity's WebView tabs run and receives that page script's calls
 * back into the app. Each tab gets a different page-finished script, chosen by
 * getOnPageFinishedScript. These scripts rewrite links, hook modal-box, login, push-button, share
 * and coupon elements, and then report back through pageFinishedIndicatorCallback. The
 * @JavascriptInterface methods are what that script calls. Most of them hand their work to the UI
 * thread through runOnUiThread, because they touch views, dialogs or the tab manager. Push
 * notifications are opened either in a tab or in an external browser, after a HEAD request checks
 * that the target can still be reached.
 */
package de.alderix.apps.rebuild;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.ViewModelProvider;

import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import lib.android.paypal.com.magnessdk.InvalidInputException;
import lib.android.paypal.com.magnessdk.MagnesSDK;

public class OmWebViewJsInterface
{
    /**
     * Used as a prefix for log tags; each method appends its own suffix, as in TAG + "ModalBox".
     */
    public static final String TAG = OmWebViewJsInterface.class.getName();

    private final static boolean LOG = false;

    private MainActivity mainActivity;
    private NotificationViewModel notificationViewModel;

    /**
     * Rewrites every element with class externlink so that a click no longer navigates but calls
     * openExternLink. Returning false from onclick stops the default navigation. A missing or
     * empty title is replaced with a default text before it is passed on.
     */
    private static final String externLinkModificationScript = "" +
                "var nodeList = document.getElementsByClassName('externlink');\n" +
                "for(var i = 0; (o = nodeList.item(i)); i++){\n" +
                "    var url = o.href;\n" +
                "    var title = o.title;\n" +
                "    if(title=='' || title==undefined || title==null){ title = 'External link!'; o.title = title; }\n" +
                "    o.href = '#';\n" +
                "    o.onclick = function(){ CallaPizzaApp.openExternLink(url, title); return false; };\n" +
                "};\n"
            ;

    /**
     * Forwards the page's modalbox_opening and modalbox_closing events to modalBoxOpened and
     * modalBoxClosed, which hide or restore the app bar and swipe-to-refresh.
     */
    private static final String modalBoxActionScript = "" +
                "function modalboxOpened() { CallaPizzaApp.modalBoxOpened(); }" +
                "function modalboxClosed() { CallaPizzaApp.modalBoxClosed(); }" +
                "$j(document).on('modalbox_opening', modalboxOpened);" +
                "$j(document).on('modalbox_closing', modalboxClosed);\n"
            ;

    /**
     * Fires on any submit event in the document, not only the login form, and sends the #email and
     * #pass values to loginPressed. loginPressed then ignores submits that do not come from the
     * login page.
     */
    private static final String submitLoginDataScript = "function submitLoginData() { CallaPizzaApp.loginPressed($j('#email').val(), $j('#pass').val()); }" +
                "$j(document).on('submit', submitLoginData);\n"
            ;

    private static final String pushButtonClickedScript = "function pushButtonClicked() { CallaPizzaApp.pushButtonClicked(); }$j('.app_push_notification_button').click(pushButtonClicked);\n";

    /**
     * Wires every element that has a data-share attribute to the native share sheet and removes
     * its hidden class so the share control becomes visible.
     */
    private static final String shareScript = "$j('[data-share]').each(function (b, elem) {" +
            "elem.on('click', function () {" +
            "let title = this.getAttribute('data-share-title');" +
            "let text = this.getAttribute('data-share-text');" +
            "let url = this.getAttribute('data-share-url');" +
            "CallaPizzaApp.share(title, text, url);" +
            "});" +
            "elem.classList.remove('hidden')" +
            "});\n";

    /**
     * Clicking a coupon slide copies the text of its .code child through copyToClipboard.
     */
    private static final String copyToClipboardScript = "function copyToClipboard() { CallaPizzaApp.copyToClipboard( $j(this).children('.code').text() ); }$j('.slick-slide.coupon').click(copyToClipboard);\n";

    /**
     * Defined inside the guarded block, so after the first run the guard in scriptPrefix skips the
     * whole bundle on later injections into the same page.
     */
    private static final String scriptsHaveBeenInjectedScript = "var scriptsHaveBeenInjected = true;\n";

    /**
     * Opens a block that runs only while scriptsHaveBeenInjected is undefined; scriptSuffix closes
     * it.
     */
    private static final String scriptPrefix = "javascript:if(scriptsHaveBeenInjected==undefined){\n ";

    private static final String scriptSuffix = "}";

    /**
     * The two placeholder tokens are replaced with escaped stored credentials in
     * getFillUserCredentialsScript.
     */
    private static final String FILL_USER_CREDENTIALS_SCRIPT = "javascript:$j('#email').val('<{{_USER_}}>');$j('#pass').val('<{{_PASS_}}>');";

    private static final String LOAD_NOTIFICATIONS_SCRIPT = "javascript:loadNotifications();";

    /**
     * Sends the page's store_code to storeCodeChanged, or an empty string when store_code is
     * falsy.
     */
    private static final String EXTRACT_STORE_CODE_SCRIPT = "javascript:CallaPizzaApp.storeCodeChanged(store_code || '');";

    /**
     * Order tab: external links, modal box, push button and share hooks, then the page-finished
     * report for ORDER_TAB.
     */
    private static final String ON_PAGE_FINISHED_SCRIPT_TAB_0 =
        scriptPrefix +
            externLinkModificationScript +
            modalBoxActionScript +
            pushButtonClickedScript +
            shareScript +
            scriptsHaveBeenInjectedScript +
            getPageFinishedIndicatorScript( OmConstants.ORDER_TAB ) +
        scriptSuffix;

    /**
     * Profile tab: the same link and modal hooks plus login capture, reporting PROFILE_TAB.
     */
    private static final String ON_PAGE_FINISHED_SCRIPT_TAB_1 =
        scriptPrefix +
            externLinkModificationScript +
            modalBoxActionScript +
            submitLoginDataScript +
            scriptsHaveBeenInjectedScript +
            getPageFinishedIndicatorScript( OmConstants.PROFILE_TAB ) +
        scriptSuffix;

    /**
     * Message hub tab: modal hooks, a notification load and the push button hook, reporting
     * MESSAGE_HUB_TAB.
     */
    private static final String ON_PAGE_FINISHED_SCRIPT_TAB_2 =
            scriptPrefix +
                    modalBoxActionScript +
                    LOAD_NOTIFICATIONS_SCRIPT +
                    scriptsHaveBeenInjectedScript +
                    getPageFinishedIndicatorScript( OmConstants.MESSAGE_HUB_TAB ) +
                    pushButtonClickedScript +
                    scriptSuffix;

    /**
     * Voucher tab: modal hooks, coupon copying and the push button hook, reporting VOUCHER_TAB.
     */
    private static final String ON_PAGE_FINISHED_SCRIPT_TAB_3 =
            scriptPrefix +
                    modalBoxActionScript +
                    copyToClipboardScript +
                    scriptsHaveBeenInjectedScript +
                    getPageFinishedIndicatorScript( OmConstants.VOUCHER_TAB ) +
                    pushButtonClickedScript +
                scriptSuffix;


    public OmWebViewJsInterface( MainActivity mainActivity )
    {
        this.mainActivity = mainActivity;
    }

    /**
     * Returns the prebuilt bundle for a tab ID. Any ID outside the four tab constants gets an
     * empty string, so nothing is injected.
     */
    public static String getOnPageFinishedScript( int tabID )
    {
        switch( tabID )
        {
            case OmConstants.ORDER_TAB: return ON_PAGE_FINISHED_SCRIPT_TAB_0;
            case OmConstants.PROFILE_TAB: return ON_PAGE_FINISHED_SCRIPT_TAB_1;
            case OmConstants.MESSAGE_HUB_TAB: return ON_PAGE_FINISHED_SCRIPT_TAB_2;
            case OmConstants.VOUCHER_TAB: return ON_PAGE_FINISHED_SCRIPT_TAB_3;
            default: return "";
        }
    }

    public String getPushAfterOrderScript() {
        // The token text is pasted into the script as a JavaScript literal, so it must already be
        // valid JSON.
        String token = MercuryClient.getTokenJson();
        if(token == null || token.equals("")){ //abort if no token available
            return "";
        }
        String ident = "#extra_use_push";
        String pushInput = "#extra_push";
        // When the #extra_use_push checkbox exists, the script writes the stringified token into
        // the #extra_push input while the box is checked and clears it when unchecked. It applies
        // the current state once and again on every change event. If the page has no checkbox, the
        // script does nothing.
        return "var ident = '" + ident + "'; "
                + " var pushInput = '" + pushInput + "'; "
                + " function insertToken(active) { "
                + "   if (active) { "
                + "       var json = " + token +"; "
                + "        document.querySelector(pushInput).value = JSON.stringify(json); "
                + "    } else { "
                + "      document.querySelector(pushInput).value = ''; "
                + "    } "
                + " } "
                + " if(document.querySelector(ident) != null) { "
                + "    insertToken(document.querySelector(ident).checked); "
                + "   document.querySelector(ident).addEventListener('change', function() { "
                + "      insertToken(document.querySelector(ident).checked); "
                + "    }); "
                + " } "
                + "  ";

    }

    public String getFillMessageHubScript(){
        return "clearNotifications();";
    }

    /**
     * Returns an empty string unless both a stored user name and a stored password exist;
     * otherwise the script fills #email and #pass on the page.
     */
    public String getFillUserCredentialsScript()
    {
        SharedPreferences settings = mainActivity.getPreferences( Context.MODE_PRIVATE );

        final String userName = settings.getString( OmConstants.USER, null );
        final String userPass = settings.getString( OmConstants.PASS, null );

        if ( userName == null || userPass == null )
        {
            return "";
        }
        else
        {
            return FILL_USER_CREDENTIALS_SCRIPT.replace( "<{{_USER_}}>", escapeForJsString( userName ) ).replace( "<{{_PASS_}}>", escapeForJsString( userPass ) );
        }
    }

    /* Escapes a value so it can be placed inside a single-quoted JavaScript string */
    static String escapeForJsString( String value )
    {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a\b's becomes a\\b\'s, which reads back as the original
        // inside a single-quoted string.
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }

    public String getExtractStoreCodeScript()
    {
        return EXTRACT_STORE_CODE_SCRIPT;
    }

    private static String getPageFinishedIndicatorScript( int tabID )
    {
        // Reports the tab ID and whether the page contains at least one .slick-slider element, as
        // a boolean computed in the page.
        return "CallaPizzaApp.pageFinishedIndicatorCallback(" + tabID + ", $j('.slick-slider').size() != 0 );\n";
    }


    /* WebView Callbacks */

    @JavascriptInterface
    public void openExternLink( final String Url, final String Text )
    {
        // Bridge calls can arrive off the UI thread, so the dialog is shown through runOnUiThread.
        Log.d( TAG + "openExternLink", "opening ..." );
        mainActivity.runOnUiThread( new Runnable(){
            public void run()
            {
                OmDialogs.showOpenExternLinkDialog( Url, Text, mainActivity );
            }
        } );
    }

    @JavascriptInterface
    public void pageFinishedIndicatorCallback( final int tabID, final boolean containsSlickSlider )
    {
        Log.d( TAG + "pageFinishedIndicator", "" );
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                mainActivity.onJSInterfacePageFinishedIndicatorCallback( tabID, containsSlickSlider );
            }
        } );
    }

    @JavascriptInterface
    public void modalBoxOpened()
    {
        Log.d( TAG + "ModalBox", "Open" );

        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                mainActivity.hideAppBar();
                mainActivity.deactivateSwipeToRefresh();
            }
        } );
    }

    @JavascriptInterface
    public void modalBoxClosed()
    {
        Log.d( TAG + "ModalBox", "Closed" );

        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                mainActivity.showAppBar();
                mainActivity.activateSwipeToRefresh();
                // Also drops the modal-box entry from the tab history, so that later back
                // navigation does not act on a modal that is already closed.
                mainActivity.tabManager.history.removeModalBoxOpenedIfPresent();
            }
        } );
    }

    @JavascriptInterface
    public void loginPressed( final String User, final String Pass )
    {
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                Log.d( "Logindaten", "Submit" );

                // Only submits made on the account login page are handled; debug logins are
                // neither offered for saving nor sent on.
                String currentPath = mainActivity.tabManager.getCurrentUrl();
                if( !currentPath.contains( "customer/account/login" ) ) return;
                if( mainActivity.isDebugLogin( User, Pass ) ) return;

                SharedPreferences settings = mainActivity.getPreferences( Context.MODE_PRIVATE );
                // The defaults are empty strings, so the first real login always differs from the
                // stored values and triggers the save dialog unless the user chose never to save.
                String curUser = settings.getString( OmConstants.USER, "" );
                String curPass = settings.getString( OmConstants.PASS, "" );

                boolean neverSave = settings.getBoolean( OmConstants.NEVER_SAVE_PASSWORD, false );

                if( !neverSave && ( !User.equals( curUser ) || !Pass.equals( curPass ) ) )
                {
                    OmDialogs.showSavePasswordDialog( User, Pass, mainActivity );
                }

                // Runs for every accepted login, whether or not the save dialog was shown.
                OmUtil.sendMercuryRequest( User, mainActivity );
            }
        } );
    }

    @JavascriptInterface
    public void openPushNotification(String notificationJson){
        // Marks the notification as used and persists it through the view model before deciding
        // where to go.
        Notification notification = Notification.fromJson(notificationJson);
        notification.used = true;
        getNotificationViewModel().update(notification);
        String browserurl = "";
        // A non-empty targeturl wins and opens inside the app; otherwise browserurl is used, and
        // openInBrowser becomes true.
        if(!TextUtils.isEmpty(notification.targeturl)){
            browserurl = notification.targeturl;
        } else {
            browserurl = notification.browserurl;
        }

        //If the url from the push is empty just jump to the notification page
        mainActivity.tabManager.fillMessageHub(OmConstants.MESSAGE_HUB_TAB);
        if(TextUtils.isEmpty(browserurl)){
            return;
        }
        final String url = browserurl;
        final boolean openInBrowser = TextUtils.isEmpty(notification.targeturl);

        // Handles in-app jumps of the form goto:tab/N. For example, goto:tab/3 splits into goto
        // and tab/3, then into tab and 3, and switches to tab 3 without any network check.
        String[] targetUrlSplit = url.split(":");
        if(targetUrlSplit[0].equals("goto")){
            String[] splitted = targetUrlSplit[1].split("/");
            if(splitted[0].equals("tab")){
                int tabID = Integer.parseInt(splitted[1]);
                mainActivity.runOnUiThread(() -> mainActivity.tabManager.switchTab(tabID));
                return;
            }
        }

        // isUrlReachable does a blocking HEAD request on the calling thread; only the follow-up UI
        // work is posted to the UI thread.
        if(!isUrlReachable(url)){
            mainActivity.runOnUiThread( new Runnable(){
                @Override
                public void run(){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    // Shows an alert that the push target is no longer available, with no buttons;
                    // the user dismisses it by cancelling.
                    String message = "Das Ziel dieser Push-Notification ist leider nicht mehr verfügbar.";
                    builder.setMessage(message)
                            .setTitle("Achtung");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } );
            return;
        }

        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                if(openInBrowser){
                    Intent myBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mainActivity.startActivity(myBrowserIntent);
                } else {
                    // URLs containing gutscheine switch to the voucher tab without loading the URL
                    // itself; all other in-app targets load in the order tab.
                    if(url.contains("gutscheine")){
                        mainActivity.tabManager.switchTab(OmConstants.VOUCHER_TAB);
                    } else{
                        mainActivity.tabManager.switchTabAndLoadURL(OmConstants.ORDER_TAB, url);
                    }
                }
            }
        } );
    }

    /**
     * Shows the loading animation and sends a HEAD request. It returns false when the URL is
     * malformed or any IOException occurs. Once a response code has been read, only 404 counts as
     * unreachable, so other codes such as 500 still return true. The animation is stopped on both
     * the success path and the failure path.
     */
    private boolean isUrlReachable(String pageURL){
        //Let the progress bar animation play
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run() {
                mainActivity.tabManager.displayLoadingAnimation();
            }
        });

        URL url = null; // URL Object
        HttpURLConnection urlConn = null; // HTTP Connection
        boolean connected = false; // true once a response code was received
        int responseCode = 0;

        // Handle Exceptions
        try {
            // Sets a process-wide system property that turns off HTTP keep-alive, which affects
            // every later HttpURLConnection in the app as well.
            System.setProperty("http.keepAlive", "false");
            url = new URL(pageURL);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("HEAD");
            // Reading the input stream forces the request to be sent; any failure here jumps to
            // the catch blocks with connected still false.
            urlConn.getInputStream().close(); // Thows
            mainActivity.runOnUiThread( new Runnable(){
                @Override
                public void run() {
                    mainActivity.tabManager.stopLoadingAnimation();
                }
            });
            responseCode = urlConn.getResponseCode(); // Throws
            connected = true;
        } catch (MalformedURLException mue) {
            // invalid URL - treated as unreachable
            mue.printStackTrace();
        } catch (IOException ioe) {
            // error connecting - treated as unreachable
            ioe.printStackTrace();
        } finally {
            // Always releases the connection, whatever the outcome.
            if (urlConn != null)
                urlConn.disconnect();
        }
        if(!connected){
            mainActivity.runOnUiThread( new Runnable(){
                @Override
                public void run() {
                    mainActivity.tabManager.stopLoadingAnimation();
                }
            });
            return false;
        }
        if(responseCode == 404){
            return false;
        } else {
            return true;
        }

    }

    @JavascriptInterface
    public void pushButtonClicked()
    {
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                OmUtil.sendPushPermissionRequestIntent( mainActivity );
            }
        } );
    }

    @JavascriptInterface
    public void retryConnection()
    {
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                Log.d( "OfflineHandling", "Retrying connection..." );
                // Tabs are switched back online only when a network is available; otherwise the
                // call has no effect.
                boolean connected = NetworkUtil.isNetworkAvailable(mainActivity);
                if(connected){
                    mainActivity.tabManager.setTabsOnline();
                }
            }
        } );
    }

    @JavascriptInterface
    public void storeCodeChanged( final String StoreCode )
    {
        Log.d( TAG + "StoreCodeChanged", StoreCode );

        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                mainActivity.tabManager.overrideStoreCode(StoreCode);
            }
        } );
    }

    @JavascriptInterface
    public void loadPushNotifications(){
        Log.d( TAG + "Notifications", "ReloadingNotifications" );
        // Called straight from the bridge thread, without runOnUiThread.
        mainActivity.tabManager.fillMessageHub(OmConstants.MESSAGE_HUB_TAB);
    }

    @JavascriptInterface
    public void chooseStore(){
        Log.d( TAG + "Notifications", "Choose Store Code!" );
        mainActivity.runOnUiThread( new Runnable(){
            @Override
            public void run()
            {
                // Sends the user to the store-selection page in the order tab, using the URL from
                // string resources.
                mainActivity.tabManager.switchTabAndLoadURL(OmConstants.ORDER_TAB, mainActivity.getString(R.string.chooseStoreUrl));
            }
        } );

    }

    /**
     * Fetched lazily on first use and cached in the field. It is scoped to the activity returned
     * by MainActivity.getMainActivity(), not to the mainActivity field.
     */
    private NotificationViewModel getNotificationViewModel(){
        if(notificationViewModel == null ){
            notificationViewModel = new ViewModelProvider(MainActivity.getMainActivity()).get(NotificationViewModel.class);
        }
        return notificationViewModel;
    }

    @JavascriptInterface
    public void postToMagnes( String magnesCode ) throws InvalidInputException {
        Log.d( TAG + "Magnes", "Got magnes code "  + magnesCode );
        Context context = mainActivity.getApplicationContext();
        //Optional customer attributes can be passed to magnes here
        HashMap<String,String> optionalCustomerAttributes = new HashMap<>();
        MagnesSDK.getInstance().collectAndSubmit(context, magnesCode, optionalCustomerAttributes);
    }

    @JavascriptInterface
    public void triggerGoogleSignIn( String encryptedGoogleOauthParams )
    {
        // Does nothing unless the google_sign_in_feature_enabled resource is true. The encrypted
        // params are stored before the sign-in intent starts, and the result returns to
        // MainActivity under GOOGLE_SIGN_IN_REQUEST_CODE.
        if( mainActivity.getResources().getBoolean( R.bool.google_sign_in_feature_enabled ) )
        {
            Log.d( TAG + "Google Sign In", "User clicked Google Sign In Button In App, trigger native Google Tap Login" );
            OmUtil.setGoogleOauthParams( encryptedGoogleOauthParams );
            mainActivity.startActivityForResult( mainActivity.gsc.getSignInIntent(), MainActivity.GOOGLE_SIGN_IN_REQUEST_CODE );
        }
    }

    @JavascriptInterface
    public void share( String title, String text, String targetUrl )
    {
        Log.d( TAG + "Share", "Share " + title );

        // Sends plain text with the title as subject and the text followed by a newline and the
        // URL as body. The chooser is given no title.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + targetUrl);

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        mainActivity.startActivity(shareIntent);
    }

    @JavascriptInterface
    public void copyToClipboard( final String code ){
        ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService( Context.CLIPBOARD_SERVICE );
        // Replaces the primary clip with the code under the label Coupon.
        clipboard.setPrimaryClip( ClipData.newPlainText( "Coupon", code ) );
    }
}
