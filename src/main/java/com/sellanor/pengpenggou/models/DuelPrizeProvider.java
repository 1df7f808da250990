/*
 * Caches duel prizes in a single SQLite table kept in its own database file, behind a process-wide
 * singleton. Each operation opens a fresh helper and database, runs one statement and closes both
 * again. Its methods are synchronized, so one thread cannot close the shared handle while another
 * is still using it. Prizes are looked up by id, with the SQL selection built internally.
 */
package com.sellanor.pengpenggou.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DuelPrizeProvider
{

    public static final String TABLE_NAME = "duel_prize"; // TABLE name
    public static final String DATABASE_NAME = "DuelPrize.db";
    public static final String DUEL_PRIZE_ID = "duel_prize_id";
    public static final String DESCRIPTION = "description";
    public static final String IDENTIFICATION_NUMBER = "identification_number";
    public static final String PIC_FILE = "pic_file";
    /**
     * Raising this value makes onUpgrade drop the table, so every cached prize is lost.
     */
    public static int DATABASE_VERSION = 1;
    private Context mContext = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private DatabaseHelper mDatabaseHelper = null;
    private static DuelPrizeProvider duelPrizeProvider = null;

    /**
     * Every column is NOT NULL and the id is the primary key. A prize with any null field, or an
     * id that already exists, makes the insert fail.
     */
    private static final String DB_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + DUEL_PRIZE_ID + " varchar(255) PRIMARY KEY NOT NULL, "
            + DESCRIPTION + " varchar(255) NOT NULL, "
            + IDENTIFICATION_NUMBER + " varchar(255) NOT NULL, "
            + PIC_FILE + " varchar(255) NOT NULL "
            + " )";

    private DuelPrizeProvider(Context context)
    {
        this.mContext = context;
    }

    /**
     * Only the first caller's context is kept, and later contexts are ignored. The synchronized
     * keyword stops two threads from each creating an instance.
     */
    public synchronized static DuelPrizeProvider getDuelPrizeProviderInstance(Context context)
    {
        if (duelPrizeProvider == null)
        {
            duelPrizeProvider = new DuelPrizeProvider(context);
        }

        return duelPrizeProvider;
    }

    private void open()
    {
        Log.d(getClass().getSimpleName(), "open");
        // getWritableDatabase runs onCreate the first time the file is made, and onUpgrade when
        // the version rises.
        this.mDatabaseHelper = new DatabaseHelper(this.mContext, DATABASE_VERSION);
        this.mSQLiteDatabase = this.mDatabaseHelper.getWritableDatabase();
    }

    private void close()
    {
        Log.d(getClass().getSimpleName(), "close");
        this.mSQLiteDatabase.close();
        this.mDatabaseHelper.close();
    }


    /**
     * Insert Duel Prize
     *
     * @param duelPrize The DuelPrize to insert
     * @return The row ID of inserted data, or -1 on failure.
     */
    public synchronized long insertDuelPrize(DuelPrize duelPrize)
    {
        long result = -1;
        // put the values
        ContentValues cv = new ContentValues();
        cv.put(DUEL_PRIZE_ID, duelPrize.getDuelPrizeId());
        cv.put(DESCRIPTION, duelPrize.getDescription());
        cv.put(IDENTIFICATION_NUMBER, duelPrize.getIdentificationNumber());
        cv.put(PIC_FILE, duelPrize.getPicFile());

        open();

        try
        {
            // SQLiteDatabase.insert reports a constraint failure, such as a duplicate id or a null
            // field, by returning -1, so result can be -1 without reaching the catch.
            result = this.mSQLiteDatabase.insert(TABLE_NAME, null, cv);
        } catch (SQLException e)
        {
            Log.e(DATABASE_NAME, "SQLException for insert");
        }

        // Every open must be paired with this close, because the next open replaces both handle
        // fields.
        close();

        return result;
    }


    /* get the duel prizes matching the given selection
       * @param selection The WHERE clause to filter by
       * @return a collection of DuelPrize*/
    private synchronized ArrayList<DuelPrize> fetchDataBySelection(String selection)
    {
        open();

        ArrayList<DuelPrize> duelPrizeList = new ArrayList<DuelPrize>();
        String[] projection =
                {
                        DUEL_PRIZE_ID,
                        DESCRIPTION,
                        IDENTIFICATION_NUMBER,
                        PIC_FILE
                };

        // The ids are stored as text, so they sort as strings: in descending order "9" comes
        // before "10".
        String sortOrder = DUEL_PRIZE_ID + " DESC";
        Cursor mCursor = this.mSQLiteDatabase.query(TABLE_NAME, projection, selection, null, null, null, sortOrder);

        // When no row matches, moveToFirst is false and an empty list is returned.
        if (mCursor.moveToFirst())
        {
            do
            {
                DuelPrize duelPrize = new DuelPrize();
                duelPrize.setDuelPrizeId(mCursor.getString(mCursor.getColumnIndex(DUEL_PRIZE_ID)));
                duelPrize.setDescription(mCursor.getString(mCursor.getColumnIndex(DESCRIPTION)));
                duelPrize.setIdentificationNumber(mCursor.getString(mCursor.getColumnIndex(IDENTIFICATION_NUMBER)));
                duelPrize.setPicFile(mCursor.getString(mCursor.getColumnIndex(PIC_FILE)));
                duelPrizeList.add(duelPrize);
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        close();

        return duelPrizeList;
    }

    /*
     * Returns the DuelPrize by its id.
     */
    public DuelPrize fetchDataById(String duelPrizeId)
    {
        // A non-null id is quoted and escaped, so O'Brien becomes 'O''Brien'. A null id produces
        // "= NULL", which matches no row in SQL, so the method returns null.
        String selection = DUEL_PRIZE_ID + " = " + (duelPrizeId == null ? "NULL" : DatabaseUtils.sqlEscapeString(duelPrizeId));
        DuelPrize duelPrize = null;

        try
        {
            // The primary key allows at most one matching row. An empty list throws here, and the
            // catch leaves duelPrize null.
            duelPrize = fetchDataBySelection(selection).get(0);
        } catch (IndexOutOfBoundsException e)
        {
            //do nothing
        }

        return duelPrize;
    }


    private class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context, int databaseVersion)
        {
            super(context, DATABASE_NAME, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DB_CREATE);
            Log.d(DATABASE_NAME, "create table");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //delete stored data and recreate the table from scratch
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
