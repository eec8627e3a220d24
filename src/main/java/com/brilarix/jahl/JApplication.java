/*
 * Acts as the process-wide Android application object. On creation it publishes itself and its
 * context in static fields and starts the push framework, network check, cache manager and image
 * loader; onTerminate later stops location and image loading. Chat messages arrive through a
 * server sync, started either by broadcastOrderedMessage or by the time-gated pullMessage, and
 * handleSyncMessage stores them as ChatHistory rows and advances the saved sync cursor. The image
 * helpers turn relative picture names into server URLs for the shared ImageLoader, whose disk
 * cache sits under the cache manager's base directory. Location fixes come from one LocationClient
 * that startLocationService must create first, and verification codes are read from incoming SMS
 * by a content observer.
 */
package com.brilarix.jahl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brilarix.jahl.cache.CacheManager;
import com.brilarix.jahl.cache.InternalDiskCache;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.utils.Apn;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.SMSDBObserver;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.wole56.sdk.APP;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends FrontiaApplication so that onCreate can pass this instance to initFrontiaApplication
 * before the push calls in checkPushInfoForCurrUser are used.
 */
public class JApplication extends FrontiaApplication {
	private static final String TAG = "JApplication";
	
	/**
	 * Both static handles are set at the start of onCreate and stay null before it runs. The
	 * anonymous callbacks below reach the application and its context through them.
	 */
	public static JApplication mApp = null; // application instance reference
	public static Context mContext = null; // application context

	/**
	 * Default shared preferences for the app; userChanged clears every key in them.
	 */
	private SharedPreferences mPref = null; // preference
	/**
	 * Chosen in startCacheManager: the one-argument constructor is tried first, and
	 * InternalDiskCache is used when that constructor throws.
	 */
	private CacheManager mCacheManager = null; // cache manager
	
	/**
	 * Latest GPS or network fix stored by MyBDLocationListener; once set, getLastLocationAsync
	 * answers from it without a new request.
	 */
	private BDLocation 		mLastLocation	= null;
	/**
	 * Created lazily by startLocationService; while it is null, locationUpdate does nothing.
	 */
	private LocationClient 	mLocationClient = null;
	private BDLocationListener mLocationListener = new MyBDLocationListener();

	/**
	 * Non-null only while an observer is registered, which lets the synchronized register and
	 * unregister methods avoid registering twice.
	 */
	private SMSDBObserver mSmsContentObserver = null;
	
	public JApplication() {
		Log.i(TAG, "JApplication c-tor");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate");

		// The static fields must be set before the initialisers below, because initImageLoader
		// reads mApp.getCacheManager().
		mApp = JApplication.this;
		mContext = getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		FrontiaApplication.initFrontiaApplication(this);
		
		Apn.reCheckInit(this);
		
		initMapEngineManager(mApp);
		
		// Init image loader
		startCacheManager();
		
    	// Must run after startCacheManager: the loader's disk cache directory is taken from
    	// getCacheManager().getCacheBaseDir(), which needs a non-null manager.
    	initImageLoader(this);
		APP.init(mContext, "YOUR_56_APP_ID", "YOUR_56_APP_SECRET");

	}
	
	public SharedPreferences getSharedPreferences() {
		return mPref;
	}
	
	/**
	 * Run when the account changes: it empties the local chat history and removes every key in the
	 * default preferences.
	 */
	public void userChanged() {
		Log.d(TAG, "userChanged()");

		// clean database
		ChatHistoryDbManager.getInstance(this).cleanAll();

		// clean preferences
		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		editor.commit();
	}
	
