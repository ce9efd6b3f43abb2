/*
 * Carries out each NotificationDao operation against SQLite through one RoomDatabase handle given
 * to the constructor. Writes go through three statement adapters built once, each copying a
 * Notification's fields into bound parameters, and each write runs in a transaction of its own.
 * Reads run a fixed SELECT, look up column positions by name, and copy every cursor row into a new
 * Notification, turning stored 0/1 integers back into booleans.
 */
package de.alderix.apps.rebuild.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.alderix.apps.rebuild.model.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NotificationDao_Impl implements NotificationDao {
  private final RoomDatabase __db;

  /**
   * Binds all ten columns for INSERT OR IGNORE, and is used only by insertNotification.
   */
  private final EntityInsertionAdapter<Notification> __insertionAdapterOfNotification;

  /**
   * Binds only the id, since deletion matches rows by primary key alone.
   */
  private final EntityDeletionOrUpdateAdapter<Notification> __deletionAdapterOfNotification;

  /**
   * Binds all ten columns, then the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<Notification> __updateAdapterOfNotification;

  /**
   * Builds the three adapters up front, so each write reuses its SQL and binding code.
   */
  public NotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotification = new EntityInsertionAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the parameter positions used in bind: id is 1, title is 2,
        // and so on up to visible_until at 10. OR IGNORE means a clash on the primary key drops
        // the new row without an error.
        return "INSERT OR IGNORE INTO `notifications` (`id`,`title`,`body`,`targeturl`,`browserurl`,`base64image`,`used`,`isNew`,`receivedOn`,`visible_until`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions must match the column list in createQuery exactly, or values land in the wrong
      // columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        stmt.bindLong(1, value.id);
        // String fields may be null, so each one is bound either as SQL NULL or as text; the
        // readers below map NULL back to a Java null.
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.body == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.body);
        }
        if (value.targeturl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.targeturl);
        }
        if (value.browserurl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.browserurl);
        }
        if (value.base64image == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.base64image);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        final int _tmp;
        _tmp = value.used ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isNew ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.receivedOn);
        stmt.bindLong(10, value.visible_until);
      }
    };
    // Deletion uses only the primary key, so the other fields of the passed object are ignored and
    // a Notification built with just an id is enough.
    this.__deletionAdapterOfNotification = new EntityDeletionOrUpdateAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `notifications` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfNotification = new EntityDeletionOrUpdateAdapter<Notification>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose id matches. OR ABORT makes a constraint conflict
        // fail the statement instead of skipping it. A Notification whose id has no row changes
        // nothing and inserts nothing.
        return "UPDATE OR ABORT `notifications` SET `id` = ?,`title` = ?,`body` = ?,`targeturl` = ?,`browserurl` = ?,`base64image` = ?,`used` = ?,`isNew` = ?,`receivedOn` = ?,`visible_until` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notification value) {
        stmt.bindLong(1, value.id);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.body == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.body);
        }
        if (value.targeturl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.targeturl);
        }
        if (value.browserurl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.browserurl);
        }
        if (value.base64image == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.base64image);
        }
        final int _tmp;
        _tmp = value.used ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isNew ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        stmt.bindLong(9, value.receivedOn);
        stmt.bindLong(10, value.visible_until);
        // Parameter 11 is the WHERE id, so position 1 sets id to the same value it matched and the
        // key never changes through this method.
        stmt.bindLong(11, value.id);
      }
    };
  }

  /**
   * If the id already exists, the call returns normally and the stored row stays as it was.
   */
  @Override
  public void insertNotification(final Notification notif) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotification.insert(notif);
      // Marks the transaction to commit. If insert throws, this line is skipped and endTransaction
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row that has the notification's id; a missing id deletes nothing and raises no
   * error.
   */
  @Override
  public void deleteNotification(final Notification notif) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfNotification.handle(notif);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row with the same id. The count of changed rows that handle returns is
   * not passed on.
   */
  @Override
  public void updateNotification(final Notification notif) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNotification.handle(notif);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every stored notification with the newest receivedOn first; an empty table gives an
   * empty list, never null.
   */
  @Override
  public List<Notification> loadAllNotifications() {
    final String _sql = "SELECT * FROM notifications ORDER BY receivedOn DESC";
    // Takes a pooled query object with zero bind arguments, which the finally block must release
    // so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the loop does not depend on the order in
      // which SELECT * returns columns; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfTargeturl = CursorUtil.getColumnIndexOrThrow(_cursor, "targeturl");
      final int _cursorIndexOfBrowserurl = CursorUtil.getColumnIndexOrThrow(_cursor, "browserurl");
      final int _cursorIndexOfBase64image = CursorUtil.getColumnIndexOrThrow(_cursor, "base64image");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "isNew");
      final int _cursorIndexOfReceivedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedOn");
      final int _cursorIndexOfVisibleUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "visible_until");
      // Sized to the row count up front, so 3 rows give a list of capacity 3 and three passes
      // through the loop.
      final List<Notification> _result = new ArrayList<Notification>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Notification _item;
        _item = new Notification();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpTitle;
        // A NULL title stays null rather than becoming an empty string; the same check repeats for
        // body and for each url or image field.
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.title = _tmpTitle;
        final String _tmpBody;
        if (_cursor.isNull(_cursorIndexOfBody)) {
          _tmpBody = null;
        } else {
          _tmpBody = _cursor.getString(_cursorIndexOfBody);
        }
        _item.body = _tmpBody;
        final String _tmpTargeturl;
        if (_cursor.isNull(_cursorIndexOfTargeturl)) {
          _tmpTargeturl = null;
        } else {
          _tmpTargeturl = _cursor.getString(_cursorIndexOfTargeturl);
        }
        _item.targeturl = _tmpTargeturl;
        final String _tmpBrowserurl;
        if (_cursor.isNull(_cursorIndexOfBrowserurl)) {
          _tmpBrowserurl = null;
        } else {
          _tmpBrowserurl = _cursor.getString(_cursorIndexOfBrowserurl);
        }
        _item.browserurl = _tmpBrowserurl;
        final String _tmpBase64image;
        if (_cursor.isNull(_cursorIndexOfBase64image)) {
          _tmpBase64image = null;
        } else {
          _tmpBase64image = _cursor.getString(_cursorIndexOfBase64image);
        }
        _item.base64image = _tmpBase64image;
        final boolean _tmpUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUsed);
        // Any non-zero stored value reads as true, so 1 or 2 both give used = true and only 0
        // gives false.
        _tmpUsed = _tmp != 0;
        _item.used = _tmpUsed;
        final boolean _tmpIsNew;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNew);
        _tmpIsNew = _tmp_1 != 0;
        _item.isNew = _tmpIsNew;
        final long _tmpReceivedOn;
        _tmpReceivedOn = _cursor.getLong(_cursorIndexOfReceivedOn);
        _item.receivedOn = _tmpReceivedOn;
        final long _tmpVisible_until;
        _tmpVisible_until = _cursor.getLong(_cursorIndexOfVisibleUntil);
        _item.visible_until = _tmpVisible_until;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even when reading fails, so neither is left
      // open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only rows with used = 0 and isNew = 1, in no set order, since the query has no ORDER
   * BY.
   */
  @Override
  public Notification[] loadNewNotifications() {
    final String _sql = "SELECT * FROM notifications WHERE used=0 AND isNew=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfTargeturl = CursorUtil.getColumnIndexOrThrow(_cursor, "targeturl");
      final int _cursorIndexOfBrowserurl = CursorUtil.getColumnIndexOrThrow(_cursor, "browserurl");
      final int _cursorIndexOfBase64image = CursorUtil.getColumnIndexOrThrow(_cursor, "base64image");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "isNew");
      final int _cursorIndexOfReceivedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedOn");
      final int _cursorIndexOfVisibleUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "visible_until");
      // The array length equals the row count, so each slot is filled exactly once; with no
      // matches the result is a zero-length array.
      final Notification[] _result = new Notification[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Notification _item;
        _item = new Notification();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.title = _tmpTitle;
        final String _tmpBody;
        if (_cursor.isNull(_cursorIndexOfBody)) {
          _tmpBody = null;
        } else {
          _tmpBody = _cursor.getString(_cursorIndexOfBody);
        }
        _item.body = _tmpBody;
        final String _tmpTargeturl;
        if (_cursor.isNull(_cursorIndexOfTargeturl)) {
          _tmpTargeturl = null;
        } else {
          _tmpTargeturl = _cursor.getString(_cursorIndexOfTargeturl);
        }
        _item.targeturl = _tmpTargeturl;
        final String _tmpBrowserurl;
        if (_cursor.isNull(_cursorIndexOfBrowserurl)) {
          _tmpBrowserurl = null;
        } else {
          _tmpBrowserurl = _cursor.getString(_cursorIndexOfBrowserurl);
        }
        _item.browserurl = _tmpBrowserurl;
        final String _tmpBase64image;
        if (_cursor.isNull(_cursorIndexOfBase64image)) {
          _tmpBase64image = null;
        } else {
          _tmpBase64image = _cursor.getString(_cursorIndexOfBase64image);
        }
        _item.base64image = _tmpBase64image;
        final boolean _tmpUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUsed);
        _tmpUsed = _tmp != 0;
        _item.used = _tmpUsed;
        final boolean _tmpIsNew;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNew);
        _tmpIsNew = _tmp_1 != 0;
        _item.isNew = _tmpIsNew;
        final long _tmpReceivedOn;
        _tmpReceivedOn = _cursor.getLong(_cursorIndexOfReceivedOn);
        _item.receivedOn = _tmpReceivedOn;
        final long _tmpVisible_until;
        _tmpVisible_until = _cursor.getLong(_cursorIndexOfVisibleUntil);
        _item.visible_until = _tmpVisible_until;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the type converters this DAO needs. There are none, because every column is a number,
   * boolean or string handled directly above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
