/*
 * Owns the hbreeze.db SQLite file. SQLiteOpenHelper calls onCreate when the file is first made and
 * onUpgrade when the stored version is below DATABASE_VERSION. onCreate builds every table at its
 * latest shape, some from inline SQL and some from the TABLE_CREATE strings of InboxTable,
 * AccountTable, CommentTable and DrmKeyTable. The upgrade steps must therefore end at the same
 * table shapes that onCreate makes. clear empties some tables and leaves every schema in place.
 */
package com.talsavo.talsavo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "hbreeze.db";
  /**
   * When this is raised, SQLiteOpenHelper calls onUpgrade on existing files with their stored
   * version. A schema change therefore needs both an onCreate statement and a new case before the
   * final break in onUpgrade.
   */
  private static final int DATABASE_VERSION = 17;

  public DBOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs only when the database file does not exist yet, so it creates the latest schema directly
   * instead of replaying the upgrade steps.
   */
  @Override public void onCreate(SQLiteDatabase database) {
    database.execSQL("create table specialties(_id int primary key, sgroup int not null, name text not null);");
    database.execSQL("create table professions(_id int primary key, name text not null);");
    // The declared size in varbinary(400) does not limit length, since SQLite ignores such sizes.
    // A "long primary key" column is also not a rowid alias, because only INTEGER PRIMARY KEY is.
    database.execSQL("create table videos(_id long primary key, title text not null, description text, playtime integer not null, code char(10) not null, thumbnail text not null, youtube text not null, author_url text, created datetime not null, updated datetime not null,specialties varbinary(400),professions varbinary(120),countries text, bookmark integer);");
    database.execSQL("create table teams(_id long primary key, owner long not null, name text not null, description text, banner text, message_period int, emr_group long, options int, url text, phone_number text, address text, latitude real, longitude real, zoom real, created datetime not null, updated datetime not null);");
    database.execSQL(InboxTable.TABLE_CREATE);
    database.execSQL(AccountTable.TABLE_CREATE);
    database.execSQL("create table team_members(_id long primary key, parent long, account long, msisdn text, authorization int not null,send_cnt int);");
    database.execSQL("create table team_patients(_id long primary key, parent long, account long, alias text,memo text);");
    database.execSQL(CommentTable.TABLE_CREATE);
    database.execSQL("create table mylists(_id long primary key, name text not null, videos varbinary(1200));");
    database.execSQL("create table topics(_id long primary key, name text not null, specialties varbinary(400),professions varbinary(120),countries text, languages text, videos varbinary(400));");
    database.execSQL(DrmKeyTable.TABLE_CREATE);
    database.execSQL("create table private_videos(_id long primary key, base_video long, title text not null, description text, playtime integer not null, code char(10) not null, thumbnail text not null, youtube text not null, author_url text, created datetime not null, updated datetime not null,specialties varbinary(400),professions varbinary(120),countries text, bookmark integer, option integer);");
  }

  /**
   * An oldVersion below 4 or above 16 matches no case, so nothing runs. Only the tables named in
   * the steps are dropped or created; accounts and mylists keep their rows despite the log
   * message.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(DBOpenHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // Every case falls through, so a step also runs every later step. For example, oldVersion 4
    // creates professions, rebuilds specialties, team_members and videos, creates topics, rebuilds
    // teams, creates drm_key, rebuilds videos again and creates private_videos; version 12 or 13
    // starts at the teams step.
    switch (oldVersion) {
      // professions is created with no drop first, so this step expects a version 4 file not to
      // have that table already; otherwise create table throws.
      case 4:
          // added professions table
          db.execSQL("create table professions(_id int primary key, name text not null);");
      case 5:
          // added specialties table
          db.execSQL("DROP TABLE IF EXISTS specialties");
          // Dropping first lets this step run whether or not specialties exists. team_members,
          // videos and teams are rebuilt the same way, and any rows they held are lost.
          db.execSQL("create table specialties(_id int primary key, sgroup int not null, name text not null);");
      case 6:
          // added team_members table
          db.execSQL("DROP TABLE IF EXISTS team_members");
          db.execSQL("create table team_members(_id long primary key, parent long, account long, msisdn text, authorization int not null,send_cnt int);");
      // Versions 7 through 10 have no step of their own, so they start at the videos rebuild.
      case 7:
      case 8:
      case 9:
      case 10:
          db.execSQL("DROP TABLE IF EXISTS videos");
          db.execSQL("create table videos(_id long primary key, title text not null, description text, playtime integer not null, code char(10) not null, thumbnail text not null, youtube text not null, author_url text, created datetime not null, updated datetime not null,specialties varbinary(400),professions varbinary(120),countries text, bookmark integer);");
      // Drops features and creates topics within the same step.
      case 11:
          // added topics table
          db.execSQL("DROP TABLE IF EXISTS features");
          db.execSQL("create table topics(_id long primary key, name text not null, specialties varbinary(400),professions varbinary(120),countries text, languages text, videos varbinary(400));");
      case 12:
      case 13:
          db.execSQL("DROP TABLE IF EXISTS teams");
          db.execSQL("create table teams(_id long primary key, owner long not null, name text not null, description text, banner text, message_period int, emr_group long, options int, url text, phone_number text, address text, latitude real, longitude real, zoom real, created datetime not null, updated datetime not null);");
      // No drop comes before this create, so the step expects drm_key to be absent on files at
      // version 14 or below.
      case 14:
          // added drm key table
          db.execSQL(DrmKeyTable.TABLE_CREATE);
      case 15:
          // Uses the same statement as onCreate's videos table, so every path ends with one videos
          // shape.
          db.execSQL("DROP TABLE IF EXISTS videos");
          db.execSQL("create table videos(_id long primary key, title text not null, description text, playtime integer not null, code char(10) not null, thumbnail text not null, youtube text not null, author_url text, created datetime not null, updated datetime not null,specialties varbinary(400),professions varbinary(120),countries text, bookmark integer);");
      // private_videos is also created without a drop first.
      case 16:
        // added private_videos table
          db.execSQL("create table private_videos(_id long primary key, base_video long, title text not null, description text, playtime integer not null, code char(10) not null, thumbnail text not null, youtube text not null, author_url text, created datetime not null, updated datetime not null,specialties varbinary(400),professions varbinary(120),countries text, bookmark integer, option integer);");
          // This is the only break in the switch, so a step for a new version goes above it.
          break;
    }
  }

  /**
   * Deletes all rows in teams, the InboxTable and AccountTable tables, team_members and mylists.
   * Tables such as videos, topics, drm_key and private_videos keep their rows, and every schema
   * stays.
   */
  public void clear() {
    SQLiteDatabase database = this.getWritableDatabase();

    database.delete("teams", null, null);
    database.delete(InboxTable.TABLE_NAME, null, null);
    database.delete(AccountTable.TABLE_NAME, null, null);
    database.delete("team_members", null, null);
    database.delete("mylists", null, null);
  }
}
