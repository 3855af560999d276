/*
 * Reads and writes rows of the custom_field_values table, each holding one string value for a
 * field definition at a location, optionally tied to a specimen. Every write goes through
 * CoroutinesRoom.execute and runs inside its own database transaction. Each write uses either an
 * entity adapter or a shared prepared statement that is acquired, bound, executed and then
 * released. Reads turn each cursor row into a CustomFieldValueEntity, either once as a suspend
 * call or as a Flow that re-queries whenever the table changes. The two upsert methods look up the
 * id of a matching row and fall back to a caller-supplied id, so repeated calls for the same keys
 * target the same id.
 */
package com.cynonor.collector.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements CustomFieldValueDao on one RoomDatabase; all adapters and statements are created once
 * in the constructor and reused by every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CustomFieldValueDao_Impl implements CustomFieldValueDao {
  // Shared by every method for transactions, query execution and the table invalidation tracking
  // that the Flow methods depend on.
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE; only insert uses it.
  private final EntityInsertionAdapter<CustomFieldValueEntity> __insertionAdapterOfCustomFieldValueEntity;

  // Deletes by id alone; the entity's other fields play no part in which row goes.
  private final EntityDeletionOrUpdateAdapter<CustomFieldValueEntity> __deletionAdapterOfCustomFieldValueEntity;

  // Reusable statement for upsertSpecimenValue; each call must acquire it and release it again
  // when done.
  private final SharedSQLiteStatement __preparedStmtOfUpsertSpecimenValue;

  // Reusable statement for upsertLocationValue, with the same acquire and release rule.
  private final SharedSQLiteStatement __preparedStmtOfUpsertLocationValue;

  // Reusable statement for deleteByLocationId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByLocationId;

  // Reusable statement for deleteByFieldDefId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFieldDefId;

  // Only wires adapters and statements to the database; no query runs here.
  public CustomFieldValueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCustomFieldValueEntity = new EntityInsertionAdapter<CustomFieldValueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind indexes 1 to 5 used in bind below.
        return "INSERT OR REPLACE INTO `custom_field_values` (`id`,`fieldDefId`,`locationId`,`specimenId`,`value`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CustomFieldValueEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getFieldDefId());
        statement.bindString(3, entity.getLocationId());
        // specimenId is the only column checked for null, so location-level values store SQL NULL;
        // the other four are bound as strings directly.
        if (entity.getSpecimenId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSpecimenId());
        }
        statement.bindString(5, entity.getValue());
      }
    };
    this.__deletionAdapterOfCustomFieldValueEntity = new EntityDeletionOrUpdateAdapter<CustomFieldValueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id placeholder is bound, so two entities with the same id delete the same row.
        return "DELETE FROM `custom_field_values` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CustomFieldValueEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    // Eight placeholders in order: the lookup keys fieldDefId, specimenId and locationId, then the
    // fallback id, then fieldDefId, locationId, specimenId and value for the row itself.
    this.__preparedStmtOfUpsertSpecimenValue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Reuses the id of an existing row for the same field, specimen and location; otherwise the new id.
        final String _query = "\n"
                + "        INSERT OR REPLACE INTO custom_field_values (id, fieldDefId, locationId, specimenId, value)\n"
                + "        VALUES (\n"
                + "            COALESCE((SELECT id FROM custom_field_values WHERE fieldDefId = ? AND specimenId = ? AND locationId = ?), ?),\n"
                + "            ?, ?, ?, ?\n"
                + "        )\n"
                + "    ";
        return _query;
      }
    };
    // Six placeholders in order: lookup fieldDefId and locationId, the fallback id, then
    // fieldDefId, locationId and value; specimenId is written as a literal NULL.
    this.__preparedStmtOfUpsertLocationValue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same as the specimen upsert, but for location-level values without a specimen.
        final String _query = "\n"
                + "        INSERT OR REPLACE INTO custom_field_values (id, fieldDefId, locationId, specimenId, value)\n"
                + "        VALUES (\n"
                + "            COALESCE((SELECT id FROM custom_field_values WHERE fieldDefId = ? AND specimenId IS NULL AND locationId = ?), ?),\n"
                + "            ?, ?, NULL, ?\n"
                + "        )\n"
                + "    ";
        return _query;
      }
    };
    // Matches on locationId only, so both specimen-level and location-level values at that
    // location are removed.
    this.__preparedStmtOfDeleteByLocationId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM custom_field_values WHERE locationId = ?";
        return _query;
      }
    };
    // Matches on fieldDefId only, so the values of that field definition are removed at every
    // location and specimen.
    this.__preparedStmtOfDeleteByFieldDefId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM custom_field_values WHERE fieldDefId = ?";
        return _query;
      }
    };
  }

  // The true flag marks the work as a write run in a transaction; the body also opens its own, so
  // a failing insert is rolled back.
  @Override
  public Object insert(final CustomFieldValueEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCustomFieldValueEntity.insert(entity);
          // Reached only when insert did not throw; endTransaction without this call rolls the
          // insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // An entity whose id has no row deletes nothing and raises no error.
  @Override
  public Object delete(final CustomFieldValueEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the id-based DELETE for this single entity.
          __deletionAdapterOfCustomFieldValueEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Example: a row with id "a1" already holds fieldDefId "f", specimenId "s" and locationId "l".
  // Calling with newId "n9" makes the subquery return "a1", so the written row keeps id "a1" and
  // carries the new value. With no match the subquery yields NULL and COALESCE falls back to "n9".
  @Override
  public Object upsertSpecimenValue(final String newId, final String fieldDefId,
      final String locationId, final String specimenId, final String value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All bindings happen before the transaction opens; the outer finally returns the
        // statement even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpsertSpecimenValue.acquire();
        int _argIndex = 1;
        // fieldDefId, specimenId and locationId are each bound twice, once for the lookup and once
        // for the stored row, so these indexes must move in step with any change to the SQL.
        _stmt.bindString(_argIndex, fieldDefId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, specimenId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, locationId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, newId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, fieldDefId);
        _argIndex = 6;
        _stmt.bindString(_argIndex, locationId);
        _argIndex = 7;
        _stmt.bindString(_argIndex, specimenId);
        _argIndex = 8;
        _stmt.bindString(_argIndex, value);
        try {
          __db.beginTransaction();
          try {
            // The returned row id is not used; the method only signals completion.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in its own finally so a failed execution does not keep the shared statement
          // checked out.
          __preparedStmtOfUpsertSpecimenValue.release(_stmt);
        }
      }
    }, $completion);
  }

  // Location-level counterpart of upsertSpecimenValue. The lookup uses specimenId IS NULL because
  // specimenId = ? can never match a NULL column, so a specimen row for the same field and
  // location is never reused here.
  @Override
  public Object upsertLocationValue(final String newId, final String fieldDefId,
      final String locationId, final String value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpsertLocationValue.acquire();
        int _argIndex = 1;
        // Lookup keys come first, then the fallback id at index 3, then the stored row's fields;
        // fieldDefId and locationId appear twice each.
        _stmt.bindString(_argIndex, fieldDefId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, locationId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, newId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, fieldDefId);
        _argIndex = 5;
        _stmt.bindString(_argIndex, locationId);
        _argIndex = 6;
        _stmt.bindString(_argIndex, value);
        try {
          __db.beginTransaction();
          try {
            // Same commit-or-rollback order as the specimen upsert: success is marked only after
            // executeInsert returns.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpsertLocationValue.release(_stmt);
        }
      }
    }, $completion);
  }

  // Zero matching rows is not an error; the affected count is not returned.
  @Override
  public Object deleteByLocationId(final String locationId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLocationId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, locationId);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByLocationId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Zero matching rows is not an error here either.
  @Override
  public Object deleteByFieldDefId(final String fieldDefId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFieldDefId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, fieldDefId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByFieldDefId.release(_stmt);
        }
      }
    }, $completion);
  }

  // The query is bound once when the Flow is built and reused for each emission. It re-runs after
  // any write to custom_field_values, not only writes touching this location.
  @Override
  public Flow<List<CustomFieldValueEntity>> getByLocationIdFlow(final String locationId) {
    final String _sql = "SELECT * FROM custom_field_values WHERE locationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, locationId);
    // The false flag means each re-run reads outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"custom_field_values"}, new Callable<List<CustomFieldValueEntity>>() {
      @Override
      @NonNull
      public List<CustomFieldValueEntity> call() throws Exception {
        // No cancellation signal is passed here. getColumnIndexOrThrow fails fast if a column is
        // missing, rather than reading from a wrong index.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFieldDefId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldDefId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final int _cursorIndexOfSpecimenId = CursorUtil.getColumnIndexOrThrow(_cursor, "specimenId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          // Presized to the row count; when no rows match, the result is an empty list, not null.
          final List<CustomFieldValueEntity> _result = new ArrayList<CustomFieldValueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CustomFieldValueEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFieldDefId;
            _tmpFieldDefId = _cursor.getString(_cursorIndexOfFieldDefId);
            final String _tmpLocationId;
            _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            final String _tmpSpecimenId;
            // Checks for NULL first so location-level rows yield a null specimenId instead of a
            // string read from a NULL column.
            if (_cursor.isNull(_cursorIndexOfSpecimenId)) {
              _tmpSpecimenId = null;
            } else {
              _tmpSpecimenId = _cursor.getString(_cursorIndexOfSpecimenId);
            }
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _item = new CustomFieldValueEntity(_tmpId,_tmpFieldDefId,_tmpLocationId,_tmpSpecimenId,_tmpValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on every run, including when mapping throws, so each re-query opens a fresh
          // cursor.
          _cursor.close();
        }
      }

      // Release waits for finalize because every emission re-runs the same bound _statement;
      // releasing it inside call would return it to the pool while later emissions still need it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot version of getByLocationIdFlow; the cancellation signal lets the running query be
  // stopped when the calling coroutine is cancelled.
  @Override
  public Object getByLocationId(final String locationId,
      final Continuation<? super List<CustomFieldValueEntity>> $completion) {
    final String _sql = "SELECT * FROM custom_field_values WHERE locationId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, locationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CustomFieldValueEntity>>() {
      @Override
      @NonNull
      public List<CustomFieldValueEntity> call() throws Exception {
        // Same column mapping as the Flow variant; the two must change together if the entity's
        // columns change.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFieldDefId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldDefId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final int _cursorIndexOfSpecimenId = CursorUtil.getColumnIndexOrThrow(_cursor, "specimenId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final List<CustomFieldValueEntity> _result = new ArrayList<CustomFieldValueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CustomFieldValueEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFieldDefId;
            _tmpFieldDefId = _cursor.getString(_cursorIndexOfFieldDefId);
            final String _tmpLocationId;
            _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            final String _tmpSpecimenId;
            if (_cursor.isNull(_cursorIndexOfSpecimenId)) {
              _tmpSpecimenId = null;
            } else {
              _tmpSpecimenId = _cursor.getString(_cursorIndexOfSpecimenId);
            }
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _item = new CustomFieldValueEntity(_tmpId,_tmpFieldDefId,_tmpLocationId,_tmpSpecimenId,_tmpValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single run, since nothing reuses this statement afterwards.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Matches with specimenId = ?, so location-level rows whose specimenId is NULL never appear in
  // this Flow.
  @Override
  public Flow<List<CustomFieldValueEntity>> getBySpecimenIdFlow(final String specimenId) {
    final String _sql = "SELECT * FROM custom_field_values WHERE specimenId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, specimenId);
    // Like the location Flow, this re-queries on any write to the table, even writes for other
    // specimens.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"custom_field_values"}, new Callable<List<CustomFieldValueEntity>>() {
      @Override
      @NonNull
      public List<CustomFieldValueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFieldDefId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldDefId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final int _cursorIndexOfSpecimenId = CursorUtil.getColumnIndexOrThrow(_cursor, "specimenId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final List<CustomFieldValueEntity> _result = new ArrayList<CustomFieldValueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CustomFieldValueEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFieldDefId;
            _tmpFieldDefId = _cursor.getString(_cursorIndexOfFieldDefId);
            final String _tmpLocationId;
            _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            final String _tmpSpecimenId;
            if (_cursor.isNull(_cursorIndexOfSpecimenId)) {
              _tmpSpecimenId = null;
            } else {
              _tmpSpecimenId = _cursor.getString(_cursorIndexOfSpecimenId);
            }
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _item = new CustomFieldValueEntity(_tmpId,_tmpFieldDefId,_tmpLocationId,_tmpSpecimenId,_tmpValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same reason as in getByLocationIdFlow: later emissions still read this bound statement.
        _statement.release();
      }
    });
  }

  // Returns every row, specimen-level and location-level, in whatever order SQLite yields without
  // ORDER BY.
  @Override
  public Object getAll(final Continuation<? super List<CustomFieldValueEntity>> $completion) {
    final String _sql = "SELECT * FROM custom_field_values";
    // Zero arguments, so nothing is bound before execution.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CustomFieldValueEntity>>() {
      @Override
      @NonNull
      public List<CustomFieldValueEntity> call() throws Exception {
        // An empty table gives an empty list, as in the other reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFieldDefId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldDefId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final int _cursorIndexOfSpecimenId = CursorUtil.getColumnIndexOrThrow(_cursor, "specimenId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final List<CustomFieldValueEntity> _result = new ArrayList<CustomFieldValueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CustomFieldValueEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFieldDefId;
            _tmpFieldDefId = _cursor.getString(_cursorIndexOfFieldDefId);
            final String _tmpLocationId;
            _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            final String _tmpSpecimenId;
            if (_cursor.isNull(_cursorIndexOfSpecimenId)) {
              _tmpSpecimenId = null;
            } else {
              _tmpSpecimenId = _cursor.getString(_cursorIndexOfSpecimenId);
            }
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _item = new CustomFieldValueEntity(_tmpId,_tmpFieldDefId,_tmpLocationId,_tmpSpecimenId,_tmpValue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the cursor closes, because this one-shot query is never re-run.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column maps straight to String and no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
