/*
 * Caches friends as JSON keyed by userId in user_friend. A lookup parses one row back with Gson,
 * and saving writes a whole batch inside one transaction.
 */
package com.garlalia.medical.patient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garlalia.medical.patient.bean.UserFriend;
import com.google.gson.Gson;

import java.util.List;

/**
 * 本地好友表：每个好友一行，按 userId 存其 JSON
 */
public class UserFriendDao {
    private final SQLiteDatabase db;
    private final Gson gson = new Gson();

    public UserFriendDao(Context context) {
        db = DbHelper.db(context, "user_friend (userId TEXT PRIMARY KEY, json TEXT)");
    }

    /**
     * @return 本地没有该好友时返回 null
     */
    public UserFriend getUserFriendById(String userId) {
        // String.valueOf turns a null id into "null", so the query still binds a value and finds
        // nothing.
        return gson.fromJson(DbHelper.first(db, "SELECT json FROM user_friend WHERE userId = ?", String.valueOf(userId)), UserFriend.class);
    }

    public void delUserFriend() {
        db.delete("user_friend", null, null);
    }

    public void saveUserFriend(List<UserFriend> list) {
        db.beginTransaction();
        try {
            for (UserFriend uf : list) {
                ContentValues cv = new ContentValues();
                cv.put("userId", uf.getUserId());
                cv.put("json", gson.toJson(uf));
                // When a batch has the same userId twice, the last entry wins.
                db.insertWithOnConflict("user_friend", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark endTransaction rolls back, so an exception partway through the
            // loop saves nothing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
