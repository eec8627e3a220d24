/*
 * Every public method feeds into request. request builds an ordered form and registers a Call in
 * mPending. It may post a cached reply, then runs the HTTP exchange on a four-thread pool and
 * posts the outcome to the main looper. finish is the single gate before delivery: it removes the
 * Call from mPending and lets the answer through only if cancelRequests has not marked the Call
 * and it has a listener. The user id and token are read from SettingUtils at each request, so the
 * setters affect every later call. Uploads read the whole file into memory on the calling thread
 * before anything is queued.
 */
package com.brilarix.jahl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.SettingUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app server. Every call is an HTTP POST to BASE + "/<method name>.action" (or to the
 * path the caller passes), form-urlencoded UTF-8, with the parameters named as in the Java method
 * plus "myUserId" and "token" (null values are not sent). Uploads are multipart/form-data with the
 * file in part "file". The reply is a JSON object whose "ret" is 200 on success; any other ret goes
 * to onResponseFail(json, ret, msg), no reply to onRequestFailed. Requests run on a pool, answers on
 * the main thread. First pages of lists and user infos are cached and handed to onHit before the
 * fresh reply.
 */
public class JApi {
	private static final String TAG = "JApi";

	/**
	 * Base of every request URL; local() may swap its scheme and host before each path is
	 * appended.
	 */
	private static final String SERVER = "http://server1.app.example/AppServer";

	/**
	 * Created by sharedAPI on first use; all callers then share its pool and its pending list.
	 */
	private static JApi mApi;

	/**
	 * At most four exchanges run at once; further requests wait in the executor's queue in
	 * submission order.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
	/**
	 * Calls whose final answer is still to come. It is locked on itself because request, finish
	 * and cancelRequests may run on different threads.
	 */
	private final List<Call> mPending = new ArrayList<Call>();

	/**
	 * All four callbacks run on the main thread. For one call, at most one of the first three
	 * runs, and onHit, when a cached reply exists, comes before it.
	 */
	public interface JApiResponse {
		void onResponseSuccess(String jsonReply);
		void onResponseFail(String jsonReply, int ret, String errorMessage);
		void onRequestFailed(String message);
		void onHit(String jsonReply);
	}

	/**
	 * Returns the same instance on every call after the first.
	 */
	public static JApi sharedAPI() {
		if (mApi == null) {
			mApi = new JApi();
		}
		return mApi;
	}

	/** url with its scheme://host[:port] replaced by the system property jahl.server when set. */
	public static String local(String url) {
		String server = System.getProperty("jahl.server");
		// An unset or empty property leaves the URL unchanged.
		if (server == null || server.length() == 0) {
			return url;
		}
		// The pattern matches a scheme (a letter, then letters, digits, +, . or -), then "://" and
		// everything up to the first slash. So only scheme and host[:port] change and the path is
		// kept. quoteReplacement keeps any $ or \ in the property literal.
		return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", Matcher.quoteReplacement(server));
	}

	// ---------------------------------------------------------------- my account

	public long getUserId() {
		// Read on every request, so the id sent as myUserId is whatever SettingUtils holds at that
		// moment.
		return SettingUtils.getInstance().getMyUserId();
	}

	public int getMyGender() {
		return SettingUtils.getInstance().getMyGender();
	}

	public void setMyUserId(long userId) {
		SettingUtils.getInstance().saveMyUserId(userId);
	}

	public void setMyGender(int gender) {
		SettingUtils.getInstance().saveMyGender(gender);
	}

	/**
	 * The stored token is sent as "token" by every later request, but it is not part of the cache
	 * key.
	 */
	public void setMyAuthToken(String token) {
		SettingUtils.getInstance().saveMyAuthToken(token);
	}

	// ---------------------------------------------------------------- login, register, binding

	/** mobile and password Crypto-encrypted. Reply: userId, gender, userHeaderUrl, token. */
	public void userLogin(Context context, String mobile, String password, JApiResponse r) {
		// Sent with whatever myUserId and token are stored before login.
		post(context, "/userLogin.action", false, r, "mobile", mobile, "password", password);
	}

