/*
 * Gives the login and registration tests direct access to the server's State. The helpers ban a
 * member, bind QQ or Weibo, read the SMS code, read the account stored for a mobile, and read the
 * last-active time. Each helper holds the lock on s.st while it touches the state.
 */
package server;

/** What the server replacement holds, for the login and registration tests. */
public class LoginServerState {

	/** Sets the login ret code of a member (1010 banned, 1012 may not log in). */
	public static void ban(AppServer s, long id, int ret) {
		synchronized (s.st) {
			s.st.users.get(id).ban = ret;
		}
	}

	/** Binds a QQ openid or a Weibo uid to a member. */
	public static void bind(AppServer s, long id, String qq, String weibo) {
		synchronized (s.st) {
			State.User u = s.st.users.get(id);
			u.qq = qq;
			u.weibo = weibo;
		}
	}

	/** The verification code the SMS service would send to the mobile. */
	public static String code(AppServer s, String mobile) {
		synchronized (s.st) {
			return s.st.codes.get(mobile);
		}
	}

	/** {id, gender, password, username, head photo name, raw head picture bytes, qq, weibo} of the account with that mobile, or null. */
	public static Object[] account(AppServer s, String mobile) {
		synchronized (s.st) {
			State.User u = s.st.byMobile(mobile);
			// Entries follow the order in the doc comment, and callers cast each one. The raw
			// picture is looked up under HEADPHOTO_RAW_PREFIX plus the head name, so a member with
			// no head looks up the prefix followed by "null".
			return u == null ? null : new Object[] { u.id, u.gender, u.password, u.s("username"), u.head,
					s.st.files.get(com.brilarix.jahl.Constants.HEADPHOTO_RAW_PREFIX + u.head), u.qq, u.weibo };
		}
	}

	/** When the member was last active (0 after signing off). */
	public static long lastActive(AppServer s, long id) {
		synchronized (s.st) {
			return s.st.users.get(id).lastActive;
		}
	}
}
