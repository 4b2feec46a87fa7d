/*
 * Holds app-wide state for the process: a static reference to itself set in onCreate, the
 * logged-in user cached in memory and loaded lazily from the local database, rule values kept in a
 * private shared-preferences file, one GlobalStatus object and one cached thread pool handed out
 * to callers. Other classes reach all of it through getInstance(), so they rely on onCreate having
 * run first.
 */
package com.garlalia.medical.patient;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.bean.GlobalStatus;
import com.garlalia.medical.patient.bean.Rule;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.lidroid.xutils.exception.DbException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用程序类：当前用户（存于数据库，重启后仍在）、全局状态、设置规则、字体和线程池
 */
public class MedicalApp extends Application {
	/**
	 * Assigned only in onCreate, so getInstance returns null before the application object is
	 * created.
	 */
	private static MedicalApp instance;
	private User user;
	private final GlobalStatus globalStatus = new GlobalStatus();
	private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

	public static MedicalApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		JPushInterface.init(this);
	}

	/** 当前用户；内存中没有时从数据库读出，没有登录过时为 null */
	public User getCurrentUser() {
		// On a DbException the field stays null, so the next call tries the database again.
		if (user == null) {
			try {
				user = new UserDao(this).getUserInfo();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/** 保存当前用户；null 表示退出登录（数据库中的记录由调用者删除） */
	public void setUser(User user) {
		this.user = user;
		if (user != null) {
			new UserDao(this).updateUserInfo(user);
		}
	}

	public GlobalStatus getGlobalStatus() {
		return globalStatus;
	}

	private SharedPreferences rules() {
		return getSharedPreferences("rules", MODE_PRIVATE);
	}

	/** 规则值，未设置时为 null */
	public String getRule(String ruleName) {
		// Returns null both when the name was never stored and when the preferences file does not
		// exist yet.
		return rules().getString(ruleName, null);
	}

	public void setRule(Rule rule) {
		rules().edit().putString(rule.getRuleName(), rule.getValue()).commit();
	}

	/** res/assets 中没有字体，用系统默认字体 */
	public Typeface getCustomFont() {
		return Typeface.DEFAULT;
	}

	public ExecutorService getCachedThreadPoolHelper() {
		return cachedThreadPool;
	}
}
