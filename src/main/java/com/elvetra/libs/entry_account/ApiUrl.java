/*
 * Builds the account and backup endpoint URLs from a base URL taken from ApiConfig once, when the
 * class loads. A later change to that base does not reach these constants. Each helper appends the
 * access token as a query parameter. Only the backup-download helper encodes a value or can fail.
 */
package com.elvetra.libs.entry_account;

import com.elvetra.libs.account.ApiConfig;
import com.elvetra.libs.common.Logger;

import java.net.URLEncoder;

public class ApiUrl {
	public static final String URL_PREFIX = ApiConfig.getBaseUrl();
	
	public static final String URL_BACKUP_POST_DATA = URL_PREFIX+"/backup/post-data";
	public static final String URL_BACKUP_GET_DATA = URL_PREFIX+"/backup/get-data";
	public static final String URL_LOGIN_NORMAL = URL_PREFIX+"/user/login";
	public static final String URL_LOGIN_SOCIAL = URL_PREFIX+"/user/social";
	public static final String URL_GET_DATA = URL_PREFIX+"/user/get-data";
	public static final String URL_LOGOUT = URL_PREFIX+"/user/logout";
	public static final String URL_SIGUP = URL_PREFIX+"/user/signup";
	public static final String URL_POST_DATA = URL_PREFIX + "/user/post-data";
	public static final String URL_POST_COIN = URL_PREFIX + "/user/post-coin";
	public static final String URL_GET_COIN = URL_PREFIX + "/user/get-coin";
	public static final String URL_POST_AVATAR = URL_PREFIX + "/user/upload-avatar";

	/**
	 * Only app_id is URL-encoded, as UTF-8; the token and version are inserted as given. If
	 * anything throws, for example URLEncoder.encode on a null app_id, the error is logged and the
	 * method returns null, so callers must handle a null URL.
	 */
	public static String getUrlBackupGetData(String access_token, String app_id, String version) {
		String url = null;
		try {
	    	url = URL_BACKUP_GET_DATA+"?access_token="+access_token + "&app_id=" + URLEncoder.encode(app_id, "UTF-8") + "&version=" + version;
		}catch (Exception e){
			Logger.logError("Error", e.toString());
		}
    	return url;
	}

	/**
	 * Plain concatenation with nothing encoded, like the helpers below it. A null token becomes
	 * the literal text "null" in the query.
	 */
	public static String getUrlBackupPostData(String access_token) {
    	return URL_BACKUP_POST_DATA+"?access_token="+access_token;
	}

	public static String getUrlGetCoin(String access_token) {
    	return URL_GET_COIN+"?access_token="+access_token;
	}

	public static String getUrlGetData(String access_token) {
    	return URL_GET_DATA+"?access_token="+access_token;
	}

	public static String getUrlLogout(String access_token) {
    	return URL_LOGOUT+"?access_token="+access_token;
	}

	public static String getUrlPostAvatar(String access_token) {
    	return URL_POST_AVATAR+"?access_token="+access_token;
	}

	public static String getUrlPostCoin(String access_token) {
    	return URL_POST_COIN+"?access_token="+access_token;
	}

	public static String getUrlPostData(String access_token) {
    	return URL_POST_DATA+"?access_token="+access_token;
	}
	
}
