/*
 * Runs the push path against the local chat server from ChatServerTestCase. Binding reports the
 * push ids. A pushed JSON payload becomes a stored row and a notification. Synced voices are
 * stored with their type, and admin commands change the account or sign it out. The payloads built
 * here use numbered keys: 0 is the text, 1 the sender id, 2 the sender name and 5 the timestamp; 4
 * is 0 for chat and carries the admin command otherwise. The client handles pushes off the test
 * thread, so every outcome is polled with waitFor.
 */
package com.brilarix.jahl.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.baidu.android.pushservice.PushManager;
import com.brilarix.jahl.ChatServerTestCase;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.LoginActivity;
import com.brilarix.jahl.utils.SettingUtils;

public class PushTest extends ChatServerTestCase {

	@Test
	public void bindingReportsThePushIdsToTheServerAndKeepsThem() throws Exception {
		// Binding finishes in the background. The test waits until the stored channel id equals
		// PushManager.LOCAL_CHANNEL_ID read as a long, then expects the push user to be the
		// signed-in account 10002.
		JApplication.mApp.checkPushInfoForCurrUser();
		waitFor(() -> SettingUtils.getInstance().getPushChannelId() == Long.parseLong(PushManager.LOCAL_CHANNEL_ID));
		assertEquals(10002L, SettingUtils.getInstance().getPushCurrUser());
		assertEquals(PushManager.LOCAL_USER_ID, SettingUtils.getInstance().getPushUserId());
	}

	@Test
	public void aPushedMessageIsStoredAndNotifiedWhenNoChatIsOpen() throws Exception {
		// The message is sent through the server first and the push reuses its timestamp, so the
		// server holds the same message the push announces.
		long t = call(10001, "sendPrivateTextMessage", "accepterId", "10002", "message", "在吗").getLong("timestamp");
		push(new JSONObject().put("0", "在吗").put("1", 10001).put("2", "小美").put("3", 0).put("4", 0).put("5", t).toString());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// No chat screen is open, so exactly one notification is expected. It carries the sender
		// as title and the text as body, and its intent opens HomeActivity with
		// fromNotificationBar set.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("小美", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotificationBar", false));
		assertEquals("在吗", ChatHistoryDbManager.getInstance(RuntimeEnvironment.getApplication()).findBySession(10001, 1).get(0).getMessage());
	}

	@Test
	public void syncedVoicesAreStoredAsVoiceBothWays() throws Exception {
		// One voice is uploaded in each direction straight over HTTP. Each upload uses the
		// sender's id and its seeded token, with a body that begins with the AMR header.
		for (long[] fromTo : new long[][] { { 10001, 10002 }, { 10002, 10001 } }) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/AppServer/sendVoiceMessage.action?myUserId="
					+ fromTo[0] + "&token=seed" + fromTo[0] + "&accepterId=" + fromTo[1] + "&voiceLength=3").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "audio/amr");
			c.getOutputStream().write("#!AMR\n voice".getBytes("UTF-8"));
			// getInputStream is what sends the request and waits for the reply; the body is then
			// closed unread.
			c.getInputStream().close();
		}
		// After a broadcast naming 10001, both voices, sent and received, must end up in that
		// session as rows of message type 1.
		JApplication.mApp.broadcastOrderedMessage(0, "", "小美", 10001, 3, 0);
		ChatHistoryDbManager db = ChatHistoryDbManager.getInstance(RuntimeEnvironment.getApplication());
		waitFor(() -> db.findBySession(10001, 1).size() == 2);
		for (ChatHistory h : db.findBySession(10001, 1)) assertEquals(1, h.getMessageType());
	}

	@Test
	public void adminCommandsChangeTheAccountOrSignOut() throws Exception {
		// Command 3 comes with a notice and clears VIP. Command 8 forces a sign-out.
		push(new JSONObject().put("4", 3).put("0", "您的会员已到期").put("5", 0).toString());
		waitFor(() -> !SettingUtils.getInstance().imVip());
		// A password is saved first so the test can see the sign-out clear it. The login screen
		// shows an empty password, the user id goes back to 0 and the push channel to 0.
		SettingUtils.getInstance().savePassword("secret");
		push(new JSONObject().put("4", 8).toString());
		// The sign-out starts LoginActivity from the application, with isAutoLogout set.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("isAutoLogout", false));
		LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertEquals("", ((EditText) shown.findViewById(R.id.passWord)).getText().toString());
		assertEquals(0L, SettingUtils.getInstance().getMyUserId());
		assertFalse(SettingUtils.getInstance().getPushChannelId() != 0);
	}
}
