package de.alderix.apps.rebuild.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import de.alderix.apps.rebuild.NotificationRepository;
import de.alderix.apps.rebuild.model.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of ViewModel for Notifications
 *
 * AndroidViewModel : Container class for an application context (saves memory)
 */
public class NotificationViewModel extends AndroidViewModel {
    private NotificationRepository repo;
    private List<Notification> allNotifications;

    //data structure for notifications that need to be updated in the db.
    private List<Notification> updateNotificationsQueue = new ArrayList<>();

    /**
     * Initialize a NotificationViewModel
     * @param application The applicationcontext (to start services and create repositories)
     */
    public NotificationViewModel(Application application) {
        super(application);
        repo = new NotificationRepository(application);
        // Read once here. insert and update then change this same list in place rather than
        // reloading it.
        allNotifications = repo.getAllNotifications();
    }

    /**
     * Get all notifications
     * @return List of type Notification
     */
    public List<Notification> getAllNotifications() { return allNotifications; }

    /**
     * @param notification New notification to be added
     */
    public void insert(Notification notification) {
        // The in-memory list changes at once, while the database write runs in the background.
        allNotifications.add(0,notification); // add notification at first position
        repo.addNotificationAsync(notification);
    }

    /**
     * Update a notification in the list and queue it for the database
     *
     * @param notification Specific Notification to be updated
     */
    public void update(Notification notification){
        //currently updates the Notification in our temporary list.
        Notification candidate = null;
        // Only the first entry with a matching id is replaced. With no match, nothing is queued.
        for (int i = 0; i < allNotifications.size(); i++) {
            candidate = allNotifications.get(i);
            if(candidate.id == notification.id){
                allNotifications.set(i, notification);
                // Updating the same notification twice queues it twice.
                updateNotificationsQueue.add(notification);
                break;
            }
        }
    }

    public void updateQueuedNotifications(){
        // With an empty queue, the repository is never called.
        if(updateNotificationsQueue.isEmpty()) return;
        repo.updateNotificationsAsync(new ArrayList<>(updateNotificationsQueue));
        updateNotificationsQueue.clear();
    }


}
