/*
 * Plain data holder for a sentence: two strings, en and vi, that default to empty, and an integer
 * time that defaults to zero.
 */
package bibo.bbc.learn.english.entry;

public class SentenceEntry {
	String en = "";
	String vi = "";
	int time = 0;
	
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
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
}
