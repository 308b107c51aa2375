package com.elvetra.libs.entry_account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.data.HttpTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account API calls (ApiUrl's addresses) for one user. Each runs off the UI thread through
 * HttpTask and answers on the caller's Handler. The server's answers are JSON objects
 * {"status": 1 or 0, "data": ...}; the access token it issues at sign-in is kept in the
 * UserData (accessToken), which the callers store with the user.
 */
public class User {
	private final UserData userData;

	public User(UserData userData) {
		this.userData = userData;
	}

	/** "male" 0, "female" 1, anything else 2 */
	public static int getGenderId(String gender) {
		if ("male".equals(gender))
			return 0;
		if ("female".equals(gender))
			return 1;
		return 2;
	}

	/**
	 * E-mail accounts (userType 3) sign in with their password, Facebook (1) and Google (2) ones
	 * with their profile. Sets userStatus on the same UserData (1 signed in, 2 not) and, when
	 * signed in, the token and the server's copy of the user.
	 */
	public void login(Handler handler, Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (userData.userType == 3) {
			params.add(new BasicNameValuePair("email", userData.email));
			params.add(new BasicNameValuePair("password", userData.password));
			post(ApiUrl.URL_LOGIN_NORMAL, params, handler, null);
			return;
		}
		params.add(new BasicNameValuePair("type", String.valueOf(userData.userType)));
		params.add(new BasicNameValuePair("social_id", userData.userId));
		params.add(new BasicNameValuePair("fullname", userData.fullname));
		params.add(new BasicNameValuePair("email", userData.email));
		params.add(new BasicNameValuePair("birthday", userData.birthday));
		params.add(new BasicNameValuePair("gender", String.valueOf(userData.gender)));
		params.add(new BasicNameValuePair("location", userData.location));
		params.add(new BasicNameValuePair("timezone", String.valueOf(userData.timezone)));
		params.add(new BasicNameValuePair("avatar", userData.avatarLink));
		params.add(new BasicNameValuePair("language", userData.language));
		post(ApiUrl.URL_LOGIN_SOCIAL, params, handler, null);
	}

	/** Creates the e-mail account and signs it in; userStatus as in login. */
	public void sigup(Handler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", userData.email));
		params.add(new BasicNameValuePair("password", userData.password));
		params.add(new BasicNameValuePair("fullname", userData.fullname));
		params.add(new BasicNameValuePair("language", userData.language));
		post(ApiUrl.URL_SIGUP, params, handler, null);
	}

	/** Ends the token on the server; msg.arg1 is 1 when the server took it. */
	public void logout(Handler handler) {
		request(2, ApiUrl.getUrlLogout(userData.accessToken), null, null, handler, null);
	}

	/** Posts the user's data (BaseBackupController); msg.arg1 is 0 when the backup failed. */
	public void backupPostData(Context context, Handler handler) {
		final Context appContext = context.getApplicationContext();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			params.add(new BasicNameValuePair("app_id", appContext.getPackageName()));
			params.add(new BasicNameValuePair("version", CommonUtils.getAppVersion(appContext)));
			params.add(new BasicNameValuePair("data", getBackupController(appContext).getData()));
		} catch (Exception e) {
			Logger.error("User", e.toString());
			handler.sendEmptyMessage(0);
			return;
		}
		post(ApiUrl.getUrlBackupPostData(userData.accessToken), params, handler, new Answer() {
			@Override
			public void read(JSONObject data, Message message) {
				AppPrefs.setBackupTime(appContext, System.currentTimeMillis());
			}
		});
	}

	/** Restores the last backup, if there is one; msg.arg1 is 0 when it could not be had. */
	public void backupGetData(Context context, Handler handler) {
		final Context appContext = context.getApplicationContext();
		String url = ApiUrl.getUrlBackupGetData(userData.accessToken, appContext.getPackageName(),
				CommonUtils.getAppVersion(appContext));
		request(2, url, null, null, handler, new Answer() {
			@Override
			public void read(JSONObject data, Message message) throws Exception {
				if (data != null)
					getBackupController(appContext).restore(data.getString("data"));
			}
		});
	}

	/** Uploads the image; msg.obj is the avatar's new link, or null when the upload failed. */
	public void postAvatar(String path, Handler handler) {
		request(5, ApiUrl.getUrlPostAvatar(userData.accessToken), null, path, handler, new Answer() {
			@Override
			public void read(JSONObject data, Message message) {
				message.obj = data.optString("link", null);
			}
		});
	}

	/** Adds the coins to the account; msg.obj is Integer 1 when they were posted. */
	public void postCoin(int coins, Handler handler, Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("coin", String.valueOf(coins)));
		post(ApiUrl.getUrlPostCoin(userData.accessToken), params, handler, new Answer() {
			@Override
			public void read(JSONObject data, Message message) {
				message.obj = Integer.valueOf(1);
			}
		});
	}

	public BaseBackupController getBackupController(Context context) {
		return new BaseBackupController(context);
	}

	/** Reads the "data" of a successful answer into the caller's message. */
	private interface Answer {
		void read(JSONObject data, Message message) throws Exception;
	}

	private void post(String url, List<NameValuePair> params, Handler handler, Answer answer) {
		request(4, url, params, null, handler, answer);
	}

	/**
	 * Runs the HttpTask action (2 GET, 4 POST, 5 upload) and answers the caller with arg1 1 on
	 * success, 0 on failure. A null answer means a sign-in: the user is read from the data.
	 */
	private void request(int action, String url, List<NameValuePair> params, String filePath,
			final Handler caller, final Answer answer) {
		HttpTask task = new HttpTask();
		task.setAction(action);
		task.setUrl(url);
		task.setParams(params);
		task.setFilePath(filePath);
		task.setHandler(new Handler(caller.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Message message = caller.obtainMessage();
				JSONObject result = (JSONObject) msg.obj;
				try {
					if (result == null || result.optInt("status") != 1) {
						if (answer == null)
							userData.userStatus = 2;
					} else if (answer == null) {
						signedIn(result.getJSONObject("data"));
						message.arg1 = 1;
					} else {
						answer.read(result.optJSONObject("data"), message);
						message.arg1 = 1;
					}
				} catch (Exception e) {
					Logger.error("User", e.toString());
					message.arg1 = 0;
					if (answer == null)
						userData.userStatus = 2;
				}
				caller.sendMessage(message);
				return true;
			}
		}));
		task.execute();
	}

	private void signedIn(JSONObject data) throws Exception {
		JSONObject user = data.getJSONObject("user");
		userData.accessToken = data.getString("access_token");
		userData.userId = user.getString("id");
		userData.userType = user.getInt("type");
		userData.fullname = user.optString("fullname");
		userData.email = user.optString("email");
		userData.birthday = user.optString("birthday");
		userData.location = user.optString("location");
		userData.mobile = user.optString("mobile");
		userData.avatarLink = user.optString("avatar");
		userData.language = user.optString("language");
		userData.gender = user.optInt("gender", 2);
		userData.star = user.optInt("star");
		userData.userStatus = 1;
	}
}
