/*
 * Checks where CacheManager puts files when external storage is unmounted: the one-argument
 * constructor refuses with IllegalStateException, while one given an InternalDiskCache roots the
 * cache in the app's cache directory.
 */
package com.brilarix.jahl.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Without a mounted SD card the cache lives in internal storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManagerTest {

	@Test
	public void unmountedCardFallsBackToInternalStorage() {
		Application app = RuntimeEnvironment.getApplication();
		// The state is set through Robolectric's shadow before any CacheManager is built, so both
		// constructors see it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		try {
			new CacheManager(app);
			fail("the SD card cache needs a mounted card");
		} catch (IllegalStateException expected) {
		}
		CacheManager cache = new CacheManager(app, new InternalDiskCache());
		assertEquals(app.getCacheDir(), cache.getCacheBaseDir());
		// A cached URL's file lies two levels below the base directory, inside one subdirectory.
		assertEquals(app.getCacheDir(), cache.getCacheFile("http://host/pics/v1.amr").getParentFile().getParentFile());
	}
}
