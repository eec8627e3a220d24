/*
 * Checks that MatchingView can be created from the application context and that
 * brilarix_match_favorite_icon inflates by its R id into an ImageView.
 */
package com.brilarix.jahl.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The resource chain: aapt's package, R.java's ids and Robolectric's inflation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatchingViewTest {

	@Test
	public void inflatesTheFavoriteIconByItsRId() {
		MatchingView view = MatchingView.getCreatView(RuntimeEnvironment.getApplication());
		assertNotNull(view);
		ImageView icon = (ImageView) android.view.LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(com.brilarix.jahl.R.layout.brilarix_match_favorite_icon, null);
		// An inflated ImageView always has a scale type, so this check mainly proves that the
		// inflation and the cast succeeded.
		assertTrue(icon.getScaleType() != null);
	}
}
