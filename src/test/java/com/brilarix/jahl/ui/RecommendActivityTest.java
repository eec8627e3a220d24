/*
 * Signs in member 10001 and opens the home screen as if just registered, which leads into
 * RecommendActivity. The second recommended member is then unchecked and the choice confirmed. The
 * server is then checked to have recorded a greeting only to the member still checked.
 */
package com.brilarix.jahl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.HomeServerState;

import com.brilarix.jahl.R;

/** Saying hi to a group of recommended members, offered on the home screen after registering. */
public class RecommendActivityTest extends HomeTestCase {

	@Test
	public void afterRegisteringAWomanGreetsTheMembersLeftChecked() throws Exception {
		signIn(10001, 0);
		// The register_success extra is what makes the home screen start RecommendActivity.
		Intent registered = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("register_success", true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, registered).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());

		RecommendActivity group = Robolectric.buildActivity(RecommendActivity.class, next).setup().get();
		TextView first = (TextView) group.findViewById(R.id.recommend_age1);
		// The group loads asynchronously; the first age label filling in means it has arrived.
		waitFor(() -> first.getText().length() > 0);
		// Labels read as the age, two spaces, then the nickname.
		assertTrue(first.getText().toString().matches("\\d+岁  小明"));
		assertTrue(((TextView) group.findViewById(R.id.recommend_age2)).getText().toString().endsWith("岁  大伟"));

		// the second member is unchecked with a tap on the photo
		group.findViewById(R.id.recommend_photo2).performClick();
		// The check_up background marks an unchecked member.
		assertEquals(R.drawable.brilarix_recommend_dialog_check_up,
				shadowOf(group.findViewById(R.id.recommend_check2).getBackground()).getCreatedFromResId());
		group.findViewById(R.id.recommend_ok).performClick();
		assertEquals("招呼已打出,耐心等待佳音吧", ShadowToast.getTextOfLatestToast());
		assertTrue(group.isFinishing());
		// The greeting reaches the server asynchronously, so the server is polled until 10001's
		// greeting to 10002 is recorded.
		waitFor(() -> HomeServerState.has(server, "his", 10001, 10002));
		assertFalse(HomeServerState.has(server, "his", 10001, 10004));
	}
}
