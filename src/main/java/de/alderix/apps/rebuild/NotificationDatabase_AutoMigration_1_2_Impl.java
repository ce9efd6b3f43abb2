/*
 * Upgrades schema 1 to 2 by adding the non-null visible_until column to notifications.
 */
package de.alderix.apps.rebuild;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("unused")
class NotificationDatabase_AutoMigration_1_2_Impl extends Migration {
  public NotificationDatabase_AutoMigration_1_2_Impl() {
    super(1, 2);
  }

  @Override
  public void migrate(@NonNull SupportSQLiteDatabase database) {
    // DEFAULT 0 is required for NOT NULL on existing rows, so every row present before the upgrade
    // gets 0.
    database.execSQL("ALTER TABLE `notifications` ADD COLUMN `visible_until` INTEGER NOT NULL DEFAULT 0");
  }
}
