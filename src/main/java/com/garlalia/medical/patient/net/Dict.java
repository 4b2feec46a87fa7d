/*
 * Holds the string and number constants the app shares: the server address and license host, reply
 * status codes and reply field names, server action names, preference keys, storage directories,
 * notification channel tags and image-picker limits. Nested classes only group the constants by
 * topic and keep no other state. SERVER_ADDRESS and LICENSE_HOST come from system properties and
 * fall back to built-in defaults. The FILE_PATH directories are built from the external storage
 * root once, when that nested class is first loaded. A few fields are not final, so any code can
 * reassign them at runtime.
 */
package com.garlalia.medical.patient.net;

import android.os.Environment;

/**
 * 常量类
 * 
 */
public class Dict {

	/**
	 * Not final, unlike most constants here, so an assignment anywhere in the app changes the
	 * value for every later reader.
	 */
	public static String ANDROID_DEVICE_CODE = "3";
	/** 服务器地址 host:port (system property "garlalia.server" overrides it) */
	public static String SERVER_ADDRESS = System.getProperty("garlalia.server", "203.0.113.10:8080");
	/** 协议页面的主机 host[:port] (system property "garlalia.licenses" overrides it) */
	public static String LICENSE_HOST = System.getProperty("garlalia.licenses", "www.medical-app.example");
	/**
	 * Reply status values are four-character strings, so compare them with equals and never with
	 * ==; a reply code matching none of them falls through any check built on these.
	 */
	public static final String SUCESS = "0000";
	public static final String SYS_ERROR = "0001";
	/**
	 * Holds the same value as USER_TYPE.DOCTOR, but the two are separate fields, so changing one
	 * leaves the other as it is.
	 */
	public static final String USER_TYPE_DOCTOR = "1";// 用户类型 1医生
	/**
	 * Another reply status string, along with SUCESS, SYS_ERROR and WARNING; all four values
	 * differ.
	 */
	public static final String LOGIN_TIME_OUT = "1000";

	// 返回的字段名称
	public static final String RETURN_BODY = "body";
	/** 返回的字段名称 及返回状态 成功，失败 */
	public static final String RETURN_CODE = "returnCode";
	/** 返回的字段名称 返回信息 */
	public static final String RETURN_MSG = "returnMsg";

	/* 接口请求 */
	public static final String RS_CODE = "rs_code";

	/* 警告 */
	public static final String WARNING = "9999";
	
	/* 文件上传参数 */
	public static final String UPLOAD_FILE_PATH = "filePath";
	/**
	 * Parameter names for file uploads; they differ from DEVICE.FILE_PATH_KEY, which is "path"
	 * rather than "filePath".
	 */
	public static final String UPLOAD_OTHER_FILE_PATH = "otherPath";

	/** 用户数据访问权限 */
	public static class USER_TYPE {
		/** 医生访问 */
		public static final String DOCTOR = "1";
	}

	/* 用户性别男女 */
	public static class SEX {
		/** 男 */
		public static final String MAN = "1";
		/** 男 */
		public static final String MAN_STRING = "男";
		/** 女 */
		public static final String WOMAN = "2";
		/** 女 */
		public static final String WOMAN_STRING = "女";
	}

	/**
	 * The one value here is a broadcast action name, so the sender and the receiver must use
	 * exactly the same string.
	 */
	public static class RULE {
		/**
		 * 语音消息单双击的广播；
		 */
		public static final String SENDING_VOICE = "sending_voice";
	}

	/**
	 * 存放配置文件key
	 */
	public static class PREFERENCES {
		/**
		 * Not final, so this preference key can be reassigned; a changed key would no longer find
		 * the count stored under the old one.
		 */
		public static String UNREAD_MSG_COUNT = "unreadMsgCount";// 未读消息数
	}

	/**
	 * 相关文件存储路径
	 */
	public static class FILE_PATH {
		/** 临时用户相片存储路径 */
		public static final String USER_FACE = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/user_face/";
		/** 聊天文件存储路径 */
		public static final String USER_CHAT = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/chat/";
		/** 病历相片存储路径 */
		public static final String USER_RECORDS = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/records/";
		/** 临时文件存放路径 */
		public static final String USER_TMP = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/tmp/";
	}

	/** 通知渠道标识 */
	public static class CHANNEL {
		/** Android医生端通知渠道标识 */
		public static final String ANDROID_DOCTOR_TAG = "A1";
		/** Android用户端通知渠道标识 */
		public static final String ANDROID_USER_PATIENT_TAG = "A2";
		/** Android渠道标识 */
		public static final String CHANNEL = "A1";
		/** 医生端应用包名 */
		public static final String PACKAGE_NAME_DOCTOR = "com.garlalia.medical.doctor";
		/** 用户端应用包名 */
		public static final String PACKAGE_NAME_PATIENT = "com.garlalia.medical.patient";
	}

	/** 接口TRS值 */
	public static class TRS_CODE {

		// code值之 登录信息
		public static final String USER_LOGON = "userLogon.action";
		/**
		 * Every TRS_CODE value is a case-sensitive action name ending in ".action"; changing a
		 * value changes which action is requested.
		 */
		public static final String USER_REGISTER = "userRegister.action";

		// code值之 app版本信息
		public static final String GET_APP_VERSION = "getAppVersion.action";

