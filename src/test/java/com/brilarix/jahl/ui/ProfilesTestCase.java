/*
 * Base for profile tests: it signs in a seeded account with a stored head photo state, and it
 * registers new members straight through the server.
 */
package com.brilarix.jahl.ui;

import org.json.JSONObject;

import com.brilarix.jahl.ServerTestCase;
import com.brilarix.jahl.utils.SettingUtils;

/** Profiles, lists, search and the follow feed: the signed-in member and what other members do on the server meanwhile. */
public abstract class ProfilesTestCase extends ServerTestCase {

	/** Signs in as a seeded account (10001..10004, gender 0 female / 1 male) with a passed head photo. */
	protected static void signIn(long id, int gender) {
		ServerTestCase.signIn(id, gender);
		// Runs after the base sign-in, so this head photo value is the one left stored.
		SettingUtils.getInstance().saveHeadPhotoPass(3);
	}

	/** A newly registered member: {userId, token}. */
	protected String[] register(String mobile, int gender) throws Exception {
		String key = "YOUR_CRYPTO_KEY";
		// The username is 会员 plus the mobile from its eighth character on, so 13800001234 gives
		// 会员1234; a mobile shorter than seven characters throws.
		JSONObject r = post("register3", null, 0, "mobile", com.brilarix.jahl.utils.Crypto.encrypt(key, mobile), "password",
				com.brilarix.jahl.utils.Crypto.encrypt(key, "123456"), "gender", "" + gender, "username", "会员" + mobile.substring(7),
				"year", "1995", "month", "1", "day", "1", "province", "1", "city", "0", "degree", "2", "income", "2", "heightcm", "170");
		return new String[] { "" + r.getLong("userId"), r.getString("token") };
	}

}
