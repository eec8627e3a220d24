/*
 * Adds three additional-info fields to a user search result, all read from
 * mUserSearchResultObject, and defines integer codes for the info type and its content type. A
 * missing key or a read failure returns -1 for either code and null for the content, with no
 * logging.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class HotMemberSearchResult extends UserSearchResult
{
    public static final int ADDITIONA_INFO_TYPE_LABELS = 1;
    public static final int ADDITIONA_INFO_TYPE_SHOW = 2;
    public static final int ADDITIONA_INFO_TYPE_USER_STATE = 3;
    public static final int ADDITIONA_INFO_TYPE_PICTURES = 4;
    public static final int ADDITIONA_INFO_TYPE_SIGNATURE = 5;

    public static final int CONTENT_TYPE_TEXT = 1;
    public static final int CONTENT_TYPE_PICTURE = 2;
    public static final int CONTENT_TYPE_VIDEO = 3;
    public static final int CONTENT_TYPE_AUDIO = 4;

    public HotMemberSearchResult(JSONObject userSearchResultObject)
    {
        super(userSearchResultObject);
    }

    public int getAdditionalInfoType()
    {
        // -1 lies outside both constant sets (1 to 5 and 1 to 4), so callers can tell an absent
        // type from a real one.
        int retVal = -1;

        if (mUserSearchResultObject.has("additionalInfoType"))
        {
            try
            {
                retVal = mUserSearchResultObject.getInt("additionalInfoType");
            } catch (JSONException e)
            {
            }
        }

        return (retVal);
    }

    public int getAdditionalInfoContentType()
    {
        int retVal = -1;

        if (mUserSearchResultObject.has("additionalInfoContentType"))
        {
            try
            {
                retVal = mUserSearchResultObject.getInt("additionalInfoContentType");
            } catch (JSONException e)
            {
            }
        }

        return (retVal);
    }

    public String getAdditionalInfoContent()
    {
        String retVal = null;

        if (mUserSearchResultObject.has("additionalInfoContent"))
        {
            try
            {
                // Returned as a raw string, with no check against the type codes above.
                retVal = mUserSearchResultObject.getString("additionalInfoContent");
            } catch (JSONException e)
            {
            }
        }

        return (retVal);
    }
}
