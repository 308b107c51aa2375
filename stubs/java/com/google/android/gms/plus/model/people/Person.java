// Stand-in for Google Plus' Person: the profile of stubs/data/accounts/google.json, read with the
// field names of the Google+ people resource (id, displayName, image.url, birthday,
// currentLocation, gender "male"/"female"/other, language).
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public class Person {
    private final JSONObject json;

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public class Image {
        public String getUrl() {
            JSONObject image = json.optJSONObject("image");
            return image == null ? null : image.optString("url");
        }
    }

    public Person(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public Image getImage() {
        return new Image();
    }

    public String getBirthday() {
        return json.optString("birthday");
    }

    public String getCurrentLocation() {
        return json.optString("currentLocation");
    }

    public int getGender() {
        String gender = json.optString("gender");
        return "male".equals(gender) ? Gender.MALE : "female".equals(gender) ? Gender.FEMALE : Gender.OTHER;
    }

    public String getLanguage() {
        return json.optString("language");
    }
}
