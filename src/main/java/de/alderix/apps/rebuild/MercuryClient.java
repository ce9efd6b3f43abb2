/*
 * Keeps this device's push token registered with the remote messaging API and copies new server
 * notifications into the local database. RegisterOrUpdate checks the network and the stored token.
 * It then starts an AsyncTask that posts either a register or an update body. A register
 * response's id is saved in the activity's preferences, so later calls take the update path with
 * that id. saveLatestNotificationsToLocalDatabase lists notification ids for this customer and OS,
 * skips ids already stored locally, fetches the rest one by one and inserts them through
 * NotificationRepository.
 */
package de.alderix.apps.rebuild;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import de.alderix.apps.rebuild.model.Notification;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercuryClient {
    private static final String TAG = MercuryClient.class.getName();
    private static final String HOST = "https://api.example";
    private static final String RECIPIENTTYPE = "app";
    private static final String OS = "android";

    /**
     * Preference key for the server-assigned registration id; a missing entry reads as -1, which
     * RegisterOrUpdate treats as "not registered yet".
     */
    private static final String IDKey = "push_notification_id";

    /**
     * Does nothing when offline or when no token is stored, so it can be called again once both
     * are available; the request itself runs asynchronously and this method returns at once.
     */
    public static void RegisterOrUpdate(final String mail, final String customer,
                                        final String store_code,
                                        final Context applicationContext,
                                        final OmWebViewTabManager omWebViewTabManager) {
        Log.d(TAG, "Calling Mercury Register func");

        if(!omWebViewTabManager.isOnline())
            return;

        if(TextUtils.isEmpty(getToken())) {
            return;
        }

        // getPreferences is scoped to the activity, and registerToken writes the id into this same
        // object, so the id is only found again through the same activity.
        SharedPreferences sharedPref =
                omWebViewTabManager.getActivity().getPreferences(Context.MODE_PRIVATE);
        long internal_mercuryId = sharedPref.getLong(IDKey, -1);
        if(internal_mercuryId==-1) {
            // not registered yet
            registerToken(mail, customer, store_code, applicationContext, sharedPref);
        }
        else {
            updateToken(mail, customer, store_code, applicationContext, internal_mercuryId);
        }
    }

    private static void updateToken(final String mail, final String customer,
                                    final String store_code,
                                    final Context applicationContext,
                                    final long internal_mercuryId) {
        Log.d(TAG, "Already registered!");

        // Building the body looks up the advertising id and then posts over the network, both of
        // which must not run on the main thread, hence the background task.
        AsyncTask<Void, Void, Void> updateRequest = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "Creating UpdateRequest...");
                String updateRequest = create_update_request(internal_mercuryId, mail, customer, store_code, applicationContext);
                Log.d(TAG, "UpdateRequest created: " + updateRequest);
                Log.d(TAG, "Trying to update at "+HOST+"/api/user/update");
                String responseString = httpPostRequest(HOST+"/api/user/update",
                        updateRequest);
                JSONObject responseJson = null;

                try {
                    // A failed POST returns an empty string, which makes this constructor throw,
                    // so any failure ends in the catch below with nothing recorded.
                    responseJson = new JSONObject(responseString);
                    Log.d(TAG, "Success: " + responseJson.getBoolean("success"));
                    // Tags later Sentry events with the registration id so reports can be matched
                    // to this device's server record.
                    Sentry.configureScope(scope -> {
                        scope.setContexts("mercury_id", internal_mercuryId);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        try {
            // The pool executor lets this request run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            updateRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException rejectedException) {
            // the request is dropped if the executor rejects it
        }
    }

    private static void registerToken(final String mail, final String customer,
                                      final String store_code,
                                      final Context applicationContext,
                                      final SharedPreferences sharedPref) {
        AsyncTask<Void, Void, Void> registerRequest = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "Creating RegisterRequest...");

                String registerRequest = create_register_request(mail, customer, store_code,
                        applicationContext);
                Log.d(TAG, "RegisterRequest created: " + registerRequest);
                Log.d(TAG, "Trying to register at "+HOST+"/api/user/register");

                String responseString = httpPostRequest(HOST + "/api/user/register",
                    registerRequest);
                JSONObject responseJson = null;

                try {
                    responseJson = new JSONObject(responseString);
                    // If "id" is absent, getInt throws before anything is stored, and the next
                    // RegisterOrUpdate call registers again.
                    int mercuryId = responseJson.getInt("id");
                    Log.d(TAG, "Success: " + responseJson.getBoolean("success") + " ID: " + mercuryId);

                    Sentry.configureScope(scope -> {
                        scope.setContexts("mercury_id", mercuryId);
                    });

                    // Once this commit succeeds, RegisterOrUpdate finds a value other than -1 and
                    // switches to updateToken.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong(IDKey, mercuryId);
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        try {
            registerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException rejectedException) {
            // the request is dropped if the executor rejects it
        }
    }

    /**
     * The token comes from the messaging service's stored preferences; null or empty means it has
     * not arrived yet.
     */
    private static String getToken() {
        String token = OmFirebaseMessagingService.getTokenFromPrefs();
        Log.d(TAG, "Firebase Token: "+ token);
        return token;
    }

    /**
     * Returns null when no token is stored. Otherwise it returns an object of the form
     * {"token":"<token>","notification_type":"data"}.
     */
    public static String getTokenJson() {

        String token = getToken();

        if (token == null || token.equals("")) {
            return null;
        }

        JSONObject tokenJson = new JSONObject();
        try {
            tokenJson.put("token", token);
            tokenJson.put("notification_type", "data");
            return tokenJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns early without a token or when the server list is empty; each listed id not found
     * locally is fetched and inserted, and JSON errors stop the loop with whatever was inserted so
     * far kept.
     */
    public static void saveLatestNotificationsToLocalDatabase() {
        Log.d(TAG, "Called saveLatestNotificationsToLocalDatabase");
        if(TextUtils.isEmpty(getToken())) {
            return;
        }

        JSONArray latestNotifications = getLatestNotifications();

        if(latestNotifications.length() <= 0)
            return;

        List<Notification> currentNotifications = getCurrentNotifications();
        NotificationRepository repository = new NotificationRepository(MainActivity.getMainActivity().getApplication());

        try {

            for(int i = 0; i< latestNotifications.length(); i++) {
                // An object built from only the id is compared with the stored ones through
                // contains, so matching depends on how Notification defines equality; a
                // non-numeric entry throws NumberFormatException here.
                Notification checkNotification = new Notification(Integer.parseInt(
                        latestNotifications.get(i).toString()));

                if(currentNotifications.contains(checkNotification)) {
                    // Example: list [5, 7] with 5 stored; at i=0, 5 is removed, i drops to -1 and
                    // then back to 0, where 7 now sits and gets fetched.
                    latestNotifications.remove(i);
                    // the next entry has moved to this index
                    i--;
                }
                else {
                    // An empty string means the fetch failed, and that id is skipped without an
                    // insert.
                    String notification = getNotificationById(latestNotifications.getInt(i));
                    if (!TextUtils.isEmpty(notification)) {
                        Notification notificationObject = Notification.fromJsonAPIString(notification);
                        Objects.requireNonNull(notificationObject);
                        repository.getNotificationDao().insertNotification(notificationObject);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Any failure yields an empty list, so every listed id is then treated as new and fetched.
     */
    private static List<Notification> getCurrentNotifications() {
        NotificationRepository repo;
        List<Notification> currentNotifications = new ArrayList<>();
        try {
            repo = new NotificationRepository(MainActivity.getMainActivity().getApplication());
            currentNotifications = repo.getAllNotifications();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return currentNotifications;
    }

    /**
     * The token travels as the last path segment of the GET URL; IO or JSON failures return ""
     * instead of throwing.
     */
    public static String getNotificationById(Integer notificationId) {
        try {
            String token = getToken();

            return getJSONObjectFromURL(HOST+"/api/messagehub/get/"+
                    notificationId+"/"+token).toString();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Never returns null: a failed request or a response without a "notifications" array gives an
     * empty array.
     */
    public static JSONArray getLatestNotifications() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = getJSONObjectFromURL(HOST+"/api/messagehub/list/"+
                    MainActivity.getContext().getResources().getString(R.string.customer_shortcode)
                    +"/"+OS);

            JSONArray notifications = jsonObject.optJSONArray("notifications");
            if (notifications != null) {
                jsonArray = notifications;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * The advertising id stays null if Play Services are missing or the lookup fails, and is then
     * sent as JSON null; the result looks like {"RegisterRequest":{"mail":...,"token":...,...}}.
     */
    private static String create_register_request(String mail, String customer,
                                                  String store_code, Context applicationContext) {

        JSONObject registerRequestContent = new JSONObject();
        JSONObject registerRequest = new JSONObject();
        AdvertisingIdClient.Info adInfo = null;
        String advertisingId = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
            advertisingId = adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.d(TAG, "Play Services Not Available!");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            Log.d(TAG, "Play Services Repairable!");
        }

        Log.d(TAG, "AdertisingId: "+advertisingId);

        try {
            //RegisterRequest
            registerRequestContent.put("mail", mail==null?JSONObject.NULL:mail);
            registerRequestContent.put("token", getToken());
            registerRequestContent.put("customer",customer);
            registerRequestContent.put("os", "Android");
            registerRequestContent.put("store_code", store_code);
            registerRequestContent.put("os_version", Build.VERSION.SDK_INT);
            registerRequestContent.put("app_version", BuildConfig.VERSION_NAME);
            registerRequestContent.put("advertising_id", advertisingId==null?JSONObject.NULL:advertisingId);
            registerRequestContent.put("additional_info", JSONObject.NULL);
            registerRequestContent.put("recipient_type", RECIPIENTTYPE);

            registerRequest.put("RegisterRequest", registerRequestContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return registerRequest.toString();
    }

    /**
     * Same fields as the register body plus "id" and "notification_type", wrapped under
     * "UpdateRequest".
     */
    private static String create_update_request(Long id, String mail, String customer,
                                                String store_code, Context applicationContext) {
        JSONObject updateRequestContent = new JSONObject();
        JSONObject updateRequest = new JSONObject();
        AdvertisingIdClient.Info adInfo = null;
        String advertisingId = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
            advertisingId = adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.d(TAG, "Play Services Not Available!");
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            Log.d(TAG, "Play Services Repairable!");
        }

        Log.d(TAG, "AdertisingId: "+advertisingId);

        try {
            //UpdateRequest
            updateRequestContent.put("id", id);
            updateRequestContent.put("mail", mail==null?JSONObject.NULL:mail);
            updateRequestContent.put("token", getToken());
            updateRequestContent.put("customer",customer);
            updateRequestContent.put("os", "Android");
            updateRequestContent.put("store_code", store_code);
            updateRequestContent.put("os_version", Build.VERSION.SDK_INT);
            updateRequestContent.put("app_version", BuildConfig.VERSION_NAME);
            updateRequestContent.put("advertising_id", advertisingId==null?JSONObject.NULL:advertisingId);
            updateRequestContent.put("notification_type", "data");
            updateRequestContent.put("additional_info", JSONObject.NULL);
            updateRequestContent.put("recipient_type", RECIPIENTTYPE);

            updateRequest.put("UpdateRequest", updateRequestContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return updateRequest.toString();
    }

    /**
     * No User-Agent is set; the result is the response body, or "" on any failure.
     */
    private static String httpPostRequest(String url, String post) {
        return NetworkUtil.httpPostRequest(url, post, null);
    }

    /**
     * Sends a GET with a 15 s connect and 10 s read timeout, reads the body line by line (each
     * line gets "\n"), and throws JSONException if the text is not a JSON object.
     */
    private static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            br.close();
            urlConnection.disconnect();
        }

        String jsonString = sb.toString();
        System.out.println("JSON: " + jsonString);
        return new JSONObject(jsonString);
    }

}
