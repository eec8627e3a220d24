/*
 * Signs in as user 10002 with gender 1, opens SearchActivity and reads the result list inside
 * whichever fragment currently sits in the search_fragment container. The first tab lists only
 * recently active members, so a call made beforehand as 10001 makes her active and she is the
 * single row. Tapping the default tab replaces the fragment, and tapping a row starts the profile
 * screen with that member's id.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.brilarix.jahl.R;
import com.stay.pull.lib.PullToRefreshListView;

/** Member search: recently online first, then the default search. */
public class SearchActivityTest extends ProfilesTestCase {

	/**
	 * The fragment is looked up again on every call because the tab switch puts a new fragment,
	 * with a new list, in the same container; getRefreshableView unwraps the inner ListView.
	 */
	private static ListView list(SearchActivity a) throws Exception {
		final Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		return ((PullToRefreshListView) f.getView().findViewById(R.id.search_result_list)).getRefreshableView();
	}

	@Test
	public void onlineMembersThenAllMembersOfTheOtherGender() throws Exception {
		signIn(10002, 1);
		// Any authenticated call as 10001 updates her activity time on the server, which the first
		// tab filters on.
		call(10001, "getMyAccount"); // she is online, 静静 is not
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Polled because the list fills from an asynchronous server request.
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertEquals("小美", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
		// Rows in the online list hide the time field.
		assertEquals(View.GONE, row.findViewById(R.id.time_tv).getVisibility());

		a.findViewById(R.id.default_tab).performClick();
		// Forces the pending fragment replacement to run now, so list() finds the new fragment
		// rather than the old one.
		a.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> list(a).getAdapter().getCount() == 2);
		// Position 1 of the two-row default list; the started intent must carry that member's id,
		// 10003.
		list(a).performItemClick(null, 1, 1);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(10003L, profile.getLongExtra("userId", 0));
	}
}
