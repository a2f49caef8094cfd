/*
 * Defines the SQLite schema for the blacklist: the table and column names, the statements that
 * create and drop the table, and the database file name and version used by the helper and the
 * query code.
 */
package com.welneno.skipify.database;

import android.provider.BaseColumns;

public final class DbContract {

    public static abstract class BlacklistEntry implements BaseColumns {
        public static final String TABLE_NAME = "blacklist";
        public static final String COLUMN_NAME_ARTIST = "artist";
        public static final String COLUMN_NAME_TRACK = "track";
        public static final String COLUMN_NAME_ALBUM = "album";

        /**
         * Every text column uses NOCASE collation, so equality tests on artist, track and album
         * ignore letter case; the id column comes from BaseColumns.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " +
                TABLE_NAME +
                " (" +
                _ID + " INTEGER PRIMARY KEY" +
                "," +
                COLUMN_NAME_ARTIST + TEXT_TYPE + " COLLATE NOCASE" +
                "," +
                COLUMN_NAME_TRACK + TEXT_TYPE + " COLLATE NOCASE" +
                "," +
                COLUMN_NAME_ALBUM + TEXT_TYPE + " COLLATE NOCASE" +
                ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "database.db";
    public static final int DATABASE_VERSION = 1;
}
