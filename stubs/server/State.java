// Stand-in for the app's server (server1.app.example / server1.images.example): the in-memory state
// behind server.AppServer — accounts, profiles, relations, messages, posts, pictures and videos.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

/**
 * Keeps every account, profile, relation, message, post, picture and video in memory in one
 * object, with counters handing out ids and file names. The constructor seeds four verified
 * accounts with drawn head pictures, plus a manager account whose ban code stops it logging in, a
 * pinned forum rules post and a few feed and video posts. newUser fills default profile and
 * match-condition maps. Relations are keyed "from:to" and go through put, has and del. send adds
 * messages with strictly rising yyyyMMddHHmmss times from now(), and post puts new posts first.
 * store saves files and, when ImageIO can read the bytes, a 120-pixel-wide thumbnail.
 */
class State {

	static class User {
		long id; String mobile, password, token; int gender; // 1 = male, 0 = female
		int ban; // 0, or the login ret code (1010 banned, 1012 may not log in)
		String qq, weibo, head, rawHead, pushId; long pushChannel;
		boolean mobileVerify; long vipUntil, lastActive, pwdDay; int pwdChanges;
		String luckyDay, shareDay, rewardDay; double lat, lng;
		final Map<String, Object> p = new LinkedHashMap<String, Object>(); // profile + additional info
		final Map<String, Object> m = new LinkedHashMap<String, Object>(); // match condition
		final List<String> pics = new ArrayList<String>();
		final Set<String> changedOnce = new HashSet<String>(); // once-only profile fields already changed
		final LinkedList<Long> matchings = new LinkedList<Long>(); // mutual matches not yet shown
		final List<Object[]> notices = new ArrayList<Object[]>(); // {fromUserId, content, time}
		String recommendDay, staleDay; // the day of the recommends list; the day the match game ended
		final List<Long> recommends = new ArrayList<Long>(); // the day's recommended members
		int i(String k) { Object o = p.get(k); return o instanceof Number ? ((Number) o).intValue() : 0; }
		String s(String k) { Object o = p.get(k); return o == null ? null : o.toString(); }
		boolean vip() { return vipUntil > System.currentTimeMillis(); }
		boolean online() { return System.currentTimeMillis() - lastActive < 10 * 60 * 1000; }
		int age() {
			int y = i("year");
			if (y <= 0) return 0;
			Calendar c = Calendar.getInstance();
			int m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
			// a year less before this year's birthday, as the app counts after a date pick
			return c.get(Calendar.YEAR) - y - (m < i("month") || m == i("month") && d < i("day") ? 1 : 0);
		}
		/** The sign of the birth date, by its index in the app's Constants.constellation. */
		void born() {
			int m = i("month"), d = i("day");
			if (m >= 1 && m <= 12) p.put("constellation", d <= SIGN_LAST_DAY[m - 1] ? SIGN[m - 1] : SIGN[m % 12]);
		}
	}

	// the sign a month starts with, and that sign's last day in it
	static final int[] SIGN = { 0, 1, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3 }, SIGN_LAST_DAY = { 19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21 };

	static class Msg { long id, sender, accepter, time; String text; int voiceLength, admin; boolean read; }

	/** A subject (forum post) or a state (feed post). */
	static class Post {
		String id; boolean subject, top; long userId, time; int category; // top: pinned first in the forum
		String title, text, pics, voiceUrl, videoId; int voiceLength;
		final LinkedHashMap<Long, Long> zans = new LinkedHashMap<Long, Long>(); // user → time
	}

	static class Rel { final long from, to; long time; Rel(long f, long t, long time) { from = f; to = t; this.time = time; } }

	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Post> posts = new ArrayList<Post>();
	// relations, key "from:to"
	final Map<String, Rel> likes = new LinkedHashMap<String, Rel>(), passes = new LinkedHashMap<String, Rel>(),
			follows = new LinkedHashMap<String, Rel>(), his = new LinkedHashMap<String, Rel>(),
			visits = new LinkedHashMap<String, Rel>(), screens = new LinkedHashMap<String, Rel>(),
			blocks = new LinkedHashMap<String, Rel>();
	final List<String[]> reports = new ArrayList<String[]>(); // {from, to, reason, screenshot}
	final Map<String, String> codes = new HashMap<String, String>(); // mobile → verification code
	final Map<Long, String> pendingMobile = new HashMap<Long, String>(); // user → mobile asked to bind
	final Map<String, byte[]> files = new HashMap<String, byte[]>(); // pictures and voices by name
	final Map<String, byte[]> videos = new LinkedHashMap<String, byte[]>(); // video id → bytes
	long nextUser = 10001, nextMsg = 1, nextName = 1, nextPost = 1;
	final Random rnd = new Random();