	/** Reply: userId, gender, token. */
	public void register3(Context context, byte gender, String mobile, String password, int year, int month, int day,
			String username, int province, int city, int degree, int income, int heightcm, long systemLabelBit,
			String sinaUid, String qqUid, JApiResponse r) {
		// Each value goes through String.valueOf, so the byte gender is sent as its decimal
		// digits. A null sinaUid or qqUid is left out of the body entirely.
		post(context, "/register3.action", false, r, "gender", gender, "mobile", mobile, "password", password,
				"year", year, "month", month, "day", day, "username", username, "province", province, "city", city,
				"degree", degree, "income", income, "heightcm", heightcm, "systemLabelBit", systemLabelBit,
				"sinaUid", sinaUid, "qqUid", qqUid);
	}

	/** Reply: user {id, gender, headPhotoUrl, mobile, password} when bound. */
	public void verifyQQBindle(Context context, String qqUid, JApiResponse r) {
		post(context, "/verifyQQBindle.action", false, r, "qqUid", qqUid);
	}

	public void verifySinaBindle(Context context, String sinaUid, JApiResponse r) {
		post(context, "/verifySinaBindle.action", false, r, "sinaUid", sinaUid);
	}

	/** Reply: screen_name, gender ("m"/"f") of that Weibo user. */
	public void getSinaInfo(Context context, String uid, String accessToken, JApiResponse r) {
		post(context, "/getSinaInfo.action", false, r, "uid", uid, "accessToken", accessToken);
	}

	/** Reply: code (Crypto-encrypted). 1003 = mobile occupied. */
	public void getVerifyCode(Context context, String mobile, long userId, JApiResponse r) {
		// userId is sent as its own field beside the automatic myUserId.
		post(context, "/getVerifyCode.action", false, r, "mobile", mobile, "userId", userId);
	}

	public void bindMobile(Context context, String password, String code, JApiResponse r) {
		post(context, "/bindMobile.action", false, r, "password", password, "code", code);
	}

	public void bundSina(Context context, String tag, String uid, JApiResponse r) {
		post(context, "/bundSina.action", false, r, "tag", tag, "uid", uid);
	}

	/** Reply: encryptMobile, vip, nickname, headPhotoUrl, personalId, weibo, mobileVerify, memberServiceExpire. */
	public void getMyAccount(Context context, JApiResponse r) {
		post(context, "/getMyAccount.action", false, r);
	}

	/** 1021 = three changes a day reached. */
	public void updateUserPassword(Context context, String mobile, String oldPassword, String newPassword, JApiResponse r) {
		post(context, "/updateUserPassword.action", false, r, "mobile", mobile, "oldPassword", oldPassword,
				"newPassword", newPassword);
	}

	/** mobile in clear. 404 = not registered. */
	public void getResetPasswordCode(Context context, String mobile, JApiResponse r) {
		post(context, "/getResetPasswordCode.action", false, r, "mobile", mobile);
	}

	/** mobile and password Crypto-encrypted. 1006 = code wrong or expired, 404 = not registered. */
	public void resetPassword(Context context, String mobile, String password, String code, JApiResponse r) {
		post(context, "/resetPassword.action", false, r, "mobile", mobile, "password", password, "code", code);
	}

	public void updatePushInfo(Context context, String pushUserId, long channelId, JApiResponse r) {
		post(context, "/updatePushInfo.action", false, r, "pushUserId", pushUserId, "channelId", channelId);
	}

	public void signOff(Context context) {
		// With no listener, finish drops the reply or failure, but the Call stays in mPending
		// until then.
		post(context, "/signOff.action", false, null);
	}

	// ---------------------------------------------------------------- rewards

	public void tryLucky(Context context, JApiResponse r) {
		post(context, "/tryLucky.action", false, r);
	}

	/** Reply: isRecieved. */
	public void isGetReward(Context context, JApiResponse r) {
		post(context, "/isGetReward.action", false, r);
	}