		/**
		 * Looks a user up by mobile number, as the action name says.
		 */
		public static final String FIND_MOBILE = "findUserInfoByMobile.action";

		/**
		 * Action names for the verification code, user info updates, file uploads, friend lists,
		 * quick replies, comments, groups and records.
		 */
		public static final String GET_VERIFICATION_CODE = "getVerificationCode.action";
		public static final String UPT_USER_INFO = "uptUserInfo.action";
		public static final String UPLOAD_FILE = "uploadFile.action";
		public static final String GET_ALL_USER_FRIEND = "getAllUserFriend.action";
		public static final String GET_QUICK_REPLY_BY_USER_ID = "getQuickReplyByUserId.action";
		public static final String DEL_QUICK_REPLY = "delQuickReply.action";
		public static final String SAVE_QUICK_REPLY = "saveQuickReply.action";
		public static final String SAVE_COMMENT_RECORD = "saveCommentRecord.action";
		public static final String ADD_GROUP = "addGroup.action";
		public static final String DEL_GROUP = "delGroup.action";
		public static final String MOVING_FRIEND_TO_GROUP = "movingFriendToGroup.action";
		public static final String FIND_USER_RECORDS = "findUserRecords.action";
		public static final String DEL_USER_FRIEND_BY_USERId = "delUserFriendByUserId.action";
		public static final String GET_USER_RECORDS_BY_ID = "getUserRecordsById.action";
		public static final String SAVE_FEEDBACK = "saveFeedback.action";
		/**
		 * Forgetting a password and changing a password use two different actions.
		 */
		public static final String GET_BACK_PASSWORD = "getBackPassword.action";// 忘记密码
		public static final String UPDATE_PASSWORD = "updatePassword.action";// 修改密码
		public static final String GET_DOCTOR_INFO_BY_ID = "getDoctorInfoById.action";// 获取医生信息
		public static final String SAVA_DOCTOR_INFO = "saveDoctorInfo.action";// 保存医生信息
		public static final String GET_LETTERS = "getLetters.action";
		/**
		 * Unlike the other action names, this one starts with a capital letter; keep it exactly as
		 * written.
		 */
		public static final String LOGON_BY_OPENID = "LogonByOpenId.action";// 根据openId登录

		/**
		 * Adding a friend and accepting a friend request are separate actions, as are reading and
		 * saving the data-access setting.
		 */
		public static final String ADD_FRIEND = "addFriendByFriendId.action";// 添加好友
		public static final String AGREED_TO_ADD_FRIEND = "agreedToAddFriend.action";// 同意添加好友
		public static final String GET_USER_DATA_ACCESS = "getUserDataAccess.action";// 获取用户数据访问权限
		public static final String SAVE_USER_DATA_ACCESS = "saveUserDataAccess.action";// 保存用户数据访问权限

		/**
		 * SAVE_RECORDS_COURSE and SAVE_TORECENT_RECORDS_COURSE share a comment but name different
		 * actions, so don't swap one for the other.
		 */
		public static final String SAVE_USER_RECORD_COMMENT = "saveCommentHealthRecord.action";// 保存相册备注
		public static final String FIND_USER_HEALTH_RECORDS = "findUserHealthRecords.action";// 获取相册信息
		public static final String SAVE_USER_HEALTH_RECORDS = "saveUserHealthRecords.action";// 保存相册信息（病历）
		public static final String SAVE_RECORDS_COURSE = "saveUserRecordsCourse.action";// 保存病历数据
		public static final String SAVE_TORECENT_RECORDS_COURSE = "saveTorecentRecordsCourse.action";// 保存病历数据
		/**
		 * Has no comment of its own; its name only says it loads record dates for a user.
		 */
		public static final String LOAD_USER_RECORDS_DATE = "loadUserRecordsDate.action";

		/**
		 * Logging out and sending a message are plain actions, like the ones above.
		 */
		public static final String LOGOUT = "logout.action";
		public static final String SEND_MSG = "sendMsg.action";
		
		/* 预约队列 */
		public static final String BESPOKE_QUEUE = "bespokeQueue.action";
		/**
		 * Adding to the booking queue and querying it are separate actions.
		 */
		public static final String FIND_BESPOKE_QUEUE = "findBespokeQueue.action";
		
		/** 查询会话状态 */
		public static final String QUERY_SESSION_STATUS = "querySessionStatus.action";
	}

	/* 文件路径KEY */
	public static class DEVICE {
		/**
		 * The intent or bundle key under which a file path travels.
		 */
		public static final String FILE_PATH_KEY = "path";
	}

	/** 图片选择 */
	public static class IMAGE_SELECTOR {

		/* 图片jsonArray Key值 */
		public static final String IMAGE_PATH_ARRAY_KEY = "images";

		/* 选择图片键 */
		public static final String EXTRA_IMAGE_LIST = "imagelist";

		/* 最大图片选择图片数 */
		public static final String MAX_SELECT_PICTURE_NUMBER_KEY = "MAX_SELECT_PICTURE_NUMBER";

		/* 默认最大选择图片数 */
		public static final int MAX_SELECT_PICTURE_NUMBER_VALUE = 9;

		/* 默认最小选择图片数 */
		public static final int DEFAULT_SELECT_PICTURE_NUMBER_VALUE = 1;

	}
}