	State() {
		seed("13800000001", 0, "小美", 1995, 3, 8, 10, 1, 4, 3, 165, new Color(0xE57399));
		seed("13800000002", 1, "小明", 1992, 7, 21, 10, 1, 5, 4, 178, new Color(0x4A7BD0));
		seed("13800000003", 0, "静静", 1997, 11, 2, 2, 1, 3, 2, 160, new Color(0xD08A4A));
		seed("13800000004", 1, "大伟", 1990, 1, 15, 2, 1, 4, 5, 182, new Color(0x4AA06A));
		User a = users.get(10001L), b = users.get(10002L);
		// two short video states (the 56.com stand-in serves each clip and a thumbnail under its id)
		byte[] clip = { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm' };
		videos.put("v1seed", clip); videos.put("v2seed", clip);
		post(10004L, false, null, "周末打篮球", null, null, 0, "v2seed", 0);
		post(10003L, false, null, "学跳舞第一天", null, null, 0, "v1seed", 0);
		// the forum's rules post, pinned, by the forum manager (id 998, an account that does not log in)
		User admin = new User();
		admin.id = 998; admin.ban = 1012; admin.token = ""; admin.gender = 1;
		admin.p.put("username", "秀场管理员");
		users.put(admin.id, admin);
		post(admin.id, true, "秀场规则", "欢迎来到秀场！请文明发帖，禁止发布广告、色情及违法内容，违者删帖封号。", null, null, 0, null, 0).top = true;
		post(a.id, true, "周末去爬山吗", "天气不错，有人一起去香山吗？", a.pics.get(0), null, 0, null, 0);
		post(b.id, false, null, "今天加班到九点，求安慰", null, null, 0, null, 0);
		post(10003L, false, null, "新学会做红烧肉了", users.get(10003L).pics.get(0), null, 0, null, 0);
	}

	private void seed(String mobile, int gender, String name, int y, int mo, int d, int prov, int city, int degree,
			int income, int height, Color color) {
		User u = newUser(mobile, "123456", gender);
		u.token = "seed" + u.id;
		u.mobileVerify = true;
		Object[] kv = { "username", name, "year", y, "month", mo, "day", d, "currProvince", prov, "currCity", city,
				"degree", degree, "income", income, "heightcm", height, "signature", "你好，我是" + name };
		for (int i = 0; i < kv.length; i += 2) u.p.put((String) kv[i], kv[i + 1]);
		u.born();
		u.head = store("png", image(color));
		storeRaw(u, image(color));
		u.pics.add(store("png", image(color.darker())));
	}

	User newUser(String mobile, String password, int gender) {
		User u = new User();
		u.id = nextUser++; u.mobile = mobile; u.password = password; u.gender = gender;
		u.token = UUID.randomUUID().toString();
		Object[] kv = { "username", "", "year", -1, "month", -1, "day", -1, "weight", 0, "degree", 0, "income", 0,
				"marriage", 0, "position", 0, "company", 0, "heightcm", -1, "currProvince", 0, "currCity", 0,
				"ethic", 0, "business", 0, "systemLabelBit", 0L, "university", "", "signature", "",
				"constellation", 0, "isbuyCar", 0, "isSmoking", 0, "isDrink", 0, "isbuyHouse", 0, "hobby", "",
				"orgProvince", 0, "orgCity", 0 };
		for (int i = 0; i < kv.length; i += 2) u.p.put((String) kv[i], kv[i + 1]);
		Object[] mc = { "minAge", 18, "maxAge", -1, "minDegree", 0, "maxDegree", -1, "minIncome", 0, "maxIncome", -1,
				"minHeight", 0, "maxHeight", -1, "minWeight", 0, "maxWeight", -1, "marriage", 0, "ethic", 0,
				"province", 0, "city", 0, "matchLabelBit", 0L };
		for (int i = 0; i < mc.length; i += 2) u.m.put((String) mc[i], mc[i + 1]);
		users.put(u.id, u);
		return u;
	}

	User byMobile(String mobile) {
		for (User u : users.values()) if (mobile != null && mobile.equals(u.mobile)) return u;
		return null;
	}

	/** Other-gender accounts, not me, not blocked or screened either way. */
	List<User> others(User me) {
		List<User> l = new ArrayList<User>();
		for (User u : users.values())
			if (u.gender != me.gender && u.ban == 0 && !has(blocks, me.id, u.id) && !has(screens, u.id, me.id)
					&& !has(screens, me.id, u.id)) l.add(u);
		return l;
	}

	static String key(long a, long b) { return a + ":" + b; }
	boolean has(Map<String, Rel> r, long a, long b) { return r.containsKey(key(a, b)); }
	void put(Map<String, Rel> r, long a, long b) { r.put(key(a, b), new Rel(a, b, now())); }
	void del(Map<String, Rel> r, long a, long b) { r.remove(key(a, b)); }

	/** A notice in the list, and a sync row of session 0 with the admin code of its list in the app. */
	void notice(long to, long from, String content, int admin) {
		if (to == from) return;
		users.get(to).notices.add(0, new Object[] { from, content, now() });
		send(0, to, users.get(from).s("username") + content, 0, admin);
	}

	Msg send(long from, long to, String text, int voiceLength, int admin) {
		Msg m = new Msg();
		m.id = nextMsg++; m.sender = from; m.accepter = to; m.text = text; m.voiceLength = voiceLength;
		// sync answers from a time of whole seconds on and ends one after its last row: each message gets a later one
		m.admin = admin; m.time = Math.max(now(), msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).time + 1);
		msgs.add(m);
		return m;
	}

