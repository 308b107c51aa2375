/*
 * Reads and writes a single repeat-mode integer under the key REPEAT_MODE in the private
 * preferences file MY_REF; reading before any write yields 0. setRepeatMode commits synchronously,
 * so the value is saved when it returns.
 */
package bibo.bbc.learn.english.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class RepeatPrefs {
	public static int getRepeatMode(Context context) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("REPEAT_MODE", 0);
	}

	public static void setRepeatMode(Context context, int mode) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("MY_REF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("REPEAT_MODE", mode);
		editor.commit();
	}
}
