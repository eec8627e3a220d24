/*
 * Drives ChatActivity against the local chat server of ChatServerTestCase, signed in as 10002 and
 * talking to other ids. The tests cover text arriving by push and replies reaching the server,
 * older pages, the face panel, voice recording and playback, gallery pictures, links from customer
 * service, the relation menu and the send checks. open builds the screen from an intent carrying
 * the peer's id, name and head photo. row reads messages past the list's header views. call checks
 * the server's side, and waitFor covers everything that finishes off the main thread.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.QQFace;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.brilarix.jahl.R;
import com.brilarix.jahl.ChatServerTestCase;
import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.utils.SettingUtils;

public class ChatActivityTest extends ChatServerTestCase {

	/**
	 * The head photo address is passed empty; the customer-service test relies on the screen
	 * fetching it.
	 */
	ChatActivity open(long id, String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		i.putExtra("accepterUserId", id).putExtra("accepterName", name).putExtra("accepterHeadPhotoUrl", "");
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	/**
	 * Adapter positions include the header views, so message i sits at header count plus i.
	 */
	static ChatHistory row(ListView list, int i) {
		return (ChatHistory) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	@Test
	public void aMessageFromAnotherAccountArrivesByPushAndAReplyReachesTheServer() throws Exception {
		ChatActivity chat = open(10001, "小美");
		final ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		assertEquals("小美", ((TextView) chat.findViewById(R.id.chat_userName)).getText().toString());
		// Counts subtract the headers: a new conversation shows no messages.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// The peer sends through the server and the push repeats the same text and the server's
		// timestamp, so both copies agree.
		long time = call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "你好[微笑]").getLong("timestamp");
		push(new JSONObject().put("0", "你好[微笑]").put("1", 10001).put("2", "小美").put("3", 0).put("4", 0).put("5", time).toString());
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
		assertEquals("你好[微笑]", row(list, 0).getMessage());
		// isCome 1 marks the row as received.
		assertEquals(1, row(list, 0).getIsCome());

		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		et.setText("你好，很高兴认识你");
		chat.findViewById(R.id.send_img).performClick();
		// Sending finishes in the background. After the row appears, the input is empty and the
		// peer's sync ends with this message from 10002.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
		assertEquals("你好，很高兴认识你", row(list, 1).getMessage());
		assertEquals(0, row(list, 1).getIsCome());
		assertEquals("", et.getText().toString());
		JSONArray her = call(10001, "syncMessage", "since", "0").getJSONArray("message");
		assertEquals("你好，很高兴认识你", her.getJSONObject(her.length() - 1).getString("message"));
		assertEquals(10002L, her.getJSONObject(her.length() - 1).getLong("senderId"));

		// crossing messages: her answer is synced after my next one, which then stands at the sync's end
		time = call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "好呀").getLong("timestamp");
		et.setText("明天见");
		chat.findViewById(R.id.send_img).performClick();
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 3);
		push(new JSONObject().put("0", "好呀").put("1", 10001).put("2", "小美").put("3", 0).put("4", 0).put("5", time).toString());
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 4);
		time = call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "不见不散").getLong("timestamp");
		push(new JSONObject().put("0", "不见不散").put("1", 10001).put("2", "小美").put("3", 0).put("4", 0).put("5", time).toString());
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 5);
		// Checked only after the fifth row has arrived, so 明天见 still holds index 3 after one more
		// sync has run.
		assertEquals("明天见", row(list, 3).getMessage());
	}

	@Test
	public void olderPagesOfThePulledHistoryComeBackWithMore() throws Exception {
		// Twelve messages from the peer are put on the server, and pullMessage stores them locally
		// before the screen opens.
		for (int i = 1; i <= 12; i++) call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "第" + i + "条");
		final boolean[] pulled = { false };
		JApplication.mApp.pullMessage(() -> pulled[0] = true);
		waitFor(() -> pulled[0]);
		ChatActivity chat = open(10001, "小美");
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		// One page of ten is shown, newest last, with the header holding more visible. Pressing
		// more adds the two older rows above, so the first message becomes row 0.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("第12条", row(list, 9).getMessage());
		TextView more = (TextView) chat.findViewById(R.id.more);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.header_container).getVisibility());
		more.performClick();
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("第1条", row(list, 0).getMessage());
	}

	@Test
	public void aFacePickedFromThePanelIsSentAsItsCode() throws Exception {
		ChatActivity chat = open(10001, "小美");
		chat.findViewById(R.id.face_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.face_ll).getVisibility());
		ViewPager pager = (ViewPager) chat.findViewById(R.id.face_pager);
		// The face pages are read from the pager adapter's mListViews field; each page is a
		// GridView.
		GridView page = (GridView) ReflectionHelpers.<java.util.List<View>>getField(pager.getAdapter(), "mListViews").get(0);
		// Slot i on a page enters one face code. Since slot 0 of page 1 gives keys.get(20), each
		// page holds twenty faces in the map's key order, and slot 20 is the delete key.
		page.performItemClick(null, 0, 0);
		page.performItemClick(null, 1, 1);
		page.performItemClick(null, 20, 20); // delete: the whole last code goes
		EditText et = (EditText) chat.findViewById(R.id.msg_et);
		ArrayList<String> keys = new ArrayList<String>(new QQFace().getFaceMap().keySet());
		String first = keys.get(0);
		assertEquals(first, et.getText().toString());
		pager.setCurrentItem(1); // the indicator passes the page on
		((GridView) ReflectionHelpers.<java.util.List<View>>getField(pager.getAdapter(), "mListViews").get(1)).performItemClick(null, 0, 0);
		assertEquals(first + keys.get(20), et.getText().toString());
		first = et.getText().toString();
		// What is sent is the raw face codes, and the server's copy must equal that text.
		chat.findViewById(R.id.send_img).performClick();
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
		JSONArray her = call(10001, "syncMessage", "since", "0").getJSONArray("message");
		assertEquals(first, her.getJSONObject(0).getString("message"));
	}

	@Test
	public void aHeldRecordingIsSentAsVoiceAndPlaysWhenTapped() throws Exception {
		// Every media source is reported as 3000 ms long with no preparation delay, so playback
		// can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ChatActivity chat = open(10001, "小美");
		// voice_btn switches the input to the hold-to-record button.
		chat.findViewById(R.id.voice_btn).performClick();
		View rec = chat.findViewById(R.id.chat_rec_btn);
		// Pressing starts recording into the recorder's mFile, whose path is read below.
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the microphone's output, which MediaRecorder writes on a device
		File amr = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mAudioRecorder"), "mFile");
		Files.write(amr.toPath(), "#!AMR\n voice".getBytes("UTF-8"));
		// The press is held for 1.5 s of real time so the recorded length is at least 1, which the
		// assert below needs.
		Thread.sleep(1500);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10, 10, 0));
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
		assertTrue(row(list, 0).getVoiceLen() >= 1);
		JSONObject stored = call(10001, "syncMessage", "since", "0").getJSONArray("message").getJSONObject(0);
		// The server keeps the same voice length and message field that the local row holds.
		assertEquals(row(list, 0).getVoiceLen(), stored.getInt("voiceLength"));
		assertEquals(row(list, 0).getMessage(), stored.getString("message"));

		// The bubble view is built straight from the adapter for the first message. One tap starts
		// the player and a second tap stops it.
		View bubble = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_chat_send_voice_content);
		bubble.performClick();
		waitFor(() -> chat.getMPlayer().isPlaying());
		bubble.performClick();
		waitFor(() -> !chat.getMPlayer().isPlaying());
	}

	@Test
	public void aGalleryPictureIsSentAndOpensFromItsBubble() throws Exception {
		ChatActivity chat = open(10001, "小美");
		// more opens the extra panel, and its gallery button starts an ACTION_GET_CONTENT pick.
		chat.findViewById(R.id.more).performClick();
		chat.findViewById(R.id.check_gallery).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A real 80x60 JPEG is written to the cache dir and returned by file Uri as the pick
		// result.
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		try (FileOutputStream o = new FileOutputStream(pic)) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
		// A voice length of -1 marks a picture, both in the row and on the server.
		assertEquals(-1, row(list, 0).getVoiceLen());
		JSONObject stored = call(10001, "syncMessage", "since", "0").getJSONArray("message").getJSONObject(0);
		assertEquals(-1, stored.getInt("voiceLength"));

		// Tapping the picture opens ShowLivingPicturesActivity, with the row's message as the
		// first entry of pictures.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_chat_send_img).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowLivingPicturesActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(row(list, 0).getMessage(), show.getStringArrayListExtra("pictures").get(0));
	}

	@Test
	public void customerServiceLinksOpenAndHeadsOpenProfiles() throws Exception {
		// A customer-service row (id 999, admin 1) is saved straight into the store, so the screen
		// loads it from there; its text carries a web address.
		ChatHistory cs = new ChatHistory();
		cs.setUserId(999); cs.setUserName("客服小艾"); cs.setMessage("活动详情 http://server1.app.example/AppServer/web/about/about.html");
		cs.setIsCome(1); cs.setAdmin(1); cs.setMessageTime(20240101120000L);
		ChatHistoryDbManager.getInstance(RuntimeEnvironment.getApplication()).save(cs);
		ChatActivity chat = open(999, "客服小艾");
		ListView list = (ListView) chat.findViewById(R.id.chat_listview);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		// The relation menu is hidden for customer service.
		assertEquals(View.GONE, chat.findViewById(R.id.chat_menu).getVisibility());
		// Tapping the text offers its links in a dialog, and the positive button opens the address
		// with ACTION_VIEW.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_chat_come_content).performClick();
		AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
		links.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://server1.app.example/AppServer/web/about/about.html", view.getDataString());
		((EditText) chat.findViewById(R.id.msg_et)).setText("怎么开通会员");
		chat.findViewById(R.id.send_img).performClick();
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
		// Reopening the screen shows the reply was stored after the saved row, at index 1.
		ListView again = (ListView) open(999, "客服小艾").findViewById(R.id.chat_listview);
		assertEquals("怎么开通会员", row(again, 1).getMessage());

		ChatActivity her = open(10001, "小美");
		EditText et = (EditText) her.findViewById(R.id.msg_et);
		et.setText("hi");
		her.findViewById(R.id.send_img).performClick();
		ListView l2 = (ListView) her.findViewById(R.id.chat_listview);
		waitFor(() -> l2.getAdapter().getCount() - l2.getHeaderViewsCount() == 1);
		// opened without a head photo address: it is fetched from the server
		waitFor(() -> ReflectionHelpers.getField(l2.getAdapter() instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) l2.getAdapter()).getWrappedAdapter() : l2.getAdapter(), "mAccepterHeadPhotoUrl") != null);
		// Tapping my own head on a sent bubble opens MyInfoActivity.
		l2.getAdapter().getView(l2.getHeaderViewsCount(), null, l2).findViewById(R.id.iv_sendhead).performClick();
		assertEquals(MyInfoActivity.class.getName(), shadowOf(her).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRelationMenuFollowsShieldsBlocksAndReports() throws Exception {
		ChatActivity chat = open(10001, "小美");
		// The menu is the PopupWindow in mChatPop. Each row makes a server request and shows a
		// toast, and checkUserRelation then confirms the flag that 10002 holds towards 10001.
		chat.findViewById(R.id.chat_menu).performClick();
		PopupWindow menu = ReflectionHelpers.getField(chat, "mChatPop");
		assertTrue(menu.isShowing());
		View pop = menu.getContentView();
		pop.findViewById(R.id.lay_Attention).performClick();
		waitFor(() -> "关注成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("取消关注", ((TextView) pop.findViewById(R.id.attention_tv)).getText().toString());
		assertEquals(1, call(10002, "checkUserRelation", "userId", "10001").getInt("isMyFollow"));

		// Shielding asks for confirmation first; the ok button in its dialog goes ahead.
		pop.findViewById(R.id.lay_Pingbi).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getWindow().findViewById(R.id.ok).performClick();
		waitFor(() -> "屏蔽成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, call(10002, "checkUserRelation", "userId", "10001").getInt("isScreened"));

		pop.findViewById(R.id.lay_Black).performClick();
		waitFor(() -> "拉黑成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, call(10002, "checkUserRelation", "userId", "10001").getInt("isBlock"));

		pop.findViewById(R.id.lay_Report).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) report.getWindow().findViewById(R.id.report_two)).setChecked(true);
		// A report needs a reason ticked in its dialog. Afterwards the label says it can't be
		// withdrawn.
		report.getWindow().findViewById(R.id.ok).performClick();
		waitFor(() -> "举报成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("举报（不可取消）", ((TextView) pop.findViewById(R.id.report_tv)).getText().toString());

		// the screen is reused for another member: nothing of the first one's relation stays
		chat.onNewIntent(new Intent(chat, ChatActivity.class).putExtra("accepterUserId", 10003L).putExtra("accepterName", "静静"));
		// onNewIntent rebuilds the menu for the new peer: the report label is back to plain, and
		// following acts on 10003.
		View next = ((PopupWindow) ReflectionHelpers.getField(chat, "mChatPop")).getContentView();
		assertEquals("举报", ((TextView) next.findViewById(R.id.report_tv)).getText().toString());
		next.findViewById(R.id.lay_Attention).performClick();
		waitFor(() -> "关注成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, call(10002, "checkUserRelation", "userId", "10003").getInt("isMyFollow"));
	}

	@Test
	public void sendingNeedsTextAndVipForMembers() throws Exception {
		ChatActivity chat = open(10001, "小美");
		// An empty input is refused with a toast before any request is made.
		chat.findViewById(R.id.send_img).performClick();
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		// With VIP off, sending to a member opens a dialog and nothing reaches 10001's sync.
		SettingUtils.getInstance().saveMyVip(false);
		((EditText) chat.findViewById(R.id.msg_et)).setText("在吗");
		chat.findViewById(R.id.send_img).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, call(10001, "syncMessage", "since", "0").getJSONArray("message").length());
	}
}
