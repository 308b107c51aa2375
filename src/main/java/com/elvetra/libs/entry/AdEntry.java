/*
 * Plain serializable holder for one advertised app's display fields. Every string starts as empty
 * and the count at zero, so getters return "" and 0 until set. Setters store exactly what they are
 * given, so a null passed in is returned unchanged by the matching getter.
 */
package com.elvetra.libs.entry;

import java.io.Serializable;

public class AdEntry implements Serializable{
	private static final long serialVersionUID = 1L;

	String appname = "";
	String pack = "";
	String icon = "";
	String des = "";
	String short_des = "";
	/**
	 * Defaults to 0. No method here reads it beyond the getter.
	 */
	int num_popup = 0;
	boolean isColapse = false;

	public String getAppname() {
		return appname;
	}
	
	public String getDes() {
		return des;
	}

	public String getIcon() {
		return icon;
	}

	public int getNum_popup() {
		return num_popup;
	}
	public String getPack() {
		return pack;
	}

	public String getShort_des() {
		return short_des;
	}

	public boolean isColapse() {
		return isColapse;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setColapse(boolean isColapse) {
		this.isColapse = isColapse;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setNum_popup(int num_popup) {
		this.num_popup = num_popup;
	}
	public void setPack(String pack) {
		this.pack = pack;
	}
	
	public void setShort_des(String short_des) {
		this.short_des = short_des;
	}
}
