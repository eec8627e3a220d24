/*
 * Edits the signed-in member's profile in MyInfoActivity and checks each change twice: on screen,
 * and on the server as read back through ProfileServerCalls. Every test opens a fresh activity
 * with open, which blocks until the profile has loaded. The tests then drive focus changes, picker
 * dialogs or activity results the way a user would. Server writes finish asynchronously, so
 * results are polled with waitFor rather than asserted at once. All tests act on member 10002,
 * signed in before each one.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.dialog.NumericRangePickerDialog;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.ProfileServerCalls;
import com.brilarix.jahl.ui.RegisterTagActivity;
import com.brilarix.jahl.ui.ShowLivingPicturesActivity;

/** Editing my profile on the info tab of my own profile screen. */
public class MyInfoFragementTest extends ServerTestCase {

	@Before
	public void signIn() {
		// Runs before every test, so each open sees member 10002 as the current user.
		signIn(10002, 1);
	}

	/**
	 * Waits until the user object and the match-age and car fields are all filled. A test that
	 * edited a field earlier could read blank views or race the loading code that overwrites them.
	 */
	private MyInfoActivity open() throws Exception {
		final MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		waitFor(() -> a.getUserObject() != null && text(a, R.id.user_match_age).length() > 0
				&& text(a, R.id.user_center_mbuyCar).length() > 0);
		return a;
	}

