/*
 * Wraps the inherited mUserSearchResultObject and turns its JSON keys into typed getters and
 * setters for flags, labels and counts. Each getter checks has() first and falls back to false, 0
 * or null when the key is missing or the value fails to convert, so callers never see a
 * JSONException. Setters write back into that same object, so a later getter on this instance, or
 * any other holder of that JSONObject, reads the new value.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResult extends BasicalUserSearchResult {

    public UserSearchResult(JSONObject obj) {
        super(obj);
    }

    /**
     * Failures here are swallowed silently, while the int, byte and long getters print a stack
     * trace; a "vip" value that getBoolean cannot read, such as a number, yields false just like a
     * missing key.
     */
    public boolean isVip() {
        try {
            if (mUserSearchResultObject.has("vip")) {
                return mUserSearchResultObject.getBoolean("vip");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    /**
     * put replaces any earlier value under "vip", and isVip reads it back from the same object.
     */
    public void setVip(boolean isVip) {
        try {
            mUserSearchResultObject.put("vip", isVip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMobileVerified() {
        try {
            if (mUserSearchResultObject.has("mobileVerified")) {
                return mUserSearchResultObject.getBoolean("mobileVerified");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    public void setMobileVerified(boolean isVerified) {
        try {
            mUserSearchResultObject.put("mobileVerified", isVerified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The has() check sits outside the try, so only a present but non-integer value reaches the
     * catch and prints a trace before 0 is returned.
     */
    public int getDegree() {
        if (mUserSearchResultObject.has("degree")) {
            try {
                return mUserSearchResultObject.getInt("degree");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Narrows the stored number to a byte; a missing key leaves 0.
     */
    public byte getBusiness() {
        byte business = 0;
        if (!mUserSearchResultObject.has("business")) {
            return business;
        }
        try {
            // The cast keeps only the low eight bits: a stored 300 becomes 44, and 200 becomes
            // -56.
            business = (byte) mUserSearchResultObject.getInt("business");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return business;
    }

    public boolean isPersonalIdVerified() {
        try {
            if (mUserSearchResultObject.has("isPersonalIdVerified")) {
                return mUserSearchResultObject.getBoolean("isPersonalIdVerified");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    public boolean isWeiboBound() {
        try {
            if (mUserSearchResultObject.has("isWeiboBound")) {
                return mUserSearchResultObject.getBoolean("isWeiboBound");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    /**
     * Returned as the raw string, unlike systemLabelBit, which is read as a long; null means the
     * key is absent or unreadable.
     */
    public String getCustomLabelBit() {
        try {
            if (mUserSearchResultObject.has("customLabelBit")) {
                return mUserSearchResultObject.getString("customLabelBit");
            }
        } catch (JSONException ex) {
        }
        return null;
    }

    /**
     * Returns 0 both when the key is missing and when it cannot be read as a long, so 0 does not
     * tell the two cases apart.
     */
    public long getSystemLabelBit() {
        try {
            if (mUserSearchResultObject.has("systemLabelBit")) {
                return mUserSearchResultObject.getLong("systemLabelBit");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public boolean isHaveSayHi() {
        try {
            if (mUserSearchResultObject.has("isHaveSayHi")) {
                return mUserSearchResultObject.getBoolean("isHaveSayHi");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    /**
     * Pairs with isHaveSayHi on the same key, as the follow and favorite setters below pair with
     * their getters, so a local change shows up without rebuilding the object.
     */
    public void setHaveSayHi(boolean isHaveSayHi) {
        try {
            mUserSearchResultObject.put("isHaveSayHi", isHaveSayHi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMyFollow() {
        try {
            if (mUserSearchResultObject.has("isMyFollow")) {
                return mUserSearchResultObject.getBoolean("isMyFollow");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    public void setMyFollow(boolean isMyFollow) {
        try {
            mUserSearchResultObject.put("isMyFollow", isMyFollow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMyFavorite() {
        try {
            if (mUserSearchResultObject.has("isMyFavorite")) {
                return mUserSearchResultObject.getBoolean("isMyFavorite");
            }
        } catch (JSONException ex) {
        }
        return false;
    }

    public void setMyFavorite(boolean isMyFavorite) {
        try {
            mUserSearchResultObject.put("isMyFavorite", isMyFavorite);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
