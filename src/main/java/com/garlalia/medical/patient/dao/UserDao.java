/*
 * Keeps the signed-in user as one JSON row with the fixed id 1 in user_info: saving replaces that
 * row, reading parses it back with Gson, and delete empties the table.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garlalia.medical.patient.bean.User;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;

/**
 * 本地用户表：只存当前登录的用户一行（JSON）
 */
public class UserDao {
    private final SQLiteDatabase db;
    private final Gson gson = new Gson();

    public UserDao(Context context) {
        db = DbHelper.db(context, "user_info (id INTEGER PRIMARY KEY, json TEXT)");
    }

    /** 保存（替换）当前用户 */
    public void updateUserInfo(User user) {
        // REPLACE on id 1 makes a second save overwrite the first, so the table holds at most one
        // row.
        db.execSQL("REPLACE INTO user_info (id, json) VALUES (1, ?)", new Object[] { gson.toJson(user) });
    }

    /** @return 没有保存的用户时返回 null */
    public User getUserInfo() throws DbException {
        try {
            // With no row, first returns null, and Gson.fromJson returns null for null input.
            return gson.fromJson(DbHelper.first(db, "SELECT json FROM user_info WHERE id = 1"), User.class);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteUserInfo() throws DbException {
        try {
            db.delete("user_info", null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
