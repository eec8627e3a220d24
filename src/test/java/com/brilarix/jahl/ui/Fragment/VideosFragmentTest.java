/*
 * Shows VideosFragment as the second page of MainFragment's ViewPager and checks its rows, guide
 * overlay, paging, playback and likes against the test server. showVideos hosts the tab in a bare
 * FragmentActivity, selects page 1 and waits until the adapter and the list both hold two video
 * rows plus the footer. row reads laid-out children, so it depends on that wait. reply asks JApi
 * directly, letting a test read what the server stores after an action.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;

/** The newest videos, the second page of the home tab: rows from the server, play, like. */
public class VideosFragmentTest extends ServerTestCase {

	/**
	 * Replaced on every build, so started-activity checks read the activity of the current test.
	 */
	private FragmentActivity activity;
	/**
	 * Set by showVideos and read by row; tests must call showVideos before row.
	 */
	private ListView list;

	@Before
	public void signIn() {
		signIn(10002, 1);
	}

	/** Opens the home tab and swipes to its videos page; waits for the rows. */
	private VideosFragment showVideos() throws Exception {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainFragment tab = new MainFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab)
				.commitAllowingStateLoss();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
		// Selecting page 1 makes the pager create and attach the videos page.
		pager.setCurrentItem(1);
		VideosFragment videos = (VideosFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		list = videos.getListView();
		// two seeded videos and the footer
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		return videos;
	}

	private View row(int i) {
		return list.getChildAt(i);
	}

