/*
 * Base for each table helper. Subclasses name their table and map their model to and from rows,
 * while this class supplies the writes and reads against the database from DBOpenHelper. Dates are
 * kept as text in one shared format, converted by getSqlDate and getDate. upsert combines an
 * ignored insert with an update, so one call works for both new and existing rows.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsavo.talsavo.models.Video;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public abstract class Table<T>  {
    protected DBOpenHelper mDBHelper;

    /**
     * The fixed-width, year-first pattern makes text comparison follow time order, and Locale.US
     * keeps the digits ASCII.
     */
    public static SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public Table(DBOpenHelper dbHelper){
        mDBHelper = dbHelper;
    }
    public abstract String getTableName();
    public abstract T getData();
    public abstract List<T> getAllData(String selection, String[] selectionArgs);
    public abstract T putData(T data, EnumSet<?> filter);
    public abstract void putAllData(List<T> data, EnumSet<?> filter);

    public void deleteData(T data){
    }

    public void putPrivateData(Video video){
    }

    public void updateData(T data){
    }

    public List<String> getStringData() { return null; }

    public static String getSqlDate(Date date)
    {
        return sqlDateFormat.format(date);
    }

    /**
     * Returns null when the text does not parse, after printing the stack trace.
     */
    public static Date getDate(String sqlDate)
    {
        Date date = null;

        try {
            date =sqlDateFormat.parse(sqlDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public long insert(ContentValues values){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.insert(getTableName(), null, values);
    }

    /**
     * whereArgs is always null here and in delete, so where must carry its values inline.
     */
    public int update(ContentValues values, String where){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.update(getTableName(), values, where, null);
    }

    public int delete(String where){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.delete(getTableName(), where, null);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.query(
                getTableName(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
    }

    /**
     * The return value is the new row id, or -1 when the row already existed and was updated
     * instead.
     */
    public long upsert(ContentValues values, String where)
    {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // An ignored insert returns -1, so the existing row is updated instead
        long id = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(id==-1) {
            db.update(getTableName(), values, where, null);
        }
        return id;

    }

}
