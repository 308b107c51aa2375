/*
 * Holds one lesson's fields as strings, written to and read back from the database helper, and is
 * Serializable so it can be passed as one object. buildVocabEntries parses the voc string into
 * VocabEntry objects kept in vocabEntries, and that list stays empty until it is called. isFav is
 * set by the helper's mark methods and is not stored by insertLesson.
 */
package bibo.bbc.learn.english.entry;

import java.io.Serializable;
import java.util.ArrayList;

public class BbcLessonEntry implements Serializable{
	String id = "";
	String html_link = "";
	String name = "";
	String voc = "";
	ArrayList<VocabEntry> vocabEntries = new ArrayList<VocabEntry>();
	String url = "";
	String audio_link = "";
	String lyric_links = "";
	String image_link = "";
	String html_link_backup = "";
	String pdf_link = "";
	String time = "";
	String image_link_backup = "";
	String audio_link_backup = "";
	String desc = "";
	boolean isFav = false;
	
	/**
	 * Trace: "[('cat','a pet'),('dog','an animal')]" loses its brackets, becomes "('cat','a
	 * pet')XXX('dog','an animal')", and splits into two tuples that yield cat/a pet and dog/an
	 * animal. voc itself is overwritten with the marked-up text. A null or empty voc returns
	 * before the list is cleared, so earlier entries remain.
	 */
	public void buildVocabEntries(){
		if(voc == null){
			return;
		}
		if(voc.equals("")){
			return;
		}
		vocabEntries.clear();
		// voc holds ('en','des') tuples joined by commas inside brackets
		voc = voc.replace("[", "");
		voc = voc.replace("]", "");
		voc = voc.replace("),(", ")XXX(");
		String [] tuples = voc.split("XXX");
		if(tuples==null || tuples.length == 0){
			return;
		}
		for(int i = 0;i < tuples.length;i++){
			String tuple = tuples[i];
			tuple = tuple.replace("(", "");
			tuple = tuple.replace(")", "");
			split(vocabEntries, tuple);
		}
		
	}
	
	/**
	 * Splits on "','"; a tuple giving anything other than two parts is dropped. For "'cat','a
	 * pet'", the parts "'cat" and "a pet'" lose every apostrophe, including any inside the word,
	 * and are trimmed.
	 */
	private void split(ArrayList<VocabEntry> vocabEntries, String tuple){
		String[] parts = tuple.split("','");
		if(parts!=null && parts.length == 2){
			VocabEntry vocabEntry = new VocabEntry();
			vocabEntry.setEn((parts[0].replace("'", "")).trim());
			vocabEntry.setDes((parts[1].replace("'", "")).trim());
			vocabEntries.add(vocabEntry);
		}
	}
	
	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHtml_link() {
		return html_link;
	}

	public void setHtml_link(String html_link) {
		this.html_link = html_link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAudio_link() {
		return audio_link;
	}

	public void setAudio_link(String audio_link) {
		this.audio_link = audio_link;
	}

	public String getLyric_links() {
		return lyric_links;
	}

	public void setLyric_links(String lyric_links) {
		this.lyric_links = lyric_links;
	}

	public String getImage_link() {
		return image_link;
	}

	public void setImage_link(String image_link) {
		this.image_link = image_link;
	}

	public String getHtml_link_backup() {
		return html_link_backup;
	}

	public void setHtml_link_backup(String html_link_backup) {
		this.html_link_backup = html_link_backup;
	}

	public String getPdf_link() {
		return pdf_link;
	}

	public void setPdf_link(String pdf_link) {
		this.pdf_link = pdf_link;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getImage_link_backup() {
		return image_link_backup;
	}

	public void setImage_link_backup(String image_link_backup) {
		this.image_link_backup = image_link_backup;
	}

	public String getAudio_link_backup() {
		return audio_link_backup;
	}

	public void setAudio_link_backup(String audio_link_backup) {
		this.audio_link_backup = audio_link_backup;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVoc() {
		return voc;
	}

	public void setVoc(String voc) {
		this.voc = voc;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<VocabEntry> getVocabEntries() {
		return vocabEntries;
	}
}
