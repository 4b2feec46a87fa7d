/*
 * Keeps chat messages in the user_chat table, one row per message, with an autoincrement id that
 * sets their order. saveUserChat writes the rows and then notifies CHAT_URI; observe registers a
 * ContentObserver on that uri and reruns the caller's load, so a screen refreshes after each save.
 * Every read goes through query, which maps columns by their position in COLUMNS. Rows are scoped
 * by the owner's userId, so each method takes it, together with friendId where one conversation is
 * meant.
 */
package com.garlalia.medical.patient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.garlalia.medical.patient.bean.UserChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地聊天记录表：每条消息一行；保存后通知 CHAT_URI 的观察者
 */
public class UserChatDao {
    /**
     * Used in this class only as a change-notification key.
     */
    public static final Uri CHAT_URI = Uri.parse("content://com.garlalia.medical.patient/user_chat");
    /**
     * The order must match the getString indexes in query, e.g. index 6 is content.
     */
    private static final String COLUMNS = "userId, friendId, realName, ctype, status, chatTime, content";
    private final Context context;
    private final SQLiteDatabase db;

    public UserChatDao(Context context) {
        this.context = context.getApplicationContext();
        db = DbHelper.db(context, "user_chat (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, friendId TEXT,"
                + " realName TEXT, ctype TEXT, status TEXT, chatTime TEXT, content TEXT)");
    }

    /**
     * 先执行一次 load，此后每次保存消息都在主线程再执行；返回的观察者交给 unregisterContentObserver 停止
     */
    public static ContentObserver observe(Context context, final Runnable load) {
        // load runs on the calling thread before registration, so the caller has current data at
        // once.
        load.run();
        // new Handler() binds to the calling thread's looper, so onChange runs on the thread that
        // called observe, which must have a looper.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                load.run();
            }
        };
        // false means only notifications for CHAT_URI itself arrive, not for uris below it.
        context.getContentResolver().registerContentObserver(CHAT_URI, false, observer);
        return observer;
    }

    /**
     * 修改与某好友的全部消息的状态
     */
    public void uptStatusByUserId(String userId, String friendId, String status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        // Every row of the pair is updated, sent and received alike.
        db.update("user_chat", cv, "userId = ? AND friendId = ?", new String[] { userId, friendId });
    }

    public boolean isChatExist(String userId, String friendId, String chatTime) {
        // The duplicate check is keyed on owner, friend and chatTime, so two messages with the
        // same timestamp count as one.
        return DbHelper.first(db, "SELECT 1 FROM user_chat WHERE userId = ? AND friendId = ? AND chatTime = ?",
                userId, friendId, chatTime) != null;
    }

    /**
     * Inserts without checking for duplicates (isChatExist is the separate check); the single
     * notification is sent after the loop, even for an empty list.
     */
    public void saveUserChat(List<UserChat> list) {
        for (UserChat uc : list) {
            ContentValues cv = new ContentValues();
            cv.put("userId", uc.getUserId());
            cv.put("friendId", uc.getFriendId());
            cv.put("realName", uc.getRealName());
            cv.put("ctype", uc.getCtype());
            cv.put("status", uc.getStatus());
            cv.put("chatTime", uc.getChatTime());
            cv.put("content", uc.getContent());
            db.insert("user_chat", null, cv);
        }
        context.getContentResolver().notifyChange(CHAT_URI, null);
    }

    /**
     * 与某好友的全部消息，按先后排列
     */
    public List<UserChat> getUserChats(String userId, String friendId) {
        return query("SELECT " + COLUMNS + " FROM user_chat WHERE userId = ? AND friendId = ? ORDER BY id",
                userId, friendId);
    }

    /**
     * 每个好友的最后一条消息，最近的在前
     */
    public List<UserChat> getLastChats(String userId) {
        // The subquery keeps each friend's highest id, the newest row, and id DESC puts the most
        // recently stored conversation first.
        return query("SELECT " + COLUMNS + " FROM user_chat WHERE id IN (SELECT MAX(id) FROM user_chat WHERE userId = ?"
                + " GROUP BY friendId) ORDER BY id DESC", userId);
    }

    /**
     * 与某好友的未读消息数
     */
    public int getUnreadCount(String userId, String friendId) {
        // COUNT(*) without GROUP BY yields exactly one row, so first does not return null here;
        // only received (ctype 1) unread (status 0) rows are counted.
        return Integer.parseInt(DbHelper.first(db,
                "SELECT COUNT(*) FROM user_chat WHERE userId = ? AND friendId = ? AND ctype = '1' AND status = '0'", userId, friendId));
    }

    private List<UserChat> query(String sql, String... args) {
        List<UserChat> list = new ArrayList<UserChat>();
        Cursor c = db.rawQuery(sql, args);
        try {
            // Columns are mapped by position, so the order of COLUMNS is the contract between the
            // SELECT and this mapper.
            while (c.moveToNext()) {
                UserChat uc = new UserChat();
                uc.setUserId(c.getString(0));
                uc.setFriendId(c.getString(1));
                uc.setRealName(c.getString(2));
                uc.setCtype(c.getString(3));
                uc.setStatus(c.getString(4));
                uc.setChatTime(c.getString(5));
                uc.setContent(c.getString(6));
                list.add(uc);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
