/*
 * Wraps a JSONObject and reads six fields from it: the head photo URL and username sit at the top
 * level, while time, forward count, content and userId come from a nested "op" object. No getter
 * checks for its key first. A missing key or a missing "op" object throws a JSONException, which
 * is caught and printed, leaving null or 0.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class DynFashion
{
    private static final long serialVersionUID = 1L;
    private JSONObject mFashion;

    public String getHeadPhotoUrl()
    {
        String url = null;
        try
        {
            url = mFashion.getString("headPhotoUrl");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (url);
    }

    public DynFashion(JSONObject fashion)
    {
        this.mFashion = fashion;
    }

    public String getUsername()
    {
        String username = null;
        try
        {
            username = this.mFashion.getString("username");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (username);
    }

    public long getTime()
    {
        long time = 0;
        try
        {
            // Each call fetches "op" again and nothing is cached, so changes to the wrapped object
            // show up on the next call.
            time = mFashion.getJSONObject("op").getLong("time");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (time);
    }

    public int getForward()
    {
        int forwardNumber = 0;
        try
        {
            forwardNumber = mFashion.getJSONObject("op").getInt("forwardNumber");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (forwardNumber);
    }

    public String getContent()
    {
        String content = null;
        try
        {
            content = mFashion.getJSONObject("op").getString("content");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (content);
    }

    public long getUserId()
    {
        long userId = 0L;
        try
        {
            userId = mFashion.getJSONObject("op").getLong("userId");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (userId);
    }
}
