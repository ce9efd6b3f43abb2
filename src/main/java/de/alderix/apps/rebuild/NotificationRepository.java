/*
 * Wraps the Room DAO for notifications, reading on the calling thread and writing on AsyncTask
 * threads. The constructor opens the database, stores its DAO in a static field, prepares a
 * listener and loads every notification once. Inserts run on the thread-pool executor and updates
 * on the default serial executor. Both kinds of write finish on the main thread by calling
 * MainActivity.reloadMessageHub. The static DAO is shared with the static nested task, and each
 * new repository overwrites it. onDestroy clears the latest update task's listener and closes the
 * database, so it has to come after the last use.
 */
package de.alderix.apps.rebuild;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.model.Notification;

import java.util.List;

public class NotificationRepository {


    /**
     * Static so the static nested task can reach it; the most recently constructed repository
     * decides which DAO every instance and task uses.
     */
    private static NotificationDao notificationDao;
    private NotificationDatabase notificationDatabase;
    private List<Notification> allNotifications;
    /**
     * Holds the most recent update task; its listener is carried over to the next task and is
     * cleared by onDestroy.
     */
    private UpdateQueuedNotificationsTask updateTask;

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationRepository(Application application) {
        notificationDatabase = NotificationDatabase.getNotificationDatabase(application);
        notificationDao = notificationDatabase.notificationDao();
        updateTask = new UpdateQueuedNotificationsTask();
        updateTask.setListener(new UpdateQueuedNotificationsTask.AsyncTaskListener() {
                                   @Override
                                   public void onUpdateTaskAsyncTaskFinished() {
                                       MainActivity.reloadMessageHub();
                                   }
                               }
        );

        // Runs the query on the calling thread, so constructing a repository already costs one
        // full read.
        allNotifications = notificationDao.loadAllNotifications();
    }

    public List<Notification> getAllNotifications() {
        // Queries again on every call, so the field only ever holds the latest snapshot.
        allNotifications = notificationDao.loadAllNotifications();
        return allNotifications;
    }

    /**
     * will add a new notification to the database async
     */
    public void addNotificationAsync(Notification newNotification) {

        // doInBackground inserts every passed item on a worker thread; onPostExecute then
        // refreshes the message hub on the main thread.
        AsyncTask<Notification, Void, Void> addNotificationTask = new AsyncTask<Notification, Void, Void>() {
            @Override
            protected Void doInBackground(Notification... notifications) {
                for (Notification item : notifications) {
                    Log.d("database", "INSERT");
                    notificationDao.insertNotification(item);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                MainActivity.reloadMessageHub();
            }
        };
        try {
            // The thread-pool executor lets inserts run in parallel instead of queueing behind
            // other AsyncTasks; an exception while scheduling is caught and the method returns
            // normally.
            addNotificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newNotification);

        } catch (Exception e) {
            // ignored
        }


    }

    /**
     * Will update the notifications as async task.
     */
    public void updateNotificationsAsync(List<Notification> notificationsToUpdate) {
        try {
            // An AsyncTask runs only once, so each call gets a new task with the same listener.
            UpdateQueuedNotificationsTask task = new UpdateQueuedNotificationsTask();
            task.setListener(updateTask.listener);
            updateTask = task;
            // execute() uses AsyncTask's default serial executor, so update batches run one after
            // another in call order.
            updateTask.setNotifications(notificationsToUpdate).execute();
        } catch (Exception e) {
            // nothing to do here
        }
    }

    private static class UpdateQueuedNotificationsTask extends AsyncTask<Void, Void, Void> {

        private List<Notification> notifications;

        public interface AsyncTaskListener {
            void onUpdateTaskAsyncTaskFinished();
        }

        private AsyncTaskListener listener;

        public UpdateQueuedNotificationsTask setNotifications(List<Notification> notifications) {
            this.notifications = notifications;
            return this;
        }

        public void setListener(AsyncTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... unusedVoids) {
            for (Notification item : notifications) {
                Log.d("database", "INSERT");
                notificationDao.updateNotification(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedVoid) {
            super.onPostExecute(unusedVoid);
            // The null check matters after onDestroy, which sets the listener of the latest task
            // to null.
            if (listener != null) {
                listener.onUpdateTaskAsyncTaskFinished();
            }
        }

    }

    public void onDestroy() {
        // Only the latest task loses its listener; an earlier task still running keeps the
        // reference it was given.
        if (updateTask != null) {
            updateTask.setListener(null);
        }
        this.notificationDatabase.close();
    }
}
