package com.elvetra.libs.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One video category, built from its JSON object. A null object leaves every field at its
 * default.
 */
public class VideoCategoryEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	String id = "";
	String name = "";
	String description = "";
	int total_video = 0;

	public VideoCategoryEntry(JSONObject obj) {
		if (obj != null) {
			id = obj.optString("id");
			name = obj.optString("name");
			description = obj.optString("description");
			total_video = obj.optInt("total_video");
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getTotal_video() {
		return total_video;
	}
}
