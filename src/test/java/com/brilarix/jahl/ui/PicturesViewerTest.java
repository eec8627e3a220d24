/*
 * Checks the full-screen picture viewers as account 10001. user fetches a profile through JApi and
 * waits for the reply, and myPictures builds the intent the viewer of my own photos gets: the raw
 * head photo, then my pictures. waitForServerPicture waits until the selected view shows a 240-px
 * bitmap from the server. The tests cover tapping to show the title bar, deleting on the server or
 * in a local list, refusing to delete the raw head photo, and the result the back button returns.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;

/** Full-screen picture viewers: my photos (view, delete on the server) and another member's state photos. */
public class PicturesViewerTest extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10001, 0);
	}

	/** The user object the server holds now. */
	private static JSONObject user(long id) throws Exception {
		// A one-element array lets the anonymous callbacks store the reply; failure replies are
		// stored too, and a failed request gives "{}", so getJSONObject("user") throws and fails
		// the test.
		final String[] reply = new String[1];
		JApi.sharedAPI().downloadUserInfo(true, RuntimeEnvironment.getApplication(), id, new JApi.JApiResponse() {
			public void onResponseSuccess(String json) { reply[0] = json; }
			public void onResponseFail(String json, int ret, String msg) { reply[0] = json; }
			public void onRequestFailed(String msg) { reply[0] = "{}"; }
			// onHit leaves the reply unset, so only the other three callbacks end the wait.
			public void onHit(String json) { }
		});
		waitFor(() -> reply[0] != null);
		return new JSONObject(reply[0]).getJSONObject("user");
	}

	/** What MyInfoFragement sends: the raw head photo first, then my photos. */
	private static Intent myPictures(int selection) throws Exception {
		JSONObject me = user(10001);
		// Position 0 is the raw head photo and position 1 the picturesUrl value, taken as one
		// entry.
		ArrayList<String> pics = new ArrayList<String>(Arrays.asList(
				Constants.HEADPHOTO_RAW_PREFIX + me.getString("headPhotoUrl"), me.getString("picturesUrl")));
		return new Intent(RuntimeEnvironment.getApplication(), ShowLivingPicturesActivity.class)
				.putStringArrayListExtra("pictures", pics).putExtra("selection", selection).putExtra("isMy", true);
	}

	/** Waits until the picture on screen is the server's (240 px), not the 48 px placeholder. */
	private static void waitForServerPicture(final Gallery gallery) throws Exception {
		waitFor(() -> {
			// The selected view is null until the gallery lays it out; the bitmap width tells the
			// server's 240-px picture from the placeholder.
			Drawable d = gallery.getSelectedView() == null ? null : ((ImageView) gallery.getSelectedView()).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 240;
		});
	}

	@Test
	public void deletingMyPhotoRemovesItOnTheServerAndBackReturnsTheRest() throws Exception {
		// Selection 1 opens on my photo rather than the raw head photo.
		Intent start = myPictures(1);
		String head = start.getStringArrayListExtra("pictures").get(0);
		Activity viewer = Robolectric.buildActivity(ShowLivingPicturesActivity.class, start).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.pic_gallery);
		assertEquals(1, gallery.getSelectedItemPosition());
		waitForServerPicture(gallery);

		// a tap on the picture shows the title bar with back and delete
		assertFalse(viewer.findViewById(R.id.brilarix_delete_layout).isShown());
		// Tapping the selected item at position 1 shows the title bar with back and delete.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertTrue(viewer.findViewById(R.id.brilarix_delete).isShown());

		viewer.findViewById(R.id.brilarix_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除这张照片吗", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmation the gallery drops the item; one left means only the head photo
		// remains.
		waitFor(() -> gallery.getCount() == 1);
		// The server's profile no longer has a picturesUrl key.
		assertFalse(user(10001).has("picturesUrl"));

		viewer.findViewById(R.id.brilarix_back).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// The result lists only what remains, the raw head photo, with RESULT_OK because something
		// was deleted.
		assertEquals(Arrays.asList(head), shadowOf(viewer).getResultIntent().getStringArrayListExtra("mPictures"));
	}

	@Test
	public void theRawHeadPhotoIsShownButCannotBeDeleted() throws Exception {
		// Selection 0 opens on the raw head photo.
		Activity viewer = Robolectric.buildActivity(ShowLivingPicturesActivity.class, myPictures(0)).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.pic_gallery);
		waitForServerPicture(gallery);
		viewer.findViewById(R.id.brilarix_delete).performClick();
		// Delete on the raw head photo shows a refusal instead of asking, and the server keeps
		// picturesUrl.
		assertEquals("不能删除该生活照", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(user(10001).has("picturesUrl"));
		// nothing deleted: back says so
		viewer.findViewById(R.id.brilarix_back).performClick();
		// With nothing deleted, back returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
	}

	@Test
	public void anotherMembersStatePhotoIsShownWithoutDelete() throws Exception {
		// what UserStatesAdapter and AllStatesAdapter send for a state's pictures
		ArrayList<String> pics = new ArrayList<String>(Arrays.asList(user(10003).getString("picturesUrl")));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShowOtherPicturesActivity.class)
				.putStringArrayListExtra("pictures", pics).putExtra("selection", 0).putExtra("isMy", false);
		Activity viewer = Robolectric.buildActivity(ShowOtherPicturesActivity.class, start).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.pic_gallery);
		waitForServerPicture(gallery);
		// The tap shows the title bar, but for another member only back appears, never delete.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertTrue(viewer.findViewById(R.id.brilarix_back).isShown());
		assertFalse(viewer.findViewById(R.id.brilarix_delete).isShown());
		viewer.findViewById(R.id.brilarix_back).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void deletingALocalPictureThenTheTitleBackReturnsTheRest() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShowOtherPicturesActivity.class)
				.putStringArrayListExtra("pictures", new ArrayList<String>(Arrays.asList("a.jpg", "b.jpg"))).putExtra("local", true);
		Activity viewer = Robolectric.buildActivity(ShowOtherPicturesActivity.class, start).setup().get();
		// No item was selected, so delete acts on position 0, "a.jpg".
		viewer.findViewById(R.id.brilarix_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the removal posted by the confirmation before back is pressed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		viewer.findViewById(R.id.brilarix_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// Only "b.jpg" is left, returned with RESULT_OK.
		assertEquals(Arrays.asList("b.jpg"), shadowOf(viewer).getResultIntent().getStringArrayListExtra("mPictures"));
	}
}
