package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import snsnet.SnsNetwork;

/**
 * A plain stand-in for the game's server (the app's backend, which is not part of this project):
 * an HTTP server on this machine (JDK only) that answers the requests the app sends, keeps users,
 * pictures, duels, comments, follows, favourites and sponsors in memory, and replies in the JSON
 * and plain codes the app's models parse. SNS sign-in tokens are checked with the SNS stand-in
 * (snsnet.SnsNetwork). The routes are in route(), the seed data in seed(); tests read and seed
 * through the public members.
 */
public class GameServer {

	/** A user as the server keeps it. */
	public static class User {
		public String openid, username, gender = "0", dateOfBirth = "", city = "", picFile = "", token;
		/** "0" debug, "1".."4" an SNS network; snsUid is the network's account id. */
		public String registrationType = "0", snsUid;
		public String sponsor;
		public int levelIndex, playedDuels;
	}

	/** A picture: uploaded bytes, or a solid colour drawn on request for seeded ones. */
	public static class Picture {
		public String name, comment = "", owner, marketingUrl, latitude = "0.0", longitude = "0.0";
		public int category;
		public double price;
		public byte[] bytes;
		public Date created = new Date(), changed = new Date();
		public final Set<String> favouredBy = new HashSet<String>();
	}

	public static class Duel {
		public String id, pic1, pic2, question = "";
		public int category;
		public Date created = new Date();
		/** duel prize as {id, description, identification number, picture}, or null */
		public String[] prize;
		/** openid -> the picture the user picked */
		public final Map<String, String> votes = new LinkedHashMap<String, String>();
	}

	public static class Comment {
		public String pic, openid, text;
		public Date created = new Date();
	}

	/** One request as received: route, form or text multipart fields, and file parts. */
	public static class Request {
		public String method, path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private static final int PAGE = 10;
	private static final int[] LEVELS = {15, 45, 90, 140, 190, 260, 330, 410, 490, 580, 670, 770, 870, 980, 1100,
			1250, 1400, 1550, 1700, 1900, 2100, 2300, 2700, 3100, 3500, 4000, 4500, 5000};
	private static final String[] NETWORKS = {null, SnsNetwork.SINA, SnsNetwork.TENCENT, SnsNetwork.RENREN, SnsNetwork.QQ};

	private final HttpServer http;

	// what the server keeps (tests may read and seed these; hold the server's lock while doing so)
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Picture> pictures = new LinkedHashMap<String, Picture>();
	public final Map<String, Duel> duels = new LinkedHashMap<String, Duel>();
	public final List<Comment> comments = new ArrayList<Comment>();
	/** follower openid + " " + followee openid */
	public final Set<String> follows = new HashSet<String>();
	public final Set<String> sponsors = new HashSet<String>();
	/** names served as plain pictures that are no picture of the game (category icons, prize) */
	public final Set<String> images = new HashSet<String>();
	/** openid -> picture names already sent to that user by pic_list */
	public final Map<String, Set<String>> sent = new HashMap<String, Set<String>>();
	/** uploaded avatars: name -> bytes */
	public final Map<String, byte[]> avatarBytes = new HashMap<String, byte[]>();
	/** every request received, oldest first */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** route -> {status, body} answered instead of the real reply (test hook) */
	public final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	public int updateVersionCode = 1;
	public byte[] updateBytes = "pengpenggou update".getBytes(StandardCharsets.UTF_8);
	private final Map<String, byte[]> drawn = new HashMap<String, byte[]>();
	private int nextId = 1;
	private volatile boolean running = true;

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gameserver");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		reset();
	}

