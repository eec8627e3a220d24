/*
 * Uploads a small GIF through JApi as member 10002, opens GifActivity on the URL the server
 * returns, and checks that the view receives exactly the uploaded bytes. ShadowGifView replaces
 * GifView.setGifImage and only keeps the array. The Config instruments the GifView package so this
 * shadow applies to the class.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApiTest;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.view.GifView.GifView;

/** A GIF sent in a chat or a post, opened full screen from the picture server. */
@Config(shadows = GifActivityTest.ShadowGifView.class, instrumentedPackages = "com.brilarix.jahl.view.GifView")
public class GifActivityTest extends ServerTestCase {

	/** android.graphics.Movie does not decode here: records the bytes handed to the view instead. */
	@Implements(GifView.class)
	public static class ShadowGifView extends org.robolectric.shadows.ShadowView {
		/**
		 * Stays null until GifActivity hands over the downloaded bytes; the test polls for that.
		 */
		byte[] gif;

		@Implementation
		protected void setGifImage(byte[] gif) {
			this.gif = gif;
		}
	}

	/**
	 * Written to a file and uploaded; the bytes the view receives must equal this array.
	 */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	@Test
	public void aGifOnThePictureServerIsFetchedAndPlayed() throws Exception {
		// The identity is set directly on the shared JApi instance rather than through a sign-in.
		JApi.sharedAPI().setMyUserId(10002);
		JApi.sharedAPI().setMyAuthToken("seed10002");
		// the GIF as a chat sends it: uploaded, the server names it
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "smile.gif");
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(GIF); }
		JApiTest.Recorder upload = new JApiTest.Recorder();
		JApi.sharedAPI().uploadPicture(RuntimeEnvironment.getApplication(), f, upload);
		upload.await(1);
		String url = new JSONObject(upload.json).getString("url");
		// The name the server assigns keeps the .gif ending, which the activity is then opened
		// with.
		assertTrue(url.endsWith(".gif"));

		Intent start = new Intent(RuntimeEnvironment.getApplication(), GifActivity.class).putExtra("url", url);
		GifActivity gif = Robolectric.buildActivity(GifActivity.class, start).setup().get();
		// Shadow.extract returns the ShadowGifView attached to the layout's gif view, so its field
		// can be polled.
		final ShadowGifView view = Shadow.extract(gif.findViewById(R.id.gif));
		waitFor(() -> view.gif != null);
		assertArrayEquals(GIF, view.gif);

		// Tapping the window view finishes the activity.
		gif.findViewById(R.id.window).performClick();
		assertTrue(gif.isFinishing());
	}
}
