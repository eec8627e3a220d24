/*
 * Base for reward tests signed in as account 10002, with reflection helpers that read and change
 * the server's private state and wait on JApi's private list of pending calls.
 */
package com.brilarix.jahl;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;

/** Signed in as 小明 (10002); reads and sets what the server replacement holds. */
public abstract class RewardsTestCase extends ServerTestCase {

	@Before
	public void signIn() {
		signIn(10002, 1);
	}

	/** Waits until every JApi request of this screen has been answered on the main thread. */
	protected static void answered(final android.content.Context screen) throws Exception {
		// Locks the list itself while walking it, and is done once no pending call holds this
		// screen as its context.
		waitFor(() -> {
			synchronized (get(JApi.sharedAPI(), "mPending")) {
				for (Object call : (java.util.List<?>) get(JApi.sharedAPI(), "mPending"))
					if (get(call, "context") == screen) return false;
			}
			return true;
		});
	}

	/** A field of the server's state (no request of the protocol reads it). */
	protected Object state(String field) throws Exception {
		return get(get(server, "st"), field);
	}

	protected Object account(long id) throws Exception {
		// The id is looked up boxed as a Long, so the map's keys must be Long.
		return ((Map<?, ?>) state("users")).get(id);
	}

	protected static Object get(Object o, String field) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones, and throws NoSuchFieldException for any other name.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	protected static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
