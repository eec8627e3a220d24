/*
 * Extends the basic search result with a mutual flag and a time, both read from the same wrapped
 * JSONObject the parent holds; equality by userId comes from the parent.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteUserSearchResult extends BasicalUserSearchResult
{
    public FavoriteUserSearchResult(JSONObject userSearchResultObject)
    {
        super(userSearchResultObject);
    }

    public boolean isMutual()
    {
        boolean retVal = false;
        if (mUserSearchResultObject.has("mutual"))
        {
            try
            {
                retVal = mUserSearchResultObject.getBoolean("mutual");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public void setMutual(boolean mutual)
    {
        try
        {
            // Writes into the shared object, so isMutual and anyone holding the same JSONObject
            // see the new value at once.
            mUserSearchResultObject.put("mutual", mutual);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public long getTime()
    {
        long retVal = 0;
        if (mUserSearchResultObject.has("time"))
        {
            try
            {
                retVal = mUserSearchResultObject.getLong("time");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }
}
