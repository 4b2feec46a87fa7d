package com.garlalia.medical.patient.dao;

import android.content.Context;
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
        if (helper == null || helper.app != app) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(app);
        }
        return helper.getWritableDatabase();
    }
}
