/*
 * Drives the home activity under Robolectric against the local server that HomeTestCase signs
 * account 10002 into. Each test first sets the server or SettingUtils state it needs, then builds
 * a fresh activity, because the start-up sync runs during setup. It then acts through clicks,
 * broadcasts, looper idling or key events, and checks the screen, the started intents and what the
 * server or SettingUtils holds. The helper tab reads the fragment shown, background reads a tab
 * icon's drawable, and push sends a broadcast in the form the push receiver listens for.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.HomeServerState;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.ChatFragment2;
import com.brilarix.jahl.ui.Fragment.MainFragment;
import com.brilarix.jahl.ui.Fragment.MatchFragment;
import com.brilarix.jahl.ui.Fragment.MyFragment;
import com.brilarix.jahl.ui.Fragment.QuanFragment;
import com.brilarix.jahl.utils.SettingUtils;

/** The home screen: its tabs, the start-up profile sync, location, incoming messages, matches and Back. */
public class HomeActivityTest extends HomeTestCase {

	/**
	 * Set by each test that needs the activity; when a test builds a second activity, this still
	 * holds the first.
	 */
	private HomeActivity home;

	/**
	 * Pending transactions run first because a tab click commits its fragment asynchronously;
	 * without this, findFragmentById could still return the previous tab's fragment.
	 */
	private Fragment tab() {
		home.getSupportFragmentManager().executePendingTransactions();
		return home.getSupportFragmentManager().findFragmentById(R.id.home_fragments);
	}

	/**
	 * Returns the resource id the icon's background drawable was inflated from, so assertions
	 * compare R.drawable ids rather than drawable instances; the view must be an ImageView or the
	 * cast throws.
	 */
	private int background(int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	/** What the push service delivers for a private message. */
	private static void push(String payload) {
		// The intent is limited to the app's own package, so only its receivers get it; the
		// payload string is passed unchanged as the message extra.
		Intent i = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE);
		i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		i.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, payload);
		// Delivery is not awaited here; callers wait for its effect with waitFor.
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	@Test
	public void homeOpensOnMainFragmentAndEachTabShowsItsScreen() throws Exception {
		// HomeTestCase stores 4, so 9 is set first; the later wait for 4 can then only pass once
		// the start-up sync has written the server's value.
		SettingUtils.getInstance().saveHeadPhotoPass(9);
		// setup runs create, start, resume and visible, so the start-up sync and the first tab are
		// both triggered here.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(tab() instanceof MainFragment);
		assertEquals(R.drawable.brilarix_home_brilarix_down, background(R.id.home_brilarix_iv));

		// Each click swaps the fragment in home_fragments; the clicked tab's icon gets its _down
		// drawable and the one selected before goes back to _up.
		home.findViewById(R.id.home_chat).performClick();
		assertTrue(tab() instanceof ChatFragment2);
		assertEquals(R.drawable.brilarix_home_chat_down, background(R.id.home_chat_iv));
		assertEquals(R.drawable.brilarix_home_brilarix_up, background(R.id.home_brilarix_iv));
		home.findViewById(R.id.home_recommend).performClick();
		assertTrue(tab() instanceof MatchFragment);
		home.findViewById(R.id.home_quan).performClick();
		assertTrue(tab() instanceof QuanFragment);
		// As wired, home_square shows MyFragment and selects the home_my_iv icon.
		home.findViewById(R.id.home_square).performClick();
		assertTrue(tab() instanceof MyFragment);
		assertEquals(R.drawable.brilarix_home_my_down, background(R.id.home_my_iv));

		// the profile synced at start (an approved head photo, no raw one waiting); with pictures
		// there is no nudge, and the update check (its stand-in) finds no new version
		waitFor(() -> SettingUtils.getInstance().getHeadPhotoPass() == 4);
		// The username comes from the server's profile for 10002, so the sync also wrote the
		// profile into SettingUtils.
		assertEquals("小明", SettingUtils.getInstance().getMyUsename());
		// shown looks only at dialogs showing now, so this check is meaningful only after the wait
		// above has seen the sync finish.
		assertFalse(shown("传更多生活照才能大大提升异性关注度与展示度"));
	}

