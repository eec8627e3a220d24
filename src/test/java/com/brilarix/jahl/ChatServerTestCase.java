/*
 * Base for chat tests: once the server is up, signs in as account 10002, saves head-photo pass
 * value 4 and VIP status in the settings, and offers push() to inject push messages as broadcasts.
 */
package com.brilarix.jahl;

import android.content.Intent;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.brilarix.jahl.utils.SettingUtils;

/**
 * Chat tests signed in as 小明 (10002, VIP, head photo passed); the other side (小美 10001, ...) talks
 * to the server replacement directly, and the test plays the push service.
 */
public abstract class ChatServerTestCase extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10002, 1);
		SettingUtils.getInstance().saveHeadPhotoPass(4);
		SettingUtils.getInstance().saveMyVip(true);
	}

	/** What the push service delivers (payload keys "0" message, "1" sender id, "2" name, "3" length, "4" admin, "5" time). */
	protected static void push(String payload) {
		Intent i = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE);
		// The intent is limited to the app's own package, so only its receivers get the message.
		i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		i.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, payload);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}
}
