/*
 * Wraps a JSONObject whose user fields sit at the top level and whose post fields sit in a nested
 * "sp" object. Getters call the throwing get methods without checking has(), so each absent or
 * unconvertible key prints a stack trace and yields 0 or null.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhuanKan {
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable, so code outside the class can swap the object and change what every
     * getter reads.
     */
    public JSONObject obj;

    public String getHeadPhotoUrl() {
        String headPhotoUrl = null;
        try {
            headPhotoUrl = obj.getString("headPhotoUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headPhotoUrl;
    }

    public ZhuanKan(JSONObject obj) {
        this.obj = obj;
    }

    public int getSerial() {
        int serial = 0;
        try {
            // A missing "sp" makes this and the other "sp" getters all fall back to defaults, each
            // printing its own trace.
            serial = obj.getJSONObject("sp").getInt("issue");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serial;
    }

    public long getUserId() {
        long userId = 0;
        try {
            userId = obj.getJSONObject("sp").getLong("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Gender is read as a long here, though age and the location codes come back as int.
     */
    public long getUserGender() {
        long userGender = 0;
        try {
            userGender = obj.getJSONObject("sp").getLong("gender");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userGender;
    }

    public String getContent() {
        String content = null;
        try {
            content = obj.getJSONObject("sp").getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Returns the "subject" entry of "sp", not a field named intro.
     */
    public String getIntro() {
        String subject = null;
        try {
            subject = obj.getJSONObject("sp").getString("subject");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subject;
    }

    public String getUsername() {
        String username = null;
        try {
            username = obj.getString("username");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return username;
    }

    public int getAge() {
        int age = 0;
        try {
            age = obj.getInt("age");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return age;
    }

    public int getProvince() {
        int province = 0;
        try {
            // Reads "currProvince" and, below, "currCity", not the bare names that Videos reads.
            province = obj.getInt("currProvince");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return province;
    }
    
    public int getCity() {
        int city = 0;
        try {
            city = obj.getInt("currCity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return city;
    }
}
