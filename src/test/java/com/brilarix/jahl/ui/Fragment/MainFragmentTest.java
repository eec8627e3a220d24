/*
 * Tests MainFragment hosted in a bare FragmentActivity: its pager's two pages, the fresh pages
 * built when the tab is shown again, and its search button. showTab replaces whatever fills the
 * content area with a new tab, so calling it twice acts as a return to the tab. The page helper
 * asserts each page is added and sits in this tab's pager, not merely created by the adapter.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.ui.SearchActivity;

/** The home tab: its pages (hot members, newest videos) and its way to the search screen. */
public class MainFragmentTest extends ServerTestCase {

	/**
	 * Created by each test before showTab, which needs it to host the tab.
	 */
	private FragmentActivity activity;

	private MainFragment showTab() {
		// A new instance on every call, so a second call replaces the first tab and its pages.
		MainFragment tab = new MainFragment();
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab)
				.commitAllowingStateLoss();
		activity.getSupportFragmentManager().executePendingTransactions();
		// runs the pager set-up the tab posts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return tab;
	}

	private static Fragment page(MainFragment tab, int position) {
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		Fragment f = adapter.getItem(position);
		// the page is shown inside this tab's pager
		assertTrue(f.isAdded());
		assertSame(pager, f.getView().getParent());
		return f;
	}

	@Test
	public void pagesAreHotMembersThenVideos() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainFragment tab = showTab();
		assertEquals(2, ((ViewPager) tab.getView().findViewById(R.id.viewPager)).getAdapter().getCount());
		assertTrue(page(tab, 0) instanceof HotMemberFragment);
		assertTrue(page(tab, 1) instanceof VideosFragment);
	}

	@Test
	public void returningToTheTabShowsFreshPages() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment oldPage = page(showTab(), 0);
		// The second showTab replaces the first tab, so the old page 0 is detached and a different
		// instance takes its place.
		Fragment newPage = page(showTab(), 0);
		assertFalse(oldPage.isAdded());
		assertTrue(newPage != oldPage);
	}

	@Test
	public void searchButtonOpensSearch() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		showTab().getView().findViewById(R.id.brilarix_top_search).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
	}
}
