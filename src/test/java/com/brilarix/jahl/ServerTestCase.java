package com.brilarix.jahl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		server = AppServer.start(0);
		System.setProperty("jahl.server", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		System.clearProperty("jahl.server");
		server.stop();
	}

	/** Runs the main looper until the condition holds: JApi answers arrive there from its threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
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
