package com.garlalia.medical.patient.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garlalia.medical.patient.bean.UserHealthRecords;

import java.util.List;

/**
 * 类名称：UserHealthRecordsDao
 * 本地的自我记录表，登录启动时清空。
 */
public class UserHealthRecordsDao {

	private final SQLiteDatabase db;

	public UserHealthRecordsDao(Context context) {
		db = DbHelper.db(context, "user_health_records (seq_data_id TEXT PRIMARY KEY, user_id TEXT, content TEXT, create_date TEXT)");
	}

	public void delUserHealthRecords() {
		db.delete("user_health_records", null, null);
	}

	public void saveUserHealthRecords(List<UserHealthRecords> list) {
		db.beginTransaction();
		try {
			for (UserHealthRecords r : list) {
				ContentValues values = new ContentValues();
				values.put("seq_data_id", r.getSeqDataId());
				values.put("user_id", r.getUserId());
				values.put("content", r.getContent());
				values.put("create_date", r.getCreateDate());
				db.insertWithOnConflict("user_health_records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
