/*
 * Tests the hot-member list on the home tab's first page, and its row adapter. firstRow opens the
 * home screen, takes HotMemberFragment as page 0 of MainFragment's pager, waits for two member
 * rows, and returns the first row built fresh from the adapter. The follow and hi buttons go
 * through the server. Their outcomes are therefore awaited through the latest toast and then read
 * back with HomeServerState.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.HomeServerState;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.HotMemberListAdapter;
import com.brilarix.jahl.msg.HotMemberSearchResult;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.HomeTestCase;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;

/** The hot-member list, the first page of the home screen's default tab: rows, follow, hi and a row tap. */
public class HotMemberFragmentTest extends HomeTestCase {

	private HomeActivity home;
	private ListView list;

	/** Opens home and waits for the hot members' first page. */
	private View firstRow() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Idling the main looper lets the home screen's posted set-up attach its fragments before
		// findFragmentById runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MainFragment tab = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_fragments);
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
		HotMemberFragment hot = (HotMemberFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		list = hot.getListView();
		// Footers are subtracted so the count covers member rows only.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTheMembersWhoCanBeFollowedGreetedAndOpened() throws Exception {
		// Member 10003 loses all photos, so that row must fall back to the placeholder drawable.
		HomeServerState.dropPhotos(server, 10003);
		View row = firstRow();
		View none = list.getAdapter().getView(1, null, list);
		assertEquals("静静", text(none, R.id.name_tv));
		assertEquals(R.drawable.brilarix_pic_place_holder_sh_nv,
				shadowOf(((ImageView) none.findViewById(R.id.picture_iv)).getDrawable()).getCreatedFromResId());
		assertEquals("小美", text(row, R.id.name_tv));
		assertTrue(text(row, R.id.age_tv).matches("\\d+岁"));
		assertEquals("165cm", text(row, R.id.hight_tv));
		assertEquals(Constants.provinces[10], text(row, R.id.location_tv));

		// The follow button toggles: the first click records 10002 following 10001 on the server,
		// and the second removes it.
		row.findViewById(R.id.fllow).performClick();
		waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(HomeServerState.has(server, "follows", 10002, 10001));
		row.findViewById(R.id.fllow).performClick();
		waitFor(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(HomeServerState.has(server, "follows", 10002, 10001));

		row.findViewById(R.id.hi).performClick();
		waitFor(() -> "打招呼成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(HomeServerState.has(server, "his", 10002, 10001));
		row.findViewById(R.id.hi).performClick();
		// The second hi shows the already-greeted toast right away, with no wait for the server.
		assertEquals("您已经打过招呼了", ShadowToast.getTextOfLatestToast());

		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(10001L, next.getLongExtra("userId", 0));
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnStateContent() throws Exception {
		// The adapter is tested on its own, with a plain activity and outside any list.
		HotMemberListAdapter a = new HotMemberListAdapter(Robolectric.buildActivity(Activity.class).setup().get());
		a.update(new ArrayList<HotMemberSearchResult>(Arrays.asList(
				new HotMemberSearchResult(new JSONObject("{userId:10001,additionalInfoType:3,additionalInfoContentType:1,additionalInfoContent:'你好'}")),
				new HotMemberSearchResult(new JSONObject("{userId:10003,additionalInfoType:3,additionalInfoContentType:4}")))));
		// Row 0's view is passed back as the convert view for row 1, so the entry with content
		// type 4 reuses the text entry's view. The text field must be hidden again and the voice
		// player shown.
		View voice = a.getView(1, a.getView(0, null, null), null);
		assertEquals(View.VISIBLE, voice.findViewById(R.id.voice_player_layout).getVisibility());
		assertEquals(View.GONE, voice.findViewById(R.id.text_content_tv).getVisibility());
	}

	@Test
	public void withoutAHeadPhotoFollowAsksForOneFirst() throws Exception {
		HomeServerState.dropPhotos(server, 10002);
		View row = firstRow();
		// A head photo pass of 0, together with no photos on the server, makes follow ask for a
		// head photo instead of following.
		SettingUtils.getInstance().saveHeadPhotoPass(0);
		row.findViewById(R.id.fllow).performClick();
		dialog("请上传头像，否则不会被推荐和搜索哦！");
		assertFalse(HomeServerState.has(server, "follows", 10002, 10001));
	}
}