	@Test
	public void aMemberWithoutHeadPhotoIsNudgedOnceToUploadOne() throws Exception {
		// With account 10002's photos removed on the server, the start-up sync finds no head photo
		// and raises the upload prompt.
		HomeServerState.dropPhotos(server, 10002);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// dialog waits for the prompt to appear; press clicks the positive button and idles the
		// looper, so MyInfoActivity has been started when it returns.
		press(dialog("有头像收到信件的比率将会提高1000%！"), AlertDialog.BUTTON_POSITIVE);
		// The sync stored 0 as the server's value for an account without photos.
		assertEquals(0, SettingUtils.getInstance().getHeadPhotoPass());
		assertEquals(MyInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// the next start syncs again but does not ask again
		ShadowDialog.reset();
		// Setting 9 again gives the next wait a change to observe: it passes only once the second
		// sync has written 0.
		SettingUtils.getInstance().saveHeadPhotoPass(9);
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(() -> SettingUtils.getInstance().getHeadPhotoPass() == 0);
		// The check runs after the sync, so the prompt would already be showing if the second
		// start raised it.
		assertFalse(shown("有头像收到信件的比率将会提高1000%！"));
	}

	@Test
	public void theLocationIsReportedOnResume() throws Exception {
		// Both location permissions are granted in the shadow application so that the activity may
		// read the location manager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// These coordinates, 39.9 and 116.4, are what the server must later hold for account
		// 10002.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager now returns this fix as the network provider's last known
		// location.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		// the first fix comes in after the first resume; the next resume reports it
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming runs onResume again, which reports the location once a fix is
		// known.
		c.pause().resume();
		// A report time above 0 marks that the report was made; the server check below depends on
		// this wait.
		waitFor(() -> SettingUtils.getInstance().getLastLocationReportTime() > 0);
		// Index 0 of the stored location is the latitude and index 1 the longitude, each compared
		// within 1e-9.
		assertEquals(39.9, HomeServerState.location(server, 10002)[0], 1e-9);
		assertEquals(116.4, HomeServerState.location(server, 10002)[1], 1e-9);
	}

	@Test
	public void aMessageArrivingWhileHomeIsShownIsNotifiedAndMarkedUnread() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The unread marker starts hidden, so its change below can only come from the new message.
		assertEquals(View.GONE, home.findViewById(R.id.home_unread_iv).getVisibility());
		// Account 10001 sends the message through the server before the push announces it, so it
		// is stored when the activity handles the push.
		call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "hello");
		// The payload is a JSON object keyed "0" to "5": "0" carries the text, "1" the sender id
		// 10001, "2" the sender's name, and the rest are 0.
		push(new JSONObject().put("0", "hello").put("1", 10001).put("2", "小美").put("3", 0).put("4", 0)
				.put("5", 0).toString());
		// The marker turning visible shows the push was handled; the notification is checked only
		// after this.
		waitFor(() -> home.findViewById(R.id.home_unread_iv).getVisibility() == View.VISIBLE);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Exactly one notification: this message posted one and nothing else posted any.
		assertEquals(1, all.size());
		assertEquals("hello", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aPendingMutualMatchIsShownOnResume() throws Exception {
		// Each account marks the other as favorite, which gives the server a mutual match between
		// 10001 and 10002.
		call(10001, "changeFavorite", "userId", "10002", "favorite", "1");
		call(10002, "changeFavorite", "userId", "10001", "favorite", "1");
		// The incoming-matcher flag makes the activity look for a pending match when it resumes.
		SettingUtils.getInstance().saveIncomingMatcher(true);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The match screen starts only after a server reply, so the test peeks without consuming
		// until an intent appears.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent match = shadowOf(home).getNextStartedActivity();
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		// The extras name the other member: id 10001 and that account's username.
		assertEquals(10001L, match.getLongExtra("userId", 0));
		assertEquals("小美", match.getStringExtra("username"));
		// The flag is cleared once the match has been shown, so a later resume does not show it
		// again.
		assertFalse(SettingUtils.getInstance().hasIncomingMatcher());
	}

	@Test
	public void twoBackPressesWithinTwoSecondsLeaveToTheLauncher() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// One ACTION_DOWN event is reused for every press, and only onKeyDown is called; no key-up
		// is sent.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first press only shows the toast and starts nothing.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		// too late: the first press is forgotten
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNull(shadowOf(home).getNextStartedActivity());
		// A second press inside the window starts an intent with CATEGORY_HOME rather than
		// finishing, so the activity stays alive behind the launcher.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(home.isFinishing());
	}
}