	// Notification 
	public void showNotification(long userId, String userName, String message) {
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_small, userName + ":" + message,System.currentTimeMillis());
		// The voice setting selects exactly one default: 0 gives lights only, 2 gives vibration
		// only, and any other value, 1 included, gives sound.
		int voiceType = SettingUtils.getInstance().getVoiceSetting();
		if (voiceType == 0) {
			notification.defaults = Notification.DEFAULT_LIGHTS;
		} else if (voiceType == 2) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		} else {
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent rootIntent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP brings back an existing HomeActivity and closes the activities above it, and
		// the extra tells HomeActivity it was opened from the notification bar.
		rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		rootIntent.putExtra("fromNotificationBar", true);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, rootIntent, 0);
		// Rebuilds the notification from the fields set above, adding title, text and the tap
		// intent.
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(userName).setContentText(message).setContentIntent(pIntent).build();
		// The notification ID is the signed-in user's ID cast to int, so a new message replaces
		// the previous notification instead of stacking, and cancelNotification must use the same
		// ID.
		manager.notify((int)SettingUtils.getInstance().getMyUserId(), notification);
	}

	
	public void cancelNotification() {
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the same user-derived ID that showNotification posts under.
		manager.cancel((int)SettingUtils.getInstance().getMyUserId());
	}
	public void saveIncomingTextMessage(long userId, String userName,
			String message, long messageTime, int admin) {
		
		// Stores a received text as an unread incoming row. Type 0 with voice length 0 is the text
		// convention shared with syncIncomingMessage and handleSyncMessage.
		ChatHistory mHistory = new ChatHistory();
		// Sender
		mHistory.setUserId(userId);	// other id
		mHistory.setUserName(userName);

		// Messenger
		mHistory.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());

		// Message
		mHistory.setMessageType(0);// 0 //text
		mHistory.setMessage(message); // text message
		mHistory.setVoiceLen(0); // voice len is 0 since it's a text message

		// Other info
		mHistory.setMessageTime(messageTime);
		// isCome 1 marks a message received from the other user; the outgoing rows written in
		// handleSyncMessage use 0.
		mHistory.setIsCome(1);
		mHistory.setIsRead(0);
		mHistory.setAdmin(admin);

		ChatHistoryDbManager.getInstance(this).save(mHistory);
	}
	/**
	 * The sync callbacks call this with the cursor their request started from, just before
	 * handleSyncMessage saves the server's list, which includes the user's own sent messages.
	 */
	public void clearMyMessageSince(long during) {
		Log.d(TAG, "clearMyMessageSince() " + during);
		// clean database
		ChatHistoryDbManager.getInstance(this).clearMyMessageSince(during);
	}
	
	/**
	 * 
	 * @param userId senderId
	 * @param userName sender's name
	 * @param message for incoming audio, this is URL.
	 * @param messageTime message time
	 * @param admin 
	 */
	public void syncIncomingMessage(long userId, String userName, int voiceLen,
			String message, long messageTime, int admin, boolean messageStatus) {
		
		Log.d(TAG, "syncIncomingMessage()");
		
		ChatHistory ch = new ChatHistory();
		// Sender
		ch.setUserId(userId);
		ch.setUserName(userName);

		// Messenger
		ch.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());

		// Message
		ch.setMessageType(voiceLen > 0 ? 1 : 0);// 0 //text, 1 //voice
		ch.setMessage(message);
		ch.setVoiceLen(voiceLen);

		// Other info
		ch.setMessageTime(messageTime);
		ch.setIsCome(1);
		// The read state comes from the server's accepterStatus, unlike the save methods, which
		// always store a new message as unread.
		ch.setIsRead(messageStatus ? 1 : 0);
		ch.setAdmin(admin);

		ChatHistoryDbManager.getInstance(this).save(ch);
	}
	
	public void saveIncomingVoiceMessage(long userId, String userName,
			String voiceUrl, int voiceLen, long messageTime, int admin) {
		
		// Same layout as saveIncomingTextMessage, except that type 1 marks voice, the message
		// field holds the audio URL and voiceLen carries the clip length.
		ChatHistory mHistory = new ChatHistory();
		// Sender
		mHistory.setUserId(userId);	// other id
		mHistory.setUserName(userName);

		// Messenger
		mHistory.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());

		// Content
		mHistory.setMessageType(1);// 1 //voice
		mHistory.setMessage(voiceUrl); // voice url
		mHistory.setVoiceLen(voiceLen); // voice len

		// Other info
		mHistory.setMessageTime(messageTime);
		mHistory.setIsCome(1);
		mHistory.setIsRead(0);
		mHistory.setAdmin(admin);

		// Save in database
		ChatHistoryDbManager.getInstance(this).save(mHistory);
	}

	/**
	 * 
	 * @param admin 
	 * @param message if it's a voice, then message will be url; other wise, it's message content
	 * @param senderName 
	 * @param senderId 
	 * @param voiceLength 
	 * @param time 
	 */
	public void broadcastOrderedMessage(final int admin, final String message, final String senderName, final long senderId, final int voiceLength, final long time) {
		
		Log.d(TAG, "broadcastOrderedMessage");
		
		// The cursor is read once, before the request. The callbacks use this captured value, so
		// they clear from the same point even after handleSyncMessage has stored a newer cursor.
		final long lastMessageSince = SettingUtils.getInstance().getLastMessageSince();
		
		JApi.sharedAPI().syncMessage(mContext, lastMessageSince, new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonResponse) {
				// clean my messages so that we won't send it again.
				mApp.clearMyMessageSince(lastMessageSince);
				
				// Messages are synced into the database before the broadcast is sent, so receivers
				// that read the history see the stored rows.
				handleSyncMessage(jsonResponse);
				
				// user picture is not required here, since it's potentially a different user.

				Intent i = new Intent("com.brilarix.intent.action.push_message");
		        
		        i.putExtra("extra.admin", admin);
		        i.putExtra("extra.message", message);
		        i.putExtra("extra.user.name", senderName);
		        i.putExtra("extra.user.id", senderId);
		        i.putExtra("extra.voice.len", voiceLength);
		        i.putExtra("extra.message.time", time);
		        
		        // With no receiver permission, any receiver can get this broadcast. Being ordered,
		        // it reaches receivers one at a time by priority, and any of them can abort
		        // delivery to the rest.
		        sendOrderedBroadcast(i , null);
		        
		        // A successful sync counts as the push binding date. checkPushInfoForCurrUser
		        // forces a new binding when this date is more than 8 hours old.
		        SettingUtils.getInstance().savePushBindingDate(Calendar.getInstance().getTimeInMillis());

			}
			
			@Override
			public void onResponseFail(String jsonResponse, int ret, String errorMsg) {
				// Only FORBIDDEN_LOGIN is acted on: the user is signed off and the stored mobile
				// number and password are removed. Other failure codes and failed requests are
				// ignored.
				switch (ret) {
				case HttpCode.FORBIDDEN_LOGIN: // device banned by system
					Toast.makeText(mContext, "您的设备和账号已被禁止登陆!", Toast.LENGTH_SHORT).show();
					Utils.signOff(mContext);
					SettingUtils.getInstance().saveMobile("");
					SettingUtils.getInstance().deletePassword();
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onRequestFailed(String jsonResponse) {
				
			}
			
			@Override
			public void onHit(String jsonResponse) {
			}
		});
	}

	/**
	 * Expects an object holding a "message" array and the numbers "timestamp" and "until"; a null
	 * response stores nothing.
	 */
	private void handleSyncMessage(String jsonResponse) {
		if (jsonResponse == null)
			return ;
		
		try {
			JSONObject jsonObjResponse = new JSONObject(jsonResponse);

			// A missing "message" key throws, and the catch below then skips the cursor update. An
			// empty array returns before the cursor is read.
			JSONArray jsonArrays = jsonObjResponse.getJSONArray("message");
			
			if (jsonArrays == null || jsonArrays.length() <= 0)
				return ;
				
			// parse items
			for (int i = 0; i < jsonArrays.length(); ++i) {
				
				JSONObject jsonMessage = jsonArrays.getJSONObject(i);
				
				// These six fields are required: if one is missing, the exception ends the loop
				// and skips the cursor update, while items saved earlier in the loop stay saved.
				long senderId = jsonMessage.getLong("senderId");
				long accepterId = jsonMessage.getLong("accepterId");
				long time = jsonMessage.getLong("time");
				boolean messageStatus = jsonMessage.getBoolean("accepterStatus");
				int voiceLength = jsonMessage.getInt("voiceLength");
				int admin = jsonMessage.getInt("admin");
				
				// Names and message text are optional and stay null when absent.
				String senderName = null;
				if (jsonMessage.has("senderName"))
					senderName = jsonMessage.getString("senderName");
				
				String accepterName = null;
				if (jsonMessage.has("accepterName"))
					accepterName = jsonMessage.getString("accepterName");
				
				String message = null;		
				if (jsonMessage.has("message"))
					message = jsonMessage.getString("message");
				
				// An admin value of 12 sets the stored incoming-matcher flag; the item is still
				// saved like any other.
				if (admin == 12) { // incoming matcher
					SettingUtils.getInstance().saveIncomingMatcher(true);
				}
				
				
				// A message the user sent is stored against the accepter as an outgoing,
				// already-read row. Every other message goes to syncIncomingMessage, keyed by its
				// sender.
				if (senderId == SettingUtils.getInstance().getMyUserId()) {
					
					// Save my own messages that I already sent last time 
					ChatHistory mHistory = new ChatHistory();
					
					mHistory.setUserId(accepterId);
					mHistory.setUserName(accepterName);
					
					// Messenger
					mHistory.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
					
					// Content
					mHistory.setMessageType(voiceLength > 0 ? 1 : 0);
					mHistory.setMessage(message);
					mHistory.setVoiceLen(voiceLength);
					
					// Other info
					mHistory.setMessageTime(time);
					mHistory.setIsCome(0);
					mHistory.setIsRead(1);
					mHistory.setAdmin(admin);
					
					ChatHistoryDbManager.getInstance(mContext).save(mHistory);
					
				} else {
					mApp.syncIncomingMessage(senderId, senderName, voiceLength, message, time, admin, messageStatus);
				}
				
			}
			
			long serverTime = jsonObjResponse.getLong("timestamp");
			if (serverTime > 0)
				Calendar.getInstance().setTimeInMillis(serverTime);
				
			// "until" becomes the next sync cursor only when it is positive; zero or a negative
			// value keeps the old cursor, so the next sync asks for the same range again.
			long until = jsonObjResponse.getLong("until");
			if (until > 0)
				SettingUtils.getInstance().saveLastMessageSince(until);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initMapEngineManager(Context context) {
	}

	private void exitMapEngineManager() {
	}
	
	@Override
    public void onTerminate() {
		Log.d(TAG, "onTerminate()");
		
		super.onTerminate();
		
		// Location updates and the image loader are released after the framework callback.
		exitMapEngineManager();
		stopLocationService();
		
		stopImageLoader();
	}
	
	public void startCacheManager() {
		Log.d(TAG, "Trying to start CacheManager");
		// Any exception from the one-argument constructor, which the log ties to SD card use,
		// falls back to an internal-storage cache, so mCacheManager is non-null afterwards.
		try {
			mCacheManager = new CacheManager(this);
			Log.d(TAG, "Use SD card for CacheManager");
		} catch (Exception e) {
			mCacheManager = new CacheManager(this, new InternalDiskCache());
			Log.d(TAG, "Use InternalDiskCache for CacheManager");
		}
	}
	
	public final CacheManager getCacheManager() {
		return mCacheManager;
	}
	
	
	private void initImageLoader(Context context) {
		Log.d(TAG, "init ImageLoader");
		// ImageLoader is a process-wide singleton, and this guard lets repeated calls leave an
		// existing configuration in place.
		if (!ImageLoader.getInstance().isInited()) {
			File cacheDir = new File(mApp.getCacheManager().getCacheBaseDir(), "UniversalImageLoader");
			
			// Three low-priority threads work in FIFO order. Memory bitmaps are capped at 480x800
			// with one size kept per URL in a weak cache, and the disk cache has no size limit and
			// uses MD5 file names.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.threadPoolSize(3)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.memoryCacheExtraOptions(480, 800)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.enableLogging()
					.enableLogging()
					.memoryCache(new WeakMemoryCache())
					.discCache(new UnlimitedDiscCache(cacheDir))
					.build();
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
		}
	}
	
	private void stopImageLoader() {
		ImageLoader.getInstance().clearMemoryCache();
		// After destroy the loader reports itself not initialised, so the display helpers return
		// early until initImageLoader runs again.
		ImageLoader.getInstance().destroy();
	}
	
	public void displayImageBig(String url,final ImageView imgView) {
		// A null or empty URL, or a loader that is not initialised, returns without touching the
		// view.
		if ((url == null) || ("".equals(url))) {
			return;
		} 
		
		if(!ImageLoader.getInstance().isInited()) {
			return;
		}
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.brilarix_pic_place_holder) //设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.brilarix_pic_place_holder) //设置图片Uri为空或是错误的时候显示的图片
        .resetViewBeforeLoading(true)
        .cacheOnDisc(true)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
		
		try {
			String bigPicUrl = url;
			// Names that don't start with "http" are relative to the image server: "abc.jpg"
			// becomes the local() base followed by "abc.jpg", with no thumbnail suffix.
			if (!url.startsWith("http")) {
				bigPicUrl = JApi.local("http://server1.images.example/pics/") + url;
				
			} 
			// loadImage does not bind the bitmap to the view, so the listener shows the
			// placeholder on start, cancel and failure and sets the bitmap itself on success.
			ImageLoader.getInstance().loadImage(bigPicUrl, options, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					imgView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 
	 * @param url
	 * @param imgView
	 * Tar = XXXXX.jpg, URL = image server + XXXXX_thumb.jpg
	 * if Tar = http(s)://XXXXX, URL = Tar
	 */
	public void displayImage(String url,final ImageView imgView) {
		if ((url == null) || ("".equals(url))) {
			return;
		} 
		
		if(!ImageLoader.getInstance().isInited()) {
			return;
		}
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.brilarix_pic_place_holder) //设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.brilarix_pic_place_holder) //设置图片Uri为空或是错误的时候显示的图片
        .resetViewBeforeLoading(true)
        .cacheOnDisc(true)
        .cacheInMemory(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
		
		try {
			String picUrl = url;
			if (!url.startsWith("http")) {
				// Splits at the last dot: "a/b.jpg" gives "a/b" and ".jpg", so the URL becomes
				// base + "a/b_thumb.jpg". A name with no dot makes lastIndexOf return -1;
				// substring then throws, the catch below handles it, and nothing loads.
				String thumbUrl = url.substring(0, url.lastIndexOf("."));
				String suffix = url.substring(url.lastIndexOf("."));
				picUrl = JApi.local("http://server1.images.example/pics/") + thumbUrl +  "_thumb" + suffix;
				
			} 
			ImageLoader.getInstance().loadImage(picUrl, options, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					imgView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imgView.setImageResource(R.drawable.brilarix_pic_place_holder);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load Image
	 * @param url
	 * @param isThumb
	 */
	public void loadImage(String url, boolean isThumb, final ImageLoadingListener imageListener) {

		if ((url == null) || ("".equals(url))) {
			return;
		}
		
		if (!ImageLoader.getInstance().isInited()) {
			return;
		}
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.brilarix_pic_place_holder) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.brilarix_pic_place_holder) // 设置图片Uri为空或是错误的时候显示的图片
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();

		try {
			// Absolute URLs are loaded unchanged. Relative names get the thumbnail suffix only
			// when isThumb is set; otherwise they are appended to the server base as they are.
			if (url.startsWith("http")) {
				ImageLoader.getInstance().loadImage(url, options, imageListener);
				
			} else if (isThumb) {
				String thumbUrl = url.substring(0, url.lastIndexOf("."));
				String suffix = url.substring(url.lastIndexOf("."));

				ImageLoader.getInstance().loadImage(JApi.local("http://server1.images.example/pics/") + thumbUrl + "_thumb" + suffix, options, imageListener);

			} else {
				ImageLoader.getInstance().loadImage(JApi.local("http://server1.images.example/pics/") + url, options, imageListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// LocationListener
	public interface LocationUpdateCallback {
		public void update(BDLocation location);
	}
	
	public void getLastLocationAsync(LocationUpdateCallback callback) {
		Log.d(TAG, "getLastLocationAsync");
		// The callback runs only when a fix is already cached. Otherwise locationUpdate just asks
		// for a new fix without keeping the callback, and the result reaches only mLastLocation
		// through MyBDLocationListener.
		if (null == mLastLocation) {
			// location update to get location
			locationUpdate(callback);
			
		} else {
        	callback.update(mLastLocation);
        }
	}
	
	private void locationUpdate(LocationUpdateCallback locationListener) {
		Log.d(TAG, "locationUpdate");
		if (mLocationClient != null) {
			mLocationClient.requestLocation();
		}
	}
	
	class MyBDLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.d(TAG, "onReceiveLocation");
			//Receive Location 
			if (location == null && mLocationClient != null) {
				Log.e(TAG, "定位当前位置失败");
				mLocationClient.requestLocation();
				
				return;
			} else if (location.getLocType() == BDLocation.TypeGpsLocation){
				// GPS定位结果
				mLastLocation = location;
				
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
				// 网络定位结果
				mLastLocation = location;
				
			} else {
				Log.e(TAG, "服务端定位失败");
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	private void setLocationOption() {
		Log.d(TAG, "setLocationOption");
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//Open GPS
        option.setCoorType("bd09ll");//Set Coordination System
        option.setServiceName("com.baidu.location.service_v2.9");//Set the location service
        option.setProdName("brilarix");//Set Caller Product Name
        option.setScanSpan(500);//Set location update every 500ms
        option.disableCache(true);//Disable location cache
        option.setPoiExtraInfo(false);//No detail address information in POI
        option.setPriority(LocationClientOption.NetWorkFirst);//Network location first
        // Called from startLocationService before start, so these options apply from the first
        // fix.
        mLocationClient.setLocOption(option);
    }
	
	public void startLocationService(Context ctx) {
		Log.d(TAG, "startLocationService");
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(ctx);
		}
		// Registration, options and start happen only while the client is stopped, so repeated
		// calls don't register the listener twice. ctx is used only when the client is first
		// created.
		if (!mLocationClient.isStarted()) {
			mLocationClient.registerLocationListener(mLocationListener);
			setLocationOption();
			mLocationClient.start();		
			Log.d(TAG, "startLocationService start");
		}
	}
	
	public void stopLocationService() {
		Log.d(TAG, "stopLocationService");
		// The client object is kept after stopping, so a later startLocationService reuses it and
		// registers the listener again.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.stop();
			Log.d(TAG, "LocationService stop");
		}
	}
	
	
	public interface SyncMessageCallback {
		public void onSuccess();
	}
	
	// Push
	public void checkPushInfoForCurrUser() {
		Log.d(TAG, "checkPushInfoForCurrUser");
		
		// make sure it's current user's push
		long currPushUserId = SettingUtils.getInstance().getPushCurrUser();
		long currUserId = JApi.sharedAPI().getUserId();
		
		long lastPushBindingDate = SettingUtils.getInstance().getPushBindingDate();
		long currentBindingDate = Calendar.getInstance().getTimeInMillis();
		long period = currentBindingDate - lastPushBindingDate;
		// 8 * 60 * 60 * 1000 = 28,800,000 ms, which is 8 hours. A different user or an older
		// binding clears the stored channel ID to 0, which causes the rebind below.
		if (currPushUserId != currUserId || (period > 8 * 60 * 60 * 1000)) {
			// clean push info - channel_id, user_id, app_id;
			// so that re-binding can be triggered.
			
			SettingUtils.getInstance().savePushChannelId(0);
			SettingUtils.getInstance().savePushUserId("");
			SettingUtils.getInstance().savePushAppId("");
		}
		
		// try to bind push
		long channelId = SettingUtils.getInstance().getPushChannelId();
		// A channel ID of 0 means no current binding, so startWork binds again with the api_key
		// meta-data value read through Utils.getMetaValue.
		if (channelId == 0) {
			Log.d(TAG, "PushManager.startWork.");
			PushSettings.enableDebugMode(getApplicationContext(), true);
			// login type 0: bind with api key
			PushManager.startWork(getApplicationContext(), 0,
					Utils.getMetaValue(getApplicationContext(), "api_key"));
		}
	}
	
	public void pullMessage(final SyncMessageCallback cb) {

		Log.d(TAG, "pullMessage()");
		
		final long lastMessageSince = SettingUtils.getInstance().getLastMessageSince();

		// The stored cursor is in a readable-time form and is converted to milliseconds, so it can
		// be compared with the clock.
		long lastSyncMillis = DateUtils.readableTimeToMills(lastMessageSince);

		// Skips the pull when the cursor is within 60,000 ms of now; for example, a cursor 30
		// seconds old skips it. A cursor of 0 means no sync yet, so the pull always runs.
		if (lastMessageSince != 0 && ((System.currentTimeMillis() - lastSyncMillis) <= 60000L)) {
			// has sync-ed message in the previous period time, return

		} else {
			
			Log.d(TAG, "start pull message from server since:" + lastMessageSince);

			JApi.sharedAPI().syncMessage(mContext, lastMessageSince, new JApi.JApiResponse() {
				@Override
				public void onResponseSuccess(String jsonResponse) {
					// clean my messages so that we won't send it again.
					mApp.clearMyMessageSince(lastMessageSince);
					
					handleSyncMessage(jsonResponse);
					
					// cb is called only after a successful sync; skipped or failed pulls never
					// call it.
					if (cb != null) {
						cb.onSuccess();
					}
				}
				
				@Override
				public void onResponseFail(String jsonResponse, int ret, String errorMsg) {
					switch (ret) {
					case HttpCode.FORBIDDEN_LOGIN: // device banned by system
						Toast.makeText(mContext, "您的设备和账号已被禁止登陆!", Toast.LENGTH_SHORT).show();
						Utils.signOff(mContext);
						SettingUtils.getInstance().saveMobile("");
						SettingUtils.getInstance().deletePassword();
						break;
					default:
						break;
					}
				}
				
				@Override
				public void onRequestFailed(String jsonResponse) {
					
				}
				
				@Override
				public void onHit(String jsonResponse) {
				}
			});
			
		}
	}
	
	public interface UrlLoadingListener {
		public void success(String url);
		public void fail();
	}
	
	public synchronized void registerSMSDbObserver(Activity activity,
			final SMSDBObserver.VerifyCodeCallback cb) {
		Log.d(TAG, "registerSMSDbObserver");
		
		// Only the first registration creates an observer. Later calls made while it is registered
		// are ignored, together with their activity and callback.
		if (mSmsContentObserver == null) {
			mSmsContentObserver = new SMSDBObserver(activity, new Handler() {
		        @Override
				public void handleMessage(Message msg) {
		            switch (msg.what) {
		            case SMSDBObserver.MSG_RX: // got a new message
		            	String content = (String) msg.obj;  
		            	Log.d(TAG, "verify sms received");
		            	// Every non-digit is removed, so all digits in the body are joined: a body
		            	// "code: 123456" yields "123456", and any other digits in the text end up
		            	// in the code as well.
		            	String regEx = "[^0-9]";   
		            	Pattern p = Pattern.compile(regEx);   
		            	String code = p.matcher(content).replaceAll("").trim();
		            	
		            	// send back success
		            	cb.onSuccess(code);
		            	
		            	// Called after the callback has received the code, so the code is
		            	// delivered even if the deletion fails.
		            	deleteSMS(content);
		            	break;
		            default:
		            	break;
		            }
		        }
		    });
			
			Uri smsUri = Uri.parse("content://sms");
			getContentResolver().registerContentObserver(smsUri, true, mSmsContentObserver);
		}
	}
	
	public synchronized void unregisterSMSDbObserver() {
		Log.d(TAG, "unregisterSMSDbObserver");
		if (mSmsContentObserver != null) {
			getContentResolver().unregisterContentObserver(mSmsContentObserver);
		}
		// Reset even when no observer was registered, so the next registerSMSDbObserver call
		// creates a new one.
		mSmsContentObserver = null;
	}
	
	// Deletes the verification SMS messages from the inbox
	private void deleteSMS(String smscontent) {
		Cursor cur = null;
		try {
			Uri uri = Uri.parse("content://sms/inbox");
			// Scans the whole inbox and deletes, by _id, every message whose body contains the
			// fixed verification phrase, not only the message just received.
			cur = mContext.getContentResolver().query(uri, null, null, null, null);
			while (cur.moveToNext()) {
				String body = cur.getString(cur.getColumnIndex("body")).trim();
				if(body.contains("将爱网请您在将爱中认证自己的手机，验证码:"))        
				{
					int smsId = cur.getInt(cur.getColumnIndex("_id"));
					/* smsId是短信在数据库中的主键 */
					mContext.getContentResolver().delete(Uri.parse("content://sms"),"_id="+smsId, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including when the query or a delete throws.
			if (cur != null)
				cur.close();
		}
		
	}
}
