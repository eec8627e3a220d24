/*
 * Lets the home, match and hot-member tests read and change the server's State directly. Every
 * helper holds the lock on s.st, so its reads and writes don't overlap with other code that holds
 * that same lock.
 */
package server;

/** What the server replacement holds, for the home, match and hot-member tests. */
public class HomeServerState {

	/** Whether the relation ("likes", "passes", "follows", "his") from one member to another is held. */
	public static boolean has(AppServer s, String relation, long from, long to) throws Exception {
		synchronized (s.st) {
			// relation must name a Map field of State, which is found by reflection; an unknown
			// name throws NoSuchFieldException. The key comes from State.key(from, to).
			return ((java.util.Map<?, ?>) State.class.getDeclaredField(relation).get(s.st)).containsKey(State.key(from, to));
		}
	}

	/** {latitude, longitude} last reported by the member. */
	public static double[] location(AppServer s, long id) {
		synchronized (s.st) {
			State.User u = s.st.users.get(id);
			return new double[] { u.lat, u.lng };
		}
	}

	/** The member has no head photo and no pictures. */
	public static void dropPhotos(AppServer s, long id) {
		synchronized (s.st) {
			State.User u = s.st.users.get(id);
			u.head = u.rawHead = null;
			u.pics.clear();
		}
	}

	/** The member's head photo waits for the audit: none approved yet, a raw one pending. */
	public static void headPhotoUnderReview(AppServer s, long id) {
		synchronized (s.st) {
			State.User u = s.st.users.get(id);
			// The approved head becomes the pending raw one and the approved slot is emptied, so
			// calling this twice leaves both fields null.
			u.rawHead = u.head;
			u.head = null;
		}
	}
}
