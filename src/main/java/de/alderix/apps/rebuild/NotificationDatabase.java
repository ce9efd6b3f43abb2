/*
 * Room database holding Notification rows at schema version 2. Version-1 files are upgraded by the
 * declared auto-migration. getNotificationDatabase lazily builds one process-wide instance from
 * the Application, and later calls return it unchanged.
 */
package de.alderix.apps.rebuild;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.model.Notification;

@Database(entities = {Notification.class}, version = 2, autoMigrations = {
        @AutoMigration (from = 1, to = 2)
})
public abstract class NotificationDatabase extends RoomDatabase {

    // volatile makes a fully built instance visible to other threads once assigned, which the
    // double-checked locking below depends on.
    private static volatile NotificationDatabase INSTANCE;

    public abstract NotificationDao notificationDao();

    // The first null check avoids locking once the instance exists. The second, inside the lock,
    // stops two threads that both saw null from building two databases.
    public static NotificationDatabase getNotificationDatabase(final Application application) {
        if(INSTANCE == null) {
            synchronized (NotificationDatabase.class) {
                if(INSTANCE == null) {
                    Log.d("database", "Creating instance....");
                    // The database file is named "notificationDatabase"; the callback only logs
                    // around the default creation step.
                    INSTANCE = Room.databaseBuilder(application, NotificationDatabase.class,
                            "notificationDatabase")
                            .addCallback(new RoomDatabase.Callback() {
                                @Override
                                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                    Log.d("database", "Getting DB");
                                    super.onCreate(db);
                                    Log.d("database", "DB instance created");
                                }
                            })
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
