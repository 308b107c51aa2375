/*
 * Represents one vocabulary item: a word, its meaning, a note, and a semicolon-separated info
 * string. The type value decides whether the word or the meaning is used for hashing and
 * pronunciation. Image lookups split info on ";" and need at least seven fields. The sixth field
 * leads to a local file under the app folder, and the last field names its subfolder. If no local
 * file is used, the result is a remote URL or a drawable placeholder. The hash is computed on
 * first request and cached, and the text setters trim their input and turn null into "".
 */
package com.elvetra.libs.entry;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.elvetra.libs.R;
import com.elvetra.libs.common.AppInfo;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.StorageUtils;

import java.io.File;
import java.io.Serializable;

public class WordEntryPractice implements Serializable,
		Comparable<WordEntryPractice> {

	protected static final long serialVersionUID = 1L;
	protected int id = -1;
	protected int folder_id = 0;
	protected String md5 = "";
	protected String word = "";
	protected String note = "";
	protected String mean = "";
	protected String info = "";
	protected boolean favorite = false;
	protected boolean isEdit = false;
	protected boolean success = true;
	protected int type = 0;
	/**
	 * TYPE_EN, TYPE_TRANSLATE_EN and TYPE_EN_VIP take the word for hashing and sound; every other
	 * value takes the meaning.
	 */
	public static final int TYPE_EN = 0;
	public static final int TYPE_VI = 1;
	public static final int TYPE_TRANSLATE_EN = 2;
	public static final int TYPE_TRANSLATE_VI = 3;
	public static final int TYPE_EN_VIP = 4;

	public WordEntryPractice() {
	}

	public WordEntryPractice(int id, String word,String info, String mean, String note,
			boolean favorite, boolean isEdit, int type, int folder_id) {
		this.id = id;
		this.word = word;
		this.info = info;
		this.mean = mean;
		this.note = note;
		this.favorite = favorite;
		this.isEdit = isEdit;
		this.type = type;
		this.folder_id = folder_id;
	}

	/**
	 * Does not copy md5 or success: the copy recomputes its hash on demand and starts with success
	 * true. Reading info and mean through their getters also writes "" into the source's fields if
	 * they were null.
	 */
	public WordEntryPractice(WordEntryPractice item) {
		this.id = item.getId();
		this.word = item.getWord();
		this.info = item.getInfo();
		this.mean = item.getMean();
		this.note = item.getNote();
		this.favorite = item.isFavorite();
		this.isEdit = item.isEdit();
		this.type = item.getType();
		this.folder_id = item.getFolder_id();
	}

	/**
	 * Orders by word using String's case-sensitive comparison, and treats a null argument as
	 * equal.
	 */
	@Override
	public int compareTo(WordEntryPractice another) {
		if(another==null) return 0;
		return this.word.compareTo(another.getWord());
	}

	
	/**
	 * get example record from info (third field, needs at least 7 fields)
	 * */
	public String getExample_en() {
		// Returns null when info is null or has fewer than seven fields; "a;b;c;d;e;f;g" gives
		// "c". Because split drops trailing empty strings, empty fields at the end do not count
		// toward the seven.
		String example = null;
		if(info!=null){
			String [] list = info.split(";");
			if(list.length>=7){
				example = list[2];
			}
		}
		return example;
	}

	public int getFolder_id() {
		return folder_id;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Keeps the local file only when one is found and Wi-Fi is off. Otherwise it builds the remote
	 * image URL, with the word URI-encoded, kid set to 1 when blur is true, and a width parameter
	 * added only for a positive width. On Wi-Fi the remote URL wins even when a local file exists.
	 */
	public String getImgPath_IncOnline(Context context, int width, boolean blur){
		String path = getPathImageLoader(context);
		if (path==null||path.equals("")||
				CommonUtils.isWifiConnected(context)) {
			path = "http://audio.dictionary.example/v1/word/view-image?word="+Uri.encode(getWord())+"&kid="+(blur?1:0);
			if(width>0){
				path += "&w="+width;
			}
		}
		return path;
	}

	/**
	 * get online image path, or a placeholder drawable
	 * */
	public String getImgPath_IncOnline(boolean isOnline,Context context, int width) {
		return getImgPath_IncOnline(isOnline,context, width,false);
	}
	/**
	 * get online image path, or a placeholder drawable
	 * */
	public String getImgPath_IncOnline(boolean isOnline,Context context, int width,boolean blur) {
		String path;
		if (isOnline) {
			path = getPathImageLoader(context);
			if (path==null||path.equals("")||
					CommonUtils.isWifiConnected(context)) {
				path = "http://audio.dictionary.example/v1/word/view-image?word="+Uri.encode(getWord())+"&kid="+(blur?1:0);
				if(width>0){
					path += "&w="+width;
				}
			}else {
				path = "drawable://"
						+ R.drawable.no_network;
			}
		} else {
			path = "drawable://"
					+ R.drawable.upgrade;
		}
		return path;
	}

	public String getInfo() {
		if (info == null) {
			info = "";
		}
		return info;
	}


	/**
	 * Computed once and kept. Later calls to setWord or setMean do not change a non-empty cached
	 * value.
	 */
	public String getMd5() {
		if (md5 != null && !md5.equals("")) {
			return md5;
		}
		if (getType() == TYPE_EN || getType() == TYPE_TRANSLATE_EN
				|| getType() == TYPE_EN_VIP) {
			md5 = CommonUtils.md5(getWord());
		} else {
			md5 = CommonUtils.md5(getMean());
		}
		return md5;

	}
	
	
	public String getMean() {
		if (mean == null) {
			mean = "";
		}
		return mean;
	}

	/**
	 * A mean of "cat" with note "pet" gives "cat (pet)"; an empty note gives just "cat".
	 */
	public String getMeanNote() {
		if (mean == null) {
			mean = "";
		}
		if (note == null) {
			note = "";
		}
		return note.equals("")?mean:(mean+" ("+note+")");
	}
	
	public String getNote() {
		return note;
	}

	/**
	 * get local path
	 * */
	public String getPathImageLoader(Context context) {
		String path = null;
		if (info != null) {
			String[] arr = info.split(";");
			if (arr.length >= 7) {
				String md5name = CommonUtils.signWithSalt(
						"img", arr[5]);
				String folder = arr[arr.length-1];
				String filePath = AppInfo.getAppFolder(context)+ File.separator+"vip" + File.separator + folder + File.separator+ "images";
				File file = StorageUtils.findExistingFile(context, filePath, md5name);
				if (file!=null) {
					path = "file://"+file.getAbsolutePath();
				}
			}
		}
		return path;
	}

	/**
	 * get word to pronounce
	 * */
	public String getSoundWord() {
		String sound = "";
		if (getType() == TYPE_EN || getType() == TYPE_TRANSLATE_EN
				|| getType() == TYPE_EN_VIP) {
			if (!CommonUtils.isLettersOnly(word)&&CommonUtils.isLettersOnly(mean)) {
				sound = mean;
			}else {
				sound = word;
			}
		}else {
			sound = mean;
		}
		return sound;
	}
	
	public int getType() {
		return type;
	}


	public String getWord() {
		return word;
	}

	public void gotoWordDetail(Activity activity) {
		CommonUtils.openTranslator(word, activity);
	}

	public boolean isEdit() {
		return isEdit;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Both methods return false here and do nothing.
	 */
	public boolean playSoundOnly(Context activity) {
		return false;
	}

	public boolean preLoadSound(Context activity) {
		return false;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setFolder_id(int folder_id) {
		this.folder_id = folder_id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Stores trimmed text, so null or blank input ends up as "".
	 */
	public void setInfo(String info) {
		if (info == null) {
			info = "";
		}
		this.info = info.trim();
	}

	public void setMean(String mean) {
		if (mean == null) {
			mean = "";
		}
		this.mean = mean.trim();
	}

	public void setNote(String note) {
		if (note == null) {
			note = "";
		}
		this.note = note.trim();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setWord(String word) {
		if (word == null) {
			word = "";
		}
		// A single replace pass removes one space from each pair it finds, so three spaces become
		// two: "a   b" becomes "a  b".
		this.word = word.trim().replace("  ", " ");
		
	}

}