	public void getUserReward(Context context, JApiResponse r) {
		post(context, "/getUserReward.action", false, r);
	}

	public void shareTaskURL(Context context) {
		post(context, "/shareTaskURL.action", false, null);
	}

	// ---------------------------------------------------------------- user infos

	/** Reply: user {...}, isMyFavorite, isMyFollow, lastLoginTime. 1007 = screened by that user. */
	public void getUserInfo(Context context, long userId, JApiResponse r) {
		// Cached: a stored reply for the same path, myUserId and userId reaches onHit before the
		// fresh one.
		post(context, "/getUserInfo.action", true, r, "userId", userId);
	}

	/** Same reply as getUserInfo; force skips the cached reply. */
	public void downloadUserInfo(boolean force, Context context, long userId, JApiResponse r) {
		// force turns the cache off completely: no stored reply is shown and the new one is not
		// stored.
		post(context, "/downloadUserInfo.action", !force, r, "userId", userId);
	}

	/** Reply: url. */
	public void getUserHeadphoto(Context context, long userId, JApiResponse r) {
		post(context, "/getUserHeadphoto.action", false, r, "userId", userId);
	}

	/** Reply: userAdditional {...}. */
	public void getUserAdditionalInfo(Context context, long userId, JApiResponse r) {
		post(context, "/getUserAdditionalInfo.action", false, r, "userId", userId);
	}

	/** Reply: userMatchCondition {...}. */
	public void getUserMatchInfo(Context context, long userId, JApiResponse r) {
		// Cached per userId like getUserInfo, so each viewed user gets its own entry.
		post(context, "/getUserMatchInfo.action", true, r, "userId", userId);
	}

	/** Reply: online (0/1). */
	public void getOnlineStatus(Context context, long userId, JApiResponse r) {
		post(context, "/getOnlineStatus.action", false, r, "userId", userId);
	}

	/** fields and values comma-separated, in the same order; values null clears the field. */
	public void updateMyInfo(Context context, String fields, String values, JApiResponse r) {
		post(context, "/updateMyInfo.action", false, r, "fields", fields, "values", values);
	}

	public void reportLocation(Context context, BDLocation location, JApiResponse r) {
		// The coordinates go as the decimal text of the two doubles. A null location throws here
		// on the caller's thread, before any Call is registered.
		post(context, "/reportLocation.action", false, r, "latitude", location.getLatitude(), "longitude",
				location.getLongitude());
	}

	public void recentVisit(Context context, long userId) {
		post(context, "/recentVisit.action", false, null, "userId", userId);
	}

	// ---------------------------------------------------------------- pictures and files

	/** Reply: url. */
	public void uploadHeadphoto(Context context, File file, JApiResponse r) {
		upload(context, "/uploadHeadphoto.action", file, r);
	}

	/** The file is read before this returns. */
	public void uploadHeadPhotoRawPicture(Context context, String path, JApiResponse r) {
		upload(context, "/uploadHeadPhotoRawPicture.action", new File(path), r);
	}

	/** Reply: url. */
	public void uploadLivingPicture(Context context, String path, JApiResponse r) {
		upload(context, "/uploadLivingPicture.action", new File(path), r);
	}

	/** Reply: url. */
	public void uploadPicture(Context context, File file, JApiResponse r) {
		upload(context, "/uploadPicture.action", file, r);
	}

	/** Reply: url. */
	public void uploadVoice(Context context, File file, int voiceLength, JApiResponse r) {
		// voiceLength travels as an extra text part, written before the file part.
		upload(context, "/uploadVoice.action", file, r, "voiceLength", voiceLength);
	}

	public void removePicture(Context context, String url, JApiResponse r) {
		post(context, "/removePicture.action", false, r, "url", url);
	}

	// ---------------------------------------------------------------- matching

	/** Reply: matchings {userId, username, headphotoUrl}, more. */
	public void getAllMatchings(Context context, boolean onlyNew, int page, JApiResponse r) {
		// The boolean is sent as the text "true" or "false".
		post(context, "/getAllMatchings.action", false, r, "onlyNew", onlyNew, "page", page);
	}

