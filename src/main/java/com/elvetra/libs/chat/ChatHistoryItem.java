/*
 * Holds one message line of a saved conversation: who said it, the sentence, an enabled flag, its
 * id and a difficulty level.
 */
package com.elvetra.libs.chat;

/**
 * Data class to contain data of conversation in history chat
 * */
public class ChatHistoryItem {

    String partnerName = "";
    String sentence = "";
    boolean isEnabled = false;
    long id = 0;
    /**
     * Both constructors overwrite these defaults, and only the five-argument one can set a level
     * other than beginner.
     */
    int level = ChatConstants.LEVEL_BEGINNER;

    public ChatHistoryItem(String partnerName, String sentence,
            boolean isEnabled, long id) {
        super();
        this.partnerName = partnerName;
        this.sentence = sentence;
        this.isEnabled = isEnabled;
        this.id = id;
        this.level = ChatConstants.LEVEL_BEGINNER; // by default
    }

    public ChatHistoryItem(String partnerName, String sentence,
            boolean isEnabled, long id, int level) {
        super();
        this.partnerName = partnerName;
        this.sentence = sentence;
        this.isEnabled = isEnabled;
        this.id = id;
        this.level = level;

    }

    /**
     * id and level have no setters, so they are fixed once built; only the partner name and the
     * enabled flag can change later.
     */
    public long getId() {
        return id;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getSentence() {
        return sentence;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
