/*
 * Receives push messages, stores those that carry an id and shows a system notification for every
 * message. Stored messages go through MainActivity's NotificationViewModel when one can be
 * obtained, and otherwise through a new NotificationRepository that inserts asynchronously. The
 * shown notification opens OmPushReceiverActivity with the message's target and browser URLs. The
 * registration token is kept in MainActivity's private preferences, so the static token helpers
 * need MainActivity.getMainActivity to return an activity.
 */
package de.alderix.apps.rebuild;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import java.util.Calendar;
import java.util.Objects;

public class OmFirebaseMessagingService extends FirebaseMessagingService {


    // constants
    private static final String TAG = OmFirebaseMessagingService.class.getName();
    public static final String TOKEN_KEY = "firebase_token_key";

    // notification-viewmodel to interact with our notifications-database
    private NotificationViewModel notificationViewModel;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // this method handles new messages from firebase: it stores them and displays a notification to the user

        Log.d("Message received!", remoteMessage.toString());
        // A missing key gives null, and a null title or body is passed on unchanged to both the
        // stored entity and the shown notification.
        final String title = remoteMessage.getData().get(OmConstants.PUSH_KEY_TITLE);
        final String body = remoteMessage.getData().get(OmConstants.PUSH_KEY_BODY);
        final String targetUrl = remoteMessage.getData().get(OmConstants.PUSH_KEY_TARGET_URL);
        final String browserUrl = remoteMessage.getData().get(OmConstants.PUSH_KEY_BROWSER_URL);
        final String base64image = remoteMessage.getData().get(OmConstants.PUSH_KEY_IMAGE_URL);
        final String visibleUntil = remoteMessage.getData().get(OmConstants.PUSH_KEY_VISIBLE_UNTIL);
        // insert notification into room
        if (remoteMessage.getData().containsKey(OmConstants.PUSH_KEY_NOTIFICATION_ID)) {
            final Notification notificationToInsert = new Notification();
            notificationToInsert.title = title;
            notificationToInsert.body = body;
            notificationToInsert.targeturl = targetUrl;
            notificationToInsert.browserurl = browserUrl;
            // Stored in seconds by dividing milliseconds by 1000, with the fraction truncated:
            // 12345678 ms becomes 12345.
            notificationToInsert.receivedOn = Calendar.getInstance().getTimeInMillis()/1000;
            notificationToInsert.used = false;
            notificationToInsert.isNew = true;
            notificationToInsert.base64image = base64image;
            if(visibleUntil != null) {
                // Parsed only when present; a non-numeric value throws NumberFormatException
                // before anything is stored or shown.
                notificationToInsert.visible_until = Long.parseLong(visibleUntil);
            }


            // The key is known to be present here, but its value can still be non-numeric, which
            // ends the method the same way.
            notificationToInsert.id = Long.parseLong(remoteMessage.getData().get(OmConstants.PUSH_KEY_NOTIFICATION_ID));
            // insertion is done via viewmodel during an active app-session
            NotificationViewModel nViewModel = getNotificationViewModel();
            if (null != nViewModel) {
                nViewModel.insert(notificationToInsert);
            } else {
                // viewmodel can be null when no app-session is started; then a repository adds the push to the database async
                NotificationRepository mercuryNotificationRepository = new NotificationRepository(getApplication());
                // A fresh repository per message: its constructor also reads every stored
                // notification on this thread, and its insert finishes by calling
                // MainActivity.reloadMessageHub.
                mercuryNotificationRepository.addNotificationAsync(notificationToInsert);
            }
        }


        Intent intent = new Intent(this, OmPushReceiverActivity.class);
        intent.putExtra(OmConstants.PUSH_KEY_TARGET_URL, targetUrl);
        intent.putExtra(OmConstants.PUSH_KEY_BROWSER_URL, browserUrl);
        // NEW_TASK allows starting an activity outside an activity context; CLEAR_TOP reuses an
        // existing OmPushReceiverActivity by clearing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channel_id = "default_channel";
        String channel_name = "Standardkanal";
        // Notification channels exist only from Android O; the channel is created once, and later
        // messages reuse it because getNotificationChannel then returns it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channel_id) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH );
                notificationChannel.setDescription("Standardkanal für Gutscheine und andere leckere News!");
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches build the same notification and differ only in the channel id and in
            // how the color is resolved.
            PendingIntent pendingIntent = getPendingIntent(intent);

            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            notificationBuilder = new NotificationCompat.Builder(this, channel_id)
                    .setSmallIcon(R.mipmap.ic_push)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            Context context = getApplicationContext();
            // The theme-aware getColor is used whenever an application context is available.
            if (Objects.isNull(context))
            {
                notificationBuilder.setColor(this.getResources().getColor(R.color.colorPush));
            }
            else
            {
                notificationBuilder.setColor(this.getResources().getColor(R.color.colorPush,context.getTheme()));
            }
        } else {

            PendingIntent pendingIntent = getPendingIntent(intent);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        // NotificationCompat ignores the channel id before Android O, so the id given here has no
        // effect on these versions.
        notificationBuilder = new NotificationCompat.Builder(this, "miscellaneous")
                .setSmallIcon(R.mipmap.ic_push)
                .setColor(this.getResources().getColor(R.color.colorPush))
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        }
            // The fixed id 0 makes every push replace the previously shown notification instead of
            // adding a new one.
            notificationManager.notify(0, notificationBuilder.build());

        Log.d("Created notification!", " ... ");
    }

    @Override
    public void onNewToken(String dataToken) {
        Log.d(TAG, "Refreshed token: " + dataToken);
        // Persists each refreshed token so that getTokenFromPrefs can return it later.
        saveTokenToPrefs(dataToken);
    }

    public static void saveTokenToPrefs(String token) {
        // Access Shared Preferences
        SharedPreferences preferences = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE);


        // save the token to prefs
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TOKEN_KEY, token);
        // commit is synchronous, so the token is written before this method returns.
        editor.commit();
    }

    // Load the token from prefs
    public static String getTokenFromPrefs() {
        // Access Shared Preferences
        SharedPreferences preferences = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE);

        String defaultValue = "";
        // A missing token and an empty token both produce the empty default.
        String token = preferences.getString(TOKEN_KEY, defaultValue);

        if (!TextUtils.isEmpty(token)) {
            return token;
        }
        return defaultValue;
    }

    private PendingIntent getPendingIntent(Intent intentOpenWebview) {
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent, so only
            // the newest notification's URLs stay live; FLAG_IMMUTABLE keeps the intent from being
            // changed by whoever fires it.
            pendingIntent = PendingIntent.getActivity(this, 0,intentOpenWebview, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intentOpenWebview, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return pendingIntent;

    }


    /**
     * this loads the notification view model and holds a reference to it
     */
    private NotificationViewModel getNotificationViewModel() {
        // The ViewModel is scoped to MainActivity's store and so shares the activity's instance. A
        // failed lookup returns null without caching, so the next message tries again.
        if (null == notificationViewModel) {
            try {
                notificationViewModel = new ViewModelProvider(MainActivity.getMainActivity()).get(NotificationViewModel.class);

            } catch (Exception e) {
                return null;
            }
        }
        return notificationViewModel;
    }


}