	/** Reply: fresh, usrs [...]. */
	public void getRecommendedMembers(Context context, JApiResponse r) {
		post(context, "/getRecommendedMembers.action", false, r);
	}

	/** favorite 1 like, 0 pass. Reply: mutual. 1101 = own info too incomplete. */
	public void changeFavorite(Context context, long userId, int favorite, JApiResponse r) {
		post(context, "/changeFavorite.action", false, r, "userId", userId, "favorite", favorite);
	}

	public void sendDelayFakeMatcing(Context context) {
		post(context, "/sendDelayFakeMatcing.action", false, null);
	}

	public void matchStale(Context context, JApiResponse r) {
		post(context, "/matchStale.action", false, r);
	}

	/** Reply: usrs [...]. */
	public void getGroupHiMember(Context context, JApiResponse r) {
		post(context, "/getGroupHiMember.action", false, r);
	}

	/** Reply: usrs [...]. */
	public void getHotMembers(Context context, int page, JApiResponse r) {
		// Only page 1 is cached, so later pages never show a stored reply and never overwrite the
		// page-1 entry.
		post(context, "/getHotMembers.action", page == 1, r, "page", page);
	}

	public void hi(Context context, long userId, JApiResponse r) {
		post(context, "/hi.action", false, r, "userId", userId);
	}

	// ---------------------------------------------------------------- relations

	public void follow(Context context, long userId, JApiResponse r) {
		post(context, "/follow.action", false, r, "userId", userId);
	}

	public void defollow(Context context, long userId, JApiResponse r) {
		post(context, "/defollow.action", false, r, "userId", userId);
	}

	/** Reply: isMyFollow, isBlock, isScreened (ints). */
	public void checkUserRelation(Context context, long userId, JApiResponse r) {
		post(context, "/checkUserRelation.action", false, r, "userId", userId);
	}

	public void forbidViolationUser(Context context, long myUserId, long userId, String userHeadPhotoUrl, JApiResponse r) {
		// This explicit myUserId replaces the value request put first. It keeps the first position
		// in both the body and the cache key.
		post(context, "/forbidViolationUser.action", false, r, "myUserId", myUserId, "userId", userId,
				"userHeadPhotoUrl", userHeadPhotoUrl);
	}

	public void cancelFforbidViolationUser(Context context, long myUserId, long userId, String userHeadPhotoUrl,
			JApiResponse r) {
		post(context, "/cancelFforbidViolationUser.action", false, r, "myUserId", myUserId, "userId", userId,
				"userHeadPhotoUrl", userHeadPhotoUrl);
	}

	public void pingbiUser(Context context, long userId, JApiResponse r) {
		post(context, "/pingbiUser.action", false, r, "userId", userId);
	}

	public void cancelPingbiUser(Context context, long userId, JApiResponse r) {
		post(context, "/cancelPingbiUser.action", false, r, "userId", userId);
	}

	public void tipViolationUser(Context context, long myUserId, long userId, String userHeadPhotoUrl, String reason,
			String screenshotUrl, JApiResponse r) {
		post(context, "/tipViolationUser.action", false, r, "myUserId", myUserId, "userId", userId,
				"userHeadPhotoUrl", userHeadPhotoUrl, "reason", reason, "screenshotUrl", screenshotUrl);
	}

	/** path e.g. "/favorite_getMyFavoritors.action". Reply: usrs [...]. */
	public void sendFollowGetAction(Context context, String path, int page, JApiResponse r) {
		// path is appended to the server base as given, so it must start with a slash.
		post(context, path, false, r, "page", page);
	}

	/** path "/search_bydefault.action" or "/search_online.action". Reply: usrs [...]. */
	public void search(Context context, String path, int page, JApiResponse r) {
		post(context, path, false, r, "page", page);
	}

	// ---------------------------------------------------------------- chat

