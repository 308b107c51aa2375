package bibo.bbc.learn.english.entry;

import java.util.ArrayList;

/**
 * A lesson list as the lesson server sends it: {"data":[lesson, ...]}. data is never null.
 */
public class BbcPackageEntry {
	ArrayList<BbcLessonEntry> data = new ArrayList<BbcLessonEntry>();

	public ArrayList<BbcLessonEntry> getData() {
		// Gson sets the field to null for "data":null.
		if (data == null) {
			data = new ArrayList<BbcLessonEntry>();
		}
		return data;
	}

	public void setData(ArrayList<BbcLessonEntry> data) {
		this.data = data;
	}
}
