/*
 * Stores and looks up cached image records in the cached_images table through Room, exposing both
 * operations as suspend-style methods that take a Continuation. The constructor builds one
 * insertion adapter tied to the database. upsert runs that adapter inside a write transaction,
 * while findByPath runs a one-row query and maps it into a CachedImageEntity or null. Both hand
 * their work to CoroutinesRoom.execute, which runs the Callable and resumes the caller with its
 * result.
 */
package co.misaro.betterpos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.misaro.betterpos.data.local.entities.CachedImageEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CachedImageDao_Impl implements CachedImageDao {
  private final RoomDatabase db;

  // Built once in the constructor and reused by every upsert call.
  private final EntityInsertionAdapter<CachedImageEntity> __insertionAdapterOfCachedImageEntity;

  public CachedImageDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfCachedImageEntity = new EntityInsertionAdapter<CachedImageEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes SQLite delete a conflicting row instead of failing when the insert
        // would break a uniqueness constraint, so repeating an upsert for the same key leaves one
        // row.
        return "INSERT OR REPLACE INTO `cached_images` (`path`,`localFile`,`updatedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CachedImageEntity entity) {
        // Positions 1 to 3 must follow the column order in the INSERT list above.
        statement.bindString(1, entity.getPath());
        statement.bindString(2, entity.getLocalFile());
        statement.bindString(3, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object upsert(final CachedImageEntity entry, final Continuation<? super Unit> $completion)
      {
    // The true flag asks Room to run the Callable in its transaction context; the explicit begin
    // and end below wrap the insert itself.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfCachedImageEntity.insert(entry);
          // If insert throws, this line is skipped and endTransaction rolls the write back.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object findByPath(final String path,
      final Continuation<? super CachedImageEntity> $completion) {
    final String _sql = "SELECT * FROM cached_images WHERE path = ? LIMIT 1";
    // Takes a pooled statement with one argument slot; the finally block releases it after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, path);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read outside a transaction, and the cancellation signal lets a
    // cancelled caller abort the query.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<CachedImageEntity>() {
      @Override
      @Nullable
      public CachedImageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are resolved by name once, so a missing column fails here before any row is
          // read.
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfLocalFile = CursorUtil.getColumnIndexOrThrow(_cursor, "localFile");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final CachedImageEntity _result;
          // At most one row is read; an unknown path gives an empty cursor and a null result
          // rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpLocalFile;
            _tmpLocalFile = _cursor.getString(_cursorIndexOfLocalFile);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            _result = new CachedImageEntity(_tmpPath,_tmpLocalFile,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because all three columns are bound and read as plain strings.
    return Collections.emptyList();
  }
}
