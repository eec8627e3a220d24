/*
 * Runs PublishStateDialogActivity under Robolectric against the running test server. Forum posts
 * are opened from the ForumFragment header and states from UserStateFragment2, attachments are
 * answered with faked picker results, and drafts are left with the back key. Each test signs in
 * through QuanTestCase and waits on the main looper for the asynchronous publish to finish the
 * activity. It then asks the server, as a member, whether the post arrived.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.ui.Fragment.ForumFragment;
import com.brilarix.jahl.ui.Fragment.UserStateFragment2;

/** Publishing a forum post or a state, with pictures, a voice or a video, and discarding a draft. */
public class PublishStateDialogActivityTest extends QuanTestCase {

	/**
	 * Thirty characters, over the twenty-character minimum the first test checks, whereas 太短了 is
	 * three.
	 */
	private static final String LONG = "今天天气很好，我去公园散步，看到很多人在跳舞，心情特别愉快。";

	/**
	 * Set by show; only the host of the last shown fragment records the activities its fragment
	 * starts.
	 */
	private FragmentActivity host;

	private <T extends Fragment> T show(T f) {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitAllowingStateLoss and executePendingTransactions attach the fragment at once, so
		// its views and list exist when show returns; the 100 ms idle then runs what the fragment
		// posted to the main looper.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitAllowingStateLoss();
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return f;
	}

	private static PublishStateDialogActivity open(Intent i) {
		return Robolectric.buildActivity(PublishStateDialogActivity.class, i).setup().get();
	}

	private static void type(Activity a, String content) {
		((EditText) a.findViewById(R.id.content)).setText(content);
	}

