/*
 * Wraps one video JSONObject as a list entry and reads typed fields from it on demand. Identity
 * comes from "videoId": equals and hashCode both use it, so two wrappers over different objects
 * with the same id, in any letter case, count as one entry. Getters check has() first and return
 * 0, -1, false or null for a missing key; a JSONException is printed and the same default
 * returned. The setters for "zan", "zanNumber" and "videoId" write back into the wrapped object,
 * so later getters and equality see the change.
 */
package com.brilarix.jahl.msg;

import com.brilarix.jahl.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Videos extends ListBase {
    private static final long serialVersionUID = 1L;
    
    private static final int FROM_USER_STATE = 0;
    private static final int FROM_SUBJECT = 1;
    
    /**
     * Held by reference, so edits a caller makes to the passed JSONObject show up in every getter.
     */
    private JSONObject mVideoObj;

    /**
     * Equality and hashCode both key on "videoId", ignoring case.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Videos)) {
            return false;
        }
        Videos otherVideos = (Videos)other;
        // If either side lacks "videoId", getString throws and equals returns false even for two
        // wrappers over identical data; only the identity check above makes such a wrapper equal
        // to itself.
        try {
            return mVideoObj.getString("videoId").equalsIgnoreCase(otherVideos.mVideoObj.getString("videoId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int hashCode() {
        try {
            // Lowercasing with Locale.ROOT matches the case-blind equals, so ids "AbC" and "abc"
            // hash alike; a missing id hashes to 0.
            return mVideoObj.getString("videoId").toLowerCase(Locale.ROOT).hashCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Keeps the reference only; every accessor reads it lazily, so nothing is validated here.
     */
    public Videos(JSONObject obj) {
        mVideoObj = obj;
    }

    /**
     * Declared as CharSequence though the value comes from getString, so callers needing a String
     * must convert.
     */
    public CharSequence getUsername() {
        if (mVideoObj.has("username")) {
            try {
                return mVideoObj.getString("username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public long getUserId() {
        if (mVideoObj.has("userId")) {
            try {
                return mVideoObj.getLong("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    
    public int getGender() {
        int gender = 0;
        if (!mVideoObj.has("gender")) {
            return gender;
        }
        try {
            // Reads the raw value and unboxes it as an Integer, so "gender" must be stored as an
            // Integer; unlike getInt, no Long, Double or numeric string is converted. The same
            // holds for age, province, city, degree, income, from and height.
            gender = (Integer)mVideoObj.get("gender");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gender;
    }
    
    public int getAge() {
        int age = 0;
        if (!mVideoObj.has("age")) {
            return age;
        }
        try {
            age = (Integer)mVideoObj.get("age");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return age;
    }
    
    public String getHeadPhotoUrl() {
        if (mVideoObj.has("headPhotoUrl")) {
            try {
                return mVideoObj.getString("headPhotoUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public int getProvince() {
        int province = 0;
        if (!mVideoObj.has("province")) {
            return province;
        }
        try {
            province = (Integer)mVideoObj.get("province");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return province;
    }
    
    public int getCity() {
        int city = 0;
        if (!mVideoObj.has("city")) {
            return city;
        }
        try {
            city = (Integer)mVideoObj.get("city");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return city;
    }
    
    public int getDegree() {
        int degree = 0;
        if (!mVideoObj.has("degree")) {
            return degree;
        }
        try {
            degree = (Integer)mVideoObj.get("degree");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return degree;
    }
    
    public int getIncome() {
        int income = 0;
        if (!mVideoObj.has("income")) {
            return income;
        }
        
        try {
            income = (Integer)mVideoObj.get("income");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return income;
    }
    
    public int getFrom() {
        // -1 marks a missing key, apart from the values 0 and 1 held by FROM_USER_STATE and
        // FROM_SUBJECT.
        int from = -1;
        if (!mVideoObj.has("from")) {
            return from;
        }
        
        try {
            from = (Integer)mVideoObj.get("from");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return from;
    }
    
    public short getHeight() {
        int height = 0;
        if (!mVideoObj.has("height")) {
            return (short)height;
        }
        try {
            height = (Integer)mVideoObj.get("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The int is narrowed to a short, keeping the low 16 bits: 180 stays 180, while 70000
        // becomes 4464.
        return (short)height;
    }

    public String getVideoId() {
        if (mVideoObj.has("videoId")) {
            try {
                return mVideoObj.getString("videoId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getSourceContentId() {
        if (mVideoObj.has("sourceContentId")) {
            try {
                return mVideoObj.getString("sourceContentId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public long getTime() {
        if (mVideoObj.has("time")) {
            try {
                return mVideoObj.getLong("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public boolean isVip() {
        if (mVideoObj.has("vip")) {
            try {
                return mVideoObj.getBoolean("vip");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads "weibo", whereas the user search result uses "isWeiboBound"; the next two getters
     * likewise read "personalId" and "mobile".
     */
    public boolean isBoundWeibo() {
        if (mVideoObj.has("weibo")) {
            try {
                return mVideoObj.getBoolean("weibo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isPersonalIdVerified() {
        if (mVideoObj.has("personalId")) {
            try {
                return mVideoObj.getBoolean("personalId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isMobileVerified() {
        if (mVideoObj.has("mobile")) {
            try {
                return mVideoObj.getBoolean("mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isZan() {
        if (mVideoObj.has("zan")) {
            try {
                return mVideoObj.getBoolean("zan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes "zan" unconditionally; the count in "zanNumber" is a separate key and is not adjusted
     * here, so a caller changing one must set the other itself.
     */
    public void setZan(boolean isLiked) {
        try {
            mVideoObj.put("zan", isLiked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when "videoId" is already present, so on an object without one this call does
     * nothing; changing the id also changes equals and hashCode, so an entry should not be
     * re-keyed while inside a hash-based collection.
     */
    public void setVideoId(String id) {
        if (mVideoObj.has("videoId")) {
            try {
                mVideoObj.put("videoId", id);
            } catch (JSONException e) {
            }
        }
    }

    public int getZanNumber() {
        if (mVideoObj.has("zanNumber")) {
            try {
                return mVideoObj.getInt("zanNumber");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Unlike setVideoId this always writes, creating "zanNumber" if absent; any JSONException is
     * dropped without a trace.
     */
    public void setZanNumber(int zanNumber) {
        try {
            mVideoObj.put("zanNumber", zanNumber);
        } catch (JSONException e) {
        }
    }

}
