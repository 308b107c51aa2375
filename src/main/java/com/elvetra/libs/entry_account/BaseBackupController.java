/*
 * Turns the "MY_REF" preferences and the app's database files into one JSON text and back, and
 * wipes both. getData keeps each simple preference value together with its type name, then
 * base64-encodes each database file. restore reads that same shape back: it writes the settings
 * through one editor commit and only then overwrites the database files. clearAll empties the
 * preferences and deletes each database the context lists.
 */
package com.elvetra.libs.entry_account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * The user's data that a backup keeps (User.backupPostData / backupGetData): the app's settings
 * (the "MY_REF" preferences, caches left out) and its databases (the favourites), as one JSON
 * text {"settings": {key: [type, value]}, "databases": {name: base64}}.
 */
public class BaseBackupController {
	private static final String PREFS_NAME = "MY_REF";
	protected final Context context;

	public BaseBackupController(Context context) {
		// Only the application context is kept, so an activity passed in is not held by the
		// controller.
		this.context = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getData() throws JSONException, IOException {
		JSONObject settings = new JSONObject();
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			Object value = entry.getValue();
			// Values of other types, such as string sets, are left out because restore can rebuild
			// only the five types named here.
			if (entry.getKey().startsWith("CACHE_") || !(value instanceof String || value instanceof Boolean
					|| value instanceof Integer || value instanceof Long || value instanceof Float))
				continue;
			// Each kept setting becomes [type, value]; for example, an Integer 3 under "size"
			// gives "size": ["Integer", 3].
			settings.put(entry.getKey(), new JSONArray().put(value.getClass().getSimpleName()).put(value));
		}
		JSONObject databases = new JSONObject();
		for (String name : context.databaseList()) {
			File file = context.getDatabasePath(name);
			// Any database whose own name contains a hyphen is skipped too, not only its journal
			// files.
			if (name.contains("-") || !file.isFile())
				continue; // journals
			databases.put(name, Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
		}
		return new JSONObject().put("settings", settings).put("databases", databases).toString();
	}

	/** Writes a backup's settings and databases back. */
	public void restore(String data) throws JSONException, IOException {
		JSONObject backup = new JSONObject(data);
		JSONObject settings = backup.getJSONObject("settings");
		SharedPreferences.Editor editor = prefs().edit();
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONArray typed = settings.getJSONArray(key);
			// Any type name other than the four checked below, "String" included, is written back
			// as a string.
			String type = typed.getString(0);
			if (type.equals("Boolean"))
				editor.putBoolean(key, typed.getBoolean(1));
			else if (type.equals("Integer"))
				editor.putInt(key, typed.getInt(1));
			else if (type.equals("Long"))
				editor.putLong(key, typed.getLong(1));
			else if (type.equals("Float"))
				editor.putFloat(key, (float) typed.getDouble(1));
			else
				editor.putString(key, typed.getString(1));
		}
		// Settings are committed in one step before any database file is written, so a malformed
		// settings entry throws before anything is saved.
		editor.commit();
		JSONObject databases = backup.getJSONObject("databases");
		for (Iterator<String> names = databases.keys(); names.hasNext();) {
			String name = names.next();
			// Each file is replaced whole; a database named in the backup but not present here is
			// created.
			FileUtils.writeByteArrayToFile(context.getDatabasePath(name), Base64.decode(databases.getString(name), Base64.NO_WRAP));
		}
	}

	/** Removes the user's data from this device (after signing out). */
	public void clearAll() {
		prefs().edit().clear().commit();
		for (String name : context.databaseList())
			context.deleteDatabase(name);
	}
}
