/*
 * Wraps a JSONObject and reads its fields on demand, with setters for the liked flag and the like
 * count that write back into the same object. Identity is the string "id", compared without regard
 * to case in equals and lower-cased in hashCode. Most getters test for their key and fall back to
 * 0, false or null. The rest read directly and rely on the caught JSONException for the same
 * fallback; some of these print a stack trace and some stay silent.
 */
package com.brilarix.jahl.msg;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ExUserState
{
    private static final long serialVersionUID = 1L;
    private JSONObject mState;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return (true);
        // Anything that is not an ExUserState, including null, is unequal.
        if (!(o instanceof ExUserState))
            return (false);
        ExUserState other = (ExUserState) o;
        try
        {
            // Both sides must have an "id". If either lacks it, getString throws, the exception is
            // printed and the method returns false. Example: ids "Ab12" and "aB12" are equal.
            return (this.mState.getString("id").equalsIgnoreCase(other.mState.getString("id")));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (false);
    }

    @Override
    public int hashCode()
    {
        try
        {
            // Returns 0 when "id" is absent. Lower-cased, as equals ignores case.
            return (mState.getString("id").toLowerCase(Locale.ROOT).hashCode());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (0);
    }

    public ExUserState(JSONObject state)
    {
        mState = state;
    }

    public long getTransId()
    {
        long retVal = 0;

        if (mState.has("transId"))
        {
            try
            {
                // Read failures are ignored without logging, and the result stays 0.
                retVal = mState.getLong("transId");
            } catch (JSONException e)
            {
            }
        }

        return (retVal);
    }

    public String getId()
    {
        // Returns null when "id" is absent; equals and hashCode read the key directly instead of
        // going through here.
        String retVal = null;
        if (mState.has("id"))
        {
            try
            {
                retVal = mState.getString("id");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public CharSequence getUsername()
    {
        // Declared as CharSequence, but the value is always a String or null.
        String retVal = null;
        if (mState.has("username"))
        {
            try
            {
                retVal = mState.getString("username");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public long getUserId()
    {
        long retVal = 0;
        if (mState.has("userId"))
        {
            try
            {
                retVal = mState.getLong("userId");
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
        if (mState.has("headPhotoUrl"))
        {
            try
            {
                retVal = mState.getString("headPhotoUrl");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public int getLikesNumber()
    {
        int retVal = 0;
        // Reads and writes both use the key "likersNumber", so the value passed to setLikesNumber
        // is what this returns next.
        if (mState.has("likersNumber"))
        {
            try
            {
                retVal = mState.getInt("likersNumber");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public long getPublishTime()
    {
        long retVal = 0;
        if (mState.has("time"))
        {
            try
            {
                retVal = mState.getLong("time");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public int getAge()
    {
        int retVal = 0;
        if (mState.has("age"))
        {
            try
            {
                retVal = mState.getInt("age");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String[] getPicUrls()
    {
        String[] retVal = null;
        if (mState.has("pictureUrls"))
        {
            String urls = null;
            try
            {
                // The value is one comma-separated string. Example: "a.jpg,b.jpg," splits into two
                // entries, because split drops trailing empty strings, while an empty string
                // yields one empty entry.
                urls = mState.getString("pictureUrls");
                if (urls != null)
                    retVal = urls.split(",");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (retVal);
    }

    public String getVoiceUrl()
    {
        String retVal = null;
        if (mState.has("voiceUrl"))
        {
            try
            {
                retVal = mState.getString("voiceUrl");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getContent()
    {
        String content = null;
        if (mState.has("text"))
        {
            try
            {
                content = mState.getString("text");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (content);
    }

    public boolean isLiked()
    {
        boolean mutual = false;
        try
        {
            // Reads the "mutual" key that setLiked writes. There is no presence check, so an
            // absent key falls to the catch and gives false.
            mutual = mState.getBoolean("mutual");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (mutual);
    }

    public void setLiked(boolean liked)
    {
        try
        {
            mState.put("mutual", liked);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public byte getVoiceLen()
    {
        byte retVal = 0;
        try
        {
            // There is no presence check, so a missing key silently leaves 0. The cast keeps the
            // low 8 bits, so 200 comes back as -56.
            retVal = (byte) mState.getInt("voiceLength");
        } catch (JSONException e)
        {
        }

        return (retVal);
    }

    public void setLikesNumber(int likersNumber)
    {
        try
        {
            // Stores under the same key that getLikesNumber reads; failures are ignored without
            // logging.
            mState.put("likersNumber", likersNumber);
        } catch (JSONException e)
        {
        }
    }

    public int getProvince()
    {
        try
        {
            // The int is narrowed to byte and then widened back to the int return type, so the
            // result stays within -128 to 127; for example, 130 reads as -126.
            return ((byte) mState.getInt("province"));
        } catch (JSONException e)
        {
        }
        return (0);
    }

    public String getVideoId()
    {
        String retVal = null;
        if (mState.has("videoId"))
        {
            // Silent on failure, like getTransId, and returns null when the key is absent.
            try
            {
                retVal = mState.getString("videoId");
            } catch (JSONException e)
            {
            }
        }

        return (retVal);
    }

    public short getHeight()
    {
        short retVal = 0;
        // Reads the key "heightcm", not "height", and narrows the value to short.
        if (mState.has("heightcm"))
        {
            try
            {
                retVal = (short) mState.getInt("heightcm");
            } catch (JSONException e)
            {
            }
        }
        return (retVal);
    }

    public int getIncome()
    {
        int retVal = 0;
        if (mState.has("income"))
        {
            try
            {
                retVal = mState.getInt("income");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public boolean isVip()
    {
        boolean vip = false;
        try
        {
            // Like the other flag getters below, this has no presence check, so an absent key
            // prints a stack trace and yields false.
            vip = mState.getBoolean("vip");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return (vip);
    }

    public boolean isMobileVerified()
    {
        boolean mobileVerified = false;
        try
        {
            mobileVerified = mState.getBoolean("mobileVerified");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (mobileVerified);
    }

    public boolean isPersonIdVerified()
    {
        boolean personalIdVerified = false;
        try
        {
            personalIdVerified = mState.getBoolean("personalIdVerified");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (personalIdVerified);
    }

    public boolean isWeibo()
    {
        boolean weibo = false;
        try
        {
            weibo = mState.getBoolean("weibo");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return (weibo);
    }

}
