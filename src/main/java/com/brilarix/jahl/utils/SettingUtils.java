/*
 * Keeps the app's persistent settings and user state as key/value pairs in the SharedPreferences
 * that JApplication.mApp supplies. Callers normally go through the instance cached by getInstance.
 * Each save method opens an editor, puts one or two values under a fixed key and calls commit,
 * which writes synchronously, so the value is stored by the time the call returns. Each getter
 * supplies its own default for a missing key: null, 0, -1, an empty string, "0", true or false,
 * depending on the setting. The last reported location is kept as two ints scaled by one million.
 */
package com.brilarix.jahl.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.baidu.location.BDLocation;
import com.brilarix.jahl.JApplication;

public class SettingUtils 
{
	/**
	 * The preference store behind every getter and setter. It is fetched once in the constructor,
	 * so JApplication.mApp must already be set before the first instance is built.
	 */
	private SharedPreferences settings;
	/**
	 * Instance cached by getInstance, created on its first call.
	 */
	private static SettingUtils mSettingsUtls;
	
	/**
	 * The constructor is public, so instances besides the cached one can also be created.
	 */
	public SettingUtils(){
		settings = JApplication.mApp.getSharedPreferences();
	}
	
	/**
	 * The first call builds the instance. Every later call returns that same object.
	 */
	public static SettingUtils getInstance(){
		if(mSettingsUtls == null){
		    mSettingsUtls = new SettingUtils();
		}
		return mSettingsUtls;
	}
	
	public String getMobile()
	{
		// Returns null when no mobile number has been saved.
		return settings.getString("mobile", null);
	}

