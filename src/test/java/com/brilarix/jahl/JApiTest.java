/*
 * Drives JApi's shared instance against the local server and checks which callback fires: each
 * request gets a Recorder, whose await runs the main looper until enough callbacks have arrived,
 * and assertions compare the recorded call list. Tests that need a session first log in and store
 * the user id and token the server returns.
 */
package com.brilarix.jahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilarix.jahl.utils.Crypto;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** JApi against the server replacement: replies, fail codes, no answer, cached replies. */
public class JApiTest extends ServerTestCase {

	/** Records the callbacks in the order they came, e.g. "success {...}", "fail 401". */
	public static class Recorder implements JApi.JApiResponse {
		final List<String> calls = new ArrayList<String>();
		public String json;

		/**
		 * json keeps the body of the latest callback, so after several callbacks it holds the last
		 * one.
		 */
		public void onResponseSuccess(String jsonReply) { calls.add("success"); json = jsonReply; }
		public void onResponseFail(String jsonReply, int ret, String msg) { calls.add("fail " + ret); json = jsonReply; }
		public void onRequestFailed(String message) { calls.add("failed"); }
		public void onHit(String jsonReply) { calls.add("hit"); json = jsonReply; }

		public void await(final int n) throws Exception {
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return calls.size() >= n; }
			});
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private void login() throws Exception {
		Recorder r = new Recorder();
		// Phone number and password go encrypted; the reply's userId and token are then set on
		// JApi so later requests are signed.
		JApi.sharedAPI().userLogin(context, Crypto.encrypt("YOUR_CRYPTO_KEY", "13800000001"),
				Crypto.encrypt("YOUR_CRYPTO_KEY", "123456"), r);
		r.await(1);
		assertEquals("[success]", r.calls.toString());
		JSONObject reply = new JSONObject(r.json);
		JApi.sharedAPI().setMyUserId(reply.getLong("userId"));
		JApi.sharedAPI().setMyAuthToken(reply.getString("token"));
	}

	@Test
	public void loginReplyReachesSuccessAndSignsRequests() throws Exception {
		login();
		Recorder r = new Recorder();
		JApi.sharedAPI().getMyAccount(context, r);
		r.await(1);
		assertEquals("[success]", r.calls.toString());
	}

	@Test
	public void unsignedRequestGetsFailCode() throws Exception {
		// User id 0 means no session, so the server answers with code 401 through onResponseFail.
		JApi.sharedAPI().setMyUserId(0);
		Recorder r = new Recorder();
		JApi.sharedAPI().getMyAccount(context, r);
		r.await(1);
		assertEquals("[fail 401]", r.calls.toString());
	}

	@Test
	public void closedPortGivesRequestFailed() throws Exception {
		// Binding port 0 gets a free port, and closing it leaves nothing listening there, so the
		// connection is refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("jahl.server", "http://127.0.0.1:" + port);
		Recorder r = new Recorder();
		JApi.sharedAPI().getMyAccount(context, r);
		r.await(1);
		assertEquals("[failed]", r.calls.toString());
	}

	@Test
	public void firstPageIsHandedFromCacheBeforeTheFreshReply() throws Exception {
		login();
		Recorder first = new Recorder();
		JApi.sharedAPI().getHotMembers(context, 1, first);
		first.await(1);
		assertEquals("[success]", first.calls.toString());

		Recorder second = new Recorder();
		// The second call for page 1 gets the cached reply through onHit before the server's reply
		// arrives through onResponseSuccess; json then holds the fresh reply.
		JApi.sharedAPI().getHotMembers(context, 1, second);
		second.await(2);
		assertEquals("[hit, success]", second.calls.toString());
		assertTrue(new JSONObject(second.json).has("usrs"));
	}
}
