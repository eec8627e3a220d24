/*
 * Opens SubjectActivity the way the forum list does, with one subject's JSON as the "json" extra.
 * open() reads page 1 of getAllSubjects as the given user and picks the subject by its content, so
 * per-viewer flags in that JSON belong to that user. The tests tap like, hi, delete, pictures, the
 * gif, voice and video, then check the screen, the started intents and the server. Where a list
 * started the subject for a result, the result intent is fed back with receiveResult to check that
 * the list row changes too.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApiTest;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.Fragment.ForumFragment;
import com.brilarix.jahl.ui.Fragment.QuanFragment;

/** A forum subject in detail: like, hi, delete, pictures, voice, video, the publisher's profile. */
public class SubjectActivityTest extends QuanTestCase {

	/** The subject as the forum list hands it over (its JSON from getAllSubjects). */
	private Intent open(long asUser, String content) throws Exception {
		// Fetched as asUser, because flags such as zan and hi in each subject depend on who asks.
		JSONArray a = call(asUser, "getAllSubjects", "page", "1").getJSONArray("subjects");
		for (int i = 0; i < a.length(); i++)
			if (content.equals(a.getJSONObject(i).optString("content")))
				return new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class).putExtra("json",
						a.getJSONObject(i).toString());
		// Fails the test when no subject on page 1 has that exact content.
		throw new AssertionError("no subject " + content);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int id) {
		// The list's adapter is a HeaderViewListAdapter, so it is unwrapped to get the row for
		// data item 0 without counting header views.
		View row = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aLikeFromTheForumIsCountedAndCarriedBackIntoTheList() throws Exception {
		signIn(10002, 1);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_quan).performClick();
		// Lets the fragment switch and the pager set up before they are looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		QuanFragment quan = (QuanFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_fragments);
		ViewPager pager = (ViewPager) quan.getView().findViewById(R.id.quan_viewPager);
		// Item 0 of the pager adapter is the forum page whose list is read.
		final ListView list = ((ForumFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
		waitFor(() -> list.getAdapter().getCount() > 2);
		list.performItemClick(null, 1, 1);
		// The list starts the subject for a result; this same intent is passed to receiveResult
		// later.
		Intent opened = shadowOf(home).peekNextStartedActivityForResult().intent;

		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, opened).setup().get();
		assertEquals("小美", text(s, R.id.name_tv));
		assertEquals("天气不错，有人一起去香山吗？", text(s, R.id.content));
		assertEquals("165cm", text(s, R.id.height_tv));
		assertEquals("0", text(s, R.id.likes));
		// The count changes on screen at once; the button stays disabled until the server replies,
		// so waiting for it to be enabled marks the call as done.
		s.findViewById(R.id.likes_iv).performClick();
		assertEquals("1", text(s, R.id.likes));
		waitFor(() -> s.findViewById(R.id.likes_iv).isEnabled());
		JSONObject held = call(10002, "getAllSubjects", "page", "1").getJSONArray("subjects").getJSONObject(1);
		assertTrue(held.getBoolean("zan"));
		// Only the low 12 bits of top are compared, masked with 0xfff; here they must equal 1, the
		// single like.
		assertEquals(1, held.getInt("top") & 0xfff);

		// Back finishes with RESULT_OK and a result intent holding the updated subject.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Delivers that result to home as if the subject screen had returned, so the list row
		// picks up the new count.
		shadowOf(home).receiveResult(opened, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("1", rowText(list, R.id.zan));
	}

	@Test
	public void sayingHiToThePublisherAndSameGenderRules() throws Exception {
		signIn(10002, 1);
		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, open(10002, "天气不错，有人一起去香山吗？")).setup().get();
		s.findViewById(R.id.chat_her).performClick();
		waitFor(() -> "您已成功打招呼".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call(10002, "getAllSubjects", "page", "1").getJSONArray("subjects").getJSONObject(1).getBoolean("hi"));
		// The second tap is refused at once, with no wait for the server.
		s.findViewById(R.id.chat_her).performClick();
		assertEquals("您已经打过招呼了", ShadowToast.getTextOfLatestToast());

		// Switches to 10003, gender 0; both taps below are refused at once, each with its own
		// toast.
		signIn(10003, 0);
		SubjectActivity same = Robolectric.buildActivity(SubjectActivity.class, open(10003, "天气不错，有人一起去香山吗？")).setup().get();
		same.findViewById(R.id.likes_iv).performClick();
		assertEquals("不支持同性之间互赞", ShadowToast.getTextOfLatestToast());
		same.findViewById(R.id.chat_her).performClick();
		assertEquals("不支持同性之间打招呼", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingMyOwnSubjectRemovesItFromMyList() throws Exception {
		signIn(10001, 0);
		MySubjectActivity my = Robolectric.buildActivity(MySubjectActivity.class).setup().get();
		final ListView list = ((ForumFragment) my.getSupportFragmentManager().findFragmentById(R.id.subjects_fragment)).getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(my).peekNextStartedActivityForResult().intent;

		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, opened).setup().get();
		// On the user's own subject the delete control shows and the hi control is hidden.
		assertEquals(View.VISIBLE, s.findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.chat_her).getVisibility());
		s.findViewById(R.id.delete).performClick();
		// Confirms the delete dialog; the screen finishes only after the server answers, hence the
		// wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> s.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, call(10001, "getMySubjects", "page", "1").getJSONArray("subjects").length());

		// Returns the result to the list screen, which drops the deleted row.
		shadowOf(my).receiveResult(opened, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void picturesOpenTheViewerAndTheHeadPhotoTheProfile() throws Exception {
		signIn(10002, 1);
		call(10001, "publishSubject", "title", "", "content", "四张照片", "picUrls", "a.png,b.png,c.png,d.png");
		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, open(10002, "四张照片")).setup().get();
		LinearLayout images = (LinearLayout) s.findViewById(R.id.image_layout);
		// Four pictures give two row layouts, and the first image of row 1 has selection 3, so
		// rows hold three pictures each.
		assertEquals(2, images.getChildCount());
		images.getChildAt(1).findViewById(R.id.image_iv0).performClick();
		Intent viewer = shadowOf(s).getNextStartedActivity();
		assertEquals(ShowLivingPicturesActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(4, viewer.getStringArrayListExtra("pictures").size());
		assertEquals(3, viewer.getIntExtra("selection", -1));
		// the visit is left as a footprint with the publisher
		waitFor(() -> call(10001, "favorite_getMyVisitors", "page", "1").getJSONArray("usrs").length() == 1);

		// The head photo opens the publisher's profile.
		s.findViewById(R.id.headphoto).performClick();
		Intent profile = shadowOf(s).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
	}

	@Test
	public void aGifOpensTheGifViewer() throws Exception {
		signIn(10002, 1);
		call(10001, "publishSubject", "title", "", "content", "动图", "picUrls", "x.gif");
		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, open(10002, "动图")).setup().get();
		((LinearLayout) s.findViewById(R.id.image_layout)).getChildAt(0).performClick();
		// A single gif opens the gif viewer with its stored name as the url.
		Intent gif = shadowOf(s).getNextStartedActivity();
		assertEquals(GifActivity.class.getName(), gif.getComponent().getClassName());
		assertEquals("x.gif", gif.getStringExtra("url"));
	}

	@Test
	public void voiceAndVideoOfASubjectPlay() throws Exception {
		signIn(10002, 1);
		// Every media source reports 7000 ms, so the shadow player can prepare any file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7000, 0));
		File amr = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.amr");
		// Writes a small file that starts with the AMR header, then uploads it through JApi and
		// waits for one callback.
		Files.write(amr.toPath(), "#!AMR\n song".getBytes("UTF-8"));
		JApiTest.Recorder upload = new JApiTest.Recorder();
		JApi.sharedAPI().uploadVoice(RuntimeEnvironment.getApplication(), amr, 7, upload);
		upload.await(1);
		// The name returned by the upload is what the subject stores as its voiceUrl.
		final String voice = new JSONObject(upload.json).getString("url");
		call(10001, "publishSubject", "title", "", "content", "听我唱歌", "voiceUrl", voice, "voiceLength", "7",
				"videoId", "v1seed");
		SubjectActivity s = Robolectric.buildActivity(SubjectActivity.class, open(10002, "听我唱歌")).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.voice_layout).getVisibility());
		assertEquals("7", text(s, R.id.voice_len_tv));
		// the screen pauses (stop) before the voice has come: it does not play when it comes
		VoicePlayer voices = ReflectionHelpers.getField(s, "mVoicePlayer");
		// The first tap starts the download and stop() follows before the file arrives.
		s.findViewById(R.id.play).performClick();
		voices.stop();
		// Waits for the cached file, then sleeps and runs the main looper so that any posted start
		// of playback would have run.
		waitFor(() -> JApplication.mApp.getCacheManager().getCacheFile(voice).exists());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(voices.isPlaying());
		// The second tap shows the pause drawable while the voice plays.
		s.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.brilarix_main_pause_up,
				shadowOf(s.findViewById(R.id.play).getBackground()).getCreatedFromResId());
		// the stored name is fetched from the picture server into the cache, then played
		waitFor(() -> voices.isPlaying(voice));
		// The fetched voice stays in the cache after playback starts.
		assertTrue(JApplication.mApp.getCacheManager().getCacheFile(voice).exists());

		assertEquals(View.VISIBLE, s.findViewById(R.id.video_Thumb_layout).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.play_btn).getVisibility());
		s.findViewById(R.id.video_Thumbnail_img).performClick();
		// The video player is started with ACTION_VIEW from the application context, so it is read
		// from the application's shadow.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertTrue(player.getDataString().endsWith("/video/file/v1seed"));
	}
}