	/** Reply: message [...], timestamp, until. 1012 = account forbidden. */
	public void syncMessage(Context context, long since, JApiResponse r) {
		post(context, "/syncMessage.action", false, r, "since", since);
	}

	/** Reply: timestamp. 404 = no such user. */
	public void sendPrivateTextMessage(Context context, long accepterId, String message, JApiResponse r) {
		post(context, "/sendPrivateTextMessage.action", false, r, "accepterId", accepterId, "message", message);
	}

	/** voiceLength -1 for a picture. Reply: url, voiceLength, timestamp. */
	public void sendVoiceMessage(Context context, long accepterId, InputStream data, String fileName, int voiceLength,
			JApiResponse r) {
		byte[] bytes;
		// readAll drains and closes data on the caller's thread. A read error reaches
		// onRequestFailed on the main thread, and nothing is sent.
		try {
			bytes = readAll(data);
		} catch (IOException e) {
			failed(new Call(context, r), e.toString());
			return;
		}
		// A Call is registered only inside request. cancelRequests therefore cannot suppress a
		// failure reported from the read above.
		request(context, "/sendVoiceMessage.action", bytes, fileName, false, r, "accepterId", accepterId,
				"voiceLength", voiceLength);
	}

	/** Reply: usrs [...] (notices). */
	public void getNewNotice(Context context, int page, JApiResponse r) {
		// Same page-1-only caching as the other paged lists; the cache entry is shared by all
		// callers using the same myUserId.
		post(context, "/getNewNotice.action", page == 1, r, "page", page);
	}

	// ---------------------------------------------------------------- states, subjects, videos

	/** Reply: states [...]. */
	public void getAllUserStates(Context context, int page, JApiResponse r) {
		post(context, "/getAllUserStates.action", page == 1, r, "page", page);
	}

	/** Reply: states [...]. */
	public void getMyFollowStates(Context context, int page, JApiResponse r) {
		post(context, "/getMyFollowStates.action", page == 1, r, "page", page);
	}

	/** Reply: states [...]. */
	public void getUserStates(Context context, long userId, int page, JApiResponse r) {
		post(context, "/getUserStates.action", page == 1, r, "userId", userId, "page", page);
	}

	public void zan(Context context, String stateId, JApiResponse r) {
		post(context, "/zan.action", false, r, "stateId", stateId);
	}

	public void removeUserState(Context context, String stateId, JApiResponse r) {
		post(context, "/removeUserState.action", false, r, "stateId", stateId);
	}

	/** Reply: usrs [...]. */
	public void getUserStateZans(Context context, String stateId, int page, JApiResponse r) {
		post(context, "/getUserStateZans.action", false, r, "stateId", stateId, "page", page);
	}

	/** picUrls comma-joined; null values are not sent. */
	public void publishState(Context context, String content, String picUrls, String voiceUrl, int category,
			short voiceLength, String videoId, JApiResponse r) {
		post(context, "/publishState.action", false, r, "content", content, "picUrls", picUrls, "voiceUrl", voiceUrl,
				"category", category, "voiceLength", voiceLength, "videoId", videoId);
	}

	/** Reply: subjects [...]. */
	public void getAllSubjects(Context context, int page, JApiResponse r) {
		post(context, "/getAllSubjects.action", page == 1, r, "page", page);
	}

	/** Reply: subjects [...]. */
	public void getMySubjects(Context context, int page, JApiResponse r) {
		post(context, "/getMySubjects.action", page == 1, r, "page", page);
	}

	public void zanSubject(Context context, String subjectId, JApiResponse r) {
		post(context, "/zanSubject.action", false, r, "subjectId", subjectId);
	}

	public void deleteSubject(Context context, String subjectId, JApiResponse r) {
		post(context, "/deleteSubject.action", false, r, "subjectId", subjectId);
	}

	/** Reply: usrs [...]. */
	public void getSubjectZans(Context context, String subjectId, int page, JApiResponse r) {
		post(context, "/getSubjectZans.action", false, r, "subjectId", subjectId, "page", page);
	}