	Post post(long userId, boolean subject, String title, String text, String pics, String voiceUrl,
			int voiceLength, String videoId, int category) {
		Post p = new Post();
		p.id = (subject ? "s" : "t") + nextPost++; p.subject = subject; p.userId = userId; p.time = now();
		p.title = title; p.text = text; p.pics = pics; p.voiceUrl = voiceUrl; p.voiceLength = voiceLength;
		p.videoId = videoId; p.category = category;
		posts.add(0, p);
		return p;
	}

	Post post(String id) {
		for (Post p : posts) if (p.id.equals(id)) return p;
		return null;
	}

	/** Stores a file under a new name; pictures also get NAME_thumb.ext. */
	String store(String ext, byte[] data) {
		String name = "p" + (nextName++) + "_" + Long.toString(System.currentTimeMillis(), 36) + "." + ext;
		files.put(name, data);
		byte[] thumb = thumb(data, ext);
		if (thumb != null) files.put(name.substring(0, name.lastIndexOf('.')) + "_thumb." + ext, thumb);
		return name;
	}

	/** A raw (uncropped) head photo, named as galleries ask for it: HEADPHOTO_RAW_PREFIX + the head photo's name.
	 *  The stand-in's audit passes it at once, so no raw photo stays pending (rawHead). */
	void storeRaw(User u, byte[] data) {
		String name = com.brilarix.jahl.Constants.HEADPHOTO_RAW_PREFIX + u.head, ext = name.substring(name.lastIndexOf('.') + 1);
		files.put(name, data);
		byte[] thumb = thumb(data, ext);
		if (thumb != null) files.put(name.substring(0, name.lastIndexOf('.')) + "_thumb." + ext, thumb);
	}

	/** "Readable" time yyyyMMddHHmmss, as the app's DateUtils.readableTimeToMills reads it. */
	static long now() { return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); }
	static String today() { return new SimpleDateFormat("yyyyMMdd").format(new Date()); }

	static byte[] image(Color c) {
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c); g.fillRect(0, 0, 240, 240);
		g.setColor(Color.WHITE); g.fillOval(70, 40, 100, 100); g.fillRect(50, 150, 140, 90);
		g.dispose();
		return write(img, "png");
	}

	static byte[] thumb(byte[] data, String ext) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return null;
			int w = 120, h = Math.max(1, src.getHeight() * w / src.getWidth());
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(src.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			g.dispose();
			return write(t, "png".equalsIgnoreCase(ext) ? "png" : "jpg");
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] write(BufferedImage img, String fmt) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, fmt, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
