/*
 * Holds one video record filled from a JSON object: text fields, a normal and a low URL, and a
 * byte size for each. file_path is never read from JSON; it is set only through its setter, and
 * deleteFile and isFileExist then act on the local file it names. Each string getter that sees
 * null writes "" back into the field before returning it, so after that call the field stays
 * non-null.
 */
package com.elvetra.libs.entry;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class VideoEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String id = "";
	String name = "";
	String local = "";
	String description = "";
	String category_id = "";
	String icon = "";

	String url = "";
	String url_low = "";
	String file_path = "";
	long size_file = 0l;
	long size_file_low = 0l;


	/**
	 * With a null object every field keeps its default. For keys that are absent, org.json's
	 * optString gives "" and optLong gives 0.
	 */
	public VideoEntry(JSONObject obj) {
		if (obj != null) {
			id = obj.optString("id");
			name = obj.optString("name");
			local = obj.optString("local");
			description = obj.optString("description");
			category_id = obj.optString("category_id");
			size_file = obj.optLong("size_file");
			size_file_low = obj.optLong("size_file_low");
			url = obj.optString("url");
			url_low = obj.optString("url_low");
			icon = obj.optString("icon");
		}
	}
	
	/**
	 * Does nothing when no path is set. The boolean from File.delete is not passed on, so callers
	 * cannot tell whether the file was removed.
	 */
	public void deleteFile(){
		if(file_path!=null&&!file_path.equals("")){
			File f= new File(file_path);
			f.delete();
		}
	}
	public String getCategory_id() {
		if(category_id ==null){
			category_id  = "";
		}
		return category_id;
	}

	public String getDescription() {
		if(description ==null){
			description  = "";
		}
		return description;
	}

	public String getFile_path() {
		if(file_path==null){
			file_path = "";
		}
		return file_path;
	}

	public String getIcon() {
		if(icon==null){
			icon = "";
		}
		return icon;
	}

	public String getId() {
		if(id ==null){
			id  = "";
		}
		return id;
	}

	public String getLocal() {
		if(local ==null){
			local  = "";
		}
		return local;
	}

	public String getName() {
		if(name ==null){
			name  = "";
		}
		return name;
	}
	
	public long getSize_file() {
		return size_file;
	}
	
	public long getSize_file_low() {
		return size_file_low;
	}
	
	
	/**
	 * Divides the byte count by 1048576 and keeps two decimals, so 5242880 gives "5.00MB". With no
	 * locale given, the decimal separator follows the device's default format locale.
	 */
	public String getSize_file_string() {
		return String.format("%.2f", (float)size_file/(1024*1024L))+"MB";
	}


	public String getUrl() {
		if(url ==null){
			url  = "";
		}
		return url;
	}

	public String getUrl_low() {
		if(url_low ==null){
			url_low  = "";
		}
		return url_low;
	}

	/**
	 * Returns false when no path is set; otherwise it returns whether that path exists on disk.
	 */
	public boolean isFileExist() {
		if(file_path!=null&&!file_path.equals("")){
			File f= new File(file_path);
			
			return f.exists();
		}
		return false;
	}

	
	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}
	public void setLocal(String local) {
		this.local = local;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize_file(long size_file) {
		this.size_file = size_file;
	}

	public void setSize_file_low(long size_file_low) {
		this.size_file_low = size_file_low;
	}

	/**
	 * Unlike the other setters, this one maps null to "" on the way in; the rest store null and
	 * leave it to their getters to fix.
	 */
	public void setUrl(String url) {
		if(url ==null){
			url  = "";
		}
		this.url = url;
	}
	
}
