/*
 * Wraps one user search result held as a JSONObject and exposes its fields through typed getters,
 * with a few setters that write back into the same object. Each getter checks that its key is
 * present before reading it. A missing key yields 0, false or null, and so does a read failure,
 * which also prints a stack trace. Equality and hashing rest solely on userId, so results for the
 * same user collapse into one entry in hash-based collections.
 */
package com.brilarix.jahl.msg;

import com.brilarix.jahl.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicalUserSearchResult extends ListBase
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds the caller's object by reference, not a copy, so the setters below change what the
     * caller sees; subclasses read it directly.
     */
    protected JSONObject mUserSearchResultObject;

    public BasicalUserSearchResult(JSONObject userSearchResultObject)
    {
        mUserSearchResultObject = userSearchResultObject;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        BasicalUserSearchResult other = (BasicalUserSearchResult) o;
        // Only userId is compared. Two results that both lack userId each read 0 and therefore
        // compare equal.
        return this.getUserId() == other.getUserId();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same userId that equals compares, which keeps the two consistent; a missing
        // userId hashes as Long 0, which is 0.
        return (Long.valueOf(getUserId()).hashCode());
    }

    public String getUsername()
    {
        String retVal = null;

        if (mUserSearchResultObject.has("username"))
        {
            try
            {
                retVal = mUserSearchResultObject.getString("username");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (retVal);
    }

    public long getUserId()
    {
        // Stays 0 when the key is absent or cannot be read as a long, so callers cannot tell a
        // real 0 from a missing id.
        long retVal = 0;

        if (mUserSearchResultObject.has("userId"))
        {
            try
            {
                retVal = mUserSearchResultObject.getLong("userId");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (retVal);
    }

    public String getHeadPhotoUrl()
    {
        String retVal = null;

        if (mUserSearchResultObject.has("url"))
        {
            try
            {
                retVal = mUserSearchResultObject.getString("url");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (retVal);
    }

    public int getAge()
    {
        // Age, income and height each default to 0, so a stored 0 and an absent key look the same
        // to callers.
        int retVal = 0;
        if (mUserSearchResultObject.has("age"))
        {
            try
            {
                retVal = mUserSearchResultObject.getInt("age");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public int getIncome()
    {
        int retVal = 0;
        if (mUserSearchResultObject.has("income"))
        {
            try
            {
                retVal = mUserSearchResultObject.getInt("income");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public int getHeight()
    {
        int retVal = 0;
        if (mUserSearchResultObject.has("height"))
        {
            try
            {
                retVal = mUserSearchResultObject.getInt("height");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public int getCurrProvince()
    {
        if (!mUserSearchResultObject.has("currProvince"))
            return (0);
        int province = 0;
        try
        {
            // Unlike the other getters, this casts the raw value to Integer instead of calling
            // getInt, so no numeric conversion takes place; an absent key has already returned 0
            // above.
            province = (Integer) mUserSearchResultObject.get("currProvince");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (province);
    }

    public int getCurrCity()
    {
        if (!mUserSearchResultObject.has("currCity"))
            return (0);
        int city = 0;
        try
        {
            city = (Integer) mUserSearchResultObject.get("currCity");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (city);
    }

    public void setCurrProvince(byte province)
    {
        try
        {
            // The byte widens to int, so the value is stored as a plain number that
            // getCurrProvince reads back through its Integer cast.
            mUserSearchResultObject.put("currProvince", province);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setCurrCity(byte city)
    {
        try
        {
            mUserSearchResultObject.put("currCity", city);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isOnline()
    {
        boolean retVal = false;
        if (mUserSearchResultObject.has("online"))
        {
            try
            {
                retVal = mUserSearchResultObject.getBoolean("online");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }
}
