/*
 * Base for the forum, state and publishing tests: signIn adds a passed head photo state and VIP
 * status to the base sign-in.
 */
package com.brilarix.jahl.ui;

import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.SettingUtils;

/** The forum, states and publishing tests: a signed-in member, and the server asked as a member. */
public abstract class QuanTestCase extends ServerTestCase {

	/** Signs in a seeded member whose head photo passed and who is a VIP. */
	protected static void signIn(long userId, int gender) {
		ServerTestCase.signIn(userId, gender);
		SettingUtils.getInstance().saveHeadPhotoPass(2);
		SettingUtils.getInstance().saveMyVip(true);
	}

}
