/*
 * Plain holder for a text and the codes of the language it goes from and to; each field starts as
 * "" and its setter stores any value, null included.
 */
package com.elvetra.libs.entry;

/**
 * A text to translate and its language pair.
 */
public class TranslateEntry {
	String word = "";
	String from = "";
	String to = "";

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
