/*
 * Gives each test a fresh server on a free loopback port and points the app at it through the
 * jahl.server property, removing both after the test. Subclasses sign in as seeded accounts by
 * setting JApi's session, post form requests to the server directly, and use waitFor to run the
 * main looper until JApi's callbacks have arrived.
 */
package com.brilarix.jahl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.utils.SettingUtils;

import server.AppServer;

/**
 * Runs the app under Robolectric against the server replacement on loopback, the way the start
 * command does: the server setting (system property jahl.server) points every address at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected AppServer server;

	@Before
	public void startServer() {
		// each test has a new application: drop the singletons bound to the previous one
		ReflectionHelpers.setStaticField(SettingUtils.class, "mSettingsUtls", null);
		ReflectionHelpers.setStaticField(ChatHistoryDbManager.class, "self", null);
		// Port 0 lets the system choose a free port; port() tells which one.
		server = AppServer.start(0);
		System.setProperty("jahl.server", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		System.clearProperty("jahl.server");
		server.stop();
	}

	/** Signs in as a seeded account of the server replacement (ids 10001 to 10004, token "seed" + id). */
	protected static void signIn(long id, int gender) {
		JApi.sharedAPI().setMyUserId(id);
		JApi.sharedAPI().setMyAuthToken("seed" + id);
		JApi.sharedAPI().setMyGender(gender);
	}

	/** A request of a seeded account straight to the server replacement. */
	protected JSONObject call(long as, String action, String... kv) throws Exception {
		return post(action, "seed" + as, as, kv);
	}

	protected JSONObject post(String action, String token, long as, String... kv) throws Exception {
		// Example: call(10001, "x", "a", "b c") posts myUserId=10001&token=seed10001&a=b+c to
		// /AppServer/x.action; only values are URL-encoded, and kv must have an even length or the
		// loop reads past its end.
		StringBuilder body = new StringBuilder("myUserId=" + as + "&token=" + token);
		for (int i = 0; i < kv.length; i += 2) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/AppServer/" + action + ".action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
		// getInputStream throws IOException on an error status, so only successful replies are
		// parsed.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Runs the main looper until the condition holds: JApi answers arrive there from its threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds; between checks it runs queued main-thread work and sleeps 20
		// ms so background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
