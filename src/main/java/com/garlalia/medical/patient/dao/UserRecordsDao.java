package com.garlalia.medical.patient.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 类名称：UserRecordsDao
 * 本地的就诊病历表，登录启动时清空。
 */
public class UserRecordsDao {

	private final SQLiteDatabase db;

	public UserRecordsDao(Context context) {
		db = DbHelper.db(context, "user_records (records_id TEXT PRIMARY KEY, user_id TEXT, doctor_id TEXT, doctor_name TEXT, create_date TEXT)");
	}

	public void delUserRecords() {
		db.delete("user_records", null, null);
	}
}
