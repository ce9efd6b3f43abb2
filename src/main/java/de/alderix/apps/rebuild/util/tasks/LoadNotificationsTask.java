/*
 * Loads all notifications through the DAO on a background thread, then on the UI thread adds that
 * one list to each tab id given to execute. The tab ids pass from doInBackground to onPostExecute
 * through a field.
 */
package de.alderix.apps.rebuild.util.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.alderix.apps.rebuild.OmUtil;
import de.alderix.apps.rebuild.OmViewPagerAdapter;
import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.model.Notification;

import java.util.List;

/**
 * Class to load Notifications from a Database asynchron.
 */
public class LoadNotificationsTask extends AsyncTask<Integer, Void, List<Notification>> {
    private OmViewPagerAdapter adapter;
    private NotificationDao dao;
    /**
     * Stays null until doInBackground stores the ids passed to execute.
     */
    private Integer[] tabIds;

    public LoadNotificationsTask(OmViewPagerAdapter adapter, NotificationDao dao){
        this.adapter = adapter;
        this.dao = dao;
    }

    @Override
    protected List<Notification> doInBackground(Integer... tabIds) {
        this.tabIds = tabIds;
        Log.d("database", "SELECT START");
        List<Notification> notificationList = this.dao.loadAllNotifications();
        Log.d("database", "SELECT FINISHED");
        return notificationList;
    }

    @Override
    protected void onPostExecute(List<Notification> notificationList){
        Log.d("NotificationDatabase", "OnPostExecute");
        // Every tab receives the same list. Calling execute with no ids gives an empty array, so
        // nothing is added.
        for(Integer tabId : tabIds){
            OmUtil.addNotificationsToTab(tabId, this.adapter, notificationList);
        }
    }
}
