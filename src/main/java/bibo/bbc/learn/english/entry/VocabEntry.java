/*
 * Holds one vocabulary word for the database helper and the lesson parser: a table id, the en, vi
 * and des strings, and an isFav flag that insertVocab does not store. It is Serializable so it can
 * be passed as one object.
 */
package bibo.bbc.learn.english.entry;

import java.io.Serializable;

public class VocabEntry implements Serializable{
	/**
	 * Stays 0 until the entry is read back from vocab_tbl; insertVocab leaves it to the table's
	 * autoincrement.
	 */
	int id = 0;
	String en = "";
	String vi = "";
	String des = "";
	
	boolean isFav = false;

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public String getVi() {
		return vi;
	}

	public void setVi(String vi) {
		this.vi = vi;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}
	
}
