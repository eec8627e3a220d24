// Stand-in for the app's servers (server1.app.example/AppServer, server1.images.example/pics, the
// phone-area web service and the 56.com video service): one loopback HTTP server keeping its state in
// memory (State). Every reply is computed from that state.
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brilarix.jahl.utils.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import server.State.Msg;
import server.State.Post;
import server.State.Rel;
import server.State.User;

public class AppServer {

	static final String KEY = "YOUR_CRYPTO_KEY"; // LoginActivity's Crypto key
	static final int PAGE = 10;

	final State st = new State();
	private final HttpServer http;

	private AppServer(int port) {
		System.setProperty("java.awt.headless", "true");
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		http.createContext("/", ex -> {
			try {
				route(ex);
			} catch (Throwable e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static AppServer start(int port) { return new AppServer(port); }
	public int port() { return http.getAddress().getPort(); }
	public void stop() { http.stop(0); }

	public static void main(String[] args) throws Exception {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("AppServer on http://127.0.0.1:" + s.port());
	}

	static class Fail extends RuntimeException {
		final int ret;
		Fail(int ret, String msg) { super(msg); this.ret = ret; }
	}

	/** A request: its parameters, its uploaded file (part "file") and the signed-in account. */
	static class Req {
		final Map<String, String> q = new HashMap<String, String>();
		byte[] file; String fileName, host; User me;
		String s(String k) { String v = q.get(k); return v == null || v.equals("null") || v.isEmpty() ? null : v; }
		long l(String k) { String v = s(k); return v == null ? 0 : Long.parseLong(v.trim()); }
		int i(String k) { return (int) l(k); }
		boolean b(String k) { return "true".equals(s(k)) || "1".equals(s(k)); }
	}

	// ---------------------------------------------------------------- HTTP

	private void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Req q = read(ex);
		if (path.startsWith("/AppServer/web/about/")) {
			reply(ex, 200, "text/html; charset=utf-8", about().getBytes("UTF-8"));
		} else if (path.startsWith("/AppServer/") && path.endsWith(".action")) {
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".action".length());
			JSONObject out = new JSONObject();
			try {
				out.put("ret", 200).put("msg", "成功");
				synchronized (st) {
					api(name, q, out);
				}
			} catch (Fail f) {
				out = new JSONObject().put("ret", f.ret).put("msg", f.getMessage());
			}
			reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes("UTF-8"));
		} else if (path.startsWith("/pics/")) {
			byte[] data;
			synchronized (st) { data = st.files.get(path.substring(6)); }
			if (data == null) reply(ex, 404, "text/plain", new byte[0]);
			else reply(ex, 200, mime(path), data);
		} else if (path.equals("/mobile")) {
			reply(ex, 200, "application/soap+xml; charset=utf-8", mobile(new String(q.file != null ? q.file : new byte[0], "UTF-8")).getBytes("UTF-8"));
		} else if (path.startsWith("/video/")) {
			video(ex, path.substring(7), q);
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static String mime(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".amr") ? "audio/amr"
				: p.endsWith(".mp4") ? "video/mp4" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
				: "application/octet-stream";
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		ex.close();
	}

	/** Query string + form-urlencoded or multipart body; any other body is kept as the "file". */
	private static Req read(HttpExchange ex) throws Exception {
		Req q = new Req();
		q.host = ex.getRequestHeaders().getFirst("Host");
		form(q, ex.getRequestURI().getRawQuery());
		byte[] body;
		try (InputStream in = ex.getRequestBody()) { body = readAll(in); }
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) form(q, new String(body, "UTF-8"));
		else if (type.startsWith("multipart/form-data")) multipart(q, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (body.length > 0) q.file = body;
		return q;
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void form(Req q, String s) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(Req q, byte[] body, String boundary) throws Exception {
		byte[] sep = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2; // after CRLF
			int next = indexOf(body, sep, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			String head = new String(body, start, headEnd - start, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2); // drop CRLF before the boundary
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (file.find()) { q.file = data; q.fileName = file.group(1); }
				else q.q.put(name.group(1), new String(data, "UTF-8"));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- API dispatcher

	private void api(String name, Req q, JSONObject out) throws Exception {
		switch (name) {
		// accounts
		case "userLogin": userLogin(q, out); return;
		case "register3": register3(q, out); return;
		case "getVerifyCode": getVerifyCode(q, out); return;
		case "getResetPasswordCode": getResetPasswordCode(q, out); return;
		case "resetPassword": resetPassword(q); return;
		case "bindMobile": bindMobile(me(q), q); return;
		case "updateUserPassword": updateUserPassword(q); return;
		case "verifyQQBindle": verifyBindle(q.s("qqUid"), true, out); return;
		case "verifySinaBindle": verifyBindle(q.s("sinaUid"), false, out); return;
		case "getSinaInfo": out.put("id", q.s("uid")).put("screen_name", "微博用户" + q.s("uid")).put("gender", "n"); return; // the Weibo stand-in's profile
		case "bundSina": me(q).weibo = q.s("uid"); return;
		case "getMyAccount": getMyAccount(me(q), out); return;
		case "signOff": me(q).lastActive = 0; return;
		case "updatePushInfo": me(q).pushId = q.s("pushUserId"); me(q).pushChannel = q.l("channelId"); return;
		case "reportLocation": me(q).lat = Double.parseDouble(q.s("latitude")); me(q).lng = Double.parseDouble(q.s("longitude")); return;
		// profiles
		case "getUserInfo": case "downloadUserInfo": getUserInfo(me(q), user(q.l("userId")), out); return;
		case "getUserAdditionalInfo": out.put("userAdditional", additional(user(q.l("userId")))); return;
		case "getUserMatchInfo": out.put("userMatchCondition", new JSONObject(user(q.l("userId")).m)); return;
		case "updateMyInfo": updateMyInfo(me(q), q.s("fields"), q.q.get("values")); return;
		case "getUserHeadphoto": getUserHeadphoto(user(q.l("userId")), out); return;
		case "getOnlineStatus": out.put("online", user(q.l("userId")).online() ? 1 : 0); return;
		// pictures and voices
		case "uploadHeadphoto": me(q).head = upload(q); return;
		case "uploadHeadPhotoRawPicture": if (q.file == null) throw new Fail(400, "没有文件"); st.storeRaw(me(q), q.file); return;
		case "uploadLivingPicture": { String n = upload(q); me(q).pics.add(n); out.put("url", n); return; }
		case "uploadPicture": out.put("url", upload(q)); return;
		case "uploadVoice": me(q); out.put("url", upload(q)); return;
		case "removePicture": { String u = q.s("url"); me(q).pics.remove(u.substring(u.lastIndexOf('/') + 1)); return; }
		// favorites, follows, hi, visits, screening, blocking, reports
		case "changeFavorite": changeFavorite(me(q), user(q.l("userId")), q.i("favorite") == 1, out); return;
		case "follow": rated(me(q)); st.put(st.follows, me(q).id, user(q.l("userId")).id); st.notice(q.l("userId"), me(q).id, "关注了你", 108); return;
		case "defollow": st.del(st.follows, me(q).id, q.l("userId")); return;
		case "hi": hi(me(q), user(q.l("userId"))); return;
		case "recentVisit": visit(me(q), q.l("userId")); return;
		case "pingbiUser": st.put(st.screens, me(q).id, user(q.l("userId")).id); return;
		case "cancelPingbiUser": st.del(st.screens, me(q).id, q.l("userId")); return;
		case "forbidViolationUser": st.put(st.blocks, me(q).id, user(q.l("userId")).id); return;
		case "cancelFforbidViolationUser": st.del(st.blocks, me(q).id, q.l("userId")); return;
		case "tipViolationUser": st.reports.add(new String[] { "" + me(q).id, q.s("userId"), q.s("reason"), q.s("screenshotUrl") }); return;
		case "checkUserRelation": checkUserRelation(me(q), q.l("userId"), out); return;
		// member lists
		case "getRecommendedMembers": getRecommendedMembers(me(q), out); return;
		case "getHotMembers": getHotMembers(me(q), q.i("page"), out); return;
		case "getGroupHiMember": getGroupHiMember(me(q), out); return;
		case "getAllMatchings": getAllMatchings(me(q), out); return;
		case "matchStale": me(q).staleDay = State.today(); return;
		case "sendDelayFakeMatcing": fakeMatching(me(q)); return;
		case "favorite_getMyFavoritors": relList(me(q), st.likes, false, q.i("page"), out); return;
		case "favorite_getMyFavorites": relList(me(q), st.likes, true, q.i("page"), out); return;
		case "favorite_getMyFollowers": relList(me(q), st.follows, false, q.i("page"), out); return;
		case "favorite_getMyFollows": relList(me(q), st.follows, true, q.i("page"), out); return;
		case "favorite_getMyVisitors": relList(me(q), st.visits, false, q.i("page"), out); return;
		case "user_sayHi2Me": relList(me(q), st.his, false, q.i("page"), out); return;
		case "userstate_getZanMe": getZanMe(me(q), q.i("page"), out); return;
		case "search_bydefault": search(me(q), false, q.i("page"), out); return;
		case "search_online": search(me(q), true, q.i("page"), out); return;
		// chat and notices
		case "sendPrivateTextMessage": sendMessage(me(q), q.l("accepterId"), q.q.get("message"), 0, out); return;
		case "sendVoiceMessage": sendVoiceMessage(me(q), q, out); return;
		case "syncMessage": syncMessage(me(q), q.l("since"), out); return;
		case "getNewNotice": getNewNotice(me(q), q.i("page"), out); return;
		// forum subjects and states
		case "getAllSubjects": posts(me(q), true, 0, false, q.i("page"), "subjects", out); return;
		case "getMySubjects": posts(me(q), true, me(q).id, false, q.i("page"), "subjects", out); return;
		case "getAllUserStates": posts(me(q), false, 0, false, q.i("page"), "states", out); return;
		case "getUserStates": posts(me(q), false, q.l("userId"), false, q.i("page"), "states", out); return;
		case "getMyFollowStates": posts(me(q), false, 0, true, q.i("page"), "states", out); return;
		case "publishSubject": publish(me(q), true, q); return;
		case "publishState": publish(me(q), false, q); return;
		case "deleteSubject": case "removeUserState": delete(me(q), q.s(name.equals("deleteSubject") ? "subjectId" : "stateId")); return;
		case "zanSubject": zan(me(q), q.s("subjectId")); return;
		case "zan": zan(me(q), q.s("stateId")); return;
		case "getSubjectZans": zanList(me(q), q.s("subjectId"), q.i("page"), out); return;
		case "getUserStateZans": zanList(me(q), q.s("stateId"), q.i("page"), out); return;
		case "getZhuanKan": getZhuanKan(out); return;
		// videos
		case "getNewestVideo": getNewestVideo(me(q), q.i("page"), out); return;
		case "zanVideo": zan(me(q), q.s("sourceContentId")); return;
		// rewards and lucky tries
		case "tryLucky": tryLucky(me(q)); return;
		case "shareTaskURL": me(q).shareDay = State.today(); return;
		case "isGetReward": out.put("isRecieved", State.today().equals(me(q).shareDay) && !State.today().equals(me(q).rewardDay)); return; // may receive now
		case "getUserReward": getUserReward(me(q)); return;
		default: throw new Fail(404, "no such call: " + name);
		}
	}

	/** The signed-in account: myUserId with its token. */
	private User me(Req q) {
		if (q.me != null) return q.me;
		User u = st.users.get(q.l("myUserId"));
		if (u == null || !u.token.equals(q.q.get("token"))) throw new Fail(401, "请重新登录");
		if (u.ban != 0) throw new Fail(u.ban, "该账号已不能登录");
		u.lastActive = System.currentTimeMillis();
		return q.me = u;
	}

	private User user(long id) {
		User u = st.users.get(id);
		if (u == null) throw new Fail(404, "用户不存在");
		return u;
	}

	private static String dec(String s) {
		try {
			return s == null ? null : Crypto.decrypt(KEY, s);
		} catch (Exception e) {
			throw new Fail(400, "解密失败");
		}
	}

	private static String enc(String s) throws Exception { return s == null ? null : Crypto.encrypt(KEY, s); }

	// ---------------------------------------------------------------- accounts

	private void userLogin(Req q, JSONObject out) throws Exception {
		User u = st.byMobile(dec(q.s("mobile")));
		if (u == null || !u.password.equals(dec(q.s("password")))) throw new Fail(1002, "手机号或密码错误");
		if (u.ban != 0) throw new Fail(u.ban, "该账号已不能登录");
		u.lastActive = System.currentTimeMillis();
		out.put("userId", u.id).put("gender", u.gender).put("token", u.token);
		if (u.head != null) out.put("userHeaderUrl", u.head);
	}

	private void register3(Req q, JSONObject out) throws Exception {
		String mobile = dec(q.s("mobile"));
		if (st.byMobile(mobile) != null) throw new Fail(1003, "该手机号已经被占用");
		User u = st.newUser(mobile, dec(q.s("password")), q.i("gender"));
		u.mobileVerify = true;
		String[] k = { "year", "month", "day", "province", "city", "degree", "income", "heightcm" };
		String[] f = { "year", "month", "day", "currProvince", "currCity", "degree", "income", "heightcm" };
		for (int i = 0; i < k.length; i++) u.p.put(f[i], q.i(k[i]));
		u.born();
		u.p.put("username", q.q.get("username"));
		u.p.put("systemLabelBit", q.l("systemLabelBit"));
		u.qq = q.s("qqUid"); u.weibo = q.s("sinaUid");
		u.lastActive = System.currentTimeMillis();
		out.put("userId", u.id).put("gender", u.gender).put("token", u.token);
	}

	private void getVerifyCode(Req q, JSONObject out) throws Exception {
		String mobile = q.s("mobile");
		long userId = q.l("userId");
		User owner = st.byMobile(mobile);
		if (owner != null && owner.id != userId) throw new Fail(1003, "该手机号已经被占用");
		String code = st.codes.get(mobile);
		if (code == null) st.codes.put(mobile, code = String.valueOf(100000 + st.rnd.nextInt(900000)));
		out.put("passOn2ndClick", true); // no SMS is sent: the app may fill the code in at the next ask
		if (userId > 0) st.pendingMobile.put(userId, mobile);
		out.put("code", enc(code));
	}

	private void bindMobile(User me, Req q) {
		String mobile = st.pendingMobile.get(me.id);
		if (mobile == null || !String.valueOf(q.s("code")).equals(st.codes.get(mobile))) throw new Fail(1006, "验证码错误");
		if (st.byMobile(mobile) != null && st.byMobile(mobile) != me) throw new Fail(1003, "该手机号已经被占用");
		me.mobile = mobile; me.mobileVerify = true;
		if (q.s("password") != null) me.password = dec(q.s("password")); // an account signed in through Weibo/QQ may send none
		st.codes.remove(mobile); st.pendingMobile.remove(me.id);
	}

	/** The code stands for the SMS the real service sends; it is also in the reply, encrypted as getVerifyCode's. */
	private void getResetPasswordCode(Req q, JSONObject out) throws Exception {
		String mobile = q.s("mobile");
		if (st.byMobile(mobile) == null) throw new Fail(404, "该手机号尚未注册");
		String code = String.valueOf(100000 + st.rnd.nextInt(900000));
		st.codes.put(mobile, code);
		out.put("code", enc(code));
	}

	private void resetPassword(Req q) {
		String mobile = dec(q.s("mobile"));
		User u = st.byMobile(mobile);
		if (u == null) throw new Fail(404, "该手机号尚未注册");
		if (!String.valueOf(q.s("code")).equals(st.codes.get(mobile))) throw new Fail(1006, "验证码错误或已过期");
		u.password = dec(q.s("password"));
		st.codes.remove(mobile);
	}

	private void updateUserPassword(Req q) {
		User u = st.byMobile(dec(q.s("mobile")));
		if (u == null || !u.password.equals(dec(q.s("oldPassword")))) throw new Fail(1002, "密码错误");
		long day = Long.parseLong(State.today());
		if (u.pwdDay != day) { u.pwdDay = day; u.pwdChanges = 0; }
		if (u.pwdChanges >= 3) throw new Fail(1021, "一天内最多只能修改3次密码");
		u.pwdChanges++;
		u.password = dec(q.s("newPassword"));
	}

	private void verifyBindle(String uid, boolean qq, JSONObject out) throws Exception {
		for (User u : st.users.values())
			if (uid != null && uid.equals(qq ? u.qq : u.weibo)) {
				JSONObject o = new JSONObject().put("id", u.id).put("gender", u.gender).put("mobile", enc(u.mobile))
						.put("password", enc(u.password)).put("token", u.token);
				if (u.head != null) o.put("headPhotoUrl", u.head);
				out.put("user", o);
				return;
			}
		// not bound: a reply without "user"
	}

	private void getMyAccount(User me, JSONObject out) throws Exception {
		out.put("encryptMobile", enc(me.mobile)).put("vip", me.vip()).put("nickname", me.s("username"))
				.put("personalId", "").put("mobileVerify", me.mobileVerify).put("memberServiceExpire", me.vip() ? me.vipUntil : 0);
		if (me.head != null) out.put("headPhotoUrl", me.head);
		if (me.weibo != null) out.put("weibo", me.weibo);
	}

	// ---------------------------------------------------------------- profiles

	private JSONObject userObj(User u) throws Exception {
		JSONObject o = new JSONObject(u.p);
		o.put("id", u.id).put("gender", u.gender).put("age", u.age()).put("personalId", "").put("vip", u.vip())
				.put("mobileVerify", u.mobileVerify);
		if (u.weibo != null) o.put("weibo", u.weibo);
		if (u.head != null) o.put("headPhotoUrl", u.head);
		if (u.rawHead != null) o.put("rawHeadPhotoUrl", u.rawHead);
		if (!u.pics.isEmpty()) o.put("picturesUrl", join(u.pics));
		return o;
	}

	private void getUserInfo(User me, User u, JSONObject out) throws Exception {
		if (st.has(st.screens, u.id, me.id)) throw new Fail(1007, "对方已屏蔽你");
		if (u != me) visit(me, u.id);
		out.put("user", userObj(u)).put("isMyFavorite", st.has(st.likes, me.id, u.id) ? 1 : 0)
				.put("isMyFollow", st.has(st.follows, me.id, u.id) ? 1 : 0).put("lastLoginTime", u.lastActive);
	}

	private static JSONObject additional(User u) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "constellation", "isbuyCar", "isSmoking", "isDrink", "isbuyHouse", "hobby",
				"orgProvince", "orgCity", "year", "month", "day" })
			o.put(k, u.p.get(k));
		return o;
	}

	/** Profile fields a member may change only once (nickname, birth date, degree, height, home, ethnic group). */
	static final List<String> ONCE = Arrays.asList("username", "year", "degree", "heightcm", "orgProvince", "ethic");

	/** fields "a,b" with values "1,2"; the match-condition fields go to the match map. */
	private static void updateMyInfo(User me, String fields, String values) {
		String[] f = fields.split(","), v = values == null ? new String[f.length] : values.split(",", f.length);
		for (String k : f)
			if (ONCE.contains(k.trim()) && !me.changedOnce.add(k.trim())) throw new Fail(1000, "只允许修改一次");
		for (int i = 0; i < f.length; i++) {
			String k = f[i].trim(), s = i < v.length && v[i] != null && !v[i].equals("null") ? v[i] : null;
			Map<String, Object> map = me.p;
			if (k.startsWith("m_")) { map = me.m; k = k.substring(2); }
			else if (!me.p.containsKey(k) && me.m.containsKey(k)) map = me.m;
			Object old = map.get(k), val = s;
			if (old instanceof Number) val = s == null ? 0 : old instanceof Long ? (Object) Long.parseLong(s.trim()) : (Object) Integer.parseInt(s.trim());
			else if (s == null) val = "";
			map.put(k, val);
		}
		me.born(); // the birth date may have changed
	}

	private void getUserHeadphoto(User u, JSONObject out) throws Exception {
		if (u.head != null) out.put("url", u.head);
	}

	// ---------------------------------------------------------------- pictures and voices

	private String upload(Req q) {
		if (q.file == null) throw new Fail(400, "没有文件");
		String n = q.fileName == null ? "" : q.fileName;
		return st.store(n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase() : "jpg", q.file);
	}

	private static String url(Req q, String name) { return "http://" + q.host + "/pics/" + name; }

	static String join(Collection<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) sb.append(sb.length() > 0 ? "," : "").append(s);
		return sb.toString();
	}

	// ---------------------------------------------------------------- relations

	/** ret 1101 (ERR_INFO_RATE): a member without a head photo may not like, follow or greet. */
	private static void rated(User me) {
		if (me.head == null) throw new Fail(1101, "您的资料不全");
	}

	private void changeFavorite(User me, User u, boolean like, JSONObject out) throws Exception {
		if (!like) {
			st.del(st.likes, me.id, u.id);
			st.put(st.passes, me.id, u.id);
			return;
		}
		rated(me);
		st.del(st.passes, me.id, u.id);
		st.put(st.likes, me.id, u.id);
		st.notice(u.id, me.id, "喜欢了你", 104);
		boolean mutual = st.has(st.likes, u.id, me.id);
		if (mutual) {
			u.matchings.add(me.id);
			me.matchings.add(u.id);
			st.send(me.id, u.id, "你们互相喜欢了", 0, 12);
		}
		out.put("mutual", mutual);
	}

	private void hi(User me, User u) {
		rated(me);
		st.put(st.his, me.id, u.id);
		st.notice(u.id, me.id, "向你打了招呼", 100);
	}

	private void visit(User me, long id) {
		if (me.id != id && st.users.containsKey(id)) st.put(st.visits, me.id, id);
	}

	private void checkUserRelation(User me, long id, JSONObject out) throws Exception {
		out.put("isMyFollow", st.has(st.follows, me.id, id) ? 1 : 0).put("isBlock", st.has(st.blocks, me.id, id) ? 1 : 0)
				.put("isScreened", st.has(st.screens, me.id, id) ? 1 : 0);
	}

	// ---------------------------------------------------------------- member lists

	/** One member in a "usrs" list, as the msg/*SearchResult wrappers read it. */
	private JSONObject item(User u, User me) throws Exception {
		JSONObject o = new JSONObject();
		o.put("userId", u.id).put("username", u.s("username")).put("gender", u.gender).put("age", u.age())
				.put("height", u.i("heightcm")).put("degree", u.i("degree")).put("income", u.i("income"))
				.put("business", u.i("business")).put("currProvince", u.i("currProvince")).put("currCity", u.i("currCity"))
				.put("systemLabelBit", u.p.get("systemLabelBit")).put("customLabelBit", "").put("vip", u.vip())
				.put("mobileVerified", u.mobileVerify).put("isPersonalIdVerified", false).put("isWeiboBound", u.weibo != null)
				.put("isMyFollow", st.has(st.follows, me.id, u.id)).put("isMyFavorite", st.has(st.likes, me.id, u.id))
				.put("isHaveSayHi", st.has(st.his, me.id, u.id)).put("mutual", st.has(st.likes, me.id, u.id) && st.has(st.likes, u.id, me.id))
				.put("online", u.online());
		if (u.head != null) o.put("url", u.head);
		if (!u.pics.isEmpty()) o.put("livingPictureUrls", join(u.pics));
		return o;
	}

	private static <T> List<T> page(List<T> l, int page) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * PAGE);
		return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + PAGE));
	}

	/** The day's list: up to 10 members with a head photo, those not liked or passed yet first. It is
	 *  fresh (the match game) until matchStale ends the game for the day, then for browsing. */
	private void getRecommendedMembers(User me, JSONObject out) throws Exception {
		if (!State.today().equals(me.recommendDay)) {
			me.recommendDay = State.today();
			me.recommends.clear();
			List<User> l = new ArrayList<User>(), rated = new ArrayList<User>();
			for (User u : st.others(me))
				if (u.head != null) (st.has(st.likes, me.id, u.id) || st.has(st.passes, me.id, u.id) ? rated : l).add(u);
			l.addAll(rated);
			for (User u : l) if (me.recommends.size() < 10) me.recommends.add(u.id);
		}
		JSONArray a = new JSONArray();
		for (Long id : me.recommends) a.put(item(st.users.get(id), me));
		out.put("fresh", !State.today().equals(me.staleDay)).put("usrs", a);
	}

	private void getHotMembers(User me, int page, JSONObject out) throws Exception {
		List<User> l = st.others(me);
		final Map<Long, Integer> likers = new HashMap<Long, Integer>();
		for (Rel r : st.likes.values()) likers.put(r.to, likers.containsKey(r.to) ? likers.get(r.to) + 1 : 1);
		Collections.sort(l, (x, y) -> (likers.containsKey(y.id) ? likers.get(y.id) : 0) - (likers.containsKey(x.id) ? likers.get(x.id) : 0));
		JSONArray a = new JSONArray();
		for (User u : page(l, page)) {
			JSONObject o = item(u, me);
			if (!u.pics.isEmpty()) o.put("additionalInfoType", 4).put("additionalInfoContentType", 2).put("additionalInfoContent", join(u.pics));
			else if (u.s("signature") != null && !u.s("signature").isEmpty()) o.put("additionalInfoType", 5).put("additionalInfoContentType", 1).put("additionalInfoContent", u.s("signature"));
			else o.put("additionalInfoType", 1).put("additionalInfoContentType", 1).put("additionalInfoContent", "");
			a.put(o);
		}
		out.put("usrs", a);
	}

	private void getGroupHiMember(User me, JSONObject out) throws Exception {
		JSONArray a = new JSONArray();
		for (User u : st.others(me)) if (!st.has(st.his, me.id, u.id) && a.length() < 9) a.put(item(u, me));
		out.put("usrs", a);
	}

	private void getAllMatchings(User me, JSONObject out) throws Exception {
		Long id = me.matchings.poll();
		if (id != null) {
			User u = st.users.get(id);
			out.put("matchings", new JSONObject().put("userId", u.id).put("username", u.s("username")).put("headphotoUrl", u.head == null ? "" : u.head));
		}
		out.put("more", !me.matchings.isEmpty());
	}

	/** A member of the other gender likes me back (one I liked first, else any). */
	private void fakeMatching(User me) throws Exception {
		User pick = null;
		for (User u : st.others(me)) {
			if (st.has(st.likes, u.id, me.id)) continue;
			if (pick == null || st.has(st.likes, me.id, u.id)) pick = u;
			if (st.has(st.likes, me.id, u.id)) break;
		}
		if (pick != null) changeFavorite(pick, me, true, new JSONObject());
	}

	/** mine = relations from me (my favorites/follows), else relations to me. Newest first. */
	private void relList(User me, Map<String, Rel> rels, boolean mine, int page, JSONObject out) throws Exception {
		List<Rel> l = new ArrayList<Rel>();
		for (Rel r : rels.values()) if ((mine ? r.from : r.to) == me.id) l.add(0, r);
		JSONArray a = new JSONArray();
		for (Rel r : page(l, page)) // mutual: the same relation both ways (follow lists: follows, like lists: likes)
			a.put(item(st.users.get(mine ? r.to : r.from), me).put("time", r.time).put("mutual", st.has(rels, r.to, r.from)));
		out.put("usrs", a);
	}

	private void getZanMe(User me, int page, JSONObject out) throws Exception {
		List<Object[]> l = new ArrayList<Object[]>();
		for (Post p : st.posts)
			if (!p.subject && p.userId == me.id) for (Map.Entry<Long, Long> z : p.zans.entrySet()) l.add(new Object[] { z.getKey(), z.getValue() });
		JSONArray a = new JSONArray();
		for (Object[] z : page(l, page)) a.put(item(st.users.get((Long) z[0]), me).put("time", z[1]));
		out.put("usrs", a);
	}

	private void search(User me, boolean online, int page, JSONObject out) throws Exception {
		List<User> l = new ArrayList<User>();
		for (User u : st.others(me)) if (!online || u.online()) l.add(u);
		JSONArray a = new JSONArray();
		for (User u : page(l, page)) a.put(item(u, me).put("time", State.now()));
		out.put("usrs", a);
	}

	// ---------------------------------------------------------------- chat and notices

	private void sendMessage(User me, long to, String text, int voiceLength, JSONObject out) throws Exception {
		User u = st.users.get(to);
		if (to != 999 && (u == null || u.ban != 0)) throw new Fail(404, "对方已潜水"); // 999: customer service
		if (st.has(st.screens, to, me.id) || st.has(st.blocks, to, me.id)) throw new Fail(1007, "对方已屏蔽你");
		out.put("timestamp", st.send(me.id, to, text, voiceLength, 0).time);
	}

	private void sendVoiceMessage(User me, Req q, JSONObject out) throws Exception {
		int len = q.i("voiceLength");
		String name = upload(q), url = len < 0 ? name : url(q, name); // pictures by name, voices by address
		sendMessage(me, q.l("accepterId"), url, len, out);
		out.put("url", url).put("voiceLength", len);
	}

	private void syncMessage(User me, long since, JSONObject out) throws Exception {
		JSONArray a = new JSONArray();
		long until = since;
		for (Msg m : st.msgs)
			// the app drops its own rows from since on before each sync: answer from since on, until is the next since
			if ((m.sender == me.id || m.accepter == me.id) && m.time >= since) {
				User s = st.users.get(m.sender), r = st.users.get(m.accepter);
				a.put(new JSONObject().put("senderId", m.sender).put("accepterId", m.accepter).put("time", m.time)
						.put("accepterStatus", m.read).put("voiceLength", m.voiceLength).put("admin", m.admin)
						.put("senderName", s == null ? (m.sender == 0 ? "打招呼" : "客服小艾") : s.s("username")).put("accepterName", r == null ? "客服小艾" : r.s("username")).put("message", m.text));
				if (m.accepter == me.id) m.read = true;
				until = Math.max(until, m.time + 1);
			}
		out.put("message", a).put("timestamp", System.currentTimeMillis()).put("until", until);
	}

	private void getNewNotice(User me, int page, JSONObject out) throws Exception {
		JSONArray a = new JSONArray();
		for (Object[] n : page(me.notices, page)) {
			User u = st.users.get((Long) n[0]);
			a.put(new JSONObject().put("userId", u.id).put("username", u.s("username")).put("headPhotoUrl", u.head == null ? "" : u.head)
					.put("content", n[1]).put("time", n[2]));
		}
		out.put("usrs", a);
	}

	// ---------------------------------------------------------------- forum subjects and states

	private JSONObject postObj(Post p, User me) throws Exception {
		User u = st.users.get(p.userId);
		JSONObject o = new JSONObject();
		if (p.subject) {
			o.put("subjectId", p.id).put("publisherId", u.id).put("name", u.s("username")).put("gender", u.gender)
					.put("publisherHeadPhotoUrl", u.head).put("subject", p.title).put("content", p.text).put("imageUrl", p.pics)
					.put("top", (p.top ? 1 << 12 : 0) | (p.zans.size() & 0xfff)).put("zan", p.zans.containsKey(me.id)).put("hi", st.has(st.his, me.id, u.id))
					.put("personalIdVerified", false).put("weiboBound", u.weibo != null).put("currCity", u.i("currCity"))
					.put("business", u.i("business")).put("height", u.i("heightcm"));
		} else {
			o.put("id", p.id).put("transId", 0).put("userId", u.id).put("username", u.s("username")).put("headPhotoUrl", u.head)
					.put("likersNumber", p.zans.size()).put("text", p.text).put("pictureUrls", p.pics).put("mutual", p.zans.containsKey(me.id))
					.put("province", u.i("currProvince")).put("heightcm", u.i("heightcm")).put("personalIdVerified", false)
					.put("weibo", u.weibo != null);
		}
		o.put("time", p.time).put("voiceUrl", p.voiceUrl).put("voiceLength", p.voiceLength).put("videoId", p.videoId)
				.put("age", u.age()).put("income", u.i("income")).put("currProvince", u.i("currProvince")).put("vip", u.vip())
				.put("mobileVerified", u.mobileVerify);
		return o;
	}

	/** userId > 0: that member's posts; follows: posts of members I follow. */
	private void posts(User me, boolean subject, long userId, boolean follows, int page, String key, JSONObject out) throws Exception {
		List<Post> l = new ArrayList<Post>();
		for (Post p : st.posts)
			if (p.subject == subject && (userId == 0 || p.userId == userId) && (!follows || st.has(st.follows, me.id, p.userId))
					&& !st.has(st.screens, me.id, p.userId) && !st.has(st.blocks, me.id, p.userId)) l.add(p);
		Collections.sort(l, (x, y) -> (y.top ? 1 : 0) - (x.top ? 1 : 0)); // pinned first, else newest first
		JSONArray a = new JSONArray();
		for (Post p : page(l, page)) a.put(postObj(p, me));
		out.put(key, a);
	}

	private void publish(User me, boolean subject, Req q) {
		st.post(me.id, subject, q.q.get("title"), q.q.get("content"), q.s("picUrls"), q.s("voiceUrl"), q.i("voiceLength"),
				q.s("videoId"), q.i("category"));
	}

	private Post postOf(String id) {
		Post p = id == null ? null : st.post(id);
		if (p == null) throw new Fail(404, "内容不存在");
		return p;
	}

	private void delete(User me, String id) {
		Post p = postOf(id);
		if (p.userId != me.id) throw new Fail(403, "不能删除别人的内容");
		st.posts.remove(p);
	}

	private void zan(User me, String id) {
		Post p = postOf(id);
		if (!p.zans.containsKey(me.id)) {
			p.zans.put(me.id, State.now());
			st.notice(p.userId, me.id, p.subject ? "赞了你的帖子" : "赞了你的动态", 105);
		}
	}

	private void zanList(User me, String id, int page, JSONObject out) throws Exception {
		List<Long> l = new ArrayList<Long>(postOf(id).zans.keySet());
		JSONArray a = new JSONArray();
		for (Long u : page(l, page)) a.put(item(st.users.get(u), me).put("time", postOf(id).zans.get(u)));
		out.put("usrs", a);
	}

	private void getZhuanKan(JSONObject out) throws Exception {
		for (Post p : st.posts)
			if (p.subject) {
				User u = st.users.get(p.userId);
				out.put("headPhotoUrl", u.head).put("username", u.s("username")).put("age", u.age())
						.put("currProvince", u.i("currProvince")).put("currCity", u.i("currCity"))
						.put("sp", new JSONObject().put("issue", Integer.parseInt(p.id.substring(1))).put("userId", u.id)
								.put("gender", u.gender).put("content", p.text).put("subject", p.title));
				return;
			}
		throw new Fail(404, "暂无专刊");
	}

	// ---------------------------------------------------------------- videos

	private void getNewestVideo(User me, int page, JSONObject out) throws Exception {
		List<Post> l = new ArrayList<Post>();
		for (Post p : st.posts) if (p.videoId != null) l.add(p);
		JSONArray a = new JSONArray();
		for (Post p : page(l, page)) {
			User u = st.users.get(p.userId);
			a.put(new JSONObject().put("userId", u.id).put("username", u.s("username")).put("headPhotoUrl", u.head)
					.put("gender", u.gender).put("age", u.age()).put("province", u.i("currProvince")).put("city", u.i("currCity"))
					.put("degree", u.i("degree")).put("income", u.i("income")).put("height", u.i("heightcm"))
					.put("from", p.subject ? 1 : 0).put("sourceContentId", p.id).put("videoId", p.videoId).put("time", p.time)
					.put("zanNumber", p.zans.size()).put("zan", p.zans.containsKey(me.id)).put("vip", u.vip())
					.put("weibo", u.weibo != null).put("personalId", false).put("mobile", u.mobileVerify));
		}
		out.put("videos", a);
	}

	/** The 56.com stand-in: /video/upload (part "file") → {"videoId"}, /video/address?id= → {"info":{bimg, rfiles}},
	 *  /video/file/ID and /video/thumb/ID serve the bytes. */
	private void video(HttpExchange ex, String what, Req q) throws Exception {
		synchronized (st) {
			if (what.equals("upload")) {
				if (q.file == null) throw new Fail(400, "没有文件");
				String id = "v" + (st.videos.size() + 1) + Long.toString(System.currentTimeMillis(), 36);
				st.videos.put(id, q.file);
				reply(ex, 200, "application/json; charset=utf-8", new JSONObject().put("videoId", id).toString().getBytes("UTF-8"));
			} else if (what.equals("address")) {
				String id = q.s("id"), base = "http://" + q.host + "/video/";
				// Both the "normal" and the "clear" entries point at the same stored upload.
				// Nothing is transcoded, so the two qualities the reply names are byte-for-byte
				// the same file.
				JSONObject o = !st.videos.containsKey(id) ? new JSONObject().put("err", "no such video")
						: new JSONObject().put("info", new JSONObject().put("bimg", base + "thumb/" + id).put("rfiles", new JSONArray()
								.put(new JSONObject().put("type", "normal").put("url", base + "file/" + id))
								.put(new JSONObject().put("type", "clear").put("url", base + "file/" + id))));
				reply(ex, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
			} else if (what.startsWith("file/") && st.videos.containsKey(what.substring(5))) {
				reply(ex, 200, "video/mp4", st.videos.get(what.substring(5)));
			} else if (what.startsWith("thumb/") && st.videos.containsKey(what.substring(6))) {
				// Every thumbnail is the same flat dark-grey PNG that State.image draws, made
				// without reading the uploaded bytes, so it never shows a frame of the video as a
				// real video host's thumbnail does.
				reply(ex, 200, "image/png", State.image(new java.awt.Color(0x333333)));
			} else {
				reply(ex, 404, "text/plain", new byte[0]);
			}
		}
	}

	// ---------------------------------------------------------------- rewards and lucky tries

	/** One try per account, once Weibo is bound; a win (one in two) gives a day of membership, a loss is ret 1102. */
	private void tryLucky(User me) {
		if (me.weibo == null) throw new Fail(1008, "请先绑定微博");
		if (me.luckyDay != null) throw new Fail(1022, "只有一次抢红包的机会");
		me.luckyDay = State.today();
		if (st.rnd.nextBoolean()) throw new Fail(1102, "没有中奖");
		vipDay(me);
	}

	/** The share task's reward: a day of membership, once a day, after sharing. */
	private void getUserReward(User me) {
		if (!State.today().equals(me.shareDay)) throw new Fail(1008, "请先分享");
		if (State.today().equals(me.rewardDay)) throw new Fail(1022, "今天已经领过了");
		me.rewardDay = State.today();
		vipDay(me);
	}

	private static void vipDay(User me) {
		me.vipUntil = Math.max(me.vipUntil, System.currentTimeMillis()) + 24L * 3600 * 1000;
	}

	// ---------------------------------------------------------------- about page and phone areas

	private static String about() {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>关于将爱</title></head><body>"
				+ "<h2>将爱</h2><p>用手机号注册，填写资料，每天配对，聊天，关注和喜欢，在圈子里发帖和动态。</p></body></html>";
	}

	/**
	 * Only these seven prefixes are known here. Any other number falls through to 没有此号码记录, where a
	 * real phone-area lookup covers every allocated prefix.
	 */
	static final String[][] AREAS = { { "1380000", "北京 东城 北京移动全球通卡" }, { "1390210", "上海 黄浦 上海移动全球通卡" },
			{ "1370200", "广东 广州 广东移动全球通卡" }, { "1350755", "广东 深圳 广东移动神州行卡" },
			{ "1360571", "浙江 杭州 浙江移动全球通卡" }, { "1390250", "江苏 南京 江苏移动全球通卡" },
			{ "1330028", "四川 成都 四川电信CDMA卡" } };

	/** The phone-area service (SOAP 1.2, as utils.MobileInfoService asks): the number's prefix gives "省 市 卡". */
	private static String mobile(String request) {
		Matcher m = Pattern.compile("<mobileCode>\\s*(\\d+)").matcher(request);
		String num = m.find() ? m.group(1) : "", area = "没有此号码记录";
		for (String[] a : AREAS) if (num.startsWith(a[0])) area = a[1];
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><getMobileCodeInfoResponse xmlns=\"http://webservice.mobile.example/\"><getMobileCodeInfoResult>" + num + "："
				+ area + "</getMobileCodeInfoResult></getMobileCodeInfoResponse></soap12:Body></soap12:Envelope>";
	}
}
