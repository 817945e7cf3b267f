/*
 * Wraps the app's SQLite database so callers can run any SQL, add one user id to USERS and read
 * rows back through a cursor. onCreate and onUpgrade do nothing, so the USERS table must first be
 * made through queryData.
 */
package com.zenrarel.ehealth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

//LOCAL DATABASE OF THE STORED USER (TABLE USERS, MADE BY MainActivity)
public class SQLiteHelper extends SQLiteOpenHelper {

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public void queryData(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public void insertData(String fireID) {
        // NULL fills the first column and fireID is bound as a parameter, not spliced into the
        // SQL. A VALUES list without column names needs USERS to have exactly two columns.
        SQLiteStatement statement = getWritableDatabase().compileStatement("INSERT INTO USERS VALUES (NULL, ?)");
        statement.bindString(1, fireID);
        statement.executeInsert();
    }

    public Cursor getData(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
