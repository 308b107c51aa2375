/*
 * Stores saved lessons and vocabulary in a local SQLite database: three lesson tables with
 * identical columns and one vocabulary table. The constructor opens one writable connection into a
 * static field that every instance shares. Most methods read and write through that field, and
 * return 0, -1 or an empty list when it is null. Lesson rows are keyed by the MD5 of the lesson
 * name, so inserting, checking and deleting all hash the name the same way. Database work is
 * serialized by synchronizing on the class-name string, and the mark methods load stored rows to
 * flag matching in-memory entries as favorites.
 */
package bibo.bbc.learn.english.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.entry.VocabEntry;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FavoriteDbHelper extends SQLiteOpenHelper {
	public static final String TAG = FavoriteDbHelper.class.getName();
	private static final String DATABASE_NAME = "Favorite.db";
	private static final int DATABASE_VERSION = 2;
	/**
	 * Shared by all helper instances: the constructor sets it and closeDatabase clears it. After
	 * clearVocab, the methods that read this field return early until a new helper is constructed.
	 */
	static SQLiteDatabase database = null;

	public FavoriteDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Locking on TAG, a single string constant, keeps two helpers built at the same moment
		// from each opening a connection. The open check also reopens a connection that was closed
		// elsewhere.
		synchronized (TAG) {
			try {
				if (database == null || !database.isOpen()) {
					database = getWritableDatabase();
				}
			} catch (Exception e) {
				Logger.log(TAG, e.toString());
			}
		}
	}

	/**
	 * Returns 0 for a null entry, and -1 when there is no connection or the insert fails;
	 * otherwise it returns the new row id. The table argument is used as given; onCreate builds
	 * lesson_tbl, recent_tbl and download_tbl with the columns written here.
	 */
	public long insertLesson(BbcLessonEntry bbcLessonEntry, String table) {
		if (bbcLessonEntry == null) {
			return 0;
		}
		if (database == null) {
			return -1;
		}
		ContentValues contentValues = new ContentValues();
		// The key is the MD5 of the name, the same value existsInTable and deleteFromTable
		// compute, so a lesson is found again only under its unchanged name. Saving the same name
		// twice clashes with the primary key, and insert then returns -1.
		contentValues.put("id", CommonUtils.md5(bbcLessonEntry.getName()));
		contentValues.put("html_link", bbcLessonEntry.getHtml_link());
		contentValues.put("name", bbcLessonEntry.getName());
		contentValues.put("voc", bbcLessonEntry.getVoc());
		contentValues.put("url", bbcLessonEntry.getUrl());
		contentValues.put("audio_link", bbcLessonEntry.getAudio_link());
		contentValues.put("lyric_links", bbcLessonEntry.getLyric_links());
		contentValues.put("image_link", bbcLessonEntry.getImage_link());
		contentValues
				.put("html_link_backup", bbcLessonEntry.getHtml_link_backup());
		contentValues.put("pdf_link", bbcLessonEntry.getPdf_link());
		contentValues.put("time", bbcLessonEntry.getTime());
		contentValues.put("image_link_backup",
				bbcLessonEntry.getImage_link_backup());
		contentValues.put("audio_link_backup",
				bbcLessonEntry.getAudio_link_backup());

		contentValues.put("desc", bbcLessonEntry.getDesc());

		Date date = new Date();
		// The "yyyy/MM/dd" form sorts as text in date order, which the "order by add_date DESC"
		// queries rely on. Rows added on the same day have no defined order between them.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		String addDate = dateFormat.format(date);
		contentValues.put("add_date", addDate);

		long res = -1;
		synchronized (TAG) {
			try {
				res = database.insert(table, null, contentValues);
			} catch (Exception e) {
				Logger.log(TAG, e.toString());
			}
		}
		return res;
	}

	/**
	 * Follows the same return contract as insertLesson. The md5 column holds the hash of the
	 * English word, which deleteVocab matches on. en and md5 are both UNIQUE, so adding a word
	 * that is already stored gives -1.
	 */
	public long insertVocab(VocabEntry vocabEntry) {
		if (vocabEntry == null) {
			return 0;
		}
		if (database == null) {
			return -1;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("en", vocabEntry.getEn());
		contentValues.put("md5", CommonUtils.md5(vocabEntry.getEn()));
		contentValues.put("vi", vocabEntry.getVi());
		contentValues.put("des", vocabEntry.getDes());

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		String addDate = dateFormat.format(date);
		contentValues.put("add_date", addDate);

		long res = -1;
		synchronized (TAG) {

			try {
				res = database.insert("vocab_tbl", null, contentValues);
			} catch (Exception e) {
				Logger.log(TAG, e.toString());
			}
		}
		return res;
	}

	/**
	 * Returns the row with the smallest id above fromId, so passing back the last result's id
	 * walks the table in id order; for example, with ids 3, 7 and 9, fromId 3 yields 7. When no
	 * row follows it returns null, and when the row's word is empty it returns an entry with
	 * default fields.
	 */
	public VocabEntry getNextVocab(int fromId) {
		// Opens its own connection through getWritableDatabase instead of using the shared field,
		// so it does not depend on the constructor having succeeded.
		SQLiteDatabase db = this.getWritableDatabase();
		VocabEntry vocabEntry = null;
		if (db != null) {
			synchronized (TAG) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select * from vocab_tbl where id > "
							+ fromId + " order by id ASC", null);
				} catch (Exception e) {
					Logger.log(TAG, e.toString());
				}
				if (cursor != null && cursor.moveToFirst()) {

					vocabEntry = new VocabEntry();
					int id = 0;
					String en = "";
					String vi = "";
					String des = "";
					try {
						id = cursor.getInt(cursor.getColumnIndex("id"));
						en = cursor.getString(cursor.getColumnIndex("en"));
						vi = cursor.getString(cursor.getColumnIndex("vi"));
						des = cursor.getString(cursor.getColumnIndex("des"));

					} catch (Exception e) {
						Logger.log(TAG, e.toString());
					}
					// An empty entry is returned when the row has no word
					if (en != null && !en.equals("")) {
						vocabEntry.setId(id);
						vocabEntry.setEn(en);
						vocabEntry.setVi(vi);
						vocabEntry.setDes(des);
					}

				}
				try {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					Logger.log(TAG, e.toString());
				}
			}
		}
		return vocabEntry;
	}

	/**
	 * Returns every row of the named table, newest add_date first, or an empty list when there is
	 * no connection. Only rows read from lesson_tbl come back flagged as favorites.
	 */
	public ArrayList<BbcLessonEntry> getLessons(String tableName) {
		ArrayList<BbcLessonEntry> arrayList = new ArrayList<BbcLessonEntry>();
		if (database == null) {
			return arrayList;
		}
		synchronized (TAG) {
			Cursor cursor = database.rawQuery("select * from " + tableName
					+ " order by add_date DESC", null);
			if (cursor == null) {
				return arrayList;
			}
			if (cursor.moveToFirst()) {
				do {
					BbcLessonEntry bbcLessonEntry = new BbcLessonEntry();

					String id = cursor.getString(cursor.getColumnIndex("id"));
					String html_link = cursor.getString(cursor
							.getColumnIndex("html_link"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String voc = cursor.getString(cursor.getColumnIndex("voc"));
					String url = cursor.getString(cursor.getColumnIndex("url"));
					String audio_link = cursor.getString(cursor
							.getColumnIndex("audio_link"));
					String lyric_links = cursor.getString(cursor
							.getColumnIndex("lyric_links"));
					String image_link = cursor.getString(cursor
							.getColumnIndex("image_link"));
					String html_link_backup = cursor.getString(cursor
							.getColumnIndex("html_link_backup"));
					String pdf_link = cursor.getString(cursor
							.getColumnIndex("pdf_link"));
					String time = cursor
							.getString(cursor.getColumnIndex("time"));
					String image_link_backup = cursor.getString(cursor
							.getColumnIndex("image_link_backup"));
					String audio_link_backup = cursor.getString(cursor
							.getColumnIndex("audio_link_backup"));

					String desc = cursor.getString(cursor
							.getColumnIndex("desc"));

					bbcLessonEntry.setId(id);
					bbcLessonEntry.setHtml_link(html_link);
					bbcLessonEntry.setName(name);
					bbcLessonEntry.setVoc(voc);
					bbcLessonEntry.setUrl(url);
					bbcLessonEntry.setAudio_link(audio_link);
					bbcLessonEntry.setLyric_links(lyric_links);
					bbcLessonEntry.setImage_link(image_link);
					bbcLessonEntry.setHtml_link_backup(html_link_backup);
					bbcLessonEntry.setPdf_link(pdf_link);
					bbcLessonEntry.setTime(time);
					bbcLessonEntry.setImage_link_backup(image_link_backup);
					bbcLessonEntry.setAudio_link_backup(audio_link_backup);
					bbcLessonEntry.setDesc(desc);
					// lesson_tbl is the favorites table; rows from recent_tbl or download_tbl keep
					// isFav false.
					if (tableName.equals("lesson_tbl")) {
						bbcLessonEntry.setFav(true);
					}

					arrayList.add(bbcLessonEntry);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return arrayList;
	}

	/**
	 * Closes the connection for every instance, because the field is static.
	 */
	public void closeDatabase() {
		try {
			if (database != null && database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
			Logger.log(TAG, e.toString());
		}
		database = null;
	}

	/**
	 * Clears every flag first, so an entry whose word was removed from vocab_tbl does not keep a
	 * stale true. It then sets the flag where the English word exactly matches a stored word,
	 * which is case-sensitive and costs entries times favorites comparisons.
	 */
	public void markFavoriteVocab(ArrayList<VocabEntry> arrayEntries) {
		ArrayList<VocabEntry> arrayFavorites = getFavoriteVocab();
		for (VocabEntry vocabEntry : arrayEntries) {
			vocabEntry.setFav(false);
		}
		for (VocabEntry vocabFav : arrayFavorites) {
			for (VocabEntry vocabEntry : arrayEntries) {
				if (vocabEntry.getEn().equals(vocabFav.getEn())) {
					vocabEntry.setFav(true);
				}
			}
		}
	}

	public void markFavoriteLessons(ArrayList<BbcLessonEntry> entries,
			String tableName) {
		// Reads the stored rows from tableName on each call, then compares against them.
		markFavoriteLessonsFrom(entries, getLessons(tableName));

	}

	/**
	 * Uses the same clear-then-set pattern as markFavoriteVocab, but matches entries by lesson
	 * name rather than by id.
	 */
	public void markFavoriteLessonsFrom(ArrayList<BbcLessonEntry> entries,
			ArrayList<BbcLessonEntry> fromEntries) {
		for (BbcLessonEntry bbcLessonEntry : entries) {
			bbcLessonEntry.setFav(false);
		}
		for (BbcLessonEntry bbcLessonEntryFav : fromEntries) {
			for (BbcLessonEntry bbcLessonEntry : entries) {
				if (bbcLessonEntry.getName().equals(bbcLessonEntryFav.getName())) {
					bbcLessonEntry.setFav(true);
				}
			}
		}
	}

	/**
	 * Checks for a row whose id is the MD5 of name, the key insertLesson wrote. A null or empty
	 * name returns false without running a query.
	 */
	public boolean existsInTable(String name, String tableName) {
		boolean exists = false;
		if (database == null) {
			return exists;
		}
		if (name == null || name.equals("")) {
			return exists;
		}
		String id = CommonUtils.md5(name);
		String sql = String.format("select 1 from %s WHERE id = '%s' ",
				tableName, id);

		synchronized (TAG) {
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				exists = true;
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Deletes every vocabulary row and returns how many were removed, then closes the shared
	 * connection.
	 */
	public long clearVocab() {
		if (database == null) {
			return 0;
		}
		long res = 0;
		synchronized (TAG) {
			res = database.delete("vocab_tbl", null, null);
		}
		closeDatabase();
		return res;
	}

	/**
	 * Matches on the MD5 of the English word, the md5 column insertVocab filled. Returns the
	 * number of rows deleted, or 0 for a null entry or no connection.
	 */
	public long deleteVocab(VocabEntry vocabEntry) {
		if (database == null) {
			return 0;
		}
		long res = 0;
		if (vocabEntry != null) {
			String md5 = CommonUtils.md5(vocabEntry.getEn());
			synchronized (TAG) {
				res = database.delete("vocab_tbl", String.format("md5 = '%s'",
						md5), null);
			}
		}
		return res;
	}

	/**
	 * Removes the row whose id is the MD5 of name and returns the count deleted. An empty or null
	 * name deletes nothing and returns 0.
	 */
	public long deleteFromTable(String name, String tableName) {
		if (database == null) {
			return 0;
		}
		if (name == null || name.equals("")) {
			return 0;
		}
		long res = 0;
		if (name == null) {
			return res;
		}
		String md5 = CommonUtils.md5(name);
		synchronized (TAG) {
			res = database.delete(tableName, String.format("id='%s'", md5),
					null);
		}
		return res;
	}

	/**
	 * Returns all words, newest first, each flagged as a favorite. markFavoriteVocab compares
	 * against this list.
	 */
	public ArrayList<VocabEntry> getFavoriteVocab() {
		ArrayList<VocabEntry> arrayList = new ArrayList<VocabEntry>();
		if (database == null) {
			return arrayList;
		}

		synchronized (TAG) {
			Cursor cursor = database.rawQuery(
					"select * from vocab_tbl order by add_date DESC", null);
			if (cursor == null) {
				return arrayList;
			}
			if (cursor.moveToFirst()) {
				do {
					VocabEntry vocabEntry = new VocabEntry();
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					String en = cursor.getString(cursor.getColumnIndex("en"));
					String vi = cursor.getString(cursor.getColumnIndex("vi"));
					String des = cursor.getString(cursor.getColumnIndex("des"));
					vocabEntry.setId(id);
					vocabEntry.setEn(en);
					vocabEntry.setVi(vi);
					vocabEntry.setDes(des);
					vocabEntry.setFav(true);
					arrayList.add(vocabEntry);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return arrayList;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The %s is filled with each table name, giving the three lesson tables identical columns.
		// IF NOT EXISTS lets onUpgrade run this against a database that already has the tables.
		String createString = "CREATE TABLE IF NOT EXISTS %s "
				+ "(id VARCHAR(32) PRIMARY KEY , "
				+ "html_link TEXT, "
				+ "name TEXT UNIQUE, "
				+ "voc TEXT, "
				+ "url TEXT, "
				+ "audio_link TEXT, "
				+ "lyric_links TEXT, "
				+ "image_link TEXT, "
				+ "html_link_backup TEXT, "
				+ "pdf_link TEXT, "
				+ "time TEXT, "
				+ "image_link_backup TEXT, "
				+ "audio_link_backup TEXT, "
				+ "desc TEXT, add_date VARCHAR(10));";
		if (db != null) {
			db.execSQL(String.format(createString,
					"lesson_tbl"));
			db.execSQL(String.format(createString,
					"recent_tbl"));
			db.execSQL(String.format(createString,
					"download_tbl"));
			// getNextVocab steps through the autoincrement id in order. The columns from type to
			// image are neither written nor read in this class.
			String sql = "CREATE TABLE IF NOT EXISTS vocab_tbl"
					+ "("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "md5 VARCHAR(32) UNIQUE , en TEXT UNIQUE, "
					+ "vi TEXT, "
					+ "des TEXT, "
					+ "type TEXT, "
					+ "mp3 TEXT, "
					+ "example_en TEXT, "
					+ "example_vi TEXT, "
					+ "mp3_example TEXT, "
					+ "image TEXT, "
					+ "add_date VARCHAR(10)" + ");";
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only creates tables that are missing; existing tables keep their columns and
		// rows.
		if (db != null) {
			onCreate(db);
		}
	}

}
