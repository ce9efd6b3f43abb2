/*
 * Tests push messages from arrival to display. Messages go through OmFirebaseMessagingService on a
 * worker thread, are kept in the notification database and posted as system notifications. A tap
 * passes through OmPushReceiverActivity to MainActivity. AsyncTask work is queued in a list and
 * run only by await, between main-looper tasks, so each test decides when database work happens.
 * Static app fields are cleared before every test, and the message hub tests read the JavaScript
 * URLs the watched WebView receives.
 */
package de.alderix.apps.rebuild;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.messaging.RemoteMessage;

import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.model.Notification;
import de.alderix.apps.rebuild.util.tasks.LoadNotificationsTask;
import de.alderix.apps.rebuild.viewmodel.NotificationViewModel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PushTest extends AppTestBase {
    private static final String TARGET = "https://shop.example-pizza.de/default/angebote";
    /**
     * NOW and DAY are in seconds, the unit note() stores; DAY is 86400, so NOW - 40 * DAY is forty
     * days back.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, DAY = 24 * 60 * 60;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each distinct URL the watched WebView loads during await, in order.
     */
    private final List<String> loaded = new ArrayList<>();
    /**
     * Copy-on-write, because AsyncTasks may be queued from worker threads while await removes work
     * on the test thread.
     */
    private final List<Runnable> background = new CopyOnWriteArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background::add);   // AsyncTasks' work waits for await()
        // Robolectric keeps the app's static fields from test to test; a new process has none.
        for (String f : new String[] {"MainActivity.mainActivity", "NotificationDatabase.INSTANCE",
                "OmUtil.notificationViewModel", "OmPushReceiverActivity.mainActivity",
                "OmPushReceiverActivity.targetUrl", "OmPushReceiverActivity.browserUrl"}) {
            // Splits "Class.field", finds the static field on the app class and sets it to null,
            // as in a new process.
            Field field = Class.forName("de.alderix.apps.rebuild." + f.split("\\.")[0]).getDeclaredField(f.split("\\.")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs on a worker thread, as Android runs FCM, the JS bridge and database work (Room refuses the main thread). */
    private static <T> T bg(Callable<T> work) throws Exception {
        // Work runs on a new thread. Exceptions come back wrapped in ExecutionException, and after
        // 20 s the call fails with a TimeoutException instead of hanging.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Until done, runs the main looper's tasks one by one and, when it is idle, the next AsyncTask's
     * background work on a worker thread; notes each URL the watched WebView is asked to load.
     */
    private void await(WebView watched, Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(getMainLooper());
        // Starts from the current URL, so only loads made after await begins are recorded.
        String last = watched == null ? null : shadowOf(watched).getLastLoadedUrl();
        for (long end = System.currentTimeMillis() + 20000; !done.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Main-looper tasks go first; background work runs only when the looper is idle, so a
            // task's main-thread results are handled before the next task starts.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (!background.isEmpty()) {
                Runnable work = background.remove(0);
                // Waits for the work to finish, so queued AsyncTasks run one at a time, in the
                // order they were queued.
                bg(() -> { work.run(); return null; });
            } else {
                Thread.sleep(10);
            }
            String url = watched == null ? null : shadowOf(watched).getLastLoadedUrl();
            // Records only changes; the same URL loaded twice in a row is noted once.
            if (url != null && !url.equals(last)) loaded.add(last = url);
        }
    }

    private Notification stored(long id) throws Exception {
        List<Notification> all = bg(() -> dao().loadAllNotifications());
        // Finds the row by id through Notification's equality, which the list asserts below also
        // rely on; returns null when no row has that id.
        return all.contains(new Notification(id)) ? all.get(all.indexOf(new Notification(id))) : null;
    }

    private static Notification note(long id, long receivedOn, long visibleUntil) {
        Notification n = new Notification(id);
        n.title = "T" + id;
        n.body = "B" + id;
        n.isNew = true;
        n.receivedOn = receivedOn;
        n.visible_until = visibleUntil;
        return n;
    }

    private static void receive(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are key, value pairs; an odd count makes data[i + 1] run past the end.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Each message gets a freshly created service, as a new delivery would.
        OmFirebaseMessagingService service = Robolectric.buildService(OmFirebaseMessagingService.class).create().get();
        bg(() -> { service.onMessageReceived(message.build()); return null; });
    }

    private List<android.app.Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the posted notification; returns the intent with which OmPushReceiverActivity starts MainActivity. */
    private Intent tap() throws Exception {
        // Sends the first posted notification's intent; Robolectric records the
        // OmPushReceiverActivity start.
        posted().get(0).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Created with that intent, the receiver activity finishes at once, and the activity it
        // started is the next one recorded.
        assertTrue(Robolectric.buildActivity(OmPushReceiverActivity.class, open).create().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messageWithMainActivityIsStoredThroughViewModelAndPosted() throws Exception {
        MainActivity activity = start().get();
        receive("id", "7", "title", "Neu", "body", "Pizza", "targeturl", TARGET, "browserurl", "https://b.example");
        // The view model's list holds the message as soon as receive returns; the database row
        // arrives only later, through await.
        assertEquals(7, new ViewModelProvider(activity).get(NotificationViewModel.class).getAllNotifications().get(0).id);
        await(null, () -> stored(7) != null);
        assertTrue(stored(7).isNew);

        android.app.Notification shown = posted().get(0);
        assertEquals("default_channel", shown.getChannelId());
        assertEquals(R.mipmap.ic_push, shown.getSmallIcon().getResId());
        assertEquals("Neu", shown.extras.getString(EXTRA_TITLE));
        assertEquals("Pizza", shown.extras.getString(EXTRA_TEXT));
        // The saved intent targets the receiver activity and carries both URLs from the message as
        // extras.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(OmPushReceiverActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TARGET, open.getStringExtra(OmConstants.PUSH_KEY_TARGET_URL));
        assertEquals("https://b.example", open.getStringExtra(OmConstants.PUSH_KEY_BROWSER_URL));
    }

    @Test
    public void messageWithoutMainActivityIsStoredThroughRepositoryAndWithoutIdOnlyShown() throws Exception {
        // A message without an id is only shown: the final count of stored rows is 1.
        receive("title", "Ohne", "body", "keine id", "targeturl", "https://shop.example-pizza.de/default");
        assertEquals("Ohne", posted().get(0).extras.getString(EXTRA_TITLE));
        receive("id", "8", "title", "Mit", "body", "id", "visible_until", "4102444800", "targeturl", TARGET);
        // the next notification opens its own URL, not the one before
        assertEquals(TARGET, shadowOf(posted().get(0).contentIntent).getSavedIntent().getStringExtra(OmConstants.PUSH_KEY_TARGET_URL));
        await(null, () -> stored(8) != null);
        // visible_until is stored as given in the message.
        assertEquals(4102444800L, stored(8).visible_until);
        assertEquals(1, bg(() -> dao().loadAllNotifications()).size());
    }

    @Test
    public void newTokenIsKeptInMainActivityPreferences() {
        MainActivity activity = start().get();
        Robolectric.buildService(OmFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // The token lands in MainActivity's own preferences, read here through getPreferences.
        assertEquals("token-1", activity.getPreferences(Context.MODE_PRIVATE).getString(OmFirebaseMessagingService.TOKEN_KEY, null));
    }

    @Test
    public void tapStartsMainActivityWhichLoadsTargetInOrderTab() throws Exception {
        receive("title", "t", "body", "b", "targeturl", TARGET);
        Intent main = tap();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With no running task reported, the intent to MainActivity has no reorder-to-front flag.
        assertEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // After the order page reports it has loaded, a second of main-looper time lets the target
        // URL load into tab 0.
        activity.jsInterface.pageFinishedIndicatorCallback(0, false);   // the order page has loaded
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TARGET, shadowOf(webView(activity, 0)).getLastLoadedUrl());
    }

    @Test
    public void tapWithMainActivityUpOpensBrowserUrlOutsideOnce() throws Exception {
        String url = "https://shop.example-pizza.de/bewertung";
        MainActivity activity = start().get();
        activity.jsInterface.pageFinishedIndicatorCallback(0, false);
        shadowOf(getMainLooper()).idle();
        // Android's part: the app's task runs MainActivity, and a browser takes the URL
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, MainActivity.class);
        // Reports a running task whose base activity is MainActivity, so the tap is treated as
        // returning to a running app.
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser that handles VIEW for this URL, so the app's outside open can
        // resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        receive("title", "t", "body", "b", "browserurl", url);
        // With MainActivity up, the intent brings it to the front instead of starting a new one.
        assertTrue((tap().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Within that second, the browser URL is opened outside the app with ACTION_VIEW.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        OmPushReceiverActivity.setMainActivity(activity);   // the URL was forgotten: nothing opens again
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageHubShowsVisibleAndRecentOnesAndRetiresOldOnes() throws Exception {
        Notification recent = note(3, NOW - 10 * DAY, 0);                   // younger than 30 days: shown
        recent.body = "2 für 1\nbis 22 Uhr";
        recent.targeturl = "https://shop.example-pizza.de/default/pizza?name=Mario's";
        // The rows exist before MainActivity starts, so the hub reads them on its first load.
        bg(() -> {
            dao().insertNotification(note(1, NOW - 40 * DAY, NOW + DAY));   // old, still visible: shown, stays new
            dao().insertNotification(note(2, NOW - 41 * DAY, 0));           // old: hidden, no longer new
            dao().insertNotification(recent);
            return null;
        });
        MainActivity activity = start().get();
        WebView hub = webView(activity, 2);
        bg(() -> { activity.jsInterface.loadPushNotifications(); return null; });   // the page asks
        // Waits for three JavaScript loads into tab 2, and for row 2 to lose isNew.
        await(hub, () -> loaded.size() >= 3 && !stored(2).isNew);

        // The hub is cleared first, then rows come newest first: id 3 (10 days old), then id 1,
        // which is 40 days old but visible until tomorrow. Id 2 never appears.
        assertEquals("javascript:clearNotifications()", loaded.get(0));
        assertTrue(loaded.get(1).startsWith("javascript:addNotification('{\"id\":3,"));
        // the line break and the apostrophe stay escaped inside the script's string
        assertTrue(loaded.get(1), loaded.get(1).contains("2 für 1\\\\nbis 22 Uhr") && loaded.get(1).contains("Mario\\'s"));
        assertTrue(loaded.get(2).startsWith("javascript:addNotification('{\"id\":1,"));
        assertFalse(String.join("\n", loaded).contains("{\"id\":2,"));
        assertTrue(stored(1).isNew);
        String opened = stored(3).toJson();
        // The row's own JSON is passed back as the page would pass it; await finishes once row 3
        // is stored as used.
        bg(() -> { activity.jsInterface.openPushNotification(opened); return null; });   // a second update
        await(hub, () -> stored(3).used);
    }

    @Test
    public void loadNotificationsTaskFillsTheGivenTabs() throws Exception {
        bg(() -> { dao().insertNotification(note(4, NOW, 0)); return null; });
        MainActivity activity = start().get();
        bg(() -> new ViewModelProvider(activity).get(NotificationViewModel.class));   // as the app makes it, off the main thread
        // Only the tabs given to execute, 1 and 3, receive addNotification; tab 2 is checked not
        // to.
        new LoadNotificationsTask(tabs(activity), dao()).execute(1, 3);
        await(null, () -> String.valueOf(shadowOf(webView(activity, 3)).getLastLoadedUrl()).contains("{\"id\":4,"));
        assertTrue(shadowOf(webView(activity, 1)).getLastLoadedUrl().startsWith("javascript:addNotification('{\"id\":4,"));
        assertFalse(String.valueOf(shadowOf(webView(activity, 2)).getLastLoadedUrl()).contains("Notification"));
    }

    @Test
    public void daoIgnoresRepeatedIdUpdatesDeletesAndSorts() throws Exception {
        bg(() -> {
            NotificationDao dao = dao();
            Notification used = note(2, 300, 0), gone = note(3, 250, 0), old = note(4, 200, 0);
            old.isNew = false;
            // A second note with id 1 and receivedOn 999 is inserted last.
            for (Notification n : new Notification[] {note(1, 100, 0), used, gone, old, note(1, 999, 0)}) dao.insertNotification(n);
            used.used = true;
            dao.updateNotification(used);
            dao.deleteNotification(gone);

            List<Notification> all = dao.loadAllNotifications();
            // Sorted by receivedOn descending: 300, 200, 100. Id 3 was deleted.
            assertEquals(Arrays.asList(new Notification(2), new Notification(4), new Notification(1)), all);
            assertEquals(100, all.get(2).receivedOn);   // the repeated id left the first row alone
            assertTrue(all.get(0).used);
            // Only id 1 counts as new: id 4 has isNew false, and id 2, though isNew, is marked
            // used.
            assertEquals(Arrays.asList(new Notification(1)), Arrays.asList(dao.loadNewNotifications()));
            return null;
        });
    }

    @Test
    public void versionOneDatabaseOpensAtVersionTwoWithItsRows() throws Exception {
        // Writes a version 1 file by hand under the app's database name, without visible_until and
        // with a different identity hash, so Room has to migrate it to version 2.
        try (SQLiteDatabase v1 = app.openOrCreateDatabase("notificationDatabase", Context.MODE_PRIVATE, null)) {
            v1.execSQL("CREATE TABLE `notifications` (`id` INTEGER NOT NULL, `title` TEXT, `body` TEXT, `targeturl` TEXT, `browserurl` TEXT, `base64image` TEXT, `used` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, `receivedOn` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            v1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            v1.execSQL("INSERT INTO room_master_table VALUES (42, 'version-1')");
            v1.execSQL("INSERT INTO notifications VALUES (5, 'Alt', 'aus Version 1', NULL, NULL, NULL, 1, 0, 123)");
            v1.setVersion(1);
        }
        // The first DAO call opens the file through Room, which runs the 1 to 2 migration.
        Notification row = stored(5);
        assertEquals("Alt", row.title);
        assertTrue(row.used);
        assertEquals(123, row.receivedOn);
        // Rows from version 1 get visible_until 0 after the migration.
        assertEquals(0, row.visible_until);
        assertEquals(2, (int) bg(() -> NotificationDatabase.getNotificationDatabase(app).getOpenHelper().getReadableDatabase().getVersion()));
    }
}
