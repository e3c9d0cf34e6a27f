package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base class wrapped all function of BDD.
 *
 */
public class BddBase {

  /**
   * The SOLLAVO database
   */
  protected SQLiteSollaVo _sollavoBdd;

  /**
   * The database
   */
  protected SQLiteDatabase _bdd;

  /**
   * Constructor
   * @param context
   */
  public BddBase(Context context) {
    // Opening is deferred. _bdd stays null until open() is called, so subclass queries need open()
    // first.
    _sollavoBdd = new SQLiteSollaVo(context, "SollaVo", null, 3);
  }


  /**
   * Open the database, read-only or writable
   */
  public boolean open(boolean opendReadOnly){
    boolean isOpen = false;

    try {
      if (opendReadOnly) {
        // A handle open in the other mode is closed so the next step reopens it in the requested
        // mode. A handle already open in the right mode is reused.
        if ( (_bdd != null) && _bdd.isOpen() && !_bdd.isReadOnly()) {
          _bdd.close();
        }

        if ( (_bdd == null) || !_bdd.isOpen() ) {
          // Open with getReadableDatabase()
          _bdd = _sollavoBdd.getReadableDatabase();
        }

      } else {

        if ( (_bdd != null) && _bdd.isOpen() && _bdd.isReadOnly()) {
          _bdd.close();
        }

        if ( (_bdd == null) || !_bdd.isOpen() ) {
          // Open with getWritableDatabase()
          _bdd = _sollavoBdd.getWritableDatabase();
        }

      }

      // True whenever no SQLException occurred; false only when one did.
      isOpen = true;
    }
    catch(SQLException e) {
      e.printStackTrace();
    }

    return isOpen;
  }


  /**
   * Close the database
   */
  public void close(){
    if (_bdd != null)
      _bdd.close();
  }


  /**
   * begin a transaction (to use with update, insert, delete)
   */
  public void beginTransactionNonExclusive(){
    // beginTransaction() starts an exclusive transaction. Call commit() before endTransaction(),
    // otherwise the changes are rolled back.
    if (_bdd != null)
      _bdd.beginTransaction();
  }


  /**
   * Commit modification
   */
  public void commit(){
    // Only marks success. The changes are written when endTransaction() runs.
    if (_bdd != null)
      _bdd.setTransactionSuccessful();
  }


  /**
   * End transaction and commit modification
   */
  public void endTransaction(){
    if (_bdd != null)
      _bdd.endTransaction();
  }



  /**
   * Compiles a SQL statement into a reusable pre-compiled statement
   * @param sql
   * @return
   */
  public SQLiteStatement compileStatement(String sql){
    if (_bdd != null)
      return _bdd.compileStatement(sql);

    // Null when the database was never opened.
    return null;
  }

  /**
   * Update a row. Return the number of row updated.
   * @param table
   * @param cv
   * @param whereClause
   * @param whereArgs
   * @return
   */
  protected int update(String table, ContentValues cv, String whereClause, String[] whereArgs) {
    // -1 means the database is not open and writable, or an SQL error occurred. 0 means no row
    // matched.
    int lastModifiedRow = -1;

    if (isBddIsOpenAndWritable()) {
      try {
        lastModifiedRow = _bdd.update(table, cv, whereClause, whereArgs);
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }

    return lastModifiedRow;
  }


  /**
   * Insert a row. Return the row's id inserted.
   * @param table
   * @param nullColumnHack
   * @param cv
   * @return
   */
  protected long insert(String table, String nullColumnHack, ContentValues cv) {
    // -1 when not open and writable or on an SQL error, matching the failure value of
    // SQLiteDatabase.insert.
    long rowId = -1;

    if (isBddIsOpenAndWritable()) {
      try {
        rowId = _bdd.insert(table, nullColumnHack, cv);
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }

    return rowId;
  }

  /**
   * Delete a row. Return the number of row deleted.
   * @param table
   * @param whereClause
   * @param whereArgs
   * @return
   */
  protected int delete(String table, String whereClause, String[] whereArgs) {
    int rowDeleted = -1;

    if (isBddIsOpenAndWritable()) {
      try {
        rowDeleted = _bdd.delete(table, whereClause, whereArgs);
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }

    return rowDeleted;
  }


  /**
   * Drop the table
   * @param tableName
   * @return
   */
  protected boolean drop(String tableName) {
    boolean dropSuccess = false;
    // The name is concatenated unquoted, so it must be a plain SQL identifier.
    String request = "DROP TABLE " + tableName + ";";

    if (isBddIsOpenAndWritable()) {
      try {
        _bdd.execSQL(request);
        dropSuccess = true;
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }

    return dropSuccess;
  }

  /**
   * Return if the database was opened for ReadWrite
   * @return true if ReadWrite enable
   */
  private boolean isBddIsOpenAndWritable() {
    boolean bddIsOpenAndWritable = false;
    // Read-only handles are rejected, so the write helpers return failure values instead of
    // throwing.
    if ( (_bdd != null) && _bdd.isOpen() && !_bdd.isReadOnly()){
      bddIsOpenAndWritable = true;
    }
    return bddIsOpenAndWritable;
  }
  
}
