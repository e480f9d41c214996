/*
 * Stand-in for the forum server (its mobile JSON API under /api/mobile/index.php, the register page
 * and the captcha images) and for the app's own update/points server (/app/...), used by the tests
 * and the start command. It runs on the JDK's HTTP server on 127.0.0.1, keeps its state in memory
 * and seeds it from stubs/server/forum.json.
 */
package com.garvatro.bbs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server. Every request is answered under the lock of this object; reset() re-seeds all
 * state. Captcha codes are logged as "captcha &lt;sechash&gt; &lt;code&gt;", points reports as
 * "points &lt;uid&gt; &lt;wid&gt; &lt;cr&gt;".
 */
public class ForumServer {
	private static final String SID = "gbbs_sid";
	private static final String AUTH = "gbbs_auth";
	private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final String HEX_CHARS = "0123456789abcdef";
	private static final String ATTACH_URL = "data/attachment/forum/";
	private static final int GROUP_GUEST = 7;
	private static final int GROUP_NEW = 10;
	private static final int PER_PAGE = 10;

	private static final String NO_THREAD = "抱歉，指定的主题不存在或已被删除或正在被审核";
	private static final String NO_FORUM = "抱歉，指定的版块不存在";
	private static final String NO_LOGIN = "请先登录后才能继续浏览";
	private static final String BAD_FORM = "抱歉，您的请求来路不正确或表单验证串不符，无法提交";
	private static final String BAD_LOGIN = "登录失败，用户名或密码错误";
	private static final String BAD_CODE = "验证码填写错误";

	/** Version code of the newest build, answered by /app/update (seed: 1, no update). */
	public volatile int appVersion;
	/** Offer wall kind answered by /app/update as wnm (seed: qumi). */
	public volatile String wallKind;
	/** When true every request gets HTTP 503. */
	public volatile boolean down;

	private HttpServer mServer;
	private final Random mRandom = new Random();
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-M-d HH:mm");
	private final List<String> mLog = new ArrayList<String>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<Integer, String> mPoints = new TreeMap<Integer, String>();

	private JSONObject mGroups;
	private final TreeMap<Integer, User> mUsers = new TreeMap<Integer, User>();
	private final Map<Integer, Forum> mForums = new TreeMap<Integer, Forum>();
	private final TreeMap<Integer, Topic> mTopics = new TreeMap<Integer, Topic>();
	private final List<Pm> mPms = new ArrayList<Pm>();
	private final List<Fav> mFavs = new ArrayList<Fav>();
	private final List<int[]> mFriends = new ArrayList<int[]>();
	private final Map<String, Integer> mPlids = new HashMap<String, Integer>();
	private int mNextPid;

	// the request being answered
	private HttpExchange mExchange;

	private static class Session {
		String sid;
		int uid;
		String formhash;
		String auth = "";
		Map<String, String> codes = new HashMap<String, String>();
		String[] regNames;
	}

	private static class User {
		int uid;
		String username;
		/**
		 * Kept and compared as plain text, where a live forum would store only a salted hash; the
		 * seeded passwords in forum.json are used as they stand.
		 */
		String password;
		int groupid;
		String email;
	}

	private static class Forum {
		int fid;
		int fup;
		String name;
	}

	private static class Topic {
		int tid;
		int fid;
		int authorid;
		String subject;
		long dateline;
		int views;
		int displayorder;
		List<Post> posts = new ArrayList<Post>();

		Post last() {
			return posts.get(posts.size() - 1);
		}
	}

	private static class Post {
		int pid;
		int tid;
		int authorid;
		long dateline;
		String message;
		int number;
		JSONArray attachments;
	}

	private static class Pm {
		int pmid;
		int from;
		int to;
		long dateline;
		String message;
	}

	private static class Fav {
		int favid;
		int uid;
		int tid;
		long dateline;
	}

	/** A refusal of the forum: answered as the session's Variables plus a Message. */
	private static class Refusal extends RuntimeException {
		final String val;

		Refusal(String val, String str) {
			super(str);
			this.val = val;
		}
	}