	/** Width of the bitmap an image view shows (the placeholders have other sizes), 0 if none. */
	private static int width(View row, int id) {
		Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
		// Anything other than a BitmapDrawable counts as 0. The wait below therefore passes only
		// once real bitmaps are in place.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void newestVideosShowTheirMembersAndOpenProfiles() throws Exception {
		VideosFragment videos = showVideos();
		// first visit: the guide covers the list until tapped
		View guide = videos.getView().findViewById(R.id.guide_layout);
		// The overlay shows on a first visit. Tapping hides it and records in SettingUtils that it
		// has been shown.
		assertTrue(guide.isShown());
		guide.performClick();
		assertFalse(guide.isShown());
		assertTrue(SettingUtils.getInstance().shownVideoGuide());

		// 静静 (born 1997, 160 cm, province 2, degree 3, income 2) with her video from the 56.com stand-in
		View first = row(0);
		assertEquals("静静", text(first, R.id.name_tv));
		// The age is computed from the birth year at run time, so it is matched as a pattern.
		assertTrue(text(first, R.id.age_height_tv).matches("\\d+岁 160cm"));
		assertEquals(Constants.provinces[2], text(first, R.id.location_tv));
		assertEquals(Constants.degrees[3] + " " + Constants.incomeRanges[2], text(first, R.id.income_tv));
		assertEquals("0", text(first, R.id.zan_number));
		assertEquals(View.VISIBLE, first.findViewById(R.id.video_play_iv).getVisibility());
		assertEquals("大伟", text(row(1), R.id.name_tv));
		// the head photo's thumbnail (120 px) from the picture server, the video's thumbnail from the video service
		waitFor(() -> width(row(0), R.id.head_iv) == 120 && width(row(0), R.id.video_thum_iv) == 240);

		// Tapping a row opens the member's profile with that member's id, 10003 for the first
		// video.
		list.performItemClick(first, 0, 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(10003L, profile.getLongExtra("userId", 0));

		// Position 2 is the footer, which opens MySpecialActivity rather than a profile.
		row(2).performClick();
		assertEquals(MySpecialActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asAPagersFirstPageTheVideosLoadOnceTheirViewIsThere() throws Exception {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setId(R.id.viewPager);
		activity.setContentView(pager);
		final VideosFragment videos = new VideosFragment();
		// The adapter returns the same fragment for its only page. The pager creates the fragment
		// during its own layout, and the wait shows the rows still load once the view exists.
		pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
			public Fragment getItem(int position) { return videos; }
			public int getCount() { return 1; }
		});
		waitFor(() -> videos.getView() != null && videos.getListView().getAdapter().getCount() == 3);
		assertTrue(videos.getView().findViewById(R.id.guide_layout).isShown());
	}

	@Test
	public void scrollingToTheFooterAsksForTheNextPageUntilTheServerHasNoMore() throws Exception {
		showVideos();
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Calling the listener with SCROLL_STATE_IDLE is treated as a scroll settling at the
		// footer. The fragment shows a searching dialog while page 2 loads.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		final Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		// page 2 is empty: the rows stay as they were, and no further page is asked for
		waitFor(() -> !searching.isShowing());
		assertEquals(3, list.getAdapter().getCount());
		// No new dialog appears, so after an empty page the fragment asks for nothing more.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(ShadowDialog.getLatestDialog() == searching);
	}

	@Test
	public void playingAVideoOpensItsAddressAndLeavesAFootprint() throws Exception {
		showVideos();
		row(0).findViewById(R.id.video_thum_iv).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The expected address is built from the test server's port.
		assertEquals("http://127.0.0.1:" + server.port() + "/video/file/v1seed", play.getDataString());
		// 静静 sees 小明 among her visitors
		JApi.sharedAPI().setMyUserId(10003);
		JApi.sharedAPI().setMyAuthToken("seed10003");
		waitFor(() -> reply("/favorite_getMyVisitors.action").contains("\"userId\":10002"));
	}

	@Test
	public void likingAVideoCountsOnTheServerOnce() throws Exception {
		// A head photo pass value of 2 lets the like go through; the next test uses 0 to block it.
		SettingUtils.getInstance().saveHeadPhotoPass(2);
		showVideos();
		row(0).findViewById(R.id.zan_bg_layout).performClick();
		waitFor(() -> "1".equals(text(row(0), R.id.zan_number)));
		// A fresh page 1 shows that the server counted one like and marks the video as liked.
		JSONObject video = new JSONObject(reply("/getNewestVideo.action")).getJSONArray("videos").getJSONObject(0);
		assertEquals(1, video.getInt("zanNumber"));
		assertTrue(video.getBoolean("zan"));
		row(0).findViewById(R.id.zan_bg_layout).performClick();
		assertEquals("您已经赞过", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likingWithoutAHeadPhotoAsksForOne() throws Exception {
		SettingUtils.getInstance().saveHeadPhotoPass(0);
		showVideos();
		row(0).findViewById(R.id.zan_bg_layout).performClick();
		assertEquals("请上传头像，否则不会被推荐和搜索哦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The count stays 0 because the like was never sent.
		assertEquals("0", text(row(0), R.id.zan_number));
	}

	/** A fresh reply of the server to a call with page 1 (the cached one is skipped). */
	private static String reply(String path) throws Exception {
		// A one-element array lets the anonymous callback store the result that the waitFor lambda
		// reads.
		final String[] reply = new String[1];
		JApi.JApiResponse r = new JApi.JApiResponse() {
			public void onResponseSuccess(String json) { reply[0] = json; }
			// A failed call still ends the wait with its body, and a request failure ends it with
			// an empty text.
			public void onResponseFail(String json, int ret, String msg) { reply[0] = json; }
			public void onRequestFailed(String msg) { reply[0] = ""; }
			// onHit stores nothing, so waitFor keeps polling until one of the three other
			// callbacks fires.
			public void onHit(String json) { }
		};
		// Only the newest-video call has its own JApi method; every other path goes through
		// sendFollowGetAction with page 1.
		if (path.startsWith("/getNewestVideo")) {
			JApi.sharedAPI().getNewestVideo(RuntimeEnvironment.getApplication(), 1, r);
		} else {
			JApi.sharedAPI().sendFollowGetAction(RuntimeEnvironment.getApplication(), path, 1, r);
		}
		waitFor(() -> reply[0] != null);
		return reply[0];
	}
}