	public void saveMobile(String mobile)
	{
		final Editor editor = settings.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	public String getMyHeaderUrl()
	{
		return settings.getString("myHeadUrl", null);
	}

	public void saveMyHeaderUrl(String headphotoUrl)
	{
		// A null or empty URL is ignored, so the previously saved URL stays in place.
		if(headphotoUrl != null && headphotoUrl.length() > 0)
		{
			final Editor editor = settings.edit();
			editor.putString("myHeadUrl", headphotoUrl);
			editor.commit();
		}
	}

	public String getPassword()
	{
		// Unlike most string getters here, this returns an empty string rather than null when
		// nothing is stored.
		return settings.getString("password", "");
	}

	public void savePassword(String encryptPwd)
	{
		// A null or empty value is ignored and leaves the old one stored. Only deletePassword
		// removes the key.
		if(encryptPwd != null && encryptPwd.length() > 0)
		{
			final Editor editor = settings.edit();
			editor.putString("password", encryptPwd);
			editor.commit();
		}
	}
	
	public void deletePassword(){
		final Editor editor = settings.edit();
		editor.remove("password");
		editor.commit();
	}

	public long getLastLocationReportTime()
	{
		// Returns 0 when no report time has been saved.
		return settings.getLong("last_report_time", 0);
	}
	
	public void saveLastLocationReportTime(long time)
	{
		final Editor editor = settings.edit();
		editor.putLong("last_report_time", time);
		editor.commit();
	}
	
	public BDLocation getLastReportLocation()
	{
		// Coordinates come back as ints in millionths, so a stored 39915000 becomes 39.915 after
		// the division below.
		int lat = settings.getInt("last_report_loc_lat", 0);
		int lon = settings.getInt("last_report_loc_lon", 0);
		BDLocation loc = null;
		// A missing key reads as 0, so the method returns null unless both values are non-zero. A
		// saved point with latitude or longitude exactly 0 also reads back as null.
		if(lat!=0 && lon !=0){
			loc = new BDLocation();
			loc.setLatitude((double)lat/1e6);
			loc.setLongitude((double)lon/1e6);
		}
		return loc;
	}
	
	public void saveLastReportLocation(BDLocation loc)
	{
		final Editor editor = settings.edit();
		// Scaling by 1e6 and casting truncates toward zero, so 39.9150009 is stored as 39915000
		// and any precision below a millionth of a degree is dropped. The range of ±180 degrees
		// fits well within an int. loc must not be null.
		editor.putInt("last_report_loc_lat", (int)(loc.getLatitude() * 1e6));
		editor.putInt("last_report_loc_lon", (int)(loc.getLongitude() * 1e6));
		editor.commit();
	}
	
	public void clearLastReportLocation()
	{
		final Editor editor = settings.edit();
		// Removing both keys makes getLastReportLocation return null until a new location is
		// saved.
		editor.remove("last_report_loc_lat");
		editor.remove("last_report_loc_lon");
		editor.commit();
	}

	public String getDeviceId()
	{
		return settings.getString("device_uuid", null);
	}
	
	public void saveDeviceId(String uuid)
	{
		final Editor editor = settings.edit();
		editor.putString("device_uuid", uuid);
		editor.commit();
	}
	
	public String getPushAppId()
	{
		return settings.getString("push_appId", null);
	}
	
	public String getPushUserId()
	{
		return settings.getString("push_userId", null);
	}
	
	public long getPushChannelId()
	{
		// Returns 0 when no channel id has been saved.
		return settings.getLong("push_channelId", 0);
	}

	public long getPushBindingDate()
	{
		return settings.getLong("push_binding_date", 0);
	}
	
	public void savePushAppId(String pushAppId)
	{
		final Editor editor = settings.edit();
		editor.putString("push_appId", pushAppId);
		editor.commit();
	}
	
	public void savePushUserId(String pushuserId)
	{
		final Editor editor = settings.edit();
		editor.putString("push_userId", pushuserId);
		editor.commit();
	}
	
	public void savePushChannelId(long channelId)
	{
		final Editor editor = settings.edit();
		editor.putLong("push_channelId", channelId);
		editor.commit();
	}
	
	public void savePushBindingDate(long date)
	{
		final Editor editor = settings.edit();
		editor.putLong("push_binding_date", date);
		editor.commit();
	}
	
	public void savePushCurrUser(Long currUserId)
	{
		final Editor editor = settings.edit();
		// putLong takes a primitive long, so the Long argument is unboxed here and a null argument
		// throws NullPointerException.
		editor.putLong("push_curr_userId", currUserId);
		editor.commit();
	}
	
	public long getPushCurrUser()
	{
		return settings.getLong("push_curr_userId", 0);
	}
	
	/**
	 * Synchronized on the instance, so two concurrent calls through the same object write one
	 * after the other. The time is stored as a decimal string, for example 1500 becomes "1500".
	 */
	public synchronized void saveCacheResponseDate(long time)
	{
		final Editor editor = settings.edit();
		editor.putString("cache_response_date", ""+time);
		editor.commit();
	}
	
	public String getCacheResponseDate()
	{
		// Returns the stored string, not a number, and "0" when nothing is stored, which matches
		// the string form that saveCacheResponseDate writes.
		return settings.getString("cache_response_date", "0");
	}

	public void saveCacheResponseOwner(Long userId)
	{
		final Editor editor = settings.edit();
		// The Long argument is unboxed for putLong, so null throws NullPointerException.
		editor.putLong("cache_response_owner", userId);
		editor.commit();
	}
	
	public long getCacheResponseOwner()
	{
		return settings.getLong("cache_response_owner", 0);
	}
	
	public int getVoiceSetting(){
		// Defaults to 1, not 0, when no voice mode has been saved.
		return settings.getInt("voice_setting", 1);
	}
	
	public void saveVoiceSetting(int mode){
		final Editor editor = settings.edit();
		editor.putInt("voice_setting", mode);
		editor.commit();
	}
	
	public boolean isFirstIn() { 
		// Reads true until setNotFirstIn has been called once.
		return settings.getBoolean("isFirstIn", true);
	}
	
	public void setNotFirstIn(){
		final Editor editor = settings.edit();
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}
	
	public boolean isCalledByMe(){
		// Defaults to true when the flag has never been written.
		return settings.getBoolean("selfCalled", true);
	}
	
	public void setCalledByMe(boolean byme){
		final Editor editor = settings.edit();
		editor.putBoolean("selfCalled", byme);
		editor.commit();
	}
	
	public int getMyGender(){
		// Returns 0 when no gender has been saved.
		return settings.getInt("myGender", 0);
	}
	
	public void saveMyGender(int gender){
		final Editor editor = settings.edit();
		editor.putInt("myGender", gender);
		editor.commit();
	}
	
	public void saveMyUserId(long userId){
		final Editor editor = settings.edit();
		editor.putLong("myUserId", userId);
		editor.commit();
	}
	
	public long getMyUserId(){
		// Returns 0 when no user id has been saved.
		return settings.getLong("myUserId", 0);
	}
	
	public void saveLastUserId(long userId){
		final Editor editor = settings.edit();
		editor.putLong("lastUserId", userId);
		editor.commit();
	}
	
	public long getLastUserId(){
		return settings.getLong("lastUserId", 0);
	}
		
	public void saveMyCurrProvince(int currProvinceId){
		final Editor editor = settings.edit();
		editor.putInt("myCurrProvince", currProvinceId);
		editor.commit();
	}

	public void saveMyCurrCity(int currCityId){
		final Editor editor = settings.edit();
		editor.putInt("myCurrCity", currCityId);
		editor.commit();
	}
	
	public byte getCurrProvince(){
		// The value is stored as an int but cast to byte, which keeps only the low 8 bits, so ids
		// above 127 wrap, for example 200 reads back as -56.
		return (byte) settings.getInt("myCurrProvince", 0);
	}
	
	public byte getCurrCity(){
		// The same byte cast applies here as in getCurrProvince: only the low 8 bits of the stored
		// int survive.
		return (byte) settings.getInt("myCurrCity", 0);
	}
	
	public int getHeadPhotoPass(){
		return settings.getInt("HeadPhotoStatus", 0);
	}
	
	public void saveHeadPhotoPass(int staus){
		final Editor editor = settings.edit();
		editor.putInt("HeadPhotoStatus", staus);
		editor.commit();
	}
	
	public void saveMyPersonalId(String personalId){
		final Editor editor = settings.edit();
		editor.putString("myPersonalId", personalId);
		editor.commit();
	}
	
	public String getMyPersonalId(){
		return settings.getString("myPersonalId", null);
	}
	
	public void saveMyAuthToken(String authToken){
		final Editor editor = settings.edit();
		editor.putString("myAuthToken", authToken);
		editor.commit();
	}
	
	public String getMyAuthToken(){
		// Returns null when no token has been stored.
		return settings.getString("myAuthToken", null);
	}
	
	public void saveMyVip(boolean isVip){
		final Editor edit = settings.edit();
		edit.putBoolean("IamVip", isVip);
		edit.commit();
	}
	
	public boolean imVip(){
		// Defaults to false when the flag has never been saved.
		return settings.getBoolean("IamVip", false);
	}
	
	public boolean isRememberPwd(){
		return settings.getBoolean("remember_pwd", false);
	}
	
	public void setRememberPwd(boolean remember){
		final Editor editor = settings.edit();
		editor.putBoolean("remember_pwd", remember);
		editor.commit();
	}
	
	public void saveMyUsename(String username){
		final Editor edit = settings.edit();
		edit.putString("username", username);
		edit.commit();
	}
	
	public String getMyUsename(){
		return settings.getString("username", null);
	}
	
	public void saveMyAge(int age){
		final Editor edit = settings.edit();
		edit.putInt("age", age);
		edit.commit();
	}
	
	public int getMyAge(){
		return settings.getInt("age", 0);
	}
	
	public int getMyOnlineStatus(){
		return settings.getInt("OnlineStatus", 0);
	}
	
	public void saveMyOnlineStatus(int status ){
		final Editor edit = settings.edit();
		edit.putInt("OnlineStatus", status);
		edit.commit();
	}
	
	public void saveTryLuckyTime(long time)
	{
		final Editor edit = settings.edit();
		edit.putLong("TryLuckyTime", time);
		edit.commit();
	}
	
	public long getTryLuckyTime()
	{
		// Returns 0 when no time has been saved.
		return settings.getLong("TryLuckyTime", 0);
	}
	
	public void saveShown1000(boolean shown){
		final Editor edit = settings.edit();
		edit.putBoolean("hadShown1000", shown);
		edit.commit();
	}
	public boolean hadShown1000(){
		return settings.getBoolean("hadShown1000", false);
	}
	
	public boolean hadShown800(){
		return settings.getBoolean("hadShown800", false);
	}
	
	public void saveShown800(boolean shown){
		final Editor edit = settings.edit();
		edit.putBoolean("hadShown800", shown);
		edit.commit();
	}
	
	public void saveMobileVerified(boolean verified)
	{
		final Editor edit = settings.edit();
		edit.putBoolean("MobileVerified", verified);
		edit.commit();
	}
	
	public boolean isMobileVerified(){
		return settings.getBoolean("MobileVerified", false);
	}
	
	public long getLastMessageSince(){
		// Returns 0 when nothing has been saved.
		return settings.getLong("lastMessageSince", 0);
	}
	
	public void saveLastMessageSince(long since){
		final Editor edit = settings.edit();
		edit.putLong("lastMessageSince", since);
		edit.commit();
	}
	
	public void saveMatchCompleteIndex(int index){
		final Editor edit = settings.edit();
		edit.putInt("MatchCompleteIndex", index);
		edit.commit();
	}
	
	public int getMatchCompleteIndex(){
		// Defaults to -1 so that "never saved" differs from a saved index of 0.
		return settings.getInt("MatchCompleteIndex", -1);
	}
	
	public int getMatchDateId(){
		// Uses -1 as the default for the same reason as getMatchCompleteIndex.
		return settings.getInt("MatchDateId", -1);
	}
	
	public void saveMatchDateId(int todayId){
		final Editor edit = settings.edit();
		edit.putInt("MatchDateId", todayId);
		edit.commit();
	}
	
	public long getLastQunHiTime(){
		// Returns 0 when no time has been saved.
		return settings.getLong("LastQunHiTime",  0);
	}
	
	public void saveLastQunHiTime(long timeInMillis)
	{
		final Editor edit = settings.edit();
		edit.putLong("LastQunHiTime", timeInMillis);
		edit.commit();
	}
	
	public void saveIncomingMatcher(boolean incoming){
		final Editor edit = settings.edit();
		edit.putBoolean("incomingMatcher", incoming);
		edit.commit();
	}
	
	public boolean hasIncomingMatcher(){
		return settings.getBoolean("incomingMatcher", false);
	}
	
	public void savePromptMatchInfoRate(boolean prompted){
		final Editor edit = settings.edit();
		edit.putBoolean("promptMatchInfoRate", prompted);
		edit.commit();
	}
	
	public boolean hadPromptMatchInfoRate(){
		return settings.getBoolean("promptMatchInfoRate", false);
	}
	
	public boolean shownMatchingGuide(){
		// Reads false until setMatchingGuide(true) has been called.
		return settings.getBoolean("shownMatchingGuide", false);
	}
	
	public void setMatchingGuide(boolean shown){
		final Editor edit = settings.edit();
		edit.putBoolean("shownMatchingGuide", shown);
		edit.commit();
	}
	
	public boolean getQuanGuide(){
		return settings.getBoolean("shownQuanGuide", false);
	}
	
	public void setQuanGuide(boolean shown){
		final Editor edit = settings.edit();
		edit.putBoolean("shownQuanGuide", shown);
		edit.commit();
	}
	
	public void setVideoGuide(boolean shown){
		final Editor edit = settings.edit();
		edit.putBoolean("shownVideoGuide", shown);
		edit.commit();
	}
	
	public boolean shownVideoGuide(){
		// Reads false until setVideoGuide(true) stores true under the same key.
		return settings.getBoolean("shownVideoGuide", false);
	}
}
