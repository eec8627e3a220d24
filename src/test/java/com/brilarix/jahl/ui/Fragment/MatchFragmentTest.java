/*
 * Tests the match tab's daily like/pass card game and the MatchActivity screen that a mutual like
 * opens. openGame dismisses the profile prompt and waits for the first card. swipe then drives the
 * card's fly-out animation so the like or pass request goes out. Results are read from toasts,
 * visible views and HomeServerState records, with waits wherever a server round trip is involved.
 * Several tests change server state first, to force a mutual like, a photo under review, or no
 * photo at all.
 */
package com.brilarix.jahl.ui.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.HomeServerState;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.HomeTestCase;
import com.brilarix.jahl.ui.ChatActivity;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.MatchActivity;
import com.brilarix.jahl.utils.SettingUtils;

/** The daily like/pass game on the home screen's match tab, and the mutual-match screen it opens. */
public class MatchFragmentTest extends HomeTestCase {

	private HomeActivity home;

	/**
	 * Looks the view up on the home screen each time, so it reads whichever card is shown now.
	 */
	private TextView text(int id) {
		return (TextView) home.findViewById(id);
	}

	/** Opens the match tab, answers the once-only profile prompt and waits for the first member's card. */
	private void openGame() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_recommend).performClick();
		// The negative button declines completing the profile, so the game starts with the
		// recommended members.
		press(dialog("完善您的个人资料和择偶资料可以获得更准确推荐哦"), AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> home.findViewById(R.id.pic1).getVisibility() == View.VISIBLE);
	}

	/** Runs the card's fly-out animation to its end; its like or pass is answered at the next wait. */
	private void swipe(int button) throws Exception {
		View card = home.findViewById(R.id.pic1);
		home.findViewById(button).performClick();
		// The click starts the fly-out animation on the card; the animation is read back here so
		// it can be stepped by hand.
		Animation a = card.getAnimation();
		long now = SystemClock.uptimeMillis();
		a.getTransformation(now, new Transformation());
		// The first call starts the animation at the current time. The second, one millisecond
		// past its duration, carries it beyond its end so it finishes.
		a.getTransformation(now + a.getDuration() + 1, new Transformation());
	}

	@Test
	public void likeAndPassEachRecommendedMemberThenBrowse() throws Exception {
		openGame();
		assertEquals("小美", text(R.id.name).getText().toString());
		assertTrue(text(R.id.age).getText().toString().endsWith("岁"));

		swipe(R.id.choose_like);
		waitFor(() -> "静静".equals(text(R.id.name).getText().toString()));
		// Liking member 10001 moves on to member 10003 and records the like on the server.
		assertEquals("您已成功喜欢", ShadowToast.getTextOfLatestToast());
		assertTrue(HomeServerState.has(server, "likes", 10002, 10001));

		swipe(R.id.choose_pass);
		waitFor(() -> HomeServerState.has(server, "passes", 10002, 10003));
		// Passing the last member ends the game. Confirming the end prompt switches to browsing
		// from the first member again.
		press(dialog("配对游戏结束，明天有新人哦"), AlertDialog.BUTTON_POSITIVE);
		// browsing from the first member again, with the choice made
		assertEquals("小美", text(R.id.name).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.like).getVisibility());
		// The like mark shown while browsing is checked through the drawable resource it was
		// created from.
		assertEquals(R.drawable.brilarix_match_browsing_like,
				shadowOf(((android.widget.ImageView) home.findViewById(R.id.like)).getDrawable()).getCreatedFromResId());
		// a man's finished game brings a delayed match from one he liked
		waitFor(() -> HomeServerState.has(server, "likes", 10001, 10002));
	}

	@Test
	public void aMutualLikeOpensTheMatchScreenAndItsChat() throws Exception {
		// Member 10001 marks 10002 as a favorite beforehand, so 10002's like becomes mutual.
		call(10001, "changeFavorite", "userId", "10002", "favorite", "1");
		openGame();
		swipe(R.id.choose_like);
		waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		// The match screen is started for result, for the liked member 10001.
		Intent match = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals(10001L, match.getLongExtra("userId", 0));

		MatchActivity screen = Robolectric.buildActivity(MatchActivity.class, match).setup().get();
		assertEquals("小美", ((TextView) screen.findViewById(R.id.her_name)).getText().toString());
		screen.findViewById(R.id.chat).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// A result coming back from the chat finishes the match screen.
		shadowOf(screen).receiveResult(chat, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());

		// leaving through Back asks first
		MatchActivity again = Robolectric.buildActivity(MatchActivity.class, match).setup().get();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isFinishing());
		press(dialog("我们一见钟情，千万不要轻易放弃哦！"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());

		// back on the game, the next member
		shadowOf(home).receiveResult(match, Activity.RESULT_CANCELED, null);
		assertEquals("静静", text(R.id.name).getText().toString());
	}

	@Test
	public void aMutualLikeWhoseMatchWasAlreadyTakenGoesOnToTheNextMember() throws Exception {
		call(10001, "changeFavorite", "userId", "10002", "favorite", "1");
		openGame();
		swipe(R.id.choose_like);
		// Polls up to 500 times at 20 ms, about ten seconds, until the like is recorded. It does
		// not fail if the like never appears.
		for (int i = 0; i < 500 && !HomeServerState.has(server, "likes", 10002, 10001); i++) Thread.sleep(20);
		call(10002, "getAllMatchings"); // shown elsewhere before the game asks for it
		waitFor(() -> "静静".equals(text(R.id.name).getText().toString()));
		// The card stays visible for the next member rather than the game stopping.
		assertEquals(View.VISIBLE, home.findViewById(R.id.pic1).getVisibility());
	}

	@Test
	public void aFailedRecommendationStopsTheRadarAndSaysSo() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// An expired token makes the recommendation request fail.
		JApi.sharedAPI().setMyAuthToken("expired");
		home.findViewById(R.id.home_recommend).performClick();
		waitFor(() -> "获取推荐用户失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// The failure also clears the radar's scanning animation.
		assertNull(home.findViewById(R.id.radar_scan).getAnimation());
	}

	@Test
	public void aLikeWhileTheHeadPhotoIsUnderReviewIsRefusedAndTheCardStays() throws Exception {
		// A head photo under review makes the server refuse the like.
		HomeServerState.headPhotoUnderReview(server, 10002);
		openGame();
		swipe(R.id.choose_like);
		waitFor(() -> "您的资料不全，请确保头像和基本资料填写完全。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, home.findViewById(R.id.pic1).getVisibility());
		assertEquals("小美", text(R.id.name).getText().toString());
		assertFalse(HomeServerState.has(server, "likes", 10002, 10001));
	}

	@Test
	public void withoutAHeadPhotoTheGameIsClosed() throws Exception {
		HomeServerState.dropPhotos(server, 10002);
		SettingUtils.getInstance().saveHeadPhotoPass(0);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_recommend).performClick();
		// Declining the upload prompt leaves the match screen invisible, and a toast gives the
		// reason.
		press(dialog("请上传头像，否则不会被推荐和搜索哦！"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.match_screen).getVisibility());
		assertEquals("对不起，您没有上传头像或头像被审核失败，无法参与配对。", ShadowToast.getTextOfLatestToast());
	}
}
