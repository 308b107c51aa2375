/*
 * Keeps chat settings in a private SharedPreferences file: the server URL, the gender, member,
 * country and age filters, the session id, the start time and the partner's profile. Every setter
 * opens an editor, writes one key and commits synchronously. Every getter supplies its own default
 * when its key is absent. The partner profile is stored as Gson JSON and rebuilt through the
 * Profile string constructor on read.
 */
package com.elvetra.libs.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.elvetra.libs.chat.entry.Profile;

public class ChatPreferences {
    private final SharedPreferences prefs;
    private final Context context;

    public ChatPreferences(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("ANDROID_WEB_CHAT",
                Context.MODE_PRIVATE);
    }

    /**
     * Falls back to a built-in WebSocket address until setServerUrl stores another one.
     */
    public String getServerUrl() {
        return this.prefs.getString("SERVER_CHAT_URL",
                "ws://203.0.113.10:8080/chat_v3/chat");
    }

    /**
     * commit writes before returning, so a getter called right after sees the new value.
     */
    public void setFilterGender(int filterGender) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("FILER_CHAT_GENDER", filterGender);
        editor.commit();
    }

    public void setStartTime(long startTime) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("START_TIME_CHAT", startTime);
        editor.commit();
    }

    /**
     * Plain Gson keeps the Profile field names as declared, unlike the underscored names produced
     * by ChatEnvelope.toJson.
     */
    public void setPartnerProfile(Profile profile) {
        Gson gson = new Gson();

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("KEY_PROFILE_PARTNER", gson.toJson(profile));
        editor.commit();
    }

    public void setServerUrl(String serverUrl) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("SERVER_CHAT_URL", serverUrl);
        editor.commit();
    }

    /**
     * Defaults to 2 when no gender filter has been saved, while the member, country and age
     * filters default to 0.
     */
    public int getFilterGender() {
        return this.prefs.getInt("FILER_CHAT_GENDER", 2);
    }

    public void setFilterMember(int filterMember) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("FILER_CHAT_MEMBER", filterMember);
        editor.commit();
    }

    public void setSessionId(String sessionId) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("KEY_SESSION_ID", sessionId);
        editor.commit();
    }


    public int getFilterMember() {
        return this.prefs.getInt("FILER_CHAT_MEMBER", 0);
    }

    public void setFilterCountry(int filterCountry) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("FILER_CHAT_COUNTRY", filterCountry);
        editor.commit();
    }

    public int getFilterCountry() {
        return this.prefs.getInt("FILER_CHAT_COUNTRY", 0);
    }

    public void setFilterAge(int age) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("FILER_CHAT_AGE", age);
        editor.commit();
    }

    public int getFilterAge() {
        return this.prefs.getInt("FILER_CHAT_AGE", 0);
    }

    /**
     * null means no session id has been stored yet.
     */
    public String getSessionId() {
        return this.prefs.getString("KEY_SESSION_ID", null);
    }

    public long getStartTime() {
        return this.prefs.getLong("START_TIME_CHAT", 0);
    }

    /**
     * When nothing has been stored, null is passed to the Profile constructor, so the result then
     * depends on how Profile treats null.
     */
    public Profile getPartnerProfile() {
        String profileData = this.prefs.getString("KEY_PROFILE_PARTNER", null);
        return new Profile(profileData);
    }
}
