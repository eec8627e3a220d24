/*
 * Static date helpers: a relative age label, fixed-pattern formatting and parsing in the default
 * time zone, conversion between epoch milliseconds and yyyyMMddHHmmss numbers, the bounds of
 * yesterday, and string arrays for day and year pickers. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between calls. timeIsReadable tells the two numeric
 * time forms apart, letting the conversion methods pass a value already in the target form through
 * unchanged.
 */
package com.brilarix.jahl.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
	/**
	 * 日期,时间格式化0
	 */
	public static String formatDateTime0(long milliseconds) {
		String ret = null;
		final long now = (new Date()).getTime();
		// The absolute gap is used, so future times get the same labels as past ones.
		long preMill = Math.abs(now - milliseconds);
		long days, hours, minutes, seconds;
		days = (preMill / (1000 * 60 * 60 * 24));
		// Each unit is the remainder after the larger ones: a gap of 2 h 5 min gives days 0, hours
		// 2, minutes 5, and so the hours label with 2.
		hours = (preMill / (1000 * 60 * 60) - (days * 24));
		minutes = (preMill / (1000 * 60)) - (days * 24 * 60) - (hours * 60);
		seconds = (preMill / (1000)) - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);
		// Under a minute gives the first label, under an hour the minutes label, under a day the
		// hours label only on the same day of month; every other case returns null.
		if (days == 0) {
			if (hours == 0) {
				if (minutes == 0) {
					// 秒
					ret = "刚刚";
				} else {
					// 分
					ret = minutes + "分钟前";
				}
			} else {
				int day_now = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(milliseconds);
				int day_then = c.get(Calendar.DAY_OF_MONTH);
				// Only day of month is compared: 23:30 seen at 01:00 next day is 1 hour old but on
				// a different day, so null is returned.
				if (day_now == day_then) {

					// 时
					ret = hours + "小时前";
				}
			}
		}
		return ret;
	}
	
	/**
	 * 显示日期(年月日)
	 */
	public static String formatDateTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		// DateFormat.format accepts a Number and treats it as epoch milliseconds.
		return format.format(time);
	}
	
	/**
	 * 显示日期和时间(月日 时分)
	 */
	public static String formatDateTime2(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm");
		return format.format(time);
	}
	
	/**
	 * 显示日期和时间(月日 时分)
	 */
	public static String formatDateTime3(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		return format.format(time);
	}
	
	/**
	 * 显示日期(年月日)
	 */
	public static String formatDateTime4(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		return format.format(time);
	}
	
	/**
	 * 解析yyyy-MM-dd格式的日期为毫秒
	 */
	public static long getdaytime(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dt2 = null;
		try {
			// Parses to local midnight of the given date.
			dt2 = sdf.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dt2.getTime();
	}
	
	/**
	 * 是否是可读时间格式(yyyyMMddHHmmss)
	 */
	private static boolean timeIsReadable(long time){
		// Dividing by 10^10 leaves the year part. For example, 20140305120000 gives 2014; a time in
		// milliseconds gives less than 2013.
		int year = (int) (time/10000000000L);
		return year >= 2013;
	}
	
	/**
	 * 获取现在的时间
	 */
	public static long now(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
        // Gives the current local time as a 14-digit number laid out as yyyyMMddHHmmss.
        String date=sdf.format(Calendar.getInstance().getTimeInMillis());
        return Long.valueOf(date);
	}
	
	/**
	 * 毫秒转换为可读时间(yyyyMMddHHmmss)
	 */
	public static long mills2ReadableTime(long mills){
		// Values below the readable threshold are treated as milliseconds and formatted; readable
		// values come back unchanged.
		if(!timeIsReadable(mills)){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	        String date=sdf.format(mills);
	        return Long.valueOf(date);
		}
		return mills;
	}
	
	/**
	 * 转换为时间戳
	 */
	public static long readableTimeToMills(long readableTime){
		// Readable values are parsed back to milliseconds, with 0 on a parse error; anything else
		// is taken as milliseconds already.
		if(timeIsReadable(readableTime)){
	        try
	        {
	            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	            Date date = sdf.parse(String.valueOf(readableTime));
	            return date.getTime();
	        }
	        catch(ParseException pe){
	            return 0l;
	        }
		}
		return readableTime;
	}
	
	/**
	 * 昨天开始时间
	 */
	public static long getLastDayStart(){
		Calendar now = Calendar.getInstance();
		// Steps back one day first, then moves to 00:00:00 of that day.
		now.add(Calendar.DAY_OF_MONTH, -1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		return now.getTimeInMillis();
	}
	
	/**
	 * 昨天结束时间
	 */
	public static long getLastDayEnd(){
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY,0);
		now.set(Calendar.MINUTE,0);
		now.set(Calendar.SECOND,0);
		// One millisecond before today's 00:00:00, the end of the day getLastDayStart begins.
		return now.getTimeInMillis()-1;
	}

	/**
	 * 根据月、年份获取每个月有多少天
	 */
	public static String[] byMonthAndYearForDays(int year,int month){
		int days = 0;
	    switch (month) {
	    case 2:
	    	int remainder4=year%4;
			int remainder100=year%100;
			int remainder400=year%400;
			// Gregorian leap rule: 2000 is divisible by 400 and gets 29, while 1900 is divisible
			// by 100 but not 400 and gets 28.
			if((remainder4==0&&remainder100!=0)||remainder400==0){
				days=29;
			}else{
				days=28;
			}
	    	break;
	    case 4:
        case 6:
        case 9:
        case 11:
            days=30;
            break;
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
        	days=31;
            break;
        default:
        	// A month outside 1 to 12 leaves days at 0, so an empty array is returned.
        	break;
	    }
	    
	    String[] dayStr = new String[days];
	    for (int i = 0; i < dayStr.length; i++) {
	    	// Labels run from "1" up to the day count.
	    	dayStr[i] = (i + 1)+"";
		}
	    return dayStr;
	}
	
    public static String getStringDateShort() {  
        Date currentTime = new Date();  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
        String dateString = formatter.format(currentTime);  
        return dateString;  
    }
    
    /**
	 *    默认有5年时间
	 *    first：从今年往前推2年
	 *    second：从今年往后推2年
	 */
    public static String[] getYear(String year) {
		String[] years = new String[5];
		int x = 0;
		for (int i = 0; i < years.length; i++) {
			// Indexes 0 to 2 take year, year-1, year-2, leaving x at 2; indexes 3 and 4 then take
			// year+1 and year+2.
			if (i <= 2) {
				years[i] = Integer.parseInt(year) - i + "";
				x = i;
			} else {
				years[i] = Integer.parseInt(year) + i - x + "";
			}
		}
		// Sorting is by string, which matches numeric order while all five years have the same
		// digit count: "2015" gives 2013 to 2017.
		Arrays.sort(years);
		return years;
	}
}
