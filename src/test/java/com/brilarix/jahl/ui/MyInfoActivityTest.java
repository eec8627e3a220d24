package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.ui.Fragment.MyInfoFragement;
import com.brilarix.jahl.ui.Fragment.UserStateFragment2;

/** J1, J3, J4: my own profile, its tabs and the lists of who follows and likes me. */
public class MyInfoActivityTest extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10002, 1);
	}

	private MyInfoActivity open() throws Exception {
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
		waitFor(() -> ((TextView) a.findViewById(R.id.user_center_degree)).getText().length() > 0
				&& ((TextView) a.findViewById(R.id.user_match_age)).getText().length() > 0);
		assertEquals("小明", ((TextView) a.findViewById(R.id.my_NameValue)).getText().toString());
		assertEquals("178cm", ((TextView) a.findViewById(R.id.user_center_height)).getText().toString());
	}

	@Test
	public void statesTabShowsMyPostsAndFollowLikeListsOpen() throws Exception {
		final MyInfoActivity a = open();
		a.findViewById(R.id.state_tab).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.user_page) instanceof UserStateFragment2);
		a.findViewById(R.id.follow_me).performClick();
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
		String oldHead = ProfileServerCalls.user(10002).getString("headPhotoUrl");
		File picked = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/picked.jpg");
		picked.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		a.findViewById(R.id.user_center_headphoto).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(0);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(CropPictureActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(picked.getAbsolutePath(), crop.getStringExtra("url"));
		// what the crop screen hands back: the cropped picture's row in FileDbManager
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		long id = FileDbManager.getInstance(a).saveFile(jpeg.toByteArray(), picked.getAbsolutePath());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("fileIdInDb", id));

		waitFor(() -> a.findViewById(R.id.checking_state_iv).getVisibility() == View.VISIBLE);
		final String newHead = ProfileServerCalls.user(10002).getString("headPhotoUrl");
		assertTrue(!newHead.equals(oldHead));
		waitFor(() -> ProfileServerCalls.picture(Constants.HEADPHOTO_RAW_PREFIX + newHead) == 200);
	}
}