	public void publishSubject(Context context, String title, String content, String picUrls, String voiceUrl,
			short voiceLength, String videoId, JApiResponse r) {
		post(context, "/publishSubject.action", false, r, "title", title, "content", content, "picUrls", picUrls,
				"voiceUrl", voiceUrl, "voiceLength", voiceLength, "videoId", videoId);
	}

	/** Reply: headPhotoUrl, username, age, currProvince, currCity, sp {...}. */
	public void getZhuanKan(Context context, JApiResponse r) {
		post(context, "/getZhuanKan.action", false, r);
	}

	/** Reply: videos [...]. */
	public void getNewestVideo(Context context, int page, JApiResponse r) {
		post(context, "/getNewestVideo.action", page == 1, r, "page", page);
	}

	/** from 0 = user state, 1 = subject. */
	public void zanVideo(Context context, int from, String sourceContentId, JApiResponse r) {
		// from is sent as its decimal text, like every int parameter.
		post(context, "/zanVideo.action", false, r, "from", from, "sourceContentId", sourceContentId);
	}

	// ---------------------------------------------------------------- requests

	/** Drops the answers still to come for the calls made with this context. */
	public void cancelRequests(Context context) {
		synchronized (mPending) {
			// Walks backwards so that removing by index does not skip the entry sliding into the
			// freed slot. == compares identity, so only calls made with this exact Context object
			// are dropped.
			for (int i = mPending.size() - 1; i >= 0; i--) {
				if (mPending.get(i).context == context) {
					// The flag is what stops delivery. A worker already running still completes
					// its HTTP exchange and may still store a cache entry; finish then sees the
					// flag.
					mPending.remove(i).canceled = true;
				}
			}
		}
	}

	/**
	 * One request's context and listener. canceled is volatile because cancelRequests may set it
	 * on a different thread from the one that reads it.
	 */
	private static class Call {
		final Context context;
		final JApiResponse response;
		volatile boolean canceled;

		Call(Context context, JApiResponse response) {
			this.context = context;
			this.response = response;
		}
	}

	/**
	 * No file bytes, so the worker sends a urlencoded form.
	 */
	private void post(Context context, String path, boolean cache, JApiResponse r, Object... params) {
		request(context, path, null, null, cache, r, params);
	}

	/**
	 * The whole file is read into memory on the calling thread. A missing or unreadable file
	 * reaches onRequestFailed via the main thread and nothing is sent. Uploads are never cached.
	 */
	private void upload(Context context, String path, File file, JApiResponse r, Object... params) {
		byte[] bytes;
		try {
			bytes = readAll(new FileInputStream(file));
		} catch (IOException e) {
			failed(new Call(context, r), e.toString());
			return;
		}
		request(context, path, bytes, file.getName(), false, r, params);
	}

