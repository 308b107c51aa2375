/*
 * Stores and reads app settings and counters as key-value pairs, almost all in one private
 * SharedPreferences file named "MY_REF"; only the ad timeout stamp lives in the default shared
 * preferences. Each getter supplies its own default when a key is absent, and each setter writes
 * through an Editor with commit, which blocks the calling thread until the write finishes. Some
 * counters use CommonUtils.getCurrentDate() inside the key, so each new date string starts
 * counting from zero. shouldShowAd ties several of these values together: network state, the
 * per-date count of ads shown and the count of app opens.
 */
package com.elvetra.libs.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;

/**
 * Usage for save/get key-value.
 */

public class AppPrefs {

	/**
	 * Defaults to true, so reminders read as on until setNotifyStateRemind stores false.
	 */
	public static boolean isNotifyStateRemind(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getBoolean("NOTIFY_STATE_REMIND", true);
	}

	public static void setNotifyStateRemind(Context context, boolean state) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putBoolean("NOTIFY_STATE_REMIND", state);
		// commit returns whether the write succeeded, but this setter and every other one in the
		// class ignore that result.
		settings.commit();
	}

	public static int getNotifyLastId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// Returns -1 when no id has been stored yet.
		return settings.getInt("NOTIFY_LAST_ID", -1);
	}

	public static void setNotifyLastId(Context context, int id) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("NOTIFY_LAST_ID", id);
		settings.commit();
	}

	/**
	 * No setter for this key exists in this class, so the caller's defaultColor comes back until
	 * COLOR_CHOSEN is written some other way.
	 */
	public static int getColorChosen(Context context, int defaultColor) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("COLOR_CHOSEN", defaultColor);
	}
	
	public static boolean[] getDateRemindInWeek(Context context){
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// Every slot is overwritten in the loop, so these initial false values never reach the
		// caller.
		boolean[] datesRemind = {false, false, false, false, false, false, false};
		for(int i = 0 ; i < 7 ; i++){
			// Each weekday has its own key, DATE_REMIND_IN_WEEK_0 through DATE_REMIND_IN_WEEK_6,
			// and a missing key reads as true. On a fresh install all seven days are therefore on.
			datesRemind[i] = settings.getBoolean("DATE_REMIND_IN_WEEK_"+i, true);
		}
		return datesRemind;
	}

	/**
	 * The array needs at least seven entries. Each pass commits on its own, so a shorter array
	 * throws ArrayIndexOutOfBoundsException after the earlier days have already been saved.
	 */
	public static void setDateRemindInWeek(Context context, boolean[] datesRemind){
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		for(int i = 0 ; i < 7 ; i++){
			settings.putBoolean("DATE_REMIND_IN_WEEK_"+i, datesRemind[i]);
			settings.commit();
		}
	}
	public static void setBackupTime(Context context, long t) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putLong("BACKUP_TIME", t);
		settings.commit();
	}

	public static String getCodeLanguage(Context context){
		// A null context yields the empty string instead of a NullPointerException; the empty
		// string is also returned when no code has been stored.
		if(context == null){
			return "";
		}
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getString("CODE_LANGUAGE", "");
	}

	public static void setCodeLanguage(Context context, String lang) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putString("CODE_LANGUAGE", lang);
		settings.commit();
	}

	public static String getLanguage(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// The default comes from a string resource, so it follows whichever resource values are
		// active for the device locale.
		return settings.getString("LANGUAGE", context.getResources().getString(R.string.language_no_selected));
	}
	public static void setLanguage(Context context, String lang) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putString("LANGUAGE", lang);
		settings.commit();
	}
	
	public static String getCacheVideoList(Context context, String cat_id) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// The key is the fixed prefix followed directly by cat_id, with no separator.
		// WebserviceTask passes "" for the category list and a category id for each video list; an
		// empty string means nothing is cached.
		return settings.getString("CACHE_VIDEO_LIST" + cat_id, "");
	}

	public static void setCacheVideoList(Context context, String cat_id, String list) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putString("CACHE_VIDEO_LIST" + cat_id, list);
		settings.commit();
	}

	public static void setTransWord(Context context, boolean value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putBoolean("TRANS_WORD", value);
		settings.commit();
	}
	/**
	 * The default depends on the platform: true on Lollipop (API 21) and later, false on older
	 * versions. A stored value wins either way.
	 */
	public static boolean isAutoAddDifficultWord(Context context){
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			return settings.getBoolean("AutoAddDifficultWord", true);
		}

		return settings.getBoolean("AutoAddDifficultWord", false);
	}

	public static boolean isTransWord(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getBoolean("TRANS_WORD", true);
	}

	public static boolean isPurchased(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getBoolean("PURCHASE", false);
	}

	/**
	 * Only ever stores true; nothing in this class clears the flag.
	 */
	public static void setSubscribed(Context context) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putBoolean("SUBSCRIPTION", true);
		settings.commit();
	}

	public static boolean isSubscribed(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getBoolean("SUBSCRIPTION", false);
	}

	/**
	 * With no stamp stored, last is 0, so the difference is the whole epoch time and the result is
	 * true. Because the comparison is strict, a stamp exactly 24 hours old gives false and one
	 * millisecond later gives true.
	 */
	public static boolean isAdsTimeOut(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long last = settings.getLong("KEY_ADS_TIME_OUT", 0l);
		long currentTime = System.currentTimeMillis();

		if ((currentTime - last) > DateUtils.DAY_IN_MILLIS) {
			return true;
		}
		return false;
	}
	
	public static void updateAdsTime(Context context) {
		// Stores the current clock time, which starts a new one-day window for isAdsTimeOut.
		AppPrefs.setAdsTimeOut(context, System.currentTimeMillis());
	}

	public static void setAdsTimeOut(Context context, long t) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putLong("KEY_ADS_TIME_OUT", t);
		settings.commit();
	}
	
	/**
	 * Generic int access to MY_REF with a default of 0. These keys share one namespace with the
	 * named keys, so loadInt(context, "TIME_IN_DAY") reads the same value as getTimeInDay but with
	 * a different default.
	 */
	public static int loadInt(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}

	public static void saveInt(Context context, String key, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt(key, value);
		settings.commit();
	}

	/**
	 * Keeps a per-date counter whose key is the date string itself, and the total never drops
	 * below zero. For example, a stored 3 plus num -5 gives -2, which is clamped to 0. If the date
	 * string is empty, nothing is written.
	 */
	public static void addCurrentCount(Context context, int num) {
		String key = CommonUtils.getCurrentDate();
		if (!key.equals("")) {
			int currentCount = AppPrefs.getCurrentCount(context) + num;
			if (currentCount < 0) {
				currentCount = 0;
			}
			SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
			settings.putInt(key, currentCount);
			settings.commit();
		}

	}

	/**
	 * Uses the same key as addCurrentCount, and returns 0 when the date string is empty or nothing
	 * was stored for that date.
	 */
	public static int getCurrentCount(Context context) {
		String key = CommonUtils.getCurrentDate();
		if (!key.equals("")) {
			SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
			return settings.getInt(key, 0);
		}
		return 0;
	}

	public static int getTimeInDay(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// Defaults to 1 when no value has been set.
		return settings.getInt("TIME_IN_DAY", 1);
	}

	public static void setTimeInDay(Context context, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("TIME_IN_DAY", value);
		settings.commit();
	}
	
	public static int getTimeStartHour(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		// Together with the minute defaults, the start pair reads as 7 and 0 and the end pair as
		// 21 and 0 until they are set.
		return settings.getInt("TIME_START_HOUR", 7);
	}

	public static void setTimeStartHour(Context context, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("TIME_START_HOUR", value);
		settings.commit();
	}
	public static int getTimeStartMinute(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("TIME_START_MINUTE", 0);
	}

	public static void setTimeStartMinute(Context context, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("TIME_START_MINUTE", value);
		settings.commit();
	}

	public static int getTimeEndHour(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("TIME_END_HOUR", 21);
	}

	public static void setTimeEndHour(Context context, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("TIME_END_HOUR", value);
		settings.commit();
	}
	public static int getTimeEndMinute(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("TIME_END_MINUTE", 0);
	}

	public static void setTimeEndMinute(Context context, int value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putInt("TIME_END_MINUTE", value);
		settings.commit();
	}

	public static boolean isSoundWhenRemind(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getBoolean("SOUND_WHEN_REMIND", false);
	}

	public static void setSoundWhenRemind(Context context, boolean value) {
		SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
		settings.putBoolean("SOUND_WHEN_REMIND", value);
		settings.commit();
	}
	
	/**
	 * The checks run in this order: null context, no network, then six or more ads already shown
	 * under today's date key. Only after those is the open count compared with the resource
	 * threshold.
	 */
	public static boolean shouldShowAd(Context context){
		if(context == null){
			return false;
		}
		if(!CommonUtils.isNetworkAvailable(context) || getCountAdsShown(context) >= 6){
			return false;
		}
		int numberShow = context.getResources().getInteger(R.integer.count_for_elvetra_app_ad);
		// A zero or negative resource value is raised to 1, so at least one recorded open is
		// always required. With a threshold of 3, two opens give false and three give true.
		if(numberShow <=0){
			numberShow = 1;
		}
		if(getCountOpenApp(context)>=numberShow){
			return true;
		}
		return false;
	}
	
	public static void setCountOpenApp(Context context, int num) {
		if(context != null){
			SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
			settings.putInt("COUNT_OPEN_APP", num);
			settings.commit();
		}
	}
	
	public static int getCountOpenApp(Context context) {
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
			return settings.getInt("COUNT_OPEN_APP", 0);
		}
		return 0;
	}
	
	/**
	 * The open count only ever grows here; nothing in this class resets it except a direct
	 * setCountOpenApp.
	 */
	public static void incrementOpenCount(Context context){
		if(context != null){
			int currentCount = AppPrefs.getCountOpenApp(context);
			AppPrefs.setCountOpenApp(context, currentCount+1);
		}
	}
	
	public static void incrementAdsShown(Context context){
		if(context != null){
			SharedPreferences.Editor settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE).edit();
			// The key joins the prefix with the current date, so on a new date the count restarts
			// at 0. This makes the cap of 6 in shouldShowAd apply per date string.
			settings.putInt("COUNT_ADS_SHOWN"+CommonUtils.getCurrentDate(), getCountAdsShown(context)+1);
			settings.commit();
		}
	}
	
	public static int getCountAdsShown(Context context) {
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
			return settings.getInt("COUNT_ADS_SHOWN"+CommonUtils.getCurrentDate(), 0);
		}
		return 0;
	}
	
	/**
	 * Returns fixed defaults of 32, 320 and 400 when nothing is stored; this class has no setters
	 * for these three keys.
	 */
	public static int getStatusBarHeight(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("STATUS_BAR_HEIGHT", 32);
	}
	public static int getScreenWidth(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("SCREEN_WIDTH", 320);
	}
	public static int getScreenHeight(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return settings.getInt("SCREEN_HEIGHT", 400);
	}
}
