/*
 * Shared setup for the home, match and group-hi tests. Before each test it signs account 10002 in
 * through ServerTestCase, stores a head-photo pass of 4 and a last qun-hi time of now. It also
 * adds helpers: a call that must succeed, and lookups over ShadowDialog's record that check, wait
 * for and press a showing AlertDialog.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.SettingUtils;

/** For the home, match and group-hi tests: signed in as 小明 (10002, male), the group hi offered just now. */
public abstract class HomeTestCase extends ServerTestCase {

	@Before
	public void signIn() throws Exception {
		// Signs account 10002 in with the second argument 1, through ServerTestCase.
		signIn(10002, 1);
		SettingUtils.getInstance().saveHeadPhotoPass(4);
		// Uses the current time, so any check against this value finds it recent.
		SettingUtils.getInstance().saveLastQunHiTime(System.currentTimeMillis());
	}

	/** Another account's request straight to the server replacement. */
	@Override
	protected JSONObject call(long as, String action, String... kv) throws Exception {
		JSONObject reply = super.call(as, action, kv);
		// Any reply whose ret is not 200 fails the test at the call, not at a later assertion that
		// would hide the cause.
		assertEquals(200, reply.getInt("ret"));
		return reply;
	}

	/** Whether a dialog with this message is showing. */
	protected static boolean shown(String message) {
		// Checks at once without waiting; String.valueOf turns a null message into "null", so a
		// dialog without a message never matches.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/** The showing dialog with this message, once it is shown. */
	protected static AlertDialog dialog(String message) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// Rescans the whole record on every retry; when several showing dialogs match, the
			// last one in the list is kept.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Presses a dialog button; its listener runs from the main looper. */
	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// The click only posts the listener, so idling the main looper runs it before press
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
