/*
 * Opens other members' profiles the way the lists do: startMe from a blank FragmentActivity, then
 * builds UserInfoActivity from the started intent and waits until its user object has loaded. The
 * tests check labels, the online icon, the details tab and the photo grid. Further tests cover
 * being screened by the member, liking and following with their undo checked against the server's
 * getUserInfo flags, refusals for the same gender or a missing head photo, and the chat intent's
 * extras.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.SettingUtils;

/** Another member's profile, like and follow and a chat from there. */
public class UserInfoActivityTest extends ProfilesTestCase {

	/** Opens a member's profile the way the lists do (UserInfoActivity.startMe) and waits for it to load. */
	private UserInfoActivity open(long userId) throws Exception {
		// Any activity can launch startMe; a blank FragmentActivity is enough to capture the
		// intent.
		FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		UserInfoActivity.startMe(from, userId);
		Intent i = shadowOf(from).getNextStartedActivity();
		final UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		// Polled because the profile loads asynchronously; getUserObject stays null until it does.
		waitFor(() -> a.getUserObject() != null);
		return a;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id so the online icon can be compared with R.drawable values.
	 */
	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileShowsTheMemberOnlineWithDetailsAndPhotos() throws Exception {
		signIn(10002, 1);
		// Any call as 10001 marks her active, so her profile shows the online icon.
		call(10001, "getMyAccount"); // she is active now
		final UserInfoActivity a = open(10001);
		assertEquals("小美", text(a, R.id.user_center_name));
		assertEquals("她的动态", text(a, R.id.state_tab));
		assertEquals("喜欢", text(a, R.id.like_her));
		assertEquals("关注", text(a, R.id.follow_her));
		// The icon is set after a separate async request, so both the drawable and its resource
		// are polled.
		waitFor(() -> ((ImageView) a.findViewById(R.id.online)).getDrawable() != null
				&& icon((ImageView) a.findViewById(R.id.online)) == R.drawable.brilarix_user_online);

		// the details tab
		assertEquals("小美", text(a, R.id.my_NameValue));
		assertEquals("你好，我是小美", text(a, R.id.signature));
		assertEquals("165cm", text(a, R.id.user_center_height));
		// The match ages and car fields fill after further loading, so they are polled.
		waitFor(() -> text(a, R.id.user_match_age).equals("18 - 不限"));
		waitFor(() -> !text(a, R.id.user_center_mbuyCar).isEmpty());

		// head photo first, then her picture; a tap shows them large
		LinearLayout photos = (LinearLayout) a.findViewById(R.id.photo_linearLayout);
		// The first child of the photo layout is a row whose first child is the GridView.
		GridView grid = (GridView) ((LinearLayout) photos.getChildAt(0)).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		// Item 0 is the head photo, whose stored name begins with raw_.
		assertTrue(((String) grid.getAdapter().getItem(0)).startsWith("raw_"));
		// Tapping position 1 of the two photos opens the viewer at selection 1 with both pictures.
		grid.performItemClick(null, 1, 1);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowLivingPicturesActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(1, show.getIntExtra("selection", -1));
		assertEquals(2, show.getStringArrayListExtra("pictures").size());

		// a member who has not been active shows offline
		final UserInfoActivity b = open(10003);
		waitFor(() -> ((ImageView) b.findViewById(R.id.online)).getDrawable() != null
				&& icon((ImageView) b.findViewById(R.id.online)) == R.drawable.brilarix_user_offline);
	}

	@Test
	public void memberWhoScreenedMeClosesTheProfile() throws Exception {
		signIn(10002, 1);
		// 10001 screens 10002, so the profile opened next shows a dialog instead of staying open.
		call(10001, "pingbiUser", "userId", "10002");
		final UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent().putExtra("userId", 10001L)).setup().get();
		// Waits until the dialog shows and its content, including the ok button, exists.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok) != null);
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok).performClick();
		// Tapping ok closes the profile.
		assertTrue(a.isFinishing());
	}

	@Test
	public void likeAndFollowThenUndo() throws Exception {
		signIn(10002, 1);
		final UserInfoActivity a = open(10001);
		a.findViewById(R.id.like_her).performClick();
		// The label changes only after the server replies, and the server flag is then 1.
		waitFor(() -> text(a, R.id.like_her).equals("已喜欢"));
		assertEquals(1, call(10002, "getUserInfo", "userId", "10001").getInt("isMyFavorite"));
		a.findViewById(R.id.follow_her).performClick();
		waitFor(() -> text(a, R.id.follow_her).equals("已关注"));
		assertEquals(1, call(10002, "getUserInfo", "userId", "10001").getInt("isMyFollow"));

		// A second tap on each button undoes it, and both server flags return to 0.
		a.findViewById(R.id.like_her).performClick();
		waitFor(() -> text(a, R.id.like_her).equals("喜欢"));
		a.findViewById(R.id.follow_her).performClick();
		waitFor(() -> text(a, R.id.follow_her).equals("关注"));
		assertEquals(0, call(10002, "getUserInfo", "userId", "10001").getInt("isMyFavorite"));
		assertEquals(0, call(10002, "getUserInfo", "userId", "10001").getInt("isMyFollow"));
	}

	@Test
	public void sameGenderAndMissingHeadPhotoAreRefused() throws Exception {
		signIn(10002, 1);
		// 10004 has the same gender as the signed-in user; both taps are refused at once with
		// toasts.
		UserInfoActivity a = open(10004);
		a.findViewById(R.id.like_her).performClick();
		assertEquals("暂不支持同性互相喜欢哦！", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.chat_her).performClick();
		assertEquals("同性之间不可聊天哟", ShadowToast.getTextOfLatestToast());

		// With the head photo pass set to 0, follow shows an alert dialog and the server flag
		// stays 0.
		SettingUtils.getInstance().saveHeadPhotoPass(0);
		a = open(10001);
		a.findViewById(R.id.follow_her).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, call(10002, "getUserInfo", "userId", "10001").getInt("isMyFollow"));
	}

	@Test
	public void chatOpensWithTheMember() throws Exception {
		signIn(10002, 1);
		UserInfoActivity a = open(10001);
		a.findViewById(R.id.chat_her).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the member's id, name and head photo name from the loaded
		// profile.
		assertEquals(10001L, chat.getLongExtra("accepterUserId", 0));
		assertEquals("小美", chat.getStringExtra("accepterName"));
		assertTrue(chat.getStringExtra("accepterHeadPhotoUrl").endsWith(".png"));
	}
}
