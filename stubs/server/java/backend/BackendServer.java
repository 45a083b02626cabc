/*
 * Stand-in for the app's backend server, the web application under /LemontreeUploadImage that
 * GetServerUrl points at: the UserAction JSON actions that TaskService posts (users, moments,
 * comments, praises, collects, contact sync), the UploadServlet that moment photos are posted to,
 * and its static files (update info, daily topic, default BQB images, uploads). Data is kept in
 * memory only.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs the backend on the JDK HttpServer. Every request goes through handle, which picks one of
 * three paths: form-encoded POSTs to UserAction go to action, multipart POSTs go to upload, and
 * GETs go to file. All user, moment and collect state lives in the fields below and is lost when
 * the process stops.
 */
public class BackendServer {

	static final String BASE = "/LemontreeUploadImage";
	static final String ACTION = "/client/UserAction!";
	/**
	 * Page size used by the list actions; load-more actions ask for num + PAGE rows.
	 */
	static final int PAGE = 5;
	/**
	 * Longest side, in pixels, of the thumbnails that store writes.
	 */
	static final int THUMB = 200;
	static final String JSON = "application/json; charset=utf-8";
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Takes the multipart boundary from Content-Type, with or without quotes, so both boundary=abc
	 * and boundary="abc" give abc.
	 */
	static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	// the first word of each action's status answer; list actions fail with their lowercased name
	static final Map<String, String> STATUS = Map.of("register", "register",
			"setTelephone", "settelephone", "writeMoment", "writemoment",
			"writeMomentWithPics", "writemoment", "writeComment", "writemomentcomment",
			"likeMoment", "priase", "cancelLikeMoment", "priase delete",
			"collectMoment", "collect", "cancelCollectMoment", "collect delete");

	static class User { int id; String name, nick, address, phone; }
	static class Comment { int id, userId, toUserId; String txt; }
	static class Collect { int id, userId, momentId; String time; }
	static class Moment {
		int id, userId;
		String time, txt;
		JsonArray pics = new JsonArray();
		Set<Integer> praises = new LinkedHashSet<>();
		List<Comment> comments = new ArrayList<>();
	}
	/**
	 * Thrown by the input helpers when an id is missing, not a number or unknown, or when the
	 * picture JSON is bad; action turns it into a "... fail" status.
	 */
	static class Fail extends Exception {}

	private final Path staticRoot, uploadRoot;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	/**
	 * Moments are never removed and each new id is size + 1, so moment(...) can look one up by
	 * index without searching.
	 */
	private final List<Moment> moments = new ArrayList<>();   // moment id n at index n-1
	private final List<Collect> collects = new ArrayList<>(); // oldest collect first
	/**
	 * Counters for new ids; each starts at 0, so the first id handed out is 1, and picIds is
	 * shared by all moments.
	 */
	private int commentIds, collectIds, picIds;
	private HttpServer server;

	public BackendServer(Path staticRoot, Path uploadRoot) {
		this.staticRoot = staticRoot.toAbsolutePath().normalize();
		this.uploadRoot = uploadRoot.toAbsolutePath().normalize();
	}

	/**
	 * Binds to the loopback address only. Passing port 0 picks a free port, which is why the bound
	 * port is read back and returned.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(BASE + "/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		// Defaults: port 8080, the stubs/server/www folder for static files, and a fresh temporary
		// folder for uploads.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path www = Paths.get(args.length > 1 ? args[1] : "stubs/server/www");
		Path upload = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("backend-upload");
		BackendServer s = new BackendServer(www, upload);
		s.start(port);
		System.out.println(s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The context is registered as BASE + "/", so every path that reaches here starts with
			// BASE and can be cut off without a check.
			String path = ex.getRequestURI().getPath().substring(BASE.length());
			boolean post = ex.getRequestMethod().equals("POST");
			if (post && path.startsWith(ACTION) && path.endsWith(".action")) {
				String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
				// Drops the action prefix and the 7 characters of ".action", so
				// /client/UserAction!register.action becomes "register".
				String answer = action(path.substring(ACTION.length(), path.length() - 7), form(body));
				if (answer == null) {
					send(ex, 404, "text/plain", "no such action".getBytes(UTF_8));
				} else {
					send(ex, 200, JSON, answer.getBytes(UTF_8));
				}
			} else if (post && path.equals("/servlet/UploadServlet")) {
				upload(ex);
			} else if (ex.getRequestMethod().equals("GET")) {
				file(ex, path);
			} else {
				send(ex, 405, "text/plain", "method not allowed".getBytes(UTF_8));
			}
		} finally {
			// The exchange is closed on every path, including when an I/O error propagates.
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/**
	 * Parses an x-www-form-urlencoded body, decoding '+' and %xx as UTF-8. Pairs with no '=' or an
	 * empty key are skipped, and a repeated key keeps its last value.
	 */
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	// ---- actions ----

