/*
 * Wraps a JSONObject describing a subject, reading its fields through typed getters, with setters
 * that write flags and location back into the same object. Identity is subjectId, compared
 * ignoring case and hashed in lower case, with -1 as the hash when it is absent. The "top" key
 * packs two values into 16 bits: a 4-bit flag in the upper bits and a 12-bit reply count in the
 * lower bits. The masks in getTop, setTop, getReplyNumber and setReplyNumber keep the two apart.
 * Other getters check for their key, then return 0, false or null on absence or failure.
 */
package com.brilarix.jahl.msg;

import com.brilarix.jahl.entity.ListBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class SubjectObj extends ListBase
{
    private static final long serialVersionUID = 1L;
    /**
     * Can be replaced through setSubjectObj, which swaps the whole object; equality and every
     * getter read whichever object is current.
     */
    private JSONObject mSubjectObj;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return (true);
        if (!(o instanceof SubjectObj))
            return (false);

        SubjectObj other = (SubjectObj) o;
        // A result without subjectId equals nothing but itself, even another object that also
        // lacks one. Example: "S1" and "s1" are equal.
        return (getSubjectId() != null && getSubjectId().equalsIgnoreCase(other.getSubjectId()));
    }

    @Override
    public int hashCode()
    {
        // Lower-casing matches the case-insensitive equals, so equal objects hash the same; -1 is
        // used when subjectId is absent.
        return (getSubjectId() == null ? -1 : getSubjectId().toLowerCase(Locale.ROOT).hashCode());
    }

    public SubjectObj(JSONObject subjectObj)
    {
        mSubjectObj = subjectObj;
    }

    /**
     * Returns the live object, not a copy, so changes made through it show up in every getter.
     */
    public JSONObject getSubjectObj()
    {
        return (mSubjectObj);
    }

    public void setSubjectObj(JSONObject subjectObj)
    {
        mSubjectObj = subjectObj;
    }

    public String getSubjectId()
    {
        String subjectId = null;
        // equals and hashCode each call this more than once, and every call reads the object
        // again.
        if (mSubjectObj.has("subjectId"))
        {
            try
            {
                subjectId = mSubjectObj.getString("subjectId");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return (subjectId);
    }

    public long getPublisherId()
    {
        // Stays 0 when publisherId is absent or cannot be read as a long.
        long publisherId = 0;
        if (mSubjectObj.has("publisherId"))
        {
            try
            {
                publisherId = mSubjectObj.getLong("publisherId");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (publisherId);
    }

    public byte getGender()
    {
        byte retVal = 0;
        if (mSubjectObj.has("gender"))
        {
            try
            {
                // The int is narrowed to byte, so values above 127 wrap to negative numbers.
                retVal = (byte) mSubjectObj.getInt("gender");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getName()
    {
        String retVal = null;
        if (mSubjectObj.has("name"))
        {
            try
            {
                retVal = mSubjectObj.getString("name");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getPublisherHeadPhotoUrl()
    {
        String retVal = null;
        if (mSubjectObj.has("publisherHeadPhotoUrl"))
        {
            try
            {
                retVal = mSubjectObj.getString("publisherHeadPhotoUrl");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getSubject()
    {
        String subject = null;
        if (mSubjectObj.has("subject"))
        {
            try
            {
                subject = mSubjectObj.getString("subject");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (subject);
    }

    public short getVoiceLength()
    {
        short retVal = 0;
        if (mSubjectObj.has("voiceLength"))
        {
            try
            {
                // Narrowed to short, so a length above 32767 wraps to a negative number.
                retVal = (short) mSubjectObj.getInt("voiceLength");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getContent()
    {
        String retVal = null;
        if (mSubjectObj.has("content"))
        {
            try
            {
                retVal = mSubjectObj.getString("content");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public long getTime()
    {
        long retVal = 0;
        if (mSubjectObj.has("time"))
        {
            try
            {
                retVal = mSubjectObj.getLong("time");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    // The upper 4 bits of "top" hold the top flag
    public short getTop()
    {
        // Without a "top" key, both the flag and the reply count read 0.
        short retVal = 0;
        if (mSubjectObj.has("top"))
        {
            try
            {
                // The value is cast to short, sign-extended back to int and shifted arithmetically
                // by 12. Example: 0x1005 (4101) gives flag 1, while a stored short with its top
                // bit set, such as 0x8003, gives -8, not 8.
                retVal = (short) ((short) mSubjectObj.getInt("top") >> 12);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public void setTop(short top)
    {
        try
        {
            // Starts from 0 when "top" is absent, so the reply count in that case is 0.
            short retVal = 0;
            if (mSubjectObj.has("top"))
            {
                retVal = (short) mSubjectObj.getInt("top");
            }

            // Clears the old flag but keeps the 12-bit reply count. Example: a stored 0x1005 with
            // top 2 gives 0x005 | 0x2000 = 0x2005 (8197).
            retVal = (short) (retVal & 0x0fff);
            // Only the low 4 bits of top survive the shift and the short cast; 16 shifts to
            // 0x10000, whose low 16 bits are 0, so it clears the flag.
            retVal |= (short) (top << 12);
            // The short widens to int on put, so "top" is stored as a number that getTop and
            // getReplyNumber read back with getInt.
            mSubjectObj.put("top", retVal);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // The lower 12 bits of "top" hold the reply count
    public void setReplyNumber(short replyNumber)
    {
        try
        {
            // Mirrors setTop: this keeps the upper 4 flag bits and replaces only the count.
            short retVal = 0;
            if (mSubjectObj.has("top"))
            {
                retVal = (short) mSubjectObj.getInt("top");
            }
            retVal = (short) (retVal & 0xf000);
            // Counts are masked to 12 bits, so the stored range is 0 to 4095 and 4097 would be
            // stored as 1. Example: a stored 0x2005 with 12 gives 0x2000 | 0x00C = 0x200C (8204).
            retVal |= (short) (replyNumber & 0x0fff);
            mSubjectObj.put("top", retVal);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public short getReplyNumber()
    {
        short retVal = 0;
        if (mSubjectObj.has("top"))
        {
            try
            {
                // Masking with 0x0fff drops the flag bits, so the count runs from 0 to 4095;
                // 0x200C reads back as 12.
                retVal = (short) ((short) mSubjectObj.getInt("top") & 0x0fff);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getImageUrl()
    {
        String retVal = null;
        // The media URLs and the video id each return null when absent, so callers must test for
        // null.
        if (mSubjectObj.has("imageUrl"))
        {
            try
            {
                retVal = mSubjectObj.getString("imageUrl");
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
        if (mSubjectObj.has("voiceUrl"))
        {
            try
            {
                retVal = mSubjectObj.getString("voiceUrl");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public String getVideoId()
    {
        String retVal = null;
        if (mSubjectObj.has("videoId"))
        {
            try
            {
                retVal = mSubjectObj.getString("videoId");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public boolean isPersonalIdVerified()
    {
        boolean retVal = false;
        if (mSubjectObj.has("personalIdVerified"))
        {
            try
            {
                retVal = mSubjectObj.getBoolean("personalIdVerified");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public boolean isWeiboBound()
    {
        boolean retVal = false;
        if (mSubjectObj.has("weiboBound"))
        {
            try
            {
                retVal = mSubjectObj.getBoolean("weiboBound");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public boolean isVip()
    {
        boolean retVal = false;
        if (mSubjectObj.has("vip"))
        {
            try
            {
                retVal = mSubjectObj.getBoolean("vip");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public byte getAge()
    {
        byte retVal = 0;
        // Narrowed to byte, so an age of 200 would read back as -56.
        if (mSubjectObj.has("age"))
        {
            try
            {
                retVal = (byte) mSubjectObj.getInt("age");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public byte getBusiness()
    {
        byte retVal = 0;
        if (mSubjectObj.has("business"))
        {
            try
            {
                retVal = (byte) mSubjectObj.getInt("business");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public byte getCurrProvince()
    {
        byte retVal = 0;
        if (mSubjectObj.has("currProvince"))
        {
            try
            {
                retVal = (byte) mSubjectObj.getInt("currProvince");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public void setCurrProvince(byte province)
    {
        try
        {
            // The byte widens to int on put, and getCurrProvince narrows it back, so a round trip
            // returns the same byte.
            mSubjectObj.put("currProvince", province);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public byte getCurrCity()
    {
        byte retVal = 0;
        if (mSubjectObj.has("currCity"))
        {
            try
            {
                retVal = (byte) mSubjectObj.getInt("currCity");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public void setCurrCity(byte city)
    {
        try
        {
            // Like setCurrProvince, the value is widened on put and narrowed again on read.
            mSubjectObj.put("currCity", city);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isMobileVerified()
    {
        boolean retVal = false;
        if (mSubjectObj.has("mobileVerified"))
        {
            try
            {
                retVal = mSubjectObj.getBoolean("mobileVerified");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public short getHeight()
    {
        short retVal = 0;
        if (mSubjectObj.has("height"))
        {
            try
            {
                retVal = (short) mSubjectObj.getInt("height");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public byte getIncome()
    {
        byte retVal = 0;
        if (mSubjectObj.has("income"))
        {
            try
            {
                // Narrowed to byte, like age, business and the location codes, so an income above
                // 127 wraps to a negative number.
                retVal = (byte) mSubjectObj.getInt("income");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public boolean isZan()
    {
        boolean retVal = false;
        if (mSubjectObj.has("zan"))
        {
            try
            {
                // Reads "zan", the key setZan writes; returns false when it is absent or
                // unreadable.
                retVal = mSubjectObj.getBoolean("zan");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }

    public void setZan(boolean zan)
    {
        try
        {
            mSubjectObj.put("zan", zan);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setHi(boolean hi)
    {
        try
        {
            // Adds or overwrites "hi", the same key isHi reads.
            mSubjectObj.put("hi", hi);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isHi()
    {
        boolean retVal = false;
        if (mSubjectObj.has("hi"))
        {
            try
            {
                retVal = mSubjectObj.getBoolean("hi");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return (retVal);
    }
}
