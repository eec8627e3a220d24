/*
 * Hosts InfoFragment and UserStateFragment2 in a bare FragmentActivity and checks the state feeds
 * against the test server. It covers voice, picture and video rows, likes, deletion and paging.
 * The show helper attaches a fragment synchronously and idles the main looper, so the fragment's
 * list exists when it returns. Rows are built straight from the adapter through
 * ForumFragmentTest.rows rather than read from the laid-out list. The activity field is replaced
 * on every show, so started-intent checks read the activity hosting the latest fragment.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.AllStatesAdapter;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.ui.QuanTestCase;
import com.brilarix.jahl.ui.ShowOtherPicturesActivity;
import com.brilarix.jahl.ui.UserListActivity;

/** All members' states (with the ZhuanKan header), and one member's states. */
public class StatesFragmentsTest extends QuanTestCase {

	private FragmentActivity activity;

	/**
	 * executePendingTransactions attaches the fragment at once. The 100 ms idle then runs work
	 * posted to the main thread before the caller reads the list.
	 */
	private <T extends Fragment> T show(T f) {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitAllowingStateLoss();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return f;
	}

	/**
	 * Passes no convertView, so every call inflates a fresh view from the adapter's current data.
	 */
	private static View row(ListView list, int i) {
		return ForumFragmentTest.rows(list).getView(i, null, list);
	}

	/**
	 * The userId argument picks whose states load. Whether it is the signed-in member decides the
	 * publish and delete controls, as the tests below show.
	 */
	private static UserStateFragment2 statesOf(long userId) {
		UserStateFragment2 f = new UserStateFragment2();
		Bundle args = new Bundle();
		args.putLong("userId", userId);
		f.setArguments(args);
		return f;
	}

	@Test
	public void allStatesShowWithTheirMediaAndCanBeLiked() throws Exception {
		signIn(10002, 1);
		// Member 10001 publishes a five-second voice state just before the list loads, so it
		// becomes the newest row.
		call(10001, "publishState", "content", "听听我的声音", "voiceUrl", "http://127.0.0.1:1/pics/v.amr", "voiceLength", "5");
		final ListView list = show(new InfoFragment()).getListView();
		waitFor(() -> ForumFragmentTest.rows(list).getCount() == 5);
		// the ZhuanKan header: the newest subject's publisher
		final View header = list.getAdapter().getView(0, null, list);
		waitFor(() -> header.findViewById(R.id.star).getVisibility() == View.VISIBLE);
		assertEquals("小美", ForumFragmentTest.text(header, R.id.name));
		assertEquals("周末去爬山吗", ForumFragmentTest.text(header, R.id.content));

		View voice = row(list, 0);
		assertEquals("小美", ForumFragmentTest.text(voice, R.id.name));
		assertEquals(View.VISIBLE, voice.findViewById(R.id.voice_player_layout).getVisibility());
		assertEquals("5", ForumFragmentTest.text(voice, R.id.voice_len));

		View pictures = row(list, 1);
		assertEquals("新学会做红烧肉了", ForumFragmentTest.text(pictures, R.id.content));
		GridView grid = (GridView) ((LinearLayout) ((LinearLayout) pictures.findViewById(R.id.photo_linearLayout))
				.getChildAt(0)).getChildAt(0);
		grid.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowOtherPicturesActivity.class.getName(), viewer.getComponent().getClassName());
		// Only the tapped state's single picture goes to the viewer.
		assertEquals(1, viewer.getStringArrayListExtra("pictures").size());

		View video = row(list, 3);
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_Thumb_layout).getVisibility());
		video.findViewById(R.id.video_Thumbnail_img).performClick();
		// The video is started from the application context, so its intent is read from the
		// application's shadow rather than the activity's.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
				.endsWith("/video/file/v1seed"));

		final TextView likes = (TextView) pictures.findViewById(R.id.zan_number);
		pictures.findViewById(R.id.zan_bg_layout).performClick();
		waitFor(() -> "1".equals(likes.getText().toString()));
		// Confirms the like on the server's record of the same state: index 1 of page 1.
		assertTrue(call(10002, "getAllUserStates", "page", "1").getJSONArray("states").getJSONObject(1).getBoolean("mutual"));
		pictures.findViewById(R.id.zan_bg_layout).performClick();
		// A second tap is refused locally with a toast.
		assertEquals("您已经赞过", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecycledRowShowsTheBadgesOfItsNewState() throws Exception {
		AllStatesAdapter a = new AllStatesAdapter(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		a.setData(new ArrayList<ExUserState>(Arrays.asList(new ExUserState(new JSONObject("{vip:false}")),
				new ExUserState(new JSONObject("{vip:true}")))));
		// Passing row 0's view as convertView makes the adapter recycle it. The VIP badge must
		// then be shown for the VIP state, not left as the non-VIP row set it.
		View vip = a.getView(1, a.getView(0, null, null), null);
		assertEquals(View.VISIBLE, vip.findViewById(R.id.brilarix_yhxq_mlevel).getVisibility());
	}

	@Test
	public void myStatesArePagedShowLikersAndDeleteForGood() throws Exception {
		signIn(10003, 0);
		// Ten states numbered 1 to 10 are published; the list shows them newest first, so row 0 is
		// the tenth.
		for (int i = 1; i <= 10; i++)
			call(10003, "publishState", "content", "第" + i + "条");
		final UserStateFragment2 f = show(statesOf(10003));
		final ListView list = f.getListView();
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.publish_btn).getVisibility());
		assertEquals("第10条", ForumFragmentTest.text(row(list, 0), R.id.content));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.navigate).getVisibility());

		// On one's own states, tapping the like area opens the list of likers instead of liking.
		row(list, 0).findViewById(R.id.zan_bg_layout).performClick();
		assertEquals(UserListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		row(list, 0).findViewById(R.id.delete_iv).performClick();
		// Confirming the dialog deletes the state on the server, and the first page drops from 10
		// rows to 9.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

		// the next page (as MyInfoActivity asks at the bottom) adds the older states, not the deleted one
		f.nextPage();
		waitFor(() -> list.getAdapter().getCount() > 9);
		JSONArray held = call(10003, "getUserStates", "userId", "10003", "page", "2").getJSONArray("states");
		assertEquals(9 + held.length(), list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(!"第10条".equals(ForumFragmentTest.text(row(list, i), R.id.content)));

		// past the last page the buttons stay; back from there page 2 shows alone, not again below the rows
		final View next = f.getView().findViewById(R.id.next);
		// Paging past the end disables next. Previous then replaces the list with page 2 alone, so
		// the count equals page 2's length.
		next.performClick();
		waitFor(() -> !next.isEnabled());
		f.getView().findViewById(R.id.previous).performClick();
		waitFor(() -> list.getAdapter().getCount() == held.length());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.navigate).getVisibility());
	}

	@Test
	public void anotherMembersStatesCanBeLikedButNotDeleted() throws Exception {
		signIn(10002, 1);
		final UserStateFragment2 f = show(statesOf(10003));
		final ListView list = f.getListView();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, f.getView().findViewById(R.id.publish_btn).getVisibility());
		View row = row(list, 0);
		assertEquals(View.GONE, row.findViewById(R.id.delete_iv).getVisibility());
		final TextView likes = (TextView) row.findViewById(R.id.zan_number);
		row.findViewById(R.id.zan_bg_layout).performClick();
		waitFor(() -> "1".equals(likes.getText().toString()));
		assertTrue(call(10002, "getUserStates", "userId", "10003", "page", "1").getJSONArray("states").getJSONObject(0)
				.getBoolean("mutual"));
	}
}
