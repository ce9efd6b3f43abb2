/*
 * Declares Room operations on the notifications table: insert, delete and update of one entity,
 * and two reads, of all rows or only of unused new ones.
 */
package de.alderix.apps.rebuild.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.alderix.apps.rebuild.model.Notification;

import java.util.List;

@Dao
public interface NotificationDao {
	/**
	 * A notification whose id already exists is skipped, and the stored row stays unchanged.
	 */
	@Insert(onConflict=OnConflictStrategy.IGNORE)
	public void insertNotification(Notification notif);
	
	@Delete
	public void deleteNotification(Notification notif);
	
	@Update
	public void updateNotification(Notification notif);
	
	@Query("SELECT * FROM notifications ORDER BY receivedOn DESC")
	public List<Notification> loadAllNotifications();

	// booleans are stored as 0/1 integers
	@Query("SELECT * FROM notifications WHERE used=0 AND isNew=1")
	public Notification[] loadNewNotifications();
}
