/*
 * Starts an AppServer before each test and stops it after, then talks to it over real HTTP. Each
 * request is a form-encoded POST to /AppServer/<action>.action, answered with JSON. Login sends
 * the mobile and password encrypted with AppServer.KEY, and later calls carry the myUserId and
 * token it returns. The tests cover a wrong password, a mutual like, and a message reaching the
 * other account's sync.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brilarix.jahl.utils.Crypto;

/** The server replacement runs in-process under Robolectric, as in the app's tests and the start command. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
	private AppServer server;

	/**
	 * Port 0 is passed, and every request reads the real port back from server.port().
	 */
	@Before public void setUp() throws Exception { server = AppServer.start(0); }
	@After public void tearDown() { server.stop(); }

	/**
	 * kv holds names and values alternately. Only values are URL-encoded as UTF-8, and pairs are
	 * joined with &, so ("a","1","b","你") gives a=1&b=%E4%BD%A0. An odd length throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private JSONObject call(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/AppServer/" + action + ".action").openConnection();
		// With output enabled, getting the output stream turns the request into a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// try-with-resources closes the stream, which sends the body before the response is read.
		try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
		return new JSONObject(new String(AppServer.readAll(c.getInputStream()), "UTF-8"));
	}

	private JSONObject login(String mobile, String password) throws Exception {
		return call("userLogin", "mobile", Crypto.encrypt(AppServer.KEY, mobile), "password", Crypto.encrypt(AppServer.KEY, password));
	}

	/** {myUserId, token} of a seeded account, after logging in. */
	private String[] as(String mobile) throws Exception {
		JSONObject r = login(mobile, "123456");
		// The result has the form {"myUserId", id, "token", token}, ready to go in front of other
		// arguments through with.
		return new String[] { "myUserId", "" + r.getLong("userId"), "token", r.getString("token") };
	}

	private static String[] with(String[] me, String... kv) {
		// Concatenates me and kv: {myUserId, 5, token, t} with {userId, 6} gives six entries in
		// that order.
		String[] a = new String[me.length + kv.length];
		System.arraycopy(me, 0, a, 0, me.length);
		System.arraycopy(kv, 0, a, me.length, kv.length);
		return a;
	}

	@Test public void loginWithWrongPasswordFails() throws Exception {
		// Any ret other than 200 counts as a failure, and the right password must then give 200.
		assertTrue(login("13800000001", "654321").getInt("ret") != 200);
		assertEquals(200, login("13800000001", "123456").getInt("ret"));
	}

	@Test public void likeBothWaysIsMutual() throws Exception {
		String[] she = as("13800000001"), he = as("13800000002");
		assertFalse(call("changeFavorite", with(she, "userId", he[1], "favorite", "1")).getBoolean("mutual"));
		// Her like alone is not mutual; his like back makes it mutual.
		assertTrue(call("changeFavorite", with(he, "userId", she[1], "favorite", "1")).getBoolean("mutual"));
	}

	@Test public void messageReachesTheOtherAccountsSync() throws Exception {
		String[] she = as("13800000001"), he = as("13800000002");
		assertEquals(200, call("sendPrivateTextMessage", with(she, "accepterId", he[1], "message", "你好")).getInt("ret"));
		JSONArray got = call("syncMessage", with(he, "since", "0")).getJSONArray("message");
		// The last element is taken as the message just sent, so the test relies on sync listing
		// messages oldest first.
		JSONObject m = got.getJSONObject(got.length() - 1);
		assertEquals(Long.parseLong(she[1]), m.getLong("senderId"));
		assertEquals("你好", m.getString("message"));
	}
}
