/*
 * Shared SQLite helper for medical.db at version 1, with no schema of its own. db(context) opens
 * the database; db(context, table) also runs CREATE TABLE IF NOT EXISTS, so each DAO creates its
 * own table. first returns a single value from a query.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库 medical.db；各 DAO 在构造时自己建表
 */
public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper helper;
    private final Context app;

    private DbHelper(Context app) {
        super(app, "medical.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        // A helper created for a different application context is closed and replaced; otherwise
        // the same helper and writable database are reused.
        if (helper == null || helper.app != app) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(app);
        }
        return helper.getWritableDatabase();
    }

    /** 第一行第一列的值，没有结果时为 null */
    public static String first(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // Column 0 is read as text, e.g. COUNT(*) comes back as "3".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** 打开数据库；table 为 "表名 (列定义)"，表不存在时建表 */
    public static SQLiteDatabase db(Context context, String table) {
        SQLiteDatabase db = db(context);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        return db;
    }
}