	private synchronized String action(String name, Map<String, String> f) {
		try {
			switch (name) {
			case "register": {
				int id = num(f, "user_id");
				// computeIfAbsent keeps an existing User object, so registering again updates the
				// name fields but keeps the phone set earlier. Missing fields become "".
				User u = users.computeIfAbsent(id, k -> new User());
				u.id = id;
				u.name = str(f, "user_name");
				u.nick = str(f, "user_nick_name");
				u.address = str(f, "user_address");
				return status("register success");
			}
			case "setTelephone":
				user(f, "user_id").phone = str(f, "user_telephone");
				return status("settelephone success");
			case "writeMoment":
			case "writeMomentWithPics": {
				User u = user(f, "user_id");
				// A plain writeMoment never reads m_pics_str.
				List<String> pics = name.equals("writeMoment") ? List.of() : picNames(str(f, "m_pics_str"));
				Moment m = new Moment();
				m.id = moments.size() + 1;
				m.userId = u.id;
				m.time = now();
				m.txt = str(f, "m_txt");
				for (String p : pics) {
					JsonObject pic = new JsonObject();
					pic.addProperty("pic_id", ++picIds);
					pic.addProperty("pic_name", p);
					m.pics.add(pic);
				}
				moments.add(m);
				return status("writemoment success");
			}
			case "writeComment": {
				User u = user(f, "user_id");
				Moment m = moment(f, "m_id1");
				// a comment on the moment itself answers its author
				boolean toAuthor = str(f, "to_user_id").isEmpty();
				Comment c = new Comment();
				// A non-empty to_user_id has to be a registered user, otherwise the comment fails.
				c.toUserId = toAuthor ? m.userId : user(f, "to_user_id").id;
				c.id = ++commentIds;
				c.userId = u.id;
				c.txt = str(f, "m_txt");
				m.comments.add(c);
				return status("writemomentcomment success");
			}
			case "likeMoment":
				// praises is a set, so liking twice has no effect, and likers stay in the order of
				// their first like.
				moment(f, "m_id1").praises.add(user(f, "user_id").id);
				return status("priase success");
			case "cancelLikeMoment":
				moment(f, "m_id1").praises.remove(user(f, "user_id").id);
				return status("priase delete success");
			case "collectMoment": {
				User u = user(f, "user_id");
				Moment m = moment(f, "m_id1");
				// Collecting the same moment twice keeps the first collect and its time, yet still
				// answers success.
				if (collectOf(u.id, m.id) == null) {
					Collect c = new Collect();
					c.id = ++collectIds;
					c.userId = u.id;
					c.momentId = m.id;
					c.time = now();
					collects.add(c);
				}
				return status("collect success");
			}
			case "cancelCollectMoment": {
				User u = user(f, "user_id");
				Moment m = moment(f, "m_id1");
				// Answers success even when the user had no collect for the moment.
				collects.removeIf(c -> c.userId == u.id && c.momentId == m.id);
				return status("collect delete success");
			}
			case "getCircleInitalDetailMoment":
				// From the newest moment down, at most PAGE of them.
				return moments(user(f, "user_id"), null, Integer.MAX_VALUE, 0, PAGE);
			case "getCirclePullRefreshDetailMoment":
				// Every moment with an id at or above m_id2, the given one included, with no count
				// limit.
				return moments(user(f, "user_id"), null, Integer.MAX_VALUE, moment(f, "m_id2").id, Integer.MAX_VALUE);
			case "getCirclePullLoadMoreDetialMoment":
				// Starts at m_id1 itself, so with m_id1 = 12 and num = 5 it returns up to 10
				// moments with ids 12 and below.
				return moments(user(f, "user_id"), null, moment(f, "m_id1").id, 0, num(f, "num") + PAGE);
			case "getCircleInitalMomentById": {
				User u = user(f, "user_id");
				return moments(u, u, Integer.MAX_VALUE, 0, PAGE);
			}
			case "getCirclePullLoadMoreMomentById": {
				User u = user(f, "user_id");
				return moments(u, u, moment(f, "m_id1").id, 0, num(f, "num") + PAGE);
			}
			case "initalCollectMoment":
				return collected(user(f, "user_id"), Integer.MAX_VALUE, PAGE);
			case "pullToLoadMoreCollect":
				return collected(user(f, "user_id"), num(f, "collect_id"), num(f, "num") + PAGE);
			case "syncPhone":
				// Only checks that the asker is registered; the answer does not depend on who
				// asks.
				user(f, "user_id");
				return syncPhone(str(f, "user_telephone").split(","));
			default:
				return null;
			}
		} catch (Fail e) {
			return status(STATUS.getOrDefault(name, name.toLowerCase()) + " fail");
		}
	}

