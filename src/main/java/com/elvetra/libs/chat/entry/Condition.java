/*
 * Holds a chat partner filter with defaults: any gender, ages 1 to 100, and 0 for the other
 * criteria. It is built either empty or from a JSON string parsed with Gson, then adjusted through
 * the public fields or setters.
 */
package com.elvetra.libs.chat.entry;

import com.google.gson.Gson;
import com.elvetra.libs.common.Logger;

/**
 * The partner a chat user asks for (ChatFilterActivity's choices), sent with a join (ClientJoin).
 */
public class Condition {
    /**
     * These initial values are the defaults kept for null JSON, unreadable JSON or null parse
     * results.
     */
    public int condition_level = 0;
    /** 0 male, 1 female, 2 any */
    public int condition_gender = 2;
    public int condition_age_min = 1;
    public int condition_age_max = 100;
    public int condition_member = 0;
    public int condition_country = 0;

    public Condition() {
    }

    /**
     * @param json the condition as JSON; null or unreadable JSON keeps the defaults
     */
    public Condition(String json) {
        if (json == null)
            return;
        try {
            // Gson uses the no-argument constructor, so keys missing from the JSON keep these
            // defaults. Gson returns null for empty input, which the check below handles.
            Condition parsed = new Gson().fromJson(json, Condition.class);
            if (parsed != null) {
                // Copying from a separate parsed object means a parse exception leaves this
                // instance entirely at its defaults.
                this.condition_level = parsed.condition_level;
                this.condition_gender = parsed.condition_gender;
                this.condition_age_min = parsed.condition_age_min;
                this.condition_age_max = parsed.condition_age_max;
                this.condition_member = parsed.condition_member;
                this.condition_country = parsed.condition_country;
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so callers always get a usable object.
            Logger.error("Condition", e.toString());
        }
    }

    public void setCondition_level(int condition_level) {
        this.condition_level = condition_level;
    }

    public void setCondition_gender(int condition_gender) {
        this.condition_gender = condition_gender;
    }

    public void setCondition_age_min(int condition_age_min) {
        this.condition_age_min = condition_age_min;
    }

    public void setCondition_age_max(int condition_age_max) {
        this.condition_age_max = condition_age_max;
    }

    public void setCondition_member(int condition_member) {
        this.condition_member = condition_member;
    }

    public void setCondition_country(int condition_country) {
        this.condition_country = condition_country;
    }
}
