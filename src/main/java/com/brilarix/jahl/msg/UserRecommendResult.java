/*
 * Exposes a recommended user's "livingPictureUrls" string on top of the inherited search-result
 * accessors, returning null when the key is absent or cannot be read.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecommendResult extends UserSearchResult {
    public UserRecommendResult(JSONObject obj) {
        super(obj);
    }
    
    public String getLivingPictureUrls() {
        try {
            if (mUserSearchResultObject.has("livingPictureUrls")) {
                return mUserSearchResultObject.getString("livingPictureUrls");
            }
        } catch (JSONException ex) {
        }
        return null;
    }
}
