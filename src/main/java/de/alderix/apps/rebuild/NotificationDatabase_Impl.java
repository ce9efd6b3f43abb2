/*
 * Sets up Room's open helper for the notification database at schema version 2. On first open it
 * creates the notifications table and Room's master table holding the identity hash. After
 * migrations it checks the live table against the expected columns. On every open it records the
 * database and starts the invalidation tracker before the registered callbacks run. The tracker
 * watches only notifications, which clearAllTables empties. getAutoMigrations supplies the 1 to 2
 * step, and the DAO is created lazily, once per database instance.
 */
package de.alderix.apps.rebuild;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.alderix.apps.rebuild.dao.NotificationDao;
import de.alderix.apps.rebuild.dao.NotificationDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of NotificationDatabase, looked up by name from Room.databaseBuilder. It
 * creates, validates and migrates the version 2 schema of the notifications table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDatabase_Impl extends NotificationDatabase {
  // Null until the first notificationDao call; volatile so the unlocked read there sees a DAO
  // another thread has fully built and published.
  private volatile NotificationDao _notificationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the schema version. The two strings after the delegate are the identity hash
    // and the legacy hash, which RoomOpenHelper checks against room_master_table when the database
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns match the ones NotificationDao_Impl binds. Strings are nullable, the other
        // fields are primitives and so NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER NOT NULL, `title` TEXT, `body` TEXT, `targeturl` TEXT, `browserurl` TEXT, `base64image` TEXT, `used` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, `receivedOn` INTEGER NOT NULL, `visible_until` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room reads its identity hash from this table, so it is created along with the entity
        // table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The schema's identity hash; it must equal the one passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b7d52ebf99407e1a5b3cc4303577cda')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when no migration path exists and a destructive fallback is allowed. Only
        // notifications is dropped; room_master_table stays, and createAllTables rewrites its row
        // with INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `notifications`");
        // mCallbacks holds the builder's callbacks and is null when none were added, hence the
        // check here and in onCreate and onOpen.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker set up on this connection before any callback
        // runs, so callbacks see a fully prepared database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // If this returns invalid after a migration, Room throws with the message built below
      // instead of opening the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // No default values are given here, so the DEFAULT 0 that the 1 to 2 migration puts on
        // visible_until is not compared.
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(10);
        // The fourth argument is the column's position in the primary key: 1 for id and 0 for
        // every other column, matching PRIMARY KEY(`id`).
        _columnsNotifications.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("targeturl", new TableInfo.Column("targeturl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("browserurl", new TableInfo.Column("browserurl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("base64image", new TableInfo.Column("base64image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("used", new TableInfo.Column("used", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("isNew", new TableInfo.Column("isNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("receivedOn", new TableInfo.Column("receivedOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("visible_until", new TableInfo.Column("visible_until", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        // Reads the live table's columns, foreign keys and indices, so equality fails on any
        // missing, extra or retyped column.
        final TableInfo _existingNotifications = TableInfo.read(_db, "notifications");
        if (! _infoNotifications.equals(_existingNotifications)) {
          // The message names the entity class and prints both the expected and the found table,
          // so a failed migration shows which column differs.
          return new RoomOpenHelper.ValidationResult(false, "notifications(de.alderix.apps.rebuild.model.Notification).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5b7d52ebf99407e1a5b3cc4303577cda", "39e10db731f74b30e04fb6f0a6ff4c08");
    // The file name comes from the Room configuration; the callback above receives the create,
    // upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker's only table is notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notifications`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction, because VACUUM fails inside a transaction. If clearAllTables is
      // called within an outer transaction, the database is still in a transaction here, and the
      // vacuum is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converters its implementation needs, so Room can check that they were
    // registered on the builder.
    _typeConvertersMap.put(NotificationDao.class, NotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // The 1 to 2 auto-migration needs no spec class, so the set stays empty.
    return _autoMigrationSpecsSet;
  }

  // The spec map is not read, because NotificationDatabase_AutoMigration_1_2_Impl takes no spec.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Room adds this to the builder's migrations unless one from version 1 is already there.
    return Arrays.asList(new NotificationDatabase_AutoMigration_1_2_Impl());
  }

  @Override
  public NotificationDao notificationDao() {
    // Fast path: after the first call, this returns without locking.
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both passed the first check create
        // only one NotificationDao_Impl.
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }
}