	/** Starts a server on 127.0.0.1 (port 0: any free port), seeded. */
	public static GameServer start(int port) {
		try {
			GameServer server = new GameServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the game server on port " + port, e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		running = false;
		http.stop(0);
	}

	public boolean running() {
		return running;
	}

	// ---------------------------------------------------------------- test hooks

	/** Forgets everything and puts back the seed data. */
	public synchronized void reset() {
		users.clear(); pictures.clear(); duels.clear(); comments.clear(); follows.clear(); sponsors.clear();
		images.clear(); sent.clear(); avatarBytes.clear(); requests.clear(); answers.clear(); drawn.clear();
		updateVersionCode = 1;
		updateBytes = "pengpenggou update".getBytes(StandardCharsets.UTF_8);
		seed();
	}

	/** Answers every later request to route (e.g. "initiate") with this status and body. */
	public synchronized void answer(String route, int status, String body) {
		answers.put(route, new Object[] {status, body});
	}

	/** Offers an app update with this version code; its download_url serves these bytes. */
	public synchronized void offerUpdate(int versionCode, byte[] bytes) {
		updateVersionCode = versionCode;
		updateBytes = bytes;
	}

	public synchronized User userByToken(String token) {
		for (User u : users.values()) {
			if (u.token != null && u.token.equals(token)) {
				return u;
			}
		}
		return null;
	}

	/** The requests received on a route, oldest first. */
	public List<Request> requests(String route) {
		List<Request> list = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(route)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	public synchronized User addUser(String openid, String username, String gender, String token) {
		User u = new User();
		u.openid = openid;
		u.username = username;
		u.gender = gender;
		u.token = token;
		users.put(openid, u);
		return u;
	}

	public synchronized Picture addPicture(String name, int category, String owner) {
		Picture p = new Picture();
		p.name = name;
		p.category = category;
		p.owner = owner;
		pictures.put(name, p);
		return p;
	}

	public synchronized Duel addDuel(String id, String pic1, String pic2, String question) {
		Duel d = new Duel();
		d.id = id;
		d.pic1 = pic1;
		d.pic2 = pic2;
		d.category = pictures.get(pic1).category;
		d.question = question;
		duels.put(id, d);
		return d;
	}

	public synchronized Comment addComment(String pic, String openid, String text) {
		Comment c = new Comment();
		c.pic = pic;
		c.openid = openid;
		c.text = text;
		comments.add(c);
		pictures.get(pic).changed = c.created;
		return c;
	}

	/** Records a vote as set_winner_to_duel does; false if the duel, the picture or a repeat vote refuses it. */
	public synchronized boolean vote(String openid, String duelId, String winner) {
		Duel d = duels.get(duelId);
		User u = users.get(openid);
		if (d == null || u == null || d.votes.containsKey(openid) || !(winner.equals(d.pic1) || winner.equals(d.pic2))) {
			return false;
		}
		d.votes.put(openid, winner);
		u.playedDuels++;
		u.levelIndex += 1;
		User owner = users.get(pictures.get(winner).owner);
		if (owner != null) {
			owner.levelIndex += 2;
		}
		Date now = new Date();
		pictures.get(d.pic1).changed = now;
		pictures.get(d.pic2).changed = now;
		return true;
	}

	private void seed() {
		User alice = addUser("u1", "Alice", "2", "token-alice");
		alice.dateOfBirth = "1990-05-21";
		alice.city = "Shanghai";
		alice.picFile = "avatar_u1.png";
		alice.levelIndex = 30;
		User bob = addUser("u2", "Bob", "1", "token-bob");
		bob.dateOfBirth = "1985-11-02";
		bob.city = "Beijing";
		bob.picFile = "avatar_u2.png";
		User chen = addUser("u3", "Chen", "1", "token-chen");
		chen.city = "Chengdu";
		chen.picFile = "avatar_u3.png";
		images.add("avatar_u1.png"); images.add("avatar_u2.png"); images.add("avatar_u3.png");
		follows.add("u1 u2"); follows.add("u2 u1"); follows.add("u3 u1");
		sponsors.add("LotusShop");
		String[][] cats = {{"20110", "Which hat is better"}, {"20120", "Which pair of shoes is better"},
				{"20210", "Which dessert looks sweeter"}, {"20220", "Which snack would you pick"},
				{"20310", "Which cat is cuter"}, {"20320", "Which dog is cuter"}};
		String[] owners = {"u1", "u2", "u3", "u2"};
		long t = System.currentTimeMillis() - 3600000L * 48;
		for (String[] cat : cats) {
			int category = Integer.parseInt(cat[0]);
			for (int i = 1; i <= 4; i++) {
				Picture p = addPicture("p" + cat[0] + "_" + i + ".png", category, owners[i - 1]);
				p.comment = "picture " + i + " of " + cat[0];
				p.created = p.changed = new Date(t += 60000);
			}
			addDuel("d" + cat[0] + "_1", "p" + cat[0] + "_1.png", "p" + cat[0] + "_2.png", cat[1]).created = new Date(t);
			addDuel("d" + cat[0] + "_2", "p" + cat[0] + "_3.png", "p" + cat[0] + "_4.png", cat[1]).created = new Date(t);
		}
		for (String c : new String[] {"20000", "20100", "20110", "20120", "20200", "20210", "20220", "20300", "20310", "20320"}) {
			images.add("cat_" + c + ".png");
		}
		Picture shoes = pictures.get("p20120_1.png");
		shoes.marketingUrl = "spring_shoes";
		shoes.price = 199.0;
		Picture dessert = pictures.get("p20210_2.png");
		dessert.marketingUrl = "sweet_week";
		dessert.price = 25.5;
		duels.get("d20310_1").prize = new String[] {"prize1", "A cat toy", "CAT-001", "prize1.png"};
		images.add("prize1.png");
		addComment("p20110_1.png", "u2", "Nice hat");
		addComment("p20110_1.png", "u3", "I want it");
		pictures.get("p20110_1.png").favouredBy.add("u2");
		vote("u2", "d20110_1", "p20110_1.png");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			Request req = read(ex);
			requests.add(req);
			int slash = req.path.indexOf('/');
			String route = slash < 0 ? req.path : req.path.substring(0, slash);
			Object[] reply;
			synchronized (this) {
				Object[] answer = answers.get(route);
				reply = answer != null ? new Object[] {answer[0], answer[1]} : route(route, req);
			}
			int status = (Integer) reply[0];
			byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
			String type = reply.length > 2 ? (String) reply[2] : "text/plain; charset=UTF-8";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private Object[] route(String route, Request req) {
		switch (route) {
		case "initiate": return ok(initiate(req.params));
		case "set_user_data_and_icon": return ok(setUserData(req));
		case "insert_comment": return ok(insertComment(req.params));
		case "get_comments": return ok(getComments(req.params));
		case "set_favorite_to_pic": return ok(setFavourite(req.params));
		case "set_winner_to_duel": return ok(setWinner(req.params));
		case "get_new_duel": return ok(newDuels(req.params));
		case "updates_on_my_pictures": return ok(updates(req.params));
		case "pics_for_hall_of_fame": return ok(hallOfFame(req.params));
		case "user_profile": return ok(userProfile(req.params));
		case "my_follower": return ok(friends(req.params, false));
		case "my_followee": return ok(friends(req.params, true));
		case "find_followee_by_name": return ok(findByName(req.params));
		case "my_followees_for_pic": return ok(followeesForPic(req.params));
		case "add_followee_list": return ok(changeFollowees(req.params, true));
		case "remove_followee_list": return ok(changeFollowees(req.params, false));
		case "add_followees_from_sns": return ok(followeesFromSns(req.params));
		case "pic_list": return ok(picList(req.params));
		case "set_my_sponsor": return ok(setSponsor(req.params));
		case "upload_picture": return ok(upload(req));
		case "check_updates": return ok(checkUpdates());
		case "updates": return updateFile(req.path);
		case "picture": return picture(req.path);
		case "marketing": return marketing(req.path);
		case "pic": return picPage(req.path);
		case "shutdown": // test hook: another test class loader wants this port
			new Thread(this::stop).start();
			return ok("0");
		default: return new Object[] {404, "no such request"};
		}
	}

	private static Object[] ok(String body) {
		return new Object[] {200, body};
	}

	private static Request read(HttpExchange ex) throws IOException {
		Request req = new Request();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getRawPath().substring(1);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query, req.params);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			multipart(body, type, req);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.ISO_8859_1), req.params);
		}
		return req;
	}

	private static void form(String text, Map<String, String> params) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body: text parts go to params, parts with a filename to files. */
	private static void multipart(byte[] body, String type, Request req) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) {
			return;
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// the body starts with "--boundary": pretend a CRLF before it so every delimiter looks alike
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(data, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (headers.contains("filename=")) {
					req.files.put(name.group(1), content);
				} else {
					req.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- routes

	private String initiate(Map<String, String> p) {
		String type = p.get("registration_type");
		User user;
		if ("0".equals(type)) {
			int n = nextId++;
			user = addUser("n" + n + "_" + UUID.randomUUID().toString().substring(0, 8), "guest" + n, "0", null);
		} else if ("1".equals(type) || "2".equals(type) || "3".equals(type) || "4".equals(type)) {
			String network = NETWORKS[Integer.parseInt(type)];
			String token = p.get("access_token");
			String uid = token == null ? null : SnsNetwork.uidOf(network, token);
			if (uid == null) {
				return "1";
			}
			user = null;
			for (User u : users.values()) {
				if (type.equals(u.registrationType) && uid.equals(u.snsUid)) {
					user = u;
				}
			}
			if (user == null) {
				String name = SnsNetwork.nameOf(network, token);
				user = addUser(network + "_" + uid, name != null ? name : network + " " + uid, "0", null);
				user.registrationType = type;
				user.snsUid = uid;
			}
		} else {
			return "1";
		}
		user.token = UUID.randomUUID().toString().replace("-", "");
		return myProfile(user);
	}

	private String setUserData(Request req) {
		Map<String, String> p = req.params;
		User u = userByToken(p.get("token"));
		if (u == null || p.get("username") == null) {
			return "1";
		}
		String wanted = p.get("username");
		for (User other : users.values()) {
			if (other != u && wanted.equals(other.username)) {
				// the name is held: the profile comes back with the old name, which the app reads as refused
				return myProfile(u);
			}
		}
		u.username = wanted;
		if (p.get("gender") != null) {
			u.gender = p.get("gender");
		}
		if (p.get("date_of_birth") != null) {
			u.dateOfBirth = p.get("date_of_birth");
		}
		byte[] icon = req.files.get("pic_bytes");
		if (icon != null) {
			u.picFile = "avatar_" + u.openid + "_" + (nextId++) + ".jpg";
			avatarBytes.put(u.picFile, icon);
		}
		return myProfile(u);
	}

	private String insertComment(Map<String, String> p) {
		User u = userByToken(p.get("token"));
		String pic = p.get("pic_file_name");
		if (u == null || pic == null || !pictures.containsKey(pic) || p.get("comment") == null) {
			return "1";
		}
		addComment(pic, u.openid, p.get("comment"));
		return "0";
	}

	private String getComments(Map<String, String> p) {
		String pic = p.get("pic_file_name");
		if (pic == null || !pictures.containsKey(pic)) {
			return "1";
		}
		User me = userByToken(p.get("token"));
		List<String> list = new ArrayList<String>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.pic.equals(pic)) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("comment", c.text);
				o.put("creation_date", date(c.created));
				o.put("user_profile", raw(profile(users.get(c.openid), me)));
				list.add(json(o));
			}
		}
		return array(page(list, num(p.get("first"))));
	}

	private String setFavourite(Map<String, String> p) {
		User u = userByToken(p.get("token"));
		Picture pic = pictures.get(p.get("pic_file_name"));
		if (u == null || pic == null) {
			return "1";
		}
		// each call turns the user's favourite on this picture on or off
		if (!pic.favouredBy.remove(u.openid)) {
			pic.favouredBy.add(u.openid);
		}
		return "0";
	}

	private String setWinner(Map<String, String> p) {
		User u = userByToken(p.get("token"));
		String winner = p.get("pic_winner_pic_file_name");
		if (u == null || winner == null || p.get("duel_id") == null) {
			return "1";
		}
		return vote(u.openid, p.get("duel_id"), winner) ? "0" : "1";
	}

	private String newDuels(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		int category = num(p.get("pic_category_id"));
		List<String> list = new ArrayList<String>();
		for (Duel d : duels.values()) {
			if (d.category == category && (me == null || !d.votes.containsKey(me.openid))) {
				list.add(duel(d, me));
			}
		}
		list = list.subList(Math.min(num(p.get("initial")), list.size()), list.size());
		int number = num(p.get("number"));
		return array(number > 0 && number < list.size() ? list.subList(0, number) : list);
	}

	private String updates(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		if (me == null) {
			return "1";
		}
		Date since = p.get("date_of_last_updates") == null ? new Date(0) : parse(p.get("date_of_last_updates"));
		int played = 0, won = 0, commented = 0;
		List<String> pics = new ArrayList<String>();
		for (Picture pic : pictures.values()) {
			if (me.openid.equals(pic.owner) && !pic.changed.before(since)) {
				pics.add(pic(pic, me));
			}
		}
		for (Duel d : duels.values()) {
			boolean mine = me.openid.equals(pictures.get(d.pic1).owner) || me.openid.equals(pictures.get(d.pic2).owner);
			if (mine && !pictures.get(d.pic1).changed.before(since)) {
				for (String w : d.votes.values()) {
					played++;
					if (me.openid.equals(pictures.get(w).owner)) {
						won++;
					}
				}
			}
		}
		for (Comment c : comments) {
			if (me.openid.equals(pictures.get(c.pic).owner) && !c.created.before(since)) {
				commented++;
			}
		}
		Map<String, Object> counts = new LinkedHashMap<String, Object>();
		counts.put("duels_number", played);
		counts.put("won_duels_number", won);
		counts.put("comments_number", commented);
		counts.put("updated_level", level(me.levelIndex));
		counts.put("level_index", me.levelIndex);
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("date_of_last_updates", date(new Date()));
		o.put("pic_updates", raw(json(counts)));
		o.put("updated_pics", raw(array(pics)));
		return json(o);
	}

	private String hallOfFame(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		String category = p.get("pic_category_id");
		List<Picture> best = new ArrayList<Picture>();
		for (Picture pic : pictures.values()) {
			if (category == null || pic.category == num(category)) {
				best.add(pic);
			}
		}
		best.sort((a, b) -> winsOf(b) != winsOf(a) ? winsOf(b) - winsOf(a) : playsOf(b) - playsOf(a));
		List<String> list = new ArrayList<String>();
		for (Picture pic : best) {
			list.add(pic(pic, me));
		}
		return array(page(list, num(p.get("first"))));
	}

	private String userProfile(Map<String, String> p) {
		User u = users.get(p.get("openid"));
		return u == null ? "1" : profile(u, userByToken(p.get("token")));
	}

	private String friends(Map<String, String> p, boolean followees) {
		User me = userByToken(p.get("token"));
		if (me == null) {
			return "1";
		}
		List<String> list = new ArrayList<String>();
		for (User u : users.values()) {
			if (follows.contains(followees ? me.openid + " " + u.openid : u.openid + " " + me.openid)) {
				list.add(profile(u, me));
			}
		}
		return array(page(list, num(p.get("first"))));
	}

	private String findByName(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		String name = p.get("name") == null ? "" : p.get("name").toLowerCase(Locale.ROOT);
		List<String> list = new ArrayList<String>();
		for (User u : users.values()) {
			if (u != me && u.username.toLowerCase(Locale.ROOT).contains(name)) {
				list.add(profile(u, me));
			}
		}
		return array(page(list, num(p.get("first"))));
	}

	/** My followees who favoured the picture or picked it in a duel. */
	private String followeesForPic(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		Picture pic = pictures.get(p.get("pic_file"));
		if (me == null || pic == null) {
			return "1";
		}
		Set<String> liked = new HashSet<String>(pic.favouredBy);
		for (Duel d : duels.values()) {
			for (Map.Entry<String, String> v : d.votes.entrySet()) {
				if (v.getValue().equals(pic.name)) {
					liked.add(v.getKey());
				}
			}
		}
		List<String> list = new ArrayList<String>();
		for (User u : users.values()) {
			if (liked.contains(u.openid) && follows.contains(me.openid + " " + u.openid)) {
				list.add(profile(u, me));
			}
		}
		return array(page(list, num(p.get("first"))));
	}

	/** Follows or unfollows the openids in followee_list; replies how many changed. */
	private String changeFollowees(Map<String, String> p, boolean add) {
		User me = userByToken(p.get("token"));
		if (me == null || p.get("followee_list") == null) {
			return "0";
		}
		int changed = 0;
		Matcher m = Pattern.compile("\"openid\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(p.get("followee_list"));
		while (m.find()) {
			String openid = m.group(1).replace("\\/", "/").replace("\\\"", "\"");
			if (users.containsKey(openid) && !openid.equals(me.openid)
					&& (add ? follows.add(me.openid + " " + openid) : follows.remove(me.openid + " " + openid))) {
				changed++;
			}
		}
		return String.valueOf(changed);
	}

	/** Follows the app's users who are the SNS account's friends; replies how many were added. */
	private String followeesFromSns(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		String type = p.get("registration_type");
		int t = num(type);
		if (me == null || t < 1 || t > 4 || p.get("access_token") == null) {
			return "0";
		}
		List<String> friends = SnsNetwork.friendsOf(NETWORKS[t], p.get("access_token"));
		int added = 0;
		for (User u : users.values()) {
			if (type.equals(u.registrationType) && friends.contains(u.snsUid) && u != me
					&& follows.add(me.openid + " " + u.openid)) {
				added++;
			}
		}
		return String.valueOf(added);
	}

	/** Pictures of the category this user has not been sent yet (not their own), PAGE at most. */
	private String picList(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		if (me == null) {
			return "1";
		}
		int category = num(p.get("pic_category"));
		Set<String> seen = sent.computeIfAbsent(me.openid, k -> new HashSet<String>());
		List<String> list = new ArrayList<String>();
		for (Picture pic : pictures.values()) {
			if (pic.category == category && !me.openid.equals(pic.owner) && list.size() < PAGE && seen.add(pic.name)) {
				list.add(pic(pic, me));
			}
		}
		return array(list);
	}

	private String setSponsor(Map<String, String> p) {
		User me = userByToken(p.get("token"));
		String name = p.get("sponsor_id");
		if (me == null || name == null) {
			return "1";
		}
		if (!sponsors.contains(name.trim())) {
			return "2";
		}
		me.sponsor = name.trim();
		return "0";
	}

	private String upload(Request req) {
		User me = userByToken(req.params.get("token"));
		byte[] bytes = req.files.get("pic_bytes");
		if (me == null) {
			return "1";
		}
		if (bytes == null || bytes.length == 0 || req.params.get("pic_category") == null) {
			return "2";
		}
		Picture pic = addPicture("up" + (nextId++) + "_" + me.openid + ".jpg", num(req.params.get("pic_category")), me.openid);
		pic.bytes = bytes;
		pic.comment = req.params.get("pic_comment") == null ? "" : req.params.get("pic_comment");
		return pic(pic, me);
	}

	private String checkUpdates() {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("version_code", updateVersionCode);
		o.put("download_url", url() + "updates/pengpenggou-" + updateVersionCode + ".apk");
		return json(o);
	}

	private Object[] updateFile(String path) {
		if (!path.equals("updates/pengpenggou-" + updateVersionCode + ".apk")) {
			return new Object[] {404, "no such file"};
		}
		return new Object[] {200, updateBytes, "application/vnd.android.package-archive"};
	}

	/** picture/QUALITY/NAME: the uploaded bytes, or a plain PNG for a seeded name; 404 otherwise. */
	private Object[] picture(String path) {
		String[] parts = path.split("/", 3);
		String name = parts.length < 3 ? "" : URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
		int quality = parts.length < 3 ? 1 : Math.max(num(parts[1]), 1);
		Picture pic = pictures.get(name);
		if (pic != null && pic.bytes != null) {
			return new Object[] {200, pic.bytes, "image/jpeg"};
		}
		if (avatarBytes.containsKey(name)) {
			return new Object[] {200, avatarBytes.get(name), "image/jpeg"};
		}
		if (pic == null && !images.contains(name)) {
			return new Object[] {404, "no such picture"};
		}
		String key = quality + "/" + name;
		if (!drawn.containsKey(key)) {
			int size = 80 * quality;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					image.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			drawn.put(key, out.toByteArray());
		}
		return new Object[] {200, drawn.get(key), "image/png"};
	}

	/** marketing/CAMPAIGN[/PICTURE/OPENID]: a small page for a campaign some picture names. */
	private Object[] marketing(String path) {
		String[] parts = path.split("/");
		String campaign = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
		for (Picture pic : pictures.values()) {
			if (campaign.equals(pic.marketingUrl)) {
				String html = "<html><head><title>" + campaign + "</title></head><body><h1>Campaign " + campaign
						+ "</h1><p>" + pic.comment + "</p><p>Price " + pic.price + "</p><img src=\"" + url()
						+ "picture/2/" + pic.name + "\"/></body></html>";
				return new Object[] {200, html, "text/html; charset=UTF-8"};
			}
		}
		return new Object[] {404, "no such campaign"};
	}

	/** pic/NAME/OPENID/: the page a shared link opens. */
	private Object[] picPage(String path) {
		String[] parts = path.split("/");
		Picture pic = parts.length > 1 ? pictures.get(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) : null;
		if (pic == null) {
			return new Object[] {404, "no such picture"};
		}
		String html = "<html><body><p>" + pic.comment + "</p><img src=\"" + url() + "picture/2/" + pic.name
				+ "\"/></body></html>";
		return new Object[] {200, html, "text/html; charset=UTF-8"};
	}

	// ---------------------------------------------------------------- JSON replies

	private String myProfile(User u) {
		Map<String, Object> o = profileFields(u, null);
		o.put("token", u.token);
		o.put("date_of_birth", u.dateOfBirth);
		int played = 0, won = 0, commented = 0;
		for (Duel d : duels.values()) {
			for (String w : d.votes.values()) {
				if (u.openid.equals(pictures.get(d.pic1).owner) || u.openid.equals(pictures.get(d.pic2).owner)) {
					played++;
				}
				if (u.openid.equals(pictures.get(w).owner)) {
					won++;
				}
			}
		}
		for (Comment c : comments) {
			if (u.openid.equals(pictures.get(c.pic).owner)) {
				commented++;
			}
		}
		o.put("duels_number", played);
		o.put("won_duels_number", won);
		o.put("comments_number", commented);
		o.put("level_index", u.levelIndex);
		o.put("has_a_sponsor", u.sponsor == null ? 0 : 1);
		return json(o);
	}

	/** A user as UserProfile reads it; followee/follower/view_corr are as seen by me (may be null). */
	private String profile(User u, User me) {
		return json(profileFields(u, me));
	}

	private Map<String, Object> profileFields(User u, User me) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("openid", u.openid);
		o.put("username", u.username);
		o.put("gender", u.gender);
		o.put("age", age(u.dateOfBirth));
		o.put("level", level(u.levelIndex));
		o.put("city", u.city);
		o.put("pic_file", u.picFile);
		o.put("number_of_played_duels", u.playedDuels);
		int uploaded = 0;
		for (Picture pic : pictures.values()) {
			if (u.openid.equals(pic.owner)) {
				uploaded++;
			}
		}
		o.put("number_of_uploaded_pictures", uploaded);
		if (me != null) {
			o.put("followee", follows.contains(me.openid + " " + u.openid));
			o.put("follower", follows.contains(u.openid + " " + me.openid));
			// share of the duels both played in which they picked the same picture
			int both = 0, same = 0;
			for (Duel d : duels.values()) {
				if (d.votes.containsKey(me.openid) && d.votes.containsKey(u.openid)) {
					both++;
					if (d.votes.get(me.openid).equals(d.votes.get(u.openid))) {
						same++;
					}
				}
			}
			o.put("view_corr", both == 0 ? 0.0 : (double) same / both);
		}
		return o;
	}

	private String pic(Picture pic, User me) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("pic_category_id", pic.category);
		User owner = users.get(pic.owner);
		if (owner != null) {
			o.put("user_profile", raw(profile(owner, me)));
		}
		o.put("creation_date", date(pic.created));
		o.put("pic_file", pic.name);
		o.put("pic_comment", pic.comment);
		o.put("latitude", pic.latitude);
		o.put("longitude", pic.longitude);
		o.put("played_duels", playsOf(pic));
		o.put("won_duels", winsOf(pic));
		int n = 0;
		for (Comment c : comments) {
			if (c.pic.equals(pic.name)) {
				n++;
			}
		}
		o.put("n_comments", n);
		if (pic.marketingUrl != null) {
			o.put("marketing_url", pic.marketingUrl);
			o.put("price", pic.price);
		}
		// how the duels with this picture went among the people I follow
		int snsWon = 0, snsLost = 0;
		if (me != null) {
			for (Duel d : duels.values()) {
				for (Map.Entry<String, String> v : d.votes.entrySet()) {
					if ((d.pic1.equals(pic.name) || d.pic2.equals(pic.name)) && follows.contains(me.openid + " " + v.getKey())) {
						if (v.getValue().equals(pic.name)) {
							snsWon++;
						} else {
							snsLost++;
						}
					}
				}
			}
		}
		o.put("sns_won_duels", snsWon);
		o.put("sns_lost_duels", snsLost);
		return json(o);
	}

	private String duel(Duel d, User me) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("duel_id", d.id);
		o.put("pic_category_id", d.category);
		Picture p1 = pictures.get(d.pic1), p2 = pictures.get(d.pic2);
		o.put("pic1", raw(pic(p1, me)));
		o.put("pic2", raw(pic(p2, me)));
		if (p1.marketingUrl != null) {
			o.put("pic1_campaign", p1.marketingUrl);
		}
		if (p2.marketingUrl != null) {
			o.put("pic2_campaign", p2.marketingUrl);
		}
		if (d.prize != null) {
			Map<String, Object> prize = new LinkedHashMap<String, Object>();
			prize.put("duel_prize_id", d.prize[0]);
			prize.put("description", d.prize[1]);
			prize.put("identification_number", d.prize[2]);
			prize.put("pic_file", d.prize[3]);
			o.put("duel_prize", raw(json(prize)));
		}
		o.put("creation_date", date(d.created));
		o.put("question", URLEncoder.encode(d.question, StandardCharsets.UTF_8));
		return json(o);
	}

	private int playsOf(Picture pic) {
		int n = 0;
		for (Duel d : duels.values()) {
			if (d.pic1.equals(pic.name) || d.pic2.equals(pic.name)) {
				n += d.votes.size();
			}
		}
		return n;
	}

	private int winsOf(Picture pic) {
		int n = 0;
		for (Duel d : duels.values()) {
			n += Collections.frequency(d.votes.values(), pic.name);
		}
		return n;
	}

	private static int level(int levelIndex) {
		int level = 1;
		for (int bound : LEVELS) {
			if (levelIndex >= bound) {
				level++;
			}
		}
		return level;
	}

	private static int age(String dateOfBirth) {
		try {
			int year = Integer.parseInt(dateOfBirth.split("-")[0]);
			return Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(new Date())) - year;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static List<String> page(List<String> list, int first) {
		int from = Math.min(Math.max(first, 0), list.size());
		return list.subList(from, Math.min(from + PAGE, list.size()));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** A date as the app reads the server's dates: "yyyy-MM-dd HH:mm:ss" in UTC. */
	public static String date(Date d) {
		return format().format(d);
	}

	private static Date parse(String s) {
		try {
			return format().parse(s);
		} catch (java.text.ParseException e) {
			return new Date(0);
		}
	}

	/** Already-written JSON placed as it is inside another object. */
	private static final class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	private static Raw raw(String json) {
		return new Raw(json);
	}

	private static String array(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	private static String json(Map<String, Object> o) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : o.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(quote(e.getKey())).append(':');
			Object v = e.getValue();
			if (v instanceof Raw) {
				sb.append(((Raw) v).json);
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				sb.append(v == null ? "null" : quote(v.toString()));
			}
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
