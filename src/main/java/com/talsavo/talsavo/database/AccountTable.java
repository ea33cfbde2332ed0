/*
 * Maps Account objects to and from the accounts SQLite table. DBOpenHelper runs TABLE_CREATE when
 * it builds the database. accountToContentValues turns an Account into a row for insert or upsert,
 * and cursorToAccount rebuilds an Account from a query row. getAllData walks the cursor from the
 * inherited query using allColumns, so the order of allColumns must match the indexes that
 * cursorToAccount reads.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.Account;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AccountTable extends Table<Account> {

  public static final String TABLE_NAME = "accounts";

  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_MSISDN = "msIsdn";
  private static final String COLUMN_NICK_NAME = "nicName";
  private static final String COLUMN_PICTURE = "picture";
  private static final String COLUMN_PROFESSION = "profession";
  private static final String COLUMN_SPECIALTY = "specialty";
  private static final String COLUMN_CREATED = "created";
  private static final String COLUMN_UPDATED = "modified";

  /**
   * cursorToAccount reads by index, 0 for id through 7 for modified, so reordering this array
   * without changing those indexes puts values into the wrong fields.
   */
  private final String[] allColumns = {
      COLUMN_ID,
      COLUMN_MSISDN,
      COLUMN_NICK_NAME,
      COLUMN_PICTURE,
      COLUMN_PROFESSION,
      COLUMN_SPECIALTY,
      COLUMN_CREATED,
      COLUMN_UPDATED
  };

  /**
   * msIsdn, nicName and both dates are not null, so writing an Account with null in any of them
   * breaks the table constraint.
   */
  public static final String TABLE_CREATE = "create table " +
      TABLE_NAME + "(" +
      COLUMN_ID + " long primary key, " +
      COLUMN_MSISDN + " text not null, " +
      COLUMN_NICK_NAME + " text not null, " +
      COLUMN_PICTURE + " text, " +
      COLUMN_PROFESSION + " int, " +
      COLUMN_SPECIALTY + " int, " +
      COLUMN_CREATED + " datetime not null, " +
      COLUMN_UPDATED + " datetime not null" +
      ");";

  public AccountTable(DBOpenHelper helper) {
    super(helper);
  }

  @Override public String getTableName() {
    return TABLE_NAME;
  }

  @Override public Account getData() {
    return null;
  }

  @Override public List<Account> getAllData(String selection, String[] args) {
    List<Account> data = new ArrayList<>();

    Cursor cursor = query(allColumns, selection, args);
    // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs and an
    // empty list is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Account account = cursorToAccount(cursor);
      data.add(account);
      cursor.moveToNext();
    }
    // The cursor is closed only after every row has been copied into an Account by
    // cursorToAccount.
    cursor.close();

    return data;
  }

  /**
   * Each account goes to the inherited upsert with a where clause on its id; id 42, for example,
   * gives "_id=42". The mask is not read.
   */
  @Override public void putAllData(List<Account> data, EnumSet<?> mask) {
    for (Account account : data) {
      upsert(accountToContentValues(account),
          AccountTable.COLUMN_ID + "=" + account.id);
    }
  }

  @Override public Account putData(Account data, EnumSet<?> mask) {
    insert(accountToContentValues(data));
    return data;
  }

  private ContentValues accountToContentValues(Account item) {
    ContentValues values = new ContentValues();
    values.put(COLUMN_ID, item.id);
    values.put(COLUMN_MSISDN, item.msIsdn);
    values.put(COLUMN_NICK_NAME, item.nickName);
    values.put(COLUMN_PICTURE, item.picture);
    values.put(COLUMN_PROFESSION, item.profession);
    values.put(COLUMN_SPECIALTY, item.specialty);
    // Both timestamps are stored as text through getSqlDate and turned back into dates by getDate
    // in cursorToAccount.
    values.put(COLUMN_CREATED, getSqlDate(item.created));
    values.put(COLUMN_UPDATED, getSqlDate(item.modified));

    return values;
  }

  private Account cursorToAccount(Cursor cursor) {
    Account item = new Account();

    item.id = cursor.getLong(0);
    item.msIsdn = cursor.getString(1);
    item.nickName = cursor.getString(2);
    item.picture = cursor.getString(3);
    item.profession = cursor.getInt(4);
    item.specialty = cursor.getInt(5);
    item.created = getDate(cursor.getString(6));
    item.modified = getDate(cursor.getString(7));

    return item;
  }
}
