/*
 * Checks the member's own profile screen, signed in as account 10002. open waits until the
 * activity has loaded the user object from the server; the tests then check the fields, switch
 * between the info and states tabs, and follow the list links. The head-photo tests feed results
 * back through the shadow activity in place of the gallery, camera and crop screens. The last test
 * builds a damaged JPEG and expects the crop screen to cancel. Media is registered as the "media"
 * provider only where the camera path needs it.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.ui.Fragment.MyInfoFragement;
import com.brilarix.jahl.ui.Fragment.UserStateFragment2;

/** My own profile, its tabs and the lists of who follows and likes me. */
public class MyInfoActivityTest extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10002, 1);
	}

	private MyInfoActivity open() throws Exception {
		// The user object arrives after a server request, so every test starts only once
		// getUserObject is non-null.
		final MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		waitFor(() -> a.getUserObject() != null);
		return a;
	}

	@Test
	public void myProfileShowsWhatTheServerHoldsThenTheInfoTab() throws Exception {
		final MyInfoActivity a = open();
		assertEquals("小明", ((TextView) a.findViewById(R.id.user_center_name)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.small_headphoto_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.checking_state_iv).getVisibility());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.user_page) instanceof MyInfoFragement);
		// The degree and age fields fill after the name, so the test waits for both before reading
		// the info tab.
		waitFor(() -> ((TextView) a.findViewById(R.id.user_center_degree)).getText().length() > 0
				&& ((TextView) a.findViewById(R.id.user_match_age)).getText().length() > 0);
		assertEquals("小明", ((TextView) a.findViewById(R.id.my_NameValue)).getText().toString());
		// The server's height value is shown with "cm" appended.
		assertEquals("178cm", ((TextView) a.findViewById(R.id.user_center_height)).getText().toString());
	}

	@Test
	public void statesTabShowsMyPostsAndFollowLikeListsOpen() throws Exception {
		final MyInfoActivity a = open();
		a.findViewById(R.id.state_tab).performClick();
		// Idling commits the fragment swap that the tab click posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.user_page) instanceof UserStateFragment2);
		a.findViewById(R.id.follow_me).performClick();
		// follow_me opens UserListActivity2 while like_me opens UserListActivity.
		assertEquals(UserListActivity2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.like_me).performClick();
		Intent likes = shadowOf(a).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), likes.getComponent().getClassName());
		// the label names the list it opens
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, likes).setup().get();
		assertEquals(((TextView) a.findViewById(R.id.like_me)).getText().toString(),
				((TextView) list.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void newHeadPhotoFromTheGalleryIsCroppedAndUploadedWithItsRawPicture() throws Exception {
		final MyInfoActivity a = open();
		// The current head URL is kept so the upload can be shown to have replaced it.
		String oldHead = ProfileServerCalls.user(10002).getString("headPhotoUrl");
		// A 300x300 JPEG is written under the cache's image folder to play the gallery's pick.
		File picked = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/picked.jpg");
		picked.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		a.findViewById(R.id.user_center_headphoto).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the chooser is the gallery and item 1 the camera.
		shadowOf(choose).clickOnItem(0);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result is a file URI; the activity answers it by starting the crop screen
		// with the file's absolute path.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(CropPictureActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(picked.getAbsolutePath(), crop.getStringExtra("url"));
		// what the crop screen hands back: the cropped picture's row in FileDbManager
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		// A 200x200 JPEG saved to FileDbManager plays the cropped picture; the row id returned is
		// what the crop result carries.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		long id = FileDbManager.getInstance(a).saveFile(jpeg.toByteArray(), picked.getAbsolutePath());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("fileIdInDb", id));

		// The checking marker turns visible once the upload has finished.
		waitFor(() -> a.findViewById(R.id.checking_state_iv).getVisibility() == View.VISIBLE);
		final String newHead = ProfileServerCalls.user(10002).getString("headPhotoUrl");
		assertTrue(!newHead.equals(oldHead));
		// The raw picture is stored under HEADPHOTO_RAW_PREFIX plus the new URL; the wait passes
		// once fetching it answers 200.
		waitFor(() -> ProfileServerCalls.picture(Constants.HEADPHOTO_RAW_PREFIX + newHead) == 200);
	}

	/** The media store, which Android asks to scan the camera's output file when the camera starts. */
	public static class Media extends ContentProvider {
		/**
		 * Every method answers with an empty result: an empty Bundle, no rows, no type, no
		 * inserted URI and 0 rows changed.
		 */
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		/**
		 * Returning true marks the provider as loaded, per the ContentProvider contract.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aCancelledCameraCropsNoEarlierPhoto() throws Exception {
		final MyInfoActivity a = open();
		// Registered under the authority "media" before the camera is chosen, so the scan request
		// finds a provider.
		Robolectric.setupContentProvider(Media.class, "media");
		a.findViewById(R.id.user_center_headphoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivity();
		// a photo taken before is still where the camera writes
		new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/camera_temp.jpg").createNewFile();
		// A cancelled camera result must start no crop, even though that file exists.
		shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Native graphics mode makes the crop screen decode the real bytes, so the stripped tables
	 * make decoding fail.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureThatCannotBeDecodedEndsTheCropCancelled() throws Exception {
		// a damaged JPEG: its header reads (400x400), its quantisation tables (FF DB segments) are lost
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] b = jpeg.toByteArray();
		File damaged = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "damaged.jpg");
		try (FileOutputStream out = new FileOutputStream(damaged)) {
			// Copies the bytes but skips each FF DB segment; its length is the big-endian 16-bit
			// value after the marker, counting those two bytes, so the skip is 2 + length: length
			// bytes 0x00 0x43 give 67 and skip 69.
			for (int i = 0; i < b.length;) {
				if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xdb) i += 2 + ((b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff));
				else out.write(b[i++]);
			}
		}
		Intent start = new Intent(JApplication.mApp, CropPictureActivity.class).putExtra("url", damaged.getAbsolutePath());
		// The crop screen finishes itself during setup and sets RESULT_CANCELED.
		CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, start).setup().get();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
	}
}
