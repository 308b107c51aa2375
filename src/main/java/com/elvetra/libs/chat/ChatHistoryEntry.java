package com.elvetra.libs.chat;

/**
 * One saved conversation in the history list (a row of chat.db's log_tbl, without the messages)
 * */
public class ChatHistoryEntry {

    private final int id;
    private final String partnerName;
    private final String date;
    private final String nation;

    public ChatHistoryEntry(int id, String partnerName, String date, String nation) {
        this.id = id;
        this.partnerName = partnerName;
        this.date = date;
        this.nation = nation;
    }

    public int getId() {
        return id;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getDate() {
        return date;
    }

    public String getNation() {
        return nation;
    }
}