	/** Picks menu item 0 of the attach dialog the button opens, and answers the picker with that file. */
	private static void attach(PublishStateDialogActivity p, int button, File file) {
		p.findViewById(button).performClick();
		// Relies on the button having just shown an alert dialog with a list; item 0 leads to a
		// content picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Hands the file's URI back as the picker's answer, as if the member had chosen it.
		shadowOf(p).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static File file(String name, byte[] data) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private static File jpeg() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private JSONObject newestSubject() throws Exception {
		// Reads entry 1, not 0, of the first page as member 10002 sees it; the tests take it to be
		// the post they just published.
		return call(10002, "getAllSubjects", "page", "1").getJSONArray("subjects").getJSONObject(1);
	}

	@Test
	public void aForumPostIsCheckedThenPublished() throws Exception {
		signIn(10002, 1);
		ForumFragment forum = show(new ForumFragment());
		final ListView list = forum.getListView();
		// More than two rows means the header and the posts from the server have loaded; row 0
		// holds the edit button.
		waitFor(() -> list.getAdapter().getCount() > 2);
		View header = list.getAdapter().getView(0, null, list);
		header.findViewById(R.id.edit_forum).performClick();
		Intent i = shadowOf(host).getNextStartedActivity();
		// Category 0 marks a forum post; the state tests use 1.
		assertEquals(0, i.getIntExtra("category", -1));

		final PublishStateDialogActivity p = open(i);
		assertEquals("发布我的秀......", ((EditText) p.findViewById(R.id.content)).getHint().toString());
		type(p, "太短了");
		p.findViewById(R.id.publish).performClick();
		assertEquals("请输入20字以上的内容", ShadowToast.getTextOfLatestToast());
		type(p, LONG);
		p.findViewById(R.id.publish).performClick();
		// The publish goes out asynchronously, so the test waits for the activity to finish before
		// reading the toast and the server.
		waitFor(() -> p.isFinishing());
		assertEquals("发布审核中，请耐心等待。", ShadowToast.getTextOfLatestToast());
		assertEquals(LONG, newestSubject().getString("content"));
	}

	@Test
	public void publishingNeedsAHeadPhotoAndVip() throws Exception {
		signIn(10002, 1);
		// QuanTestCase.signIn made this member a VIP; turning that off alone must block the editor
		// and show a dialog.
		SettingUtils.getInstance().saveMyVip(false);
		ForumFragment forum = show(new ForumFragment());
		final ListView list = forum.getListView();
		waitFor(() -> list.getAdapter().getCount() > 2);
		View edit = list.getAdapter().getView(0, null, list).findViewById(R.id.edit_forum);
		edit.performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// With the head photo state changed as well, the head photo message is the one shown, so
		// that check wins over the VIP one.
		SettingUtils.getInstance().saveHeadPhotoPass(0);
		edit.performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals("请上传头像，否则不会被推荐和搜索哦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aStateWithAPictureIsPublishedAndMyListReloads() throws Exception {
		signIn(10003, 0);
		Bundle args = new Bundle();
		args.putLong("userId", 10003);
		UserStateFragment2 states = new UserStateFragment2();
		states.setArguments(args);
		show(states);
		final ListView list = states.getListView();
		// Member 10003 starts with two rows in its own state list; the reload at the end must
		// bring three.
		waitFor(() -> list.getAdapter().getCount() == 2);
		states.getView().findViewById(R.id.publish_btn).performClick();
		// The fragment starts the editor for a result, which is later fed back to the host.
		Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(1, i.getIntExtra("category", -1));

		final PublishStateDialogActivity p = open(i);
		attach(p, R.id.camera_img, jpeg());
		assertEquals(1, ((LinearLayout) p.findViewById(R.id.image_layout)).getChildCount());
		// Once a picture is attached, the video button is disabled.
		assertFalse(p.findViewById(R.id.video_img).isEnabled());
		type(p, "新照片");
		// the first try fails on the network: the picture is still sent with the second
		System.setProperty("jahl.server", "http://127.0.0.1:1");
		p.findViewById(R.id.publish).performClick();
		// The progress dialog closing marks the failed attempt as over; the activity stays open
		// with its draft and picture.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		System.setProperty("jahl.server", "http://127.0.0.1:" + server.port());
		p.findViewById(R.id.publish).performClick();
		waitFor(() -> p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Index 0 of page one of the member's states is the one just published.
		JSONObject held = call(10003, "getUserStates", "userId", "10003", "page", "1").getJSONArray("states").getJSONObject(0);
		assertEquals("新照片", held.getString("text"));
		assertTrue(held.has("pictureUrls"));

		// Feeding the editor's RESULT_OK back to the host is what makes the fragment reload.
		shadowOf(host).receiveResult(i, Activity.RESULT_OK, null);
		waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void aRecordedVoiceIsUploadedWithTheState() throws Exception {
		signIn(10003, 0);
		final PublishStateDialogActivity p = open(new Intent(RuntimeEnvironment.getApplication(),
				PublishStateDialogActivity.class).putExtra("category", 1));
		// t0 and t1 bracket the tap, so the millisecond the recorder names its file after lies
		// between them.
		long t0 = System.currentTimeMillis();
		p.findViewById(R.id.record).performClick();
		long t1 = System.currentTimeMillis();
		// Runs the main looper for 1.5 s of real time, so the recording lasts past one second and
		// is shown as 1".
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		p.findViewById(R.id.record).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_layout).getVisibility());
		assertEquals("1\"", ((TextView) p.findViewById(R.id.voice_len)).getText().toString());
		assertFalse(p.findViewById(R.id.camera_img).isEnabled());
		// the screen turns: the voice and its length stay, and pictures stay barred
		Bundle saved = new Bundle();
		p.onSaveInstanceState(saved);
		// setup(saved) rebuilds the activity from the saved bundle with the same intent, as after
		// a rotation.
		final PublishStateDialogActivity turned = Robolectric.buildActivity(PublishStateDialogActivity.class, p.getIntent()).setup(saved).get();
		assertFalse(turned.findViewById(R.id.camera_img).isEnabled());
		assertEquals("1\"", ((TextView) turned.findViewById(R.id.voice_len)).getText().toString());
		// what the microphone would have written: the recorder names its file after the time of the tap
		File dir = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "ChatVoice");
		// The exact file name can't be known, so a file is written for every millisecond in [t0,
		// t1]; each holds only the six-byte AMR header.
		for (long t = t0; t <= t1; t++)
			try (FileOutputStream out = new FileOutputStream(new File(dir, t + ".amr"))) {
				out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
			}
		turned.findViewById(R.id.publish).performClick();
		waitFor(() -> turned.isFinishing());
		JSONObject held = call(10003, "getUserStates", "userId", "10003", "page", "1").getJSONArray("states").getJSONObject(0);
		assertTrue(held.getString("voiceUrl").endsWith(".amr"));
		assertEquals(1, held.getInt("voiceLength"));
	}

	@Test
	public void aPickedVideoIsUploadedToTheVideoServiceAndPosted() throws Exception {
		signIn(10002, 1);
		final PublishStateDialogActivity p = open(new Intent(RuntimeEnvironment.getApplication(),
				PublishStateDialogActivity.class).putExtra("category", 0));
		// Eight bytes that begin an MP4 ftyp box, enough for the picker to show the video
		// thumbnail.
		attach(p, R.id.video_img, file("clip.mp4", new byte[] { 0, 0, 0, 20, 'f', 't', 'y', 'p' }));
		assertEquals(View.VISIBLE, p.findViewById(R.id.video_Thumb_layout).getVisibility());
		type(p, LONG);
		p.findViewById(R.id.publish).performClick();
		waitFor(() -> p.isFinishing());
		assertEquals("发布审核中，视频审核后方可展示。", ShadowToast.getTextOfLatestToast());
		String videoId = newestSubject().getString("videoId");
		// The video id saved with the post must be known to the video service's SDK, which answers
		// with an info field.
		assertTrue(com.wole56.sdk.Video.getVideoAddress(p, videoId).has("info"));
	}

	@Test
	public void aDraftIsDiscardedOnlyAfterConfirming() throws Exception {
		signIn(10002, 1);
		PublishStateDialogActivity p = open(new Intent(RuntimeEnvironment.getApplication(),
				PublishStateDialogActivity.class).putExtra("category", 1));
		type(p, "写了一半");
		// With typed text, back asks before leaving instead of finishing.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要放弃发布这些内容吗?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 继续编辑
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.isFinishing());
		p.findViewById(R.id.layout_relative).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 放弃
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());

		PublishStateDialogActivity empty = open(new Intent(RuntimeEnvironment.getApplication(),
				PublishStateDialogActivity.class).putExtra("category", 1));
		// An untouched draft closes on back at once, with no dialog.
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
	}
}
