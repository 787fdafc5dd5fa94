/*
 * Stand-in for SQLCipher's SQLiteDatabase, for tests and local runs only: SQLCipher's native
 * library is an Android build that cannot open a database on this machine. It holds just the
 * members the app calls and hands them on to Android's own SQLite, without encryption. It is
 * compiled with the tests, so it comes before the real class on their class path.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import java.io.File;
import net.zetetic.database.DatabaseErrorHandler;

public final class SQLiteDatabase {
  public interface CursorFactory {}

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
    this.db = db;
  }

  public static SQLiteDatabase openOrCreateDatabase(
      File file, String password, CursorFactory factory, DatabaseErrorHandler errorHandler) {
    return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
  }

  public void execSQL(String sql) {
    db.execSQL(sql);
  }

  public void execSQL(String sql, Object[] args) {
    db.execSQL(sql, args);
  }

  public Cursor rawQuery(String sql, String[] args) {
    return db.rawQuery(sql, args);
  }

  public void beginTransaction() {
    db.beginTransaction();
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  public void endTransaction() {
    db.endTransaction();
  }

  public void close() {
    db.close();
  }
}
