package com.elvetra.libs.entry_account;

import android.content.Context;

import com.elvetra.libs.common.PrefsStore;

/**
 * The signed-in user, stored as JSON (PrefsStore "__PREFS_OBJECT_USER__") beside the login flag
 * ("__PREFS_BOOLEAN_LOG_IN__").
 */
public class UserData {
	public static final String PREFS_USER = "__PREFS_OBJECT_USER__";
	public static final String PREFS_LOG_IN = "__PREFS_BOOLEAN_LOG_IN__";

	public String userId = "";
	public String fullname = "";
	public String email = "";
	public String password = "";
	public String birthday = "";
	public String location = "";
	public String mobile = "";
	public String avatarLink = "";
	public String language = "";
	/** 0 male, 1 female, 2 other (User.getGenderId) */
	public int gender = 2;
	public int timezone = 0;
	/** 1 signed in, 2 signed out */
	public int userStatus = 0;
	/** 1 Facebook, 2 Google, 3 e-mail */
	public int userType = 3;
	public int star = 0;
	/** issued by the account API at sign-in (User), sent with every later call */
	public String accessToken = "";

	public UserData() {
	}

	public UserData(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public UserData(String userId, String fullname, String email, String birthday, int gender,
			String location, int timezone, int userType, String avatarLink, int userStatus,
			String language, String password) {
		this.userId = userId;
		this.fullname = fullname;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
		this.location = location;
		this.timezone = timezone;
		this.userType = userType;
		this.avatarLink = avatarLink;
		this.userStatus = userStatus;
		this.language = language;
		this.password = password;
	}

	public static boolean isLogin(Context context) {
		return PrefsStore.loadBoolean(context, PREFS_LOG_IN);
	}

	/**
	 * @return the stored user, or null when none was stored
	 */
	public static UserData getUserData(Context context) {
		return PrefsStore.loadObject(context, PREFS_USER, UserData.class);
	}

	public static String getFacebookAvatar(String id) {
		return "https://graph.facebook.com/" + id + "/picture?type=large";
	}
}