	/**
	 * Returns the view's current text; it throws ClassCastException if the id names a view that is
	 * not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String server(String field) throws Exception {
		// Fetches member 10002 from the server on every call, so it reflects what was actually
		// saved rather than what the screen shows. toString turns numeric fields into text such as
		// "6".
		return ProfileServerCalls.user(10002).get(field).toString();
	}

	@Test
	public void nicknameAndSchoolAreSavedWhenTheFieldIsLeft() throws Exception {
		final MyInfoActivity a = open();
		EditText name = (EditText) a.findViewById(R.id.my_NameValue);
		EditText school = (EditText) a.findViewById(R.id.user_center_school);
		// Focusing the nickname field alone raises the one-change warning, before anything is
		// typed.
		name.requestFocus();
		assertEquals("昵称只能修改一次哦！", ShadowToast.getTextOfLatestToast());
		name.setText("明明");
		// Leaving a field is what sends it. The nickname goes out when the school takes focus, and
		// the school goes out when the signature does.
		school.requestFocus();
		school.setText("北京大学");
		a.findViewById(R.id.signature).requestFocus();
		// The two saves travel separately, so the server is polled until both fields match.
		waitFor(() -> "明明".equals(server("username")) && "北京大学".equals(server("university")));
	}

	@Test
	public void badNicknameOrBlockedWordIsNotSent() throws Exception {
		final MyInfoActivity a = open();
		EditText name = (EditText) a.findViewById(R.id.my_NameValue);
		name.requestFocus();
		// A one-character nickname is refused locally, with a toast, once focus leaves the field.
		name.setText("a");
		a.findViewById(R.id.signature).requestFocus();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请正确修改昵称"));
		EditText school = (EditText) a.findViewById(R.id.user_center_school);
		school.requestFocus();
		// A school containing a blocked word is refused, and the toast names the word it found.
		school.setText("赌博学院");
		a.findViewById(R.id.signature).requestFocus();
		assertEquals("学校不能包含敏感文字赌博", ShadowToast.getTextOfLatestToast());
		// The server still holds the seeded values, which proves neither refused edit was sent.
		assertEquals("小明", server("username"));
		assertEquals("", server("university"));
	}

	@Test
	public void degreePickerOpensAtTheStoredDegreeAndMayBeChangedOnlyOnce() throws Exception {
		MyInfoActivity a = open();
		a.findViewById(R.id.user_center_degree).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		WheelView wheel = (WheelView) picker.findViewById(R.id.wheel);
		assertEquals(5 - 1, wheel.getCurrentItem()); // stored degree 5, the list without element 0
		// The wheel index is the degree minus one, as the assertion above shows, so item 5 saves
		// degree 6.
		wheel.setCurrentItem(5);
		picker.findViewById(R.id.bt_commit).performClick();
		// The toast comes only after the server replies, so it is polled rather than read at once.
		waitFor(() -> "修改成功！只允许更改一次！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("6", server("degree"));
		// After the single allowed change, the degree row is disabled on this screen.
		assertFalse(a.findViewById(R.id.user_center_degree).isEnabled());

		// A freshly loaded screen still opens the picker, but the server refuses a second change
		// and the stored degree stays 6.
		final MyInfoActivity again = open();
		again.findViewById(R.id.user_center_degree).performClick();
		picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.wheel)).setCurrentItem(2);
		picker.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "修改失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("6", server("degree"));
	}

	@Test
	public void weightPickerReopensAtTheWeightJustSaved() throws Exception {
		MyInfoActivity a = open();
		a.findViewById(R.id.user_center_weight).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.wheel)).setCurrentItem(10);
		picker.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("11", server("weight"));
		// Reopening starts the wheel at index 10. The picker therefore follows the value just
		// saved, not the one loaded when the screen opened.
		a.findViewById(R.id.user_center_weight).performClick();
		assertEquals(10, ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel)).getCurrentItem());
	}

	@Test
	public void birthDatePickerOpensAtTheStoredDateAndSavesTheNewOne() throws Exception {
		MyInfoActivity a = open();
		a.findViewById(R.id.user_center_age).performClick();
		Dialog date = ShadowDialog.getLatestDialog();
		// The year wheel counts from 1950 and the month and day wheels from 1. A stored date of
		// 1992-07-21 therefore opens at items 42, 6 and 20.
		assertEquals(1992 - 1950, ((WheelView) date.findViewById(R.id.wheel1)).getCurrentItem());
		assertEquals(7 - 1, ((WheelView) date.findViewById(R.id.wheel2)).getCurrentItem());
		assertEquals(21 - 1, ((WheelView) date.findViewById(R.id.wheel3)).getCurrentItem());
		((WheelView) date.findViewById(R.id.wheel2)).setCurrentItem(11);
		date.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "12".equals(server("month")) && "1992".equals(server("year")) && "21".equals(server("day")));
		// The constellation label is recomputed from the picked date before any reload.
		assertEquals("射手座", text(a, R.id.user_center_constellation));
		// reloaded, the server's constellation and age agree with what the pick showed
		String age = text(a, R.id.user_center_age);
		// A new activity reads everything from the server, so equal texts mean the server stored
		// the same date.
		MyInfoActivity again = open();
		assertEquals("射手座", text(again, R.id.user_center_constellation));
		assertEquals(age, text(again, R.id.user_center_age));
	}

	@Test
	public void matchAgeRangeIsSaved() throws Exception {
		MyInfoActivity a = open();
		a.findViewById(R.id.user_match_age).performClick();
		NumericRangePickerDialog picker = (NumericRangePickerDialog) ShadowDialog.getLatestDialog();
		// Moves both ends of the range before commit, so the dialog hands back 22 and 30.
		picker.setDefault(22, 30);
		picker.findViewById(R.id.bt_commit).performClick();
		// The label changes right after commit, before the server has confirmed.
		assertEquals("22岁 - 30岁", text(a, R.id.user_match_age));
		waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Match conditions are kept apart from the user record, so they are read with
		// getUserMatchInfo.
		assertEquals(30, ProfileServerCalls.call("getUserMatchInfo", 10002, "userId=10002")
				.getJSONObject("userMatchCondition").getInt("maxAge"));
	}

	@Test
	public void myTagsAndMatchTagsComeBackFromTheTagScreen() throws Exception {
		final MyInfoActivity a = open();
		a.findViewById(R.id.personal_tag_layout).performClick();
		Intent tags = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterTagActivity.class.getName(), tags.getComponent().getClassName());
		// The tag screen receives the current bit set; a member with no tags passes 0.
		assertEquals(0L, tags.getLongExtra("systemLabelBit", -1));
		// Returns bit set 5 as the tag screen's result. The activity saves it and rebuilds the tag
		// row, which the next two waits check.
		shadowOf(a).receiveResult(tags, Activity.RESULT_OK, new Intent().putExtra("tag", 5L));
		waitFor(() -> "5".equals(server("systemLabelBit")));
		waitFor(() -> ((LinearLayout) a.findViewById(R.id.personal_tag_layout)).getChildCount() == 1);

		a.findViewById(R.id.match_tag_layout).performClick();
		Intent match = shadowOf(a).getNextStartedActivity();
		// Match tags come back the same way, here as bit set 3, and are stored in the match
		// conditions.
		shadowOf(a).receiveResult(match, Activity.RESULT_OK, new Intent().putExtra("tag", 3L));
		waitFor(() -> ProfileServerCalls.call("getUserMatchInfo", 10002, "userId=10002")
				.getJSONObject("userMatchCondition").getLong("matchLabelBit") == 3L);
		// the next edit starts from the bits just saved
		waitFor(() -> {
			// The click sits inside the waited condition, so it repeats until the activity passes
			// the saved bits on. Each round consumes the intent it started.
			a.findViewById(R.id.match_tag_layout).performClick();
			return shadowOf(a).getNextStartedActivity().getLongExtra("matchLabelBit", -1) == 3L;
		});
	}

	@Test
	public void addedLifePhotoIsUploadedAndOpensInTheViewer() throws Exception {
		final MyInfoActivity a = open();
		String head = a.getUserObject().getString("headPhotoUrl");
		// A real 400 by 400 JPEG is written under the cache's image folder so the upload has a
		// file to read.
		File picked = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/life.jpg");
		picked.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(R.id.add_picture).performClick();
		// Item 0 of the chooser opens the gallery pick, whose intent is read next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		// Hands the file Uri back as the gallery's result, which starts the upload.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// picturesUrl is a comma-separated list. Two entries mean the seeded picture plus the new
		// one, and index 1 is the new URL.
		waitFor(() -> server("picturesUrl").split(",").length == 2);
		final String added = server("picturesUrl").split(",")[1];
		// The activity's own copy of the user must catch up before the grid reflects the new
		// picture.
		waitFor(() -> a.getUserObject().getString("picturesUrl").endsWith("," + added));

		LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.photo_linearLayout)).getChildAt(0);
		GridView grid = (GridView) row.getChildAt(0);
		assertEquals(3, grid.getAdapter().getCount()); // raw head photo, the seeded picture, the new one
		// Position 2 is the new picture. The viewer gets the whole list, with the prefixed raw
		// head photo at index 0 and the tapped position as its selection.
		grid.performItemClick(null, 2, 2);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowLivingPicturesActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> pics = viewer.getStringArrayListExtra("pictures");
		assertEquals(Constants.HEADPHOTO_RAW_PREFIX + head, pics.get(0));
		assertEquals(added, pics.get(2));
		assertEquals(2, viewer.getIntExtra("selection", -1));
		assertTrue(viewer.getBooleanExtra("isMy", false));

		// the viewer deleted the seeded picture and hands back what is left
		ProfileServerCalls.call("removePicture", 10002, "url=" + pics.get(1));
		pics.remove(1);
		shadowOf(a).receiveResult(viewer, Activity.RESULT_OK, new Intent().putStringArrayListExtra("mPictures", pics));
		// After the result, both the local object and the server hold only the new picture.
		assertEquals(added, a.getUserObject().getString("picturesUrl"));
		assertEquals(added, server("picturesUrl"));
		// Looked up again because handling the result rebuilds the photo row; it now shows head
		// photo plus one.
		grid = (GridView) ((LinearLayout) ((LinearLayout) a.findViewById(R.id.photo_linearLayout)).getChildAt(0)).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
	}
}