	private static String str(Map<String, String> f, String key) {
		return f.getOrDefault(key, "");
	}

	/**
	 * Trims before parsing. An empty or non-numeric value, and any value past the int range,
	 * raises Fail.
	 */
	private static int num(Map<String, String> f, String key) throws Fail {
		try {
			return Integer.parseInt(str(f, key).trim());
		} catch (NumberFormatException e) {
			throw new Fail();
		}
	}

	private User user(Map<String, String> f, String key) throws Fail {
		User u = users.get(num(f, key));
		if (u == null) {
			throw new Fail();
		}
		return u;
	}

	private Moment moment(Map<String, String> f, String key) throws Fail {
		int id = num(f, key);
		// Moment ids run from 1 to moments.size(), which matches the index invariant of the
		// moments list.
		if (id < 1 || id > moments.size()) {
			throw new Fail();
		}
		return moments.get(id - 1);
	}

	private Collect collectOf(int userId, int momentId) {
		for (Collect c : collects) {
			if (c.userId == userId && c.momentId == momentId) {
				return c;
			}
		}
		return null;
	}

	// the p_name of each Photo in the JSON list
	private static List<String> picNames(String json) throws Fail {
		try {
			List<String> names = new ArrayList<>();
			// Any parse or shape error (not an array, element not an object, p_name absent) comes
			// up as a RuntimeException and becomes Fail.
			for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
				names.add(e.getAsJsonObject().get("p_name").getAsString());
			}
			return names;
		} catch (RuntimeException e) {
			throw new Fail();
		}
	}

	private static String now() {
		// A new formatter on each call, using the server's local time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return GSON.toJson(o);
	}

	private static String list(JsonArray rows) {
		// An empty result is answered as {} instead of [].
		return rows.size() == 0 ? "{}" : GSON.toJson(rows);
	}

	// moments with bottom <= m_id <= top, of author alone when given, newest first, at most count
	private String moments(User asker, User author, int top, int bottom, int count) {
		JsonArray rows = new JsonArray();
		// Walks from the end of the list because ids rise with position, which gives newest first
		// and lets the loop stop once count rows are taken.
		for (int i = moments.size() - 1; i >= 0 && rows.size() < count; i--) {
			Moment m = moments.get(i);
			if (m.id <= top && m.id >= bottom && (author == null || m.userId == author.id)) {
				rows.add(momentJson(m, asker));
			}
		}
		return list(rows);
	}

	// the user's collects with collect_id <= top, newest collect first, at most count
	private String collected(User u, int top, int count) {
		JsonArray rows = new JsonArray();
		// Collects are appended in id order, so walking backwards gives newest first; collect_id
		// is the cursor for the next page.
		for (int i = collects.size() - 1; i >= 0 && rows.size() < count; i--) {
			Collect c = collects.get(i);
			if (c.userId == u.id && c.id <= top) {
				// Collect ids and moment ids are different counters; the moment is found by its
				// index, and isCollect is always 1 for these rows.
				JsonObject o = momentJson(moments.get(c.momentId - 1), u);
				o.addProperty("collect_id", c.id);
				o.addProperty("collect_time", c.time);
				rows.add(o);
			}
		}
		return list(rows);
	}

	private String syncPhone(String[] numbers) {
		JsonArray rows = new JsonArray();
		// Keeps the order of the numbers given. Each non-blank number gives the first registered
		// user with that exact phone, and a number listed twice gives two rows.
		for (String n : numbers) {
			for (User u : users.values()) {
				if (!n.trim().isEmpty() && n.trim().equals(u.phone)) {
					JsonObject o = userJson(u);
					o.addProperty("user_telephone", u.phone);
					rows.add(o);
					break;
				}
			}
		}
		return list(rows);
	}

	private static JsonObject userJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.id);
		o.addProperty("user_name", u.name);
		o.addProperty("user_nick_name", u.nick);
		return o;
	}

	/**
	 * Builds the JSON row for a moment: its author, pictures, likers and comments. Each comment
	 * carries the ids and names of its writer and of the user it answers. isCollect is 1 only when
	 * the asking user has collected this moment.
	 */
	private JsonObject momentJson(Moment m, User asker) {
		JsonObject o = new JsonObject();
		o.addProperty("m_id", m.id);
		o.addProperty("m_create_time", m.time);
		o.addProperty("m_txt", m.txt);
		o.add("user", userJson(users.get(m.userId)));
		o.add("pics", m.pics);
		JsonArray praises = new JsonArray();
		for (int id : m.praises) {
			praises.add(userJson(users.get(id)));
		}
		o.add("praises", praises);
		JsonArray comments = new JsonArray();
		for (Comment c : m.comments) {
			User from = users.get(c.userId);
			User to = users.get(c.toUserId);
			JsonObject co = new JsonObject();
			co.addProperty("comment_id", c.id);
			co.addProperty("comment_txt", c.txt);
			co.addProperty("user_id", from.id);
			co.addProperty("user_name", from.name);
			co.addProperty("user_nick_name", from.nick);
			co.addProperty("user_to_id", to.id);
			co.addProperty("user_to_nick_name", to.nick);
			comments.add(co);
		}
		o.add("comments", comments);
		o.addProperty("isCollect", collectOf(asker.id, m.id) == null ? 0 : 1);
		return o;
	}

	// ---- upload ----

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = BOUNDARY.matcher(type == null ? "" : type);
		int stored = 0;
		if (b.find()) {
			byte[] body = ex.getRequestBody().readAllBytes();
			// Puts CRLF in front of the body so the first boundary, which has no CRLF before it,
			// matches the same "\r\n--boundary" delimiter as the rest.
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			byte[] delim = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
			byte[] gap = "\r\n\r\n".getBytes(ISO_8859_1);
			int pos = indexOf(data, delim, 0);
			while (pos >= 0) {
				// For each part, the headers run from just after the delimiter to the blank line,
				// and the content runs from after that blank line up to the next delimiter.
				// Because the delimiter starts with CRLF, the line break before it is left out of
				// the content.
				int start = pos + delim.length;
				int headEnd = indexOf(data, gap, start);
				int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
				// The closing "--boundary--" has no delimiter after it, so the loop ends there; a
				// part cut off before its next delimiter is dropped.
				if (next < 0) {
					break;
				}
				Matcher name = FILENAME.matcher(new String(data, start, headEnd - start, UTF_8));
				// Parts with no filename, or an empty one (plain form fields, or an empty file
				// input), are skipped.
				if (name.find() && !name.group(1).isEmpty()) {
					store(name.group(1), Arrays.copyOfRange(data, headEnd + 4, next));
					stored++;
				}
				pos = next;
			}
		}
		// Answers 400 "upload fail" when no file was stored, including when the Content-Type has
		// no boundary.
		send(ex, stored == 0 ? 400 : 200, JSON, status(stored == 0 ? "upload fail" : "upload success").getBytes(UTF_8));
	}

	/**
	 * A plain byte search that returns the first match at or after from, or -1; the loop bound
	 * keeps i + j inside data.
	 */
	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// the file under upload/ by its own name, and a copy at most THUMB px on its longer side
	private void store(String fileName, byte[] content) throws IOException {
		// Turns backslashes into slashes and keeps only the last path segment, so "C:\pics\a.jpg"
		// is stored as a.jpg. A later upload with the same name overwrites the earlier one.
		String name = fileName.replace('\\', '/').substring(fileName.replace('\\', '/').lastIndexOf('/') + 1);
		Path dir = uploadRoot.resolve("upload");
		Files.createDirectories(dir.resolve("thumbnail"));
		Path file = dir.resolve(name);
		Files.write(file, content);
		Path thumb = dir.resolve("thumbnail").resolve(name);
		BufferedImage img = null;
		try {
			img = ImageIO.read(file.toFile());
		} catch (IOException e) {
			// not an image ImageIO can read: plain copy below
		}
		if (img != null) {
			// Only shrinks, never enlarges: 800x600 gives scale 0.25 and a 200x150 thumbnail,
			// while a 120x80 image keeps scale 1.
			double scale = Math.min(1.0, (double) THUMB / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h,
					img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			// The format comes from the file extension; a name with no dot uses the whole name.
			// When ImageIO has no writer for that format, write returns false and the file is
			// copied as it is.
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			if (ImageIO.write(small, ext, thumb.toFile())) {
				return;
			}
		}
		// Reached when ImageIO cannot decode the file (read gives null or throws) or cannot write
		// the format, so every stored upload still gets a thumbnail file.
		Files.copy(file, thumb, StandardCopyOption.REPLACE_EXISTING);
	}

	// ---- static files ----

	private void file(HttpExchange ex, String path) throws IOException {
		// Paths under /upload/ are served from uploadRoot, where store writes upload/ and
		// upload/thumbnail/. Every other path is served from staticRoot.
		Path root = path.startsWith("/upload/") ? uploadRoot : staticRoot;
		Path file = root.resolve(path.substring(1)).normalize();
		// After normalizing, a path whose ".." segments lead outside the chosen root, or that is
		// not a regular file, is answered with 404.
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		// .txt files are always sent as UTF-8 text. For other files, a type that probeContentType
		// cannot find falls back to application/octet-stream.
		String type = path.endsWith(".txt") ? "text/plain; charset=utf-8" : Files.probeContentType(file);
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
	}
}
