package com.elvetra.libs.chat.entry;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elvetra.libs.common.Logger;

/**
 * A chat user's profile, sent with a join (ClientJoin) and handed to the partner (ServerStart).
 */
public class Profile {
    public int profile_star = 0;
    public int profile_level = 0;
    /** 0 male, 1 female, 2 other */
    public int profile_gender = 2;
    public int profile_age = 0;
    public int profile_member = 0;
    public String profile_country = "";
    public String profile_name = "";
    // named as written: the envelope's underscore naming would make it profile_user_id
    @SerializedName("profile_userId")
    public int profile_userId = 0;
    public String profile_language = "";

    public Profile(int star, int level, int gender, int age, int member, String country,
                   String name, int userId, String language) {
        this.profile_star = star;
        this.profile_level = level;
        this.profile_gender = gender;
        this.profile_age = age;
        this.profile_member = member;
        this.profile_country = country;
        this.profile_name = name;
        this.profile_userId = userId;
        this.profile_language = language;
    }

    /**
     * @param json the profile as JSON; null or unreadable JSON gives an empty profile
     */
    public Profile(String json) {
        if (json == null)
            return;
        try {
            Profile parsed = new Gson().fromJson(json, Profile.class);
            if (parsed != null) {
                this.profile_star = parsed.profile_star;
                this.profile_level = parsed.profile_level;
                this.profile_gender = parsed.profile_gender;
                this.profile_age = parsed.profile_age;
                this.profile_member = parsed.profile_member;
                this.profile_country = parsed.profile_country;
                this.profile_name = parsed.profile_name;
                this.profile_userId = parsed.profile_userId;
                this.profile_language = parsed.profile_language;
            }
        } catch (Exception e) {
            Logger.error("Profile", e.toString());
        }
    }
}
