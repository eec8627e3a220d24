/*
 * Walks registration through Robolectric against the test server. RegisterActivity takes a gender
 * and a gallery photo and passes it through CropPictureActivity and CutOutImgRotationActivity,
 * with each result fed back by hand. It then opens RegInfoDetailActivity, whose form needs an SMS
 * code and picker values before it creates the account and starts HomeActivity. Other tests open
 * the form alone, with a gender and an optional stored head photo id, to cover code errors, the
 * code filled from the SMS inbox, the residence guessed from the number, back handling and the
 * disclaimer. Accounts are read back through LoginServerState.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.CropView;

import server.LoginServerState;

/** Registration: gender and head photo, crop, rotate, then the profile form and its SMS code. */
public class RegisterActivityTest extends ServerTestCase {

	private static final String MOBILE = "13800001234"; // the phone-area service places it in 北京 东城

	@Before
	public void ownThreadsForAsyncTasks() {
		// the 60 s SMS countdown must not hold the one serial AsyncTask thread of later tests
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	/** Clicks the view showing that text. */
	private static void click(Activity a, String text) {
		// Searches the whole window, so the view may sit anywhere in the layout; the assertion
		// names the missing text.
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
	}

	/**
	 * Depth-first in child order, returning the first TextView whose whole text equals text, or
	 * null.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the row holding that value field and confirms its picker's choice. */
	private static void pick(Activity a, int valueId) {
		((View) a.findViewById(valueId).getParent()).performClick();
		// Relies on the picker being the latest dialog; confirming without changing it keeps its
		// current value, which is where values such as 1992-8-6 come from.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_commit).performClick();
	}

	private static RegInfoDetailActivity form(int gender) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegInfoDetailActivity.class).putExtra("gender", gender);
		return Robolectric.buildActivity(RegInfoDetailActivity.class, i).setup().get();
	}

	/** Asks the code for the mobile and waits for the countdown. */
	private void askCode(final RegInfoDetailActivity info, String mobile) throws Exception {
		set(info, R.id.mobile, mobile);
		info.findViewById(R.id.getVeri).performClick();
		// The countdown label showing with text means the server accepted the code request.
		waitFor(() -> info.findViewById(R.id.auth_get_Ver_tv).getVisibility() == View.VISIBLE
				&& text(info, R.id.auth_get_Ver_tv).length() > 0);
	}

	@Test
	public void registeringWithAGalleryPhotoOpensHomeAndUploadsTheHeadPhoto() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, "从相册选择");
		// Without a gender, the gallery tap only shows a toast.
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.regTypeMale).performClick();
		click(reg, "从相册选择");
		ShadowActivity.IntentForResult gallery = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		// a real JPEG (Robolectric's own Bitmap.compress writes no JPEG in its default graphics mode)
		ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// crop
		ShadowActivity.IntentForResult toCrop = shadowOf(reg).getNextStartedActivityForResult();
		assertEquals(photo.getAbsolutePath(), toCrop.intent.getStringExtra("url"));
		final CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, toCrop.intent).setup().get();
		crop.findViewById(R.id.crop).performClick();
		// Cropping finishes asynchronously.
		waitFor(() -> crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// Each step's result has to be handed back to RegisterActivity by hand, which is what
		// makes it start the next screen.
		shadowOf(reg).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		// rotate
		ShadowActivity.IntentForResult toRotate = shadowOf(reg).getNextStartedActivityForResult();
		CutOutImgRotationActivity rotate = Robolectric.buildActivity(CutOutImgRotationActivity.class, toRotate.intent).setup().get();
		// One turn to the right before confirming.
		rotate.findViewById(R.id.imgRight).performClick();
		click(rotate, "确定");
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
		shadowOf(reg).receiveResult(toRotate.intent, Activity.RESULT_OK, shadowOf(rotate).getResultIntent());

		Intent toForm = shadowOf(reg).getNextStartedActivity();
		assertEquals(RegInfoDetailActivity.class.getName(), toForm.getComponent().getClassName());
		assertEquals(1, toForm.getIntExtra("gender", -1));
		// The original picture's path travels on to the form as raw.
		assertEquals(photo.getAbsolutePath(), toForm.getStringExtra("raw"));

		// the form (no height row for men), every field with its picker
		final RegInfoDetailActivity info = Robolectric.buildActivity(RegInfoDetailActivity.class, toForm).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.height).getVisibility());
		Intent home = registerAndOpenHome(info, MOBILE);
		assertEquals("1992-8-6", text(info, R.id.birthdayValue));
		assertEquals("2000以下", text(info, R.id.incomeValue));
		assertEquals("北京", text(info, R.id.residenceValue));
		assertTrue(home.getBooleanExtra("register_success", false));
		// Fields of the stored account, as these asserts read them: id, gender, password,
		// nickname, head photo and raw picture.
		Object[] account = LoginServerState.account(server, MOBILE);
		assertEquals(account[0], SettingUtils.getInstance().getMyUserId());
		assertEquals(1, account[1]);
		assertEquals("abc123", account[2]);
		assertEquals("小新", account[3]);
		assertNotNull(account[4]); // head photo
		assertNotNull(account[5]); // raw picture
	}

	/** Fills in the form of a man with that mobile, every field with its picker, and sends it: the account is made and home opens. */
	private Intent registerAndOpenHome(final RegInfoDetailActivity info, String mobile) throws Exception {
		// Needs the mobile to be free; each call makes a new account, so calling twice needs two
		// numbers.
		askCode(info, mobile);
		set(info, R.id.verify_code, LoginServerState.code(server, mobile));
		set(info, R.id.nickName, "小新");
		set(info, R.id.psw, "abc123");
		for (int id : new int[] { R.id.birthdayValue, R.id.incomeValue, R.id.residenceValue, R.id.educationalValue }) pick(info, id);
		while (shadowOf(info).getNextStartedActivity() != null); // the app's list of started screens, seen so far
		click(info, "完成注册");
		// Peek waits without taking the intent, which the next line then takes.
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent home = shadowOf(info).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	@Test
	public void registeringWithoutAHeadPhotoOrItsRawPictureStillOpensHome() throws Exception {
		// no head photo stored, as when the rotation screen hands back no id
		registerAndOpenHome(form(1), MOBILE);
		// a head photo stored, but no raw picture given with it
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Stores a 200 by 200 JPEG in the file database and passes its id as fileIdInDb, with no
		// raw path.
		long head = FileDbManager.getInstance(RuntimeEnvironment.getApplication()).saveFile(jpeg.toByteArray(), "head.jpg");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegInfoDetailActivity.class).putExtra("gender", 1).putExtra("fileIdInDb", head);
		// A second number, since MOBILE was taken by the first call.
		registerAndOpenHome(Robolectric.buildActivity(RegInfoDetailActivity.class, i).setup().get(), "13800001235");
		assertNotNull(LoginServerState.account(server, "13800001235")[4]); // its head photo went up
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCropFrameIsDrawnOpaque() {
		// Native graphics mode makes draw produce real pixels. The pixel read sits at mid-width,
		// two rows below (h - w) / 2, the top of a w by w square centred in height; on a 480 by
		// 800 display that is (240, 162). It must be opaque blue.
		int w = Utils.getDisplayWidth(), h = Utils.getDisplayHeight();
		Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new CropView(RuntimeEnvironment.getApplication()).draw(new Canvas(screen));
		assertEquals(0xFF0000FF, screen.getPixel(w / 2, (h - w) / 2 + 2));
	}

	@Test
	public void smsCodeRefusesATakenNumberAndChecksTheTypedCode() throws Exception {
		final RegInfoDetailActivity info = form(0);
		set(info, R.id.mobile, "13800000001");
		info.findViewById(R.id.getVeri).performClick();
		// 13800000001 is already taken on the server, so the request ends in this dialog.
		waitFor(() -> "该手机号已经被占用".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		askCode(info, MOBILE);
		// During the countdown the request button is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.getVeri).getVisibility());
		set(info, R.id.verify_code, "000000");
		click(info, "完成注册");
		// The wrong code is refused on the spot with a toast.
		assertEquals("验证码有误，请重新输入", ShadowToast.getTextOfLatestToast());

		// the countdown ends, the second ask of the same number fills the code in after 3 s
		ReflectionHelpers.setField(info, "mStopFlag", true);
		waitFor(() -> info.findViewById(R.id.getVeri).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.getVeri).performClick();
		waitFor(() -> info.findViewById(R.id.getVeri).getVisibility() == View.GONE);
		// Advances the main looper's clock three seconds, so the delayed fill runs at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(LoginServerState.code(server, MOBILE), text(info, R.id.verify_code));
	}

	@Test
	public void smsCodeIsFilledInFromTheInbox() throws Exception {
		RegInfoDetailActivity info = form(0);
		askCode(info, MOBILE);
		String code = LoginServerState.code(server, MOBILE);
		// Registers SmsInbox under the sms authority; body is set afterwards, which works because
		// query reads it anew each time.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		SmsInbox.body = "将爱网请您在将爱中认证自己的手机，验证码:" + code;
		info.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		waitFor(() -> code.equals(text(info, R.id.verify_code)));
		assertEquals("成功获取验证码!", ShadowToast.getTextOfLatestToast());
	}

	/** The phone's SMS store: one inbox message; deleting is refused, as for an app that is not the SMS app. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Static so the test can set it; query returns whatever it holds at that moment.
		 */
		static String body;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, selection and order: always one row with _id 1 and the current
			// body.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "body" });
			c.addRow(new Object[] { 1, body });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void residenceIsGuessedFromThePhoneNumber() throws Exception {
		final RegInfoDetailActivity info = form(0);
		set(info, R.id.mobile, MOBILE);
		View mobile = info.findViewById(R.id.mobile);
		// Calls the focus listener directly, as when the member leaves the mobile field; that
		// starts the lookup.
		mobile.getOnFocusChangeListener().onFocusChange(mobile, false);
		waitFor(() -> "北京东城".equals(text(info, R.id.residenceValue)));
	}

	@Test
	public void reopenedPickersKeepTheChoiceAndBackAsksFirst() {
		RegInfoDetailActivity info = form(0);
		// Each picker is opened twice to show that reopening keeps the choice rather than
		// resetting it.
		pick(info, R.id.birthdayValue);
		pick(info, R.id.birthdayValue);
		pick(info, R.id.educationalValue);
		pick(info, R.id.educationalValue);
		assertEquals("1992-8-6", text(info, R.id.birthdayValue));
		assertEquals("初中及以下", text(info, R.id.educationalValue));

		// Down then up, as in a real back press; the form stays open and asks first.
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(info.isFinishing());
		assertEquals("你没填写完，要放弃吗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void disclaimerOpensFromTheForm() {
		RegInfoDetailActivity info = form(1);
		info.findViewById(R.id.statement).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(StatementActivity.class.getName(), next.getComponent().getClassName());
		StatementActivity statement = Robolectric.buildActivity(StatementActivity.class, next).setup().get();
		// The disclaimer screen closes on its button.
		statement.findViewById(R.id.statement_know).performClick();
		assertTrue(statement.isFinishing());
	}
}
