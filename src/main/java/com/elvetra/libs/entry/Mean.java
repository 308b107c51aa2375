package com.elvetra.libs.entry;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A looked-up meaning: the main meaning, meanings grouped by word type, and the transliteration
 * ("" when absent).
 */
public class Mean {
	String main = "";
	Hashtable<String, ArrayList<String>> means = new Hashtable<String, ArrayList<String>>();
	String translit = "";

	public String getMain() {
		return main;
	}

	public void setMeanMain(String main) {
		this.main = main == null ? "" : main;
	}

	public Hashtable<String, ArrayList<String>> getMeans() {
		return means;
	}

	public String getTranslit() {
		return translit;
	}
}