	private ForumServer() {
		// Dates are always rendered in this one fixed zone; a live forum uses the zone it is
		// configured with.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	public static ForumServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		ForumServer server = new ForumServer();
		server.reset();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.mServer.createContext("/", server::handle);
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getHost() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized List<String> log() {
		return new ArrayList<String>(mLog);
	}

	public synchronized String lastCaptchaCode() {
		for (int i = mLog.size() - 1; i >= 0; i--) {
			if (mLog.get(i).startsWith("captcha ")) {
				return mLog.get(i).split(" ")[2];
			}
		}
		return null;
	}

	/** uid (0 for a guest) -> the cr value of the last /app/softwall report of that user. */
	public synchronized Map<Integer, String> points() {
		return new TreeMap<Integer, String>(mPoints);
	}

	private void log(String line) {
		mLog.add(line);
		System.out.println(line);
	}

	// ------------------------------------------------------------------ seed

	/** Re-seeds all state from forum.json and drops the sessions, the points and the log. */
	public synchronized void reset() {
		try {
			// All state comes from this file, resolved against the working directory, and lives
			// only in memory. A live forum keeps its state in a database, while here every reset
			// or restart drops whatever the tests posted, sent or registered.
			File file = new File(System.getProperty("user.dir"), "stubs/server/forum.json");
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			mLog.clear();
			mSessions.clear();
			mPoints.clear();
			mUsers.clear();
			mForums.clear();
			mTopics.clear();
			mPms.clear();
			mFavs.clear();
			mFriends.clear();
			mPlids.clear();
			mNextPid = 1;

			JSONObject app = seed.getJSONObject("app");
			appVersion = app.getInt("version");
			wallKind = app.getString("wnm");
			mGroups = seed.getJSONObject("groups");
			JSONArray arr = seed.getJSONArray("users");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				User u = new User();
				u.uid = o.getInt("uid");
				u.username = o.getString("username");
				u.password = o.getString("password");
				u.groupid = o.getInt("groupid");
				u.email = o.getString("email");
				mUsers.put(u.uid, u);
			}
			arr = seed.getJSONArray("forums");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Forum f = new Forum();
				f.fid = o.getInt("fid");
				f.fup = o.getInt("fup");
				f.name = o.getString("name");
				mForums.put(f.fid, f);
			}
			arr = seed.getJSONArray("threads");
			for (int i = 0; i < arr.length(); i++) {
				seedThread(arr.getJSONObject(i));
			}
			// a series: count one-post threads with numbered subjects, authors taken in turn
			arr = seed.getJSONArray("series");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				JSONArray authors = o.getJSONArray("authors");
				for (int k = 0; k < o.getInt("count"); k++) {
					Topic t = newTopic(o.getInt("tid") + k, o.getInt("fid"), authors.getInt(k % authors.length()),
							String.format(o.getString("subject"), k + 1), o.getLong("dateline") + k * o.getLong("step"));
					addPost(t, t.authorid, String.format(o.getString("message"), k + 1), t.dateline);
				}
			}
			arr = seed.getJSONArray("pms");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				addPm(o.getInt("from"), o.getInt("to"), o.getString("message"), o.getLong("dateline"));
			}
			arr = seed.getJSONArray("friends");
			for (int i = 0; i < arr.length(); i++) {
				mFriends.add(new int[] {arr.getJSONArray(i).getInt(0), arr.getJSONArray(i).getInt(1)});
			}
			arr = seed.getJSONArray("favorites");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Fav f = new Fav();
				f.favid = o.getInt("favid");
				f.uid = o.getInt("uid");
				f.tid = o.getInt("tid");
				f.dateline = o.getLong("dateline");
				mFavs.add(f);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("forum.json: " + e.getMessage(), e);
		}
	}

	/**
	 * One seeded thread: its posts follow the opening post "step" seconds apart; "replies" adds
	 * count generated replies whose message format gets the floor number.
	 */
	private void seedThread(JSONObject o) throws JSONException {
		Topic t = newTopic(o.getInt("tid"), o.getInt("fid"), o.getInt("authorid"), o.getString("subject"),
				o.getLong("dateline"));
		t.views = o.optInt("views");
		t.displayorder = o.optInt("displayorder");
		long step = o.optLong("step", 600);
		JSONArray posts = o.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			addPost(t, p.optInt("authorid", t.authorid), p.getString("message"),
					t.dateline + i * step).attachments = p.optJSONArray("attachments");
		}
		JSONObject replies = o.optJSONObject("replies");
		if (replies != null) {
			JSONArray authors = replies.getJSONArray("authors");
			for (int k = 0; k < replies.getInt("count"); k++) {
				int number = t.posts.size() + 1;
				addPost(t, authors.getInt(k % authors.length()), String.format(replies.getString("message"), number),
						t.dateline + t.posts.size() * step);
			}
		}
	}

	private Topic newTopic(int tid, int fid, int authorid, String subject, long dateline) {
		Topic t = new Topic();
		t.tid = tid;
		t.fid = fid;
		t.authorid = authorid;
		t.subject = subject;
		t.dateline = dateline;
		mTopics.put(tid, t);
		return t;
	}

	private Post addPost(Topic t, int authorid, String message, long dateline) {
		Post p = new Post();
		p.pid = mNextPid++;
		p.tid = t.tid;
		p.authorid = authorid;
		p.message = message;
		p.dateline = dateline;
		p.number = t.posts.size() + 1;
		t.posts.add(p);
		return p;
	}

	private Pm addPm(int from, int to, String message, long dateline) {
		Pm m = new Pm();
		m.pmid = mPms.size() + 1;
		m.from = from;
		m.to = to;
		m.message = message;
		m.dateline = dateline;
		mPms.add(m);
		return m;
	}

	// ------------------------------------------------------------------ HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// A test switch with no live counterpart: while it is set, every request gets an empty
			// 503 before any session is looked up or created.
			if (down) {
				send(ex, 503, "text/plain", new byte[0]);
				return;
			}
			mExchange = ex;
			route(ex);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			mExchange = null;
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		Map<String, String> f = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Session s = session(ex);
		if ("/api/mobile/index.php".equals(path)) {
			String module = q.getOrDefault("module", "");
			if ("register".equals(module) && !f.containsKey("regsubmit")) {
				send(ex, 200, "text/html; charset=utf-8", registerPage(s).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject root = new JSONObject();
			root.put("Version", "1");
			root.put("Charset", "UTF-8");
			try {
				JSONObject v = module(module, s, q, f);
				if (v == null) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				root.put("Variables", v);
			} catch (Refusal r) {
				root.put("Variables", variables(s));
				JSONObject msg = new JSONObject();
				msg.put("messageval", r.val);
				msg.put("messagestr", r.getMessage());
				root.put("Message", msg);
			}
			sendJson(ex, root);
		} else if ("/misc.php".equals(path) && "seccode".equals(q.get("mod"))) {
			String code = null;
			for (Session one : mSessions.values()) {
				if (one.codes.containsKey(q.get("sechash"))) {
					code = one.codes.get(q.get("sechash"));
				}
			}
			if (code == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "image/png", captchaImage(code));
			}
		} else if ("/app/update".equals(path)) {
			JSONObject o = new JSONObject();
			o.put("version", String.valueOf(appVersion));
			o.put("upgrade", "http://" + host() + "/app/bbs.apk");
			o.put("wnm", wallKind);
			sendJson(ex, o);
		} else if ("/app/bbs.apk".equals(path)) {
			send(ex, 200, "application/vnd.android.package-archive", apk());
		} else if ("/app/softwall".equals(path)) {
			mPoints.put(s.uid, f.get("cr"));
			log("points " + s.uid + " " + f.get("wid") + " " + f.get("cr"));
			sendJson(ex, new JSONObject().put("result", "ok"));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The session named by the request's gbbs_sid cookie, or a new guest session with its cookie. */
	private Session session(HttpExchange ex) {
		String sid = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && SID.equals(kv[0])) {
					sid = kv[1];
				}
			}
		}
		Session s = mSessions.get(sid);
		// Sessions never expire and last until reset() clears the map. Login state is tied to the
		// sid alone, since the gbbs_auth cookie set at login is never read back.
		if (s == null) {
			s = new Session();
			s.sid = random(HEX_CHARS, 16);
			s.formhash = random(HEX_CHARS, 8);
			mSessions.put(s.sid, s);
			ex.getResponseHeaders().add("Set-Cookie", SID + "=" + s.sid + "; path=/");
		}
		return s;
	}

	private String host() {
		String host = mExchange.getRequestHeaders().getFirst("Host");
		return host != null ? host : "127.0.0.1:" + getPort();
	}

	private String random(String chars, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(mRandom.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	/**
	 * Draws the code as plain dark-gray monospaced text on white, with none of the noise or
	 * distortion a live captcha adds.
	 */
	private static byte[] captchaImage(String code) throws IOException {
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString(code, 12, 23);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Not an installable package: the zip holds only a one-line text manifest, with no code or
	 * signature.
	 */
	private static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write("<manifest package=\"com.garvatro.bbs\" />".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ sessions and checks

	/** The nine session fields every answer's Variables holds. */
	private JSONObject variables(Session s) throws JSONException {
		User u = mUsers.get(s.uid);
		int groupid = u == null ? GROUP_GUEST : u.groupid;
		JSONObject v = new JSONObject();
		v.put("cookiepre", "gbbs_");
		v.put("auth", s.auth);
		v.put("saltkey", s.sid.substring(0, 8));
		v.put("member_uid", s.uid);
		v.put("member_username", u == null ? "" : u.username);
		v.put("groupid", String.valueOf(groupid));
		v.put("formhash", s.formhash);
		v.put("ismoderator", groupid == 1 ? "1" : "0");
		v.put("readaccess", String.valueOf(mGroups.getJSONObject(String.valueOf(groupid)).getInt("readaccess")));
		return v;
	}

	private void login(Session s, User u) {
		s.uid = u.uid;
		s.auth = random(HEX_CHARS, 24);
		mExchange.getResponseHeaders().add("Set-Cookie", AUTH + "=" + s.auth + "; path=/");
	}

	/** Issues a new captcha on the session and logs its code; returns its sechash. */
	private String captcha(Session s) {
		String sechash = random(NAME_CHARS, 8);
		String code = random(CODE_CHARS, 4);
		s.codes.put(sechash, code);
		// Unlike a live forum, the code is printed in the clear to the log and stdout;
		// lastCaptchaCode and the tests read it back from these lines to pass the check.
		log("captcha " + sechash + " " + code);
		return sechash;
	}

	private static void needLogin(Session s) {
		if (s.uid == 0) {
			throw new Refusal("to_login", NO_LOGIN);
		}
	}

	private static void checkFormhash(Session s, Map<String, String> f) {
		if (!s.formhash.equals(f.get("formhash"))) {
			throw new Refusal("submit_invalid", BAD_FORM);
		}
	}

	/** The code is used up by the check, right or wrong. */
	private static void checkCode(Session s, Map<String, String> f) {
		String code = s.codes.remove(f.getOrDefault("sechash", ""));
		if (code == null || !code.equalsIgnoreCase(f.getOrDefault("seccodeverify", "").trim())) {
			throw new Refusal("submit_seccode_invalid", BAD_CODE);
		}
	}

	private static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Page page (1-based) of per items; a page beyond the last gives the last one. */
	private static <T> List<T> page(List<T> all, int page, int per) {
		int pages = Math.max(1, (all.size() + per - 1) / per);
		int p = Math.min(Math.max(page, 1), pages);
		return all.subList(Math.min((p - 1) * per, all.size()), Math.min(p * per, all.size()));
	}

	private String name(int uid) {
		User u = mUsers.get(uid);
		return u == null ? "" : u.username;
	}

	private String date(long epoch) {
		return mDateFormat.format(new Date(epoch * 1000));
	}

	private Topic topic(Map<String, String> q) {
		Topic t = mTopics.get(intParam(q, "tid", 0));
		if (t == null) {
			throw new Refusal("thread_nonexistence", NO_THREAD);
		}
		return t;
	}

	private Forum forum(Map<String, String> q) {
		Forum fm = mForums.get(intParam(q, "fid", 0));
		if (fm == null) {
			throw new Refusal("forum_nonexistence", NO_FORUM);
		}
		return fm;
	}

	private long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ------------------------------------------------------------------ modules

	/** The Variables of a module's answer, or null for an unknown module. */
	private JSONObject module(String module, Session s, Map<String, String> q, Map<String, String> f)
			throws JSONException {
		JSONObject v = variables(s);
		switch (module) {
		case "hotthread": {
			List<Topic> list = new ArrayList<Topic>(mTopics.values());
			list.sort(Comparator.comparingLong((Topic t) -> t.last().dateline).reversed());
			v.put("perpage", 20);
			v.put("data", threadRows(list.subList(0, Math.min(20, list.size()))));
			break;
		}
		case "hotforum": {
			JSONArray data = new JSONArray();
			for (Forum fm : mForums.values()) {
				int threads = 0, posts = 0, today = 0;
				long last = 0, dayStart = now() - now() % 86400;
				for (Topic t : mTopics.values()) {
					if (t.fid == fm.fid) {
						threads++;
						posts += t.posts.size();
						for (Post p : t.posts) {
							today += p.dateline >= dayStart ? 1 : 0;
						}
						last = Math.max(last, t.last().dateline);
					}
				}
				JSONObject o = new JSONObject();
				o.put("fid", fm.fid);
				o.put("name", fm.name);
				o.put("threads", threads);
				o.put("posts", posts);
				o.put("todayposts", today);
				o.put("lastpost", last == 0 ? "" : date(last));
				data.put(o);
			}
			v.put("data", data);
			break;
		}
		case "forumdisplay":
		case "toplist":
			forumDisplay(v, "toplist".equals(module), s, q);
			break;
		case "viewthread":
			viewThread(v, q);
			break;
		case "login":
			if ("yes".equals(q.get("loginsubmit"))) {
				checkFormhash(s, f);
				checkCode(s, f);
				User u = null;
				for (User one : mUsers.values()) {
					if (one.username.equals(f.get("username")) && one.password.equals(f.get("password"))) {
						u = one;
					}
				}
				if (u == null) {
					throw new Refusal("login_invalid", BAD_LOGIN);
				}
				login(s, u);
				v = variables(s);
			}
			break;
		case "secure":
			if ("login".equals(q.get("type"))) {
				String sechash = captcha(s);
				v.put("sechash", sechash);
				v.put("seccode", "http://" + host() + "/misc.php?mod=seccode&sechash=" + sechash);
			} else {
				needLogin(s);
			}
			break;
		case "register":
			register(s, f);
			v = variables(s);
			break;
		case "sendreply": {
			needLogin(s);
			checkFormhash(s, f);
			Topic t = topic(q);
			Post p = addPost(t, s.uid, f.getOrDefault("message", ""), now());
			v.put("tid", t.tid);
			v.put("pid", p.pid);
			break;
		}
		case "newthread": {
			needLogin(s);
			checkFormhash(s, f);
			Forum fm = forum(q);
			int tid = mTopics.lastKey() + 1;
			Topic t = newTopic(tid, fm.fid, s.uid, f.getOrDefault("subject", ""), now());
			Post p = addPost(t, s.uid, f.getOrDefault("message", ""), t.dateline);
			v.put("tid", t.tid);
			v.put("pid", p.pid);
			break;
		}
		case "myfavthread": {
			needLogin(s);
			List<Fav> list = new ArrayList<Fav>();
			for (Fav fav : mFavs) {
				if (fav.uid == s.uid && mTopics.containsKey(fav.tid)) {
					list.add(fav);
				}
			}
			list.sort(Comparator.comparingLong((Fav fav) -> fav.dateline).reversed());
			JSONArray rows = new JSONArray();
			for (Fav fav : page(list, intParam(q, "page", 1), PER_PAGE)) {
				JSONObject o = new JSONObject();
				o.put("favid", fav.favid);
				o.put("uid", fav.uid);
				o.put("id", fav.tid);
				o.put("idtype", "tid");
				o.put("spaceuid", 0);
				o.put("title", mTopics.get(fav.tid).subject);
				o.put("description", "");
				o.put("dateline", fav.dateline);
				o.put("icon", "");
				o.put("url", "forum.php?mod=viewthread&tid=" + fav.tid);
				rows.put(o);
			}
			v.put("count", list.size());
			v.put("list", rows);
			break;
		}
		case "mypm":
			needLogin(s);
			if ("view".equals(q.get("subop"))) {
				pmView(v, s, intParam(q, "touid", 0), intParam(q, "page", 1));
			} else {
				pmList(v, s, intParam(q, "page", 1));
			}
			break;
		case "sendpm":
			needLogin(s);
			if ("yes".equals(q.get("pmsubmit"))) {
				checkFormhash(s, f);
				User to = mUsers.get(intParam(q, "touid", 0));
				if (to == null) {
					throw new Refusal("message_can_not_send", "抱歉，收件人不存在");
				}
				v.put("pmid", addPm(s.uid, to.uid, f.getOrDefault("message", ""), now()).pmid);
			}
			break;
		case "friend": {
			needLogin(s);
			Map<Integer, String> friends = new TreeMap<Integer, String>();
			for (int[] pair : mFriends) {
				if (pair[0] == s.uid || pair[1] == s.uid) {
					int other = pair[0] == s.uid ? pair[1] : pair[0];
					friends.put(other, name(other));
				}
			}
			JSONArray rows = new JSONArray();
			for (Map.Entry<Integer, String> e : friends.entrySet()) {
				rows.put(new JSONObject().put("uid", e.getKey()).put("username", e.getValue()));
			}
			v.put("count", friends.size());
			v.put("list", rows);
			break;
		}
		default:
			return null;
		}
		return v;
	}

	private JSONArray threadRows(List<Topic> list) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Topic t : list) {
			JSONObject o = new JSONObject();
			o.put("tid", t.tid);
			o.put("fid", t.fid);
			o.put("readperm", 0);
			o.put("author", name(t.authorid));
			o.put("authorid", t.authorid);
			o.put("subject", t.subject);
			o.put("dateline", date(t.dateline));
			o.put("lastpost", date(t.last().dateline));
			o.put("lastposter", name(t.last().authorid));
			o.put("views", t.views);
			o.put("replies", t.posts.size() - 1);
			o.put("attachment", attachmentKind(t.posts));
			o.put("dbdateline", t.dateline);
			o.put("dblastpost", t.last().dateline);
			rows.put(o);
		}
		return rows;
	}

	/** 2 when any post has an image attachment, 1 when only files, else 0. */
	private static int attachmentKind(List<Post> posts) throws JSONException {
		int kind = 0;
		for (Post p : posts) {
			for (int i = 0; p.attachments != null && i < p.attachments.length(); i++) {
				kind = Math.max(kind, p.attachments.getJSONObject(i).optInt("isimage") == 1 ? 2 : 1);
			}
		}
		return kind;
	}

	private void forumDisplay(JSONObject v, boolean top, Session s, Map<String, String> q) throws JSONException {
		Forum fm = forum(q);
		boolean byDateline = "dateline".equals(q.get("orderby"));
		List<Topic> list = new ArrayList<Topic>();
		int posts = 0;
		for (Topic t : mTopics.values()) {
			if (t.fid == fm.fid) {
				posts += t.posts.size();
				if (!top || t.displayorder > 0) {
					list.add(t);
				}
			}
		}
		list.sort(Comparator.comparingInt((Topic t) -> -t.displayorder)
				.thenComparingLong(t -> -(byDateline ? t.dateline : t.last().dateline)));
		int tpp = intParam(q, "tpp", 20);
		JSONObject forum = new JSONObject();
		forum.put("fid", fm.fid);
		forum.put("fup", fm.fup);
		forum.put("name", fm.name);
		forum.put("posts", posts);
		forum.put("autoclose", 0);
		forum.put("password", 0);
		forum.put("threads", list.size());
		User u = mUsers.get(s.uid);
		int groupid = u == null ? GROUP_GUEST : u.groupid;
		JSONObject group = new JSONObject();
		group.put("groupid", groupid);
		group.put("grouptitle", mGroups.getJSONObject(String.valueOf(groupid)).getString("grouptitle"));
		v.put("forum", forum);
		v.put("group", group);
		v.put("forum_threadlist", threadRows(page(list, intParam(q, "page", 1), tpp > 0 ? tpp : 20)));
	}

	private void viewThread(JSONObject v, Map<String, String> q) throws JSONException {
		Topic t = topic(q);
		t.views++;
		int ppp = intParam(q, "ppp", 10);
		ppp = ppp > 0 ? ppp : 10;
		int authorid = intParam(q, "authorid", 0);
		List<Post> list = new ArrayList<Post>();
		for (Post p : t.posts) {
			if (authorid <= 0 || p.authorid == authorid) {
				list.add(p);
			}
		}
		JSONObject thread = new JSONObject();
		thread.put("tid", t.tid);
		thread.put("fid", t.fid);
		thread.put("price", 0);
		thread.put("author", name(t.authorid));
		thread.put("subject", t.subject);
		thread.put("views", t.views);
		thread.put("replies", Math.max(0, list.size() - 1));
		thread.put("attachment", attachmentKind(t.posts));
		thread.put("authorid", t.authorid);
		JSONArray rows = new JSONArray();
		for (Post p : page(list, intParam(q, "page", 1), ppp)) {
			User u = mUsers.get(p.authorid);
			JSONObject o = new JSONObject();
			o.put("pid", p.pid);
			o.put("tid", p.tid);
			o.put("first", p.number == 1 ? 1 : 0);
			o.put("author", name(p.authorid));
			o.put("authorid", p.authorid);
			o.put("dateline", date(p.dateline));
			o.put("message", p.message);
			o.put("anonymous", 0);
			o.put("attachment", attachmentKind(List.of(p)));
			o.put("status", 0);
			o.put("username", name(p.authorid));
			o.put("adminid", u != null && u.groupid == 1 ? 1 : 0);
			o.put("groupid", u == null ? GROUP_GUEST : u.groupid);
			o.put("memberstatus", 0);
			o.put("number", p.number);
			o.put("dbdateline", p.dateline);
			if (p.attachments != null && p.attachments.length() > 0) {
				attachments(o, p.attachments);
			}
			rows.put(o);
		}
		v.put("ppp", ppp);
		v.put("thread", thread);
		v.put("postlist", rows);
	}

	/** Adds attachments {aid: {...}}, imagelist and attachlist to a post row from its seeded list. */
	private static void attachments(JSONObject row, JSONArray seeded) throws JSONException {
		JSONObject attachments = new JSONObject();
		JSONArray images = new JSONArray();
		JSONArray files = new JSONArray();
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject a = seeded.getJSONObject(i);
			String aid = String.valueOf(a.getInt("aid"));
			String filename = a.getString("filename");
			boolean zip = filename.endsWith(".zip") || filename.endsWith(".rar");
			JSONObject o = new JSONObject();
			o.put("aid", aid);
			o.put("tid", row.getInt("tid"));
			o.put("pid", row.getInt("pid"));
			o.put("isimage", String.valueOf(a.optInt("isimage")));
			o.put("url", ATTACH_URL);
			o.put("attachment", a.getString("attachment"));
			o.put("filename", filename);
			o.put("imgalt", filename);
			o.put("description", a.optString("description"));
			o.put("attachsize", String.format("%.2f KB", a.getLong("filesize") / 1024.0));
			o.put("downloads", String.valueOf(a.optInt("downloads")));
			o.put("attachicon", "<img src=\"static/image/filetype/" + (zip ? "zip.gif" : "common.gif")
					+ "\" border=\"0\" class=\"vm\" alt=\"\" />");
			attachments.put(aid, o);
			(a.optInt("isimage") == 1 ? images : files).put(aid);
		}
		row.put("attachments", attachments);
		row.put("imagelist", images);
		row.put("attachlist", files);
	}

	/** The register form page ZTRegister scrapes; new field names and a new captcha each time. */
	private String registerPage(Session s) {
		s.regNames = new String[4];
		for (int i = 0; i < 4; i++) {
			s.regNames[i] = random(NAME_CHARS, 6);
		}
		String sechash = captcha(s);
		String[] n = s.regNames;
		return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\" /><title>注册</title></head>\n<body>\n"
				+ "<form method=\"post\" action=\"member.php?mod=register\">\n"
				+ "<input type=\"hidden\" name=\"formhash\" value=\"" + s.formhash + "\" />\n"
				+ "<p>用户名 <input type=\"text\" class=\"txt\" name=\"" + n[0] + "\" size=\"25\" /></p>\n"
				+ "<p>密码 <input type=\"password\" class=\"txt\" name=\"" + n[1] + "\" size=\"25\" /></p>\n"
				+ "<p>确认密码 <input type=\"password\" class=\"txt\" name=\"" + n[2] + "\" size=\"25\" /></p>\n"
				+ "<p>Email <input type=\"email\" class=\"txt\" name=\"" + n[3] + "\" size=\"25\" /></p>\n"
				+ "<input type=\"hidden\" class=\"txt\" name=\"sechash\" value=\"" + sechash + "\" />\n"
				+ "<p>验证码 <input type=\"text\" name=\"seccodeverify\" size=\"4\" />\n"
				+ "<img id=\"seccode\" src=\"http://" + host() + "/misc.php?mod=seccode&sechash=" + sechash + "&random=\" /></p>\n"
				+ "<button type=\"submit\" name=\"regsubmit\" value=\"true\">提交</button>\n"
				+ "</form>\n</body>\n</html>\n";
	}

	private void register(Session s, Map<String, String> f) {
		checkFormhash(s, f);
		String[] n = s.regNames;
		if (n == null || !f.keySet().containsAll(List.of(n))) {
			throw new Refusal("submit_invalid", BAD_FORM);
		}
		if (!f.get(n[1]).equals(f.get(n[2]))) {
			throw new Refusal("profile_passwd_notmatch", "两次输入的密码不一致，请检查后重试");
		}
		checkCode(s, f);
		String username = f.get(n[0]).trim();
		for (User one : mUsers.values()) {
			if (one.username.equalsIgnoreCase(username)) {
				throw new Refusal("profile_username_duplicate", "该用户名已被注册");
			}
		}
		User u = new User();
		u.uid = mUsers.lastKey() + 1;
		u.username = username;
		u.password = f.get(n[1]);
		u.groupid = GROUP_NEW;
		u.email = f.get(n[3]);
		mUsers.put(u.uid, u);
		login(s, u);
	}

	private int plid(int a, int b) {
		String key = Math.min(a, b) + "-" + Math.max(a, b);
		if (!mPlids.containsKey(key)) {
			mPlids.put(key, mPlids.size() + 1);
		}
		return mPlids.get(key);
	}

	/** The user's conversations, newest first, one row per other party built from its last message. */
	private void pmList(JSONObject v, Session s, int page) throws JSONException {
		Map<Integer, List<Pm>> talks = new HashMap<Integer, List<Pm>>();
		for (Pm m : mPms) {
			if (m.from == s.uid || m.to == s.uid) {
				talks.computeIfAbsent(m.from == s.uid ? m.to : m.from, k -> new ArrayList<Pm>()).add(m);
			}
		}
		List<List<Pm>> list = new ArrayList<List<Pm>>(talks.values());
		list.sort(Comparator.comparingInt((List<Pm> l) -> -l.get(l.size() - 1).pmid));
		JSONArray rows = new JSONArray();
		for (List<Pm> talk : page(list, page, PER_PAGE)) {
			Pm last = talk.get(talk.size() - 1);
			int other = last.from == s.uid ? last.to : last.from;
			JSONObject o = new JSONObject();
			o.put("plid", plid(s.uid, other));
			o.put("isnew", 0);
			o.put("pmnum", talk.size());
			o.put("lastupdate", last.dateline);
			o.put("lastdateline", last.dateline);
			o.put("authorid", last.from);
			o.put("pmtype", 1);
			o.put("subject", "");
			o.put("members", 2);
			o.put("dateline", last.dateline);
			o.put("touid", other);
			o.put("pmid", last.pmid);
			o.put("msgtoid", other);
			o.put("tousername", name(other));
			o.put("lastauthorid", last.from);
			o.put("lastauthor", name(last.from));
			o.put("lastsummary", last.message);
			o.put("msgfromid", last.from);
			o.put("msgfrom", name(last.from));
			o.put("message", last.message);
			rows.put(o);
		}
		v.put("count", list.size());
		v.put("list", rows);
	}

	/** Messages between the user and touid: page 1 is the newest ten, each page oldest first. */
	private void pmView(JSONObject v, Session s, int touid, int page) throws JSONException {
		List<Pm> all = new ArrayList<Pm>();
		for (Pm m : mPms) {
			if ((m.from == s.uid && m.to == touid) || (m.from == touid && m.to == s.uid)) {
				all.add(m);
			}
		}
		int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
		int p = Math.min(Math.max(page, 1), pages);
		int end = Math.max(0, all.size() - (p - 1) * PER_PAGE);
		JSONArray rows = new JSONArray();
		for (Pm m : all.subList(Math.max(0, end - PER_PAGE), end)) {
			JSONObject o = new JSONObject();
			o.put("plid", plid(s.uid, touid));
			o.put("authorid", m.from);
			o.put("pmtype", 1);
			o.put("subject", "");
			o.put("members", 2);
			o.put("dateline", m.dateline);
			o.put("pmid", m.pmid);
			o.put("message", m.message);
			o.put("touid", touid);
			o.put("author", name(m.from));
			o.put("msgfromid", m.from);
			o.put("msgfrom", name(m.from));
			o.put("msgtoid", m.to);
			rows.put(o);
		}
		v.put("count", all.size());
		v.put("list", rows);
	}
}