	private void request(Context context, String path, final byte[] file, final String fileName, boolean cache,
			JApiResponse r, Object... params) {
		// Insertion order is kept: myUserId first, then params as passed, then token. This fixes
		// both the body order and the text of the cache key.
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("myUserId", String.valueOf(getUserId()));
		// params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException. A
		// repeated name keeps its first position and takes the last value. Null values are stored
		// as null: they appear in the key but are skipped when sending.
		for (int i = 0; i < params.length; i += 2) {
			form.put((String) params[i], params[i + 1] == null ? null : String.valueOf(params[i + 1]));
		}
		// The key is the path followed by the map's text, taken before the token is added, e.g.
		// "/getUserInfo.action{myUserId=7, userId=42}". A new token reuses the same entry, while
		// another user id or page gets its own.
		final String cacheKey = path + form;
		form.put("token", SettingUtils.getInstance().getMyAuthToken());
		// local() is applied per request, so a property set at run time affects later calls.
		final String url = local(SERVER) + path;
		// The application context is used, so the cache file does not depend on the caller's
		// Context. A null cachePref means the cache is neither read nor written.
		final SharedPreferences cachePref = cache
				? context.getApplicationContext().getSharedPreferences("japi_cache", Context.MODE_PRIVATE) : null;
		final Call call = new Call(context, r);
		// Registered before anything is posted, so a cancelRequests right after this call
		// suppresses both the hit and the final answer.
		synchronized (mPending) {
			mPending.add(call);
		}
		// The hit is posted before the worker is queued. Both messages pass through the main
		// looper's queue, so onHit comes first.
		if (cachePref != null && cachePref.contains(cacheKey)) {
			final String hit = cachePref.getString(cacheKey, null);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// The hit bypasses finish, so the call stays pending until its final answer.
					if (!call.canceled && call.response != null) {
						call.response.onHit(hit);
					}
				}
			});
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				String reply;
				try {
					// The multipart form is used only when file bytes were given. Any IOException,
					// including timeouts, is turned into onRequestFailed.
					reply = file == null ? postForm(url, form) : postMultipart(url, form, file, fileName);
				} catch (IOException e) {
					Log.w(TAG, url + ": " + e);
					failed(call, e.toString());
					return;
				}
				final int ret;
				final String msg;
				try {
					JSONObject obj = new JSONObject(reply);
					// ret must be an int field. A body that is not JSON, or that lacks ret,
					// becomes a failure whose message carries the raw body. msg is null when
					// absent.
					ret = obj.getInt("ret");
					msg = obj.optString("msg", null);
				} catch (JSONException e) {
					failed(call, "bad reply: " + reply);
					return;
				}
				// Only successful replies are stored, written on the worker thread with commit
				// before the answer is posted. Any other ret leaves an older entry in place.
				if (ret == HttpCode.SUCCESS && cachePref != null) {
					cachePref.edit().putString(cacheKey, reply).commit();
				}
				final String json = reply;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// Runs on the main thread, so a cancelRequests made earlier on that thread
						// is already visible here.
						if (finish(call)) {
							if (ret == HttpCode.SUCCESS) {
								call.response.onResponseSuccess(json);
							} else {
								call.response.onResponseFail(json, ret, msg);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Reports read, network and parse errors on the main thread through the same finish gate as
	 * replies.
	 */
	private void failed(final Call call, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (finish(call)) {
					call.response.onRequestFailed(message);
				}
			}
		});
	}

	/** Removes the call from the pending ones; true when its answer is to be delivered. */
	private boolean finish(Call call) {
		synchronized (mPending) {
			// Removal happens even for canceled or listener-less calls, so every finished call
			// leaves mPending. Removing a call that was never added, as in the early read
			// failures, does nothing.
			mPending.remove(call);
		}
		return !call.canceled && call.response != null;
	}

	private static String postForm(String url, Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getValue() != null) {
				// Null values are skipped, and only the first field has no leading "&". URLEncoder
				// turns a space into "+" and non-ASCII text into UTF-8 percent escapes, e.g. "a b"
				// becomes "a+b".
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		// Closing the stream ends the body before read asks for the status.
		out.close();
		return read(conn);
	}

	private static String postMultipart(String url, Map<String, String> form, byte[] file, String fileName)
			throws IOException {
		// The boundary is built from the clock; each part opens with "--" plus the boundary, and
		// the last delimiter adds a trailing "--".
		String boundary = "----JApi" + System.currentTimeMillis();
		HttpURLConnection conn = open(url, "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getValue() != null) {
				// Text parts are written as raw UTF-8 without escaping, null values skipped, all
				// before the file part.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
						+ e.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		// The file always comes last, in part "file" with type octet-stream, under fileName.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(file);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private static HttpURLConnection open(String url, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; expiry raises an IOException, which request
		// reports through onRequestFailed.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	/** The body of the reply, also for HTTP error statuses (the JSON's ret tells the result). */
	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// Statuses of 400 and above are read from the error stream, so the server's JSON still
			// reaches the ret check. With no error body, the status code is turned into an
			// IOException.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new String(readAll(in), "UTF-8");
		} finally {
			// Runs whether reading worked or threw, so every exchange releases its connection.
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until end of stream. The finally block closes the stream even
			// on failure, including the caller's stream passed to sendVoiceMessage.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
