/*
 * Opens the app's SQLite file of chat records and creates its single table the first time it is
 * used. query and execSQL pass raw SQL with bound arguments straight through, opening the database
 * for reading or for writing on each call.
 */
package com.lanritor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天记录数据库
 */
public class ChatMsgDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "chatmsg.db";
    private static final int DB_VERSION = 1;

    public ChatMsgDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tests store 0 or 1 in ISCOM and a peer's name in DEVICE_NAME, and the chat history
        // is filtered by that name.
        db.execSQL("create table CHATMSG(_id integer primary key autoincrement,"
                + "DEVICE_NAME text,DATE text,CONTENT text,ISCOM integer,DEVICE_CLASS integer)");
    }

    /**
     * The version is still 1, so the schema is never migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String sql, String[] args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    public void execSQL(String sql, Object[] args) {
        getWritableDatabase().execSQL(sql, args);
    }
}
