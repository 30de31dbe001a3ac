// Stand-in for the news server the app talks to, which can't be had here: one program on the JDK's
// own HTTP server. It starts from the seed data in stubs/server/data (read from the working
// directory, the repository root), keeps what it is sent (users, comments, sign-ups) in memory,
// and computes every answer from that state and the request. URLs in its answers point back at
// itself (the request's Host header).
//
// Run: java stubs/server/java/newsserver/NewsServer.java PORT     In-process: NewsServer.start(port), stop().
// The app finds it through -Dnews.host=http://127.0.0.1:PORT (com.talrenex.app.bean.URLs).
//
// GET  /today                    {"year","month","day","week"}, strings, today's date
// GET  /weather                  {"weatherinfo":{"city","week","date_y":"2026年12月16日","temp1".."temp6","img1".."img12","img_title1".."img_title12"}}
// GET  /paper/dates              {"data":["yyyy-MM-dd"]}, newest first
// GET  /paper?date=D             {"ret":0,"data":{"readpaperlist":[{"id":int,"Alias","versionname","classimg","data":[{"id":int,"title","url","time"}]}],
//                                "readpapertopic":{"id":int,"title","img","url"}}}; {"ret":1} for another date
// GET  /paper/zip/yyyyMMdd.zip   the page images 01.png, 02.png ... one per section, in section order
// GET  /paper/page/yyyyMMdd/NN.png   one page image
// GET  /article/NID              the article's HTML: id="title", <ltitle name="sj">, <ltitle name="ly">, <div class="mobiletext">
// GET  /activity/HID             the activity's HTML page (with its sign-up count)
// GET  /img/NAME.png             a small picture computed from NAME
// POST /comment/post             nid, username, rcontent -> "1" stored, "0" unknown nid or empty text
// POST /user/login               username, pwd -> {"state":"1","username","nick","mail"}, {"state":"2"} when wrong
// POST /user/register            username, truename, email, pwd -> {"state":"1"}, "2" username taken, "3" email taken
// POST /activity/signup          aid, name, phone, sex, age, qq -> "0" stored, "1" unknown aid or no phone, "2" phone already signed up
// GET  /version                  {"serverVersion":int,"downloadUrl":".../download/app.apk"}
// GET  /download/app.apk         the package (a small zip)
//
// Lists (chosen with AppContext), each ?page=P (from 1) &pageSize=N (default 20):
// GET  /news/list                          rolling news
// GET  /part/list?classid=2                columns
// GET  /part/news?classid=PID              a column's news
// GET  /activity/list?classid=74           activities
// GET  /comment/list?nid=X                 an article's comments, newest first
// answer {"data":{"totalnum":int,"page":int,"list":[...]}} with items
//   news    {"nid","title","summary","time","url","imgurl" ("" for none),"state":int (1 plain, 2 row with image, 3 recommend)}
//   column  {"pid","name"}
//   activity {"hid","title","time":"yyyy-MM-dd HH:mm","url","imgurl"}
//   comment {"pid","username","content","time"}
// A classid with no list answers an empty page.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds all state once in the constructor from the seed JSON and keeps it in memory for the life
 * of the server. Article ids come from fixed bases: 1001 for rolling news, 1101 for column news,
 * 3000 for the paper topic and 3001 for paper pages. Every article, whatever list it sits in, goes
 * through add() into one map, and /article/NID and comment posting look it up there. handle()
 * routes each request by exact path in a switch, and paths that carry an id or file name fall
 * through to files(). Every answer leaves through send(), which also serves byte ranges; Json
 * parses the seed and writes the answers, and png() draws the pictures.
 */
public class NewsServer {
	/**
	 * The path is relative, so the constructor throws an IOException when seed.json, article.html
	 * or activity.html is not found under it.
	 */
	private static final Path DATA = Path.of("stubs/server/data");
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/**
	 * Indexed by DayOfWeek.getValue() - 1, so Monday (1) maps to index 0 and Sunday (7) to index
	 * 6.
	 */
	private static final String[] WEEK = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	/**
	 * nid is both the key in articles and a number parsed back with Integer.parseInt for /paper,
	 * so it must stay numeric; img decides whether news() gives an imgurl.
	 */
	record Article(String nid, String title, String summary, String time, String source, boolean img, int state) {}
	record Column(String pid, String name, List<Article> items) {}
	/**
	 * id is the 1-based position in sections and names the section's page image, e.g. id 2 gives
	 * 02.png.
	 */
	record Section(int id, String alias, String name, List<Article> items) {}
	record Activity(String hid, String title, String time, String place, String text) {}
	record Comment(String pid, String username, String content, String time) {}
	record User(String username, String truename, String email, String pwd) {}

	private final HttpServer http;
	private final Map<String, Object> seed;
	private final String articleHtml, activityHtml;
	private final List<Article> rolling = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private final List<Activity> activities = new ArrayList<>();
	private final List<Section> sections = new ArrayList<>();
	private final Article topic;
	private final String paperDate;
	/**
	 * Holds articles from all lists, keyed by nid; a repeated nid replaces the earlier entry here
	 * but not in its list.
	 */
	private final Map<String, Article> articles = new HashMap<>();
	/**
	 * Each list is newest first, because comment() inserts at index 0; a nid that has never had a
	 * comment has no entry.
	 */
	private final Map<String, List<Comment>> comments = new HashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	/**
	 * Holds one list per seeded activity hid; its key set is also the test files() uses to decide
	 * that /activity/HID exists.
	 */
	private final Map<String, List<Map<String, String>>> signups = new HashMap<>();
	/**
	 * Shared by seeded and posted comments, so comment pids are unique across all articles and
	 * start at 1.
	 */
	private int nextComment = 1;

	/** Starts the server on the port (0 picks a free one; see port()). */
	public static NewsServer start(int port) throws IOException {
		return new NewsServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		// Without an argument the server listens on port 18765.
		NewsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
		System.out.println("news server on http://127.0.0.1:" + s.port());
	}

	@SuppressWarnings("unchecked")
	private NewsServer(int port) throws IOException {
		// The unchecked casts below assume the seed's shape, so a mismatch fails with
		// ClassCastException at startup rather than on a request.
		seed = (Map<String, Object>) new Json(Files.readString(DATA.resolve("seed.json"))).value();
		articleHtml = Files.readString(DATA.resolve("article.html"));
		activityHtml = Files.readString(DATA.resolve("activity.html"));
		String source = (String) seed.get("source");
		// Seconds and nanos are cleared so each seeded time is a whole minute; all seeded times
		// count backwards from this moment.
		LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);

		List<String> titles = (List<String>) seed.get("gundong");
		for (int i = 0; i < titles.size(); i++) {
			String t = titles.get(i);
			// Titles 0, 4, 8 and so on get the 【快讯】 prefix, and every summary ends with the first
			// body paragraph.
			String summary = (i % 4 == 0 ? "【快讯】" : "") + t + "。" + ((List<String>) seed.get("body")).get(0);
			// Item i is 20·i minutes old (item 3 is 60 minutes old); items 0, 3, 6 and so on carry
			// a picture, and every rolling row has state 1.
			rolling.add(add(new Article(String.valueOf(1001 + i), t, summary, now.minusMinutes(20L * i).format(MINUTE), source, i % 3 == 0, 1)));
		}
		// n keeps counting across columns, so column article ids from 1101 never repeat between
		// columns.
		int n = 0;
		for (Object o : (List<Object>) seed.get("parts")) {
			List<Object> p = (List<Object>) o;
			// Each parts entry is a list of pid, name and the column's titles.
			Column c = new Column((String) p.get(0), (String) p.get(1), new ArrayList<>());
			List<String> ts = (List<String>) p.get(2);
			for (int i = 0; i < ts.size(); i++) {
				// the first row of a column is a recommend row, every fourth one shows its picture
				int state = i == 0 ? 3 : i % 4 == 2 ? 2 : 1;
				// With state as computed above, i=0 gives 3, i=2 and i=6 give 2, and any other i
				// gives 1. img is state > 1, so the recommend row gets an imgurl as well. Item i
				// is i+1 hours old, and its source adds the column name.
				c.items.add(add(new Article(String.valueOf(1101 + n++), ts.get(i), ts.get(i) + "。" + ((List<String>) seed.get("body")).get(1),
						now.minusHours(i + 1).format(MINUTE), source + "·" + c.name, state > 1, state)));
			}
			columns.add(c);
		}
		// Each huodong entry is hid, title, time, place and text. The empty sign-up list put in
		// for it is what makes the hid known to signup() and to /activity/HID.
		for (Object o : (List<Object>) seed.get("huodong")) {
			List<String> a = (List<String>) o;
			activities.add(new Activity(a.get(0), a.get(1), a.get(2), a.get(3), a.get(4)));
			signups.put(a.get(0), new ArrayList<>());
		}
		Map<String, Object> paper = (Map<String, Object>) seed.get("paper");
		// This is the only issue served: /paper answers ret 1 for any other date, and the zip and
		// page paths need its yyyyMMdd form.
		paperDate = (String) paper.get("date");
		String paperTime = paperDate + " 06:00";
		// The topic is registered in articles so /article/3000 works, but it belongs to no
		// section.
		topic = add(new Article("3000", (String) paper.get("topic"), "", paperTime, source + " 头版", true, 1));
		n = 0;
		for (Object o : (List<Object>) paper.get("sections")) {
			List<Object> s = (List<Object>) o;
			Section sec = new Section(sections.size() + 1, (String) s.get(0), (String) s.get(1), new ArrayList<>());
			// Each section entry is alias, name and titles; all of a section's articles share the
			// 06:00 time and a source naming the section's alias.
			for (Object t : (List<Object>) s.get(2))
				sec.items.add(add(new Article(String.valueOf(3001 + n++), (String) t, "", paperTime, source + " " + sec.alias + "版", false, 1)));
			sections.add(sec);
		}
		for (Object o : (List<Object>) seed.get("users")) {
			List<String> u = (List<String>) o;
			// A username that appears twice in the seed keeps only its last entry.
			users.put(u.get(0), new User(u.get(0), u.get(1), u.get(2), u.get(3)));
		}
		List<String> texts = (List<String>) seed.get("commentTexts");
		for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("comments")).entrySet()) {
			int count = ((Number) e.getValue()).intValue();
			// For a count of 3, i runs 2, 1, 0. 网友03 is added first, 31 minutes old, then 网友02 at
			// 18 and 网友01 at 5. Because each one is inserted at the front, the list ends newest
			// first with 网友01 on top, and 网友03 holds the smallest pid. The texts repeat once the
			// count exceeds their number.
			for (int i = count - 1; i >= 0; i--)
				comment(e.getKey(), String.format("网友%02d", i + 1), texts.get(i % texts.size()), now.minusMinutes(13L * i + 5));
		}

		// The server starts only after all state is built, so no request can see a partly loaded
		// seed.
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private Article add(Article a) {
		articles.put(a.nid, a);
		return a;
	}

	private void comment(String nid, String username, String content, LocalDateTime time) {
		// Insertion at index 0 keeps each list newest first, which /comment/list relies on.
		comments.computeIfAbsent(nid, k -> new ArrayList<>()).add(0, new Comment(String.valueOf(nextComment++), username, content, time.format(MINUTE)));
	}

	// ---- requests (the default executor answers them one at a time, so state needs no locks)

	private void handle(HttpExchange ex) throws IOException {
		try {
			// getPath() is already decoded and the switch compares it exactly, so a trailing slash
			// goes to files() and gets a 404.
			String path = ex.getRequestURI().getPath();
			// The parameters are read before routing, which consumes the request body for every
			// path, including GETs.
			Map<String, String> q = params(ex);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			switch (path) {
			case "/today" -> {
				LocalDate d = LocalDate.now();
				// The values are strings without padding, so March gives "3".
				json(ex, Map.of("year", "" + d.getYear(), "month", "" + d.getMonthValue(), "day", "" + d.getDayOfMonth(),
						"week", WEEK[d.getDayOfWeek().getValue() - 1]));
			}
			case "/weather" -> weather(ex);
			case "/paper/dates" -> json(ex, Map.of("data", List.of(paperDate)));
			case "/paper" -> paper(ex, base, q.get("date"));
			case "/news/list" -> page(ex, q, rolling.stream().map(a -> news(a, base)).toList());
			// Only classid 2 lists the columns; any other or missing classid gives an empty page,
			// not an error.
			case "/part/list" -> page(ex, q, !"2".equals(q.get("classid")) ? List.of()
					: columns.stream().map(c -> (Object) Map.of("pid", c.pid, "name", c.name)).toList());
			// A pid that matches no column gives an empty page.
			case "/part/news" -> page(ex, q, columns.stream().filter(c -> c.pid.equals(q.get("classid")))
					.flatMap(c -> c.items.stream()).map(a -> news(a, base)).toList());
			case "/activity/list" -> page(ex, q, !"74".equals(q.get("classid")) ? List.of()
					: activities.stream().map(a -> (Object) Map.of("hid", a.hid, "title", a.title, "time", a.time,
							"url", base + "/activity/" + a.hid, "imgurl", base + "/img/h" + a.hid + ".png")).toList());
			// The stored list is already newest first; an unknown or missing nid gives an empty
			// page.
			case "/comment/list" -> page(ex, q, comments.getOrDefault(q.get("nid"), List.of()).stream()
					.map(c -> (Object) Map.of("pid", c.pid, "username", c.username, "content", c.content, "time", c.time)).toList());
			case "/comment/post" -> text(ex, postComment(q));
			case "/user/login" -> json(ex, login(q));
			case "/user/register" -> json(ex, Map.of("state", register(q)));
			case "/activity/signup" -> text(ex, signup(q));
			case "/version" -> json(ex, Map.of("serverVersion", seed.get("version"), "downloadUrl", base + "/download/app.apk"));
			case "/download/app.apk" -> send(ex, 200, "application/vnd.android.package-archive", apk());
			default -> files(ex, path, base);
			}
		} catch (RuntimeException e) {
			// Runtime failures, such as a bad cast or a non-numeric Range header, become a 500
			// whose body is the exception text; an IOException passes on to the HTTP server.
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Paths with an id or file name in them; 404 for anything unknown. */
	private void files(HttpExchange ex, String path, String base) throws IOException {
		// Splitting a path that starts with a slash gives an empty first element, so /article/1001
		// has length 3 with p[1] = article.
		String[] p = path.split("/");
		// Turns yyyy-MM-dd into the yyyyMMdd form used by the zip and page paths.
		String day = paperDate.replace("-", "");
		if (p.length == 3 && p[1].equals("article") && articles.containsKey(p[2])) {
			Article a = articles.get(p[2]);
			// The page is rebuilt on each request from the escaped title, the first seed
			// paragraph, a picture URL for the article and the second paragraph.
			String body = "<p>\u3000\u3000" + esc(a.title) + "。" + ((List<?>) seed.get("body")).get(0) + "</p>\n<p><img src=\"" + base
					+ "/img/a" + a.nid + ".png\"></p>\n<p>\u3000\u3000" + ((List<?>) seed.get("body")).get(1) + "</p>";
			// replace() fills every occurrence of each ${...} placeholder in the template.
			html(ex, articleHtml.replace("${title}", esc(a.title)).replace("${time}", a.time).replace("${source}", esc(a.source))
					.replace("${body}", body));
		} else if (p.length == 3 && p[1].equals("activity") && signups.containsKey(p[2])) {
			// get() finds a match here because signups and activities are filled together from the
			// same seed entries.
			Activity a = activities.stream().filter(x -> x.hid.equals(p[2])).findFirst().get();
			html(ex, activityHtml.replace("${title}", esc(a.title)).replace("${time}", a.time).replace("${place}", esc(a.place))
					.replace("${text}", esc(a.text)).replace("${img}", base + "/img/h" + a.hid + ".png")
					.replace("${count}", "" + signups.get(a.hid).size()));
		} else if (p.length == 3 && p[1].equals("img") && p[2].endsWith(".png")) {
			// The picture depends only on the file name's hash, so the same name always gives the
			// same image.
			int h = p[2].hashCode();
			// The OR with 0x404040 sets bit 6 of each channel in c1, and c2 is its 24-bit
			// complement, so c2 has that bit clear. Example: h & 0xbfbfbf = 0 gives c1 = 0x404040
			// and c2 = 0xbfbfbf.
			int c1 = 0x404040 | (h & 0xbfbfbf), c2 = 0xffffff & ~c1;
			// Draws diagonal stripes 20 pixels wide. Pixel (15,10) has (15+10)/20 = 1, which is
			// odd, so it gets c2.
			send(ex, 200, "image/png", png(160, 120, (x, y) -> ((x + y) / 20) % 2 == 0 ? c1 : c2));
		} else if (p.length == 4 && p[1].equals("paper") && p[2].equals("zip") && p[3].equals(day + ".zip")) {
			// Only the current issue's file name reaches this branch; any other day gets a 404.
			// The zip is rebuilt for each request.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(buf)) {
				for (int i = 1; i <= sections.size(); i++) {
					ZipEntry e = new ZipEntry(String.format("%02d.png", i));
					e.setTime(0); // the same bytes on every request, so resumed parts fit together
					zip.putNextEntry(e);
					// The entries are 01.png, 02.png and so on in section order, each drawn by
					// pageImage().
					zip.write(pageImage(i));
				}
			}
			send(ex, 200, "application/zip", buf.toByteArray());
		} else if (p.length == 5 && p[1].equals("paper") && p[2].equals("page") && p[3].equals(day)
				&& p[4].matches("\\d\\d\\.png") && Integer.parseInt(p[4].substring(0, 2)) - 1 < sections.size()) {
			// With 4 sections, 04.png is served and 05.png falls through to the 404.
			send(ex, 200, "image/png", pageImage(Integer.parseInt(p[4].substring(0, 2))));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	@SuppressWarnings("unchecked")
	private void weather(HttpExchange ex) throws IOException {
		// The weather seed is a list: index 0 is the city, then six day entries, each a
		// temperature, two image codes and two image titles.
		List<Object> w = (List<Object>) seed.get("weather");
		LocalDate d = LocalDate.now();
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("city", w.get(0));
		info.put("week", WEEK[d.getDayOfWeek().getValue() - 1]);
		// Month and day are written without zero padding.
		info.put("date_y", d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日");
		for (int i = 1; i <= 6; i++) {
			List<String> day = (List<String>) w.get(i);
			info.put("temp" + i, day.get(0));
			// Day i fills img 2i-1 and img 2i, so day 3 fills img5 and img6.
			info.put("img" + (2 * i - 1), day.get(1));
			info.put("img" + 2 * i, day.get(2));
			info.put("img_title" + (2 * i - 1), day.get(3));
			info.put("img_title" + 2 * i, day.get(4));
		}
		json(ex, Map.of("weatherinfo", info));
	}

	private void paper(HttpExchange ex, String base, String date) throws IOException {
		// A missing or different date answers {"ret":1} with no data.
		if (!paperDate.equals(date)) {
			json(ex, Map.of("ret", 1));
			return;
		}
		String day = paperDate.replace("-", "");
		List<Object> list = new ArrayList<>();
		for (Section s : sections) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", s.id);
			m.put("Alias", s.alias);
			m.put("versionname", s.name);
			// Section 2, for example, points at /paper/page/yyyyMMdd/02.png, which files() serves.
			m.put("classimg", base + "/paper/page/" + day + String.format("/%02d.png", s.id));
			m.put("data", s.items.stream().map(a -> (Object) Map.of("id", Integer.parseInt(a.nid), "title", a.title,
					"url", base + "/article/" + a.nid, "time", a.time)).toList());
			list.add(m);
		}
		// The topic's picture is always page 01; its id is sent as a number.
		Map<String, Object> t = Map.of("id", Integer.parseInt(topic.nid), "title", topic.title,
				"img", base + "/paper/page/" + day + "/01.png", "url", base + "/article/" + topic.nid);
		json(ex, Map.of("ret", 0, "data", Map.of("readpaperlist", list, "readpapertopic", t)));
	}

	private static Object news(Article a, String base) {
		// A LinkedHashMap keeps the keys in the order they are put when Json writes them.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("nid", a.nid);
		m.put("title", a.title);
		m.put("summary", a.summary);
		m.put("time", a.time);
		m.put("url", base + "/article/" + a.nid);
		m.put("imgurl", a.img ? base + "/img/a" + a.nid + ".png" : "");
		m.put("state", a.state);
		return m;
	}

	private void page(HttpExchange ex, Map<String, String> q, List<Object> all) throws IOException {
		// A page or pageSize that is missing, non-numeric or below 1 is handled here: page
		// defaults to 1 and size to 20, and each is raised to at least 1.
		int page = Math.max(1, toInt(q.get("page"), 1)), size = Math.max(1, toInt(q.get("pageSize"), 20));
		// The long product avoids int overflow for a huge page number, and a page past the end
		// starts at all.size(), giving an empty list. Example: 45 items, page 3, size 20 gives
		// from 40 and items 40 to 44, with totalnum 45.
		int from = (int) Math.min(all.size(), (long) (page - 1) * size);
		json(ex, Map.of("data", Map.of("totalnum", all.size(), "page", page, "list", all.subList(from, Math.min(all.size(), from + size)))));
	}

	private String postComment(Map<String, String> q) {
		// The text is trimmed before the empty check, so text made only of whitespace is rejected.
		String content = q.getOrDefault("rcontent", "").trim();
		// The nid may be any registered article, paper pages and the topic included.
		if (!articles.containsKey(q.get("nid")) || content.isEmpty())
			return "0";
		String name = q.getOrDefault("username", "").trim();
		// A blank username is stored as 网友, and the new comment becomes the first item of
		// /comment/list.
		comment(q.get("nid"), name.isEmpty() ? "网友" : name, content, LocalDateTime.now());
		return "1";
	}

	private Map<String, String> login(Map<String, String> q) {
		// An unknown user and a wrong password both answer state 2; the password comparison is
		// exact and case-sensitive.
		User u = users.get(q.get("username"));
		if (u == null || !u.pwd.equals(q.get("pwd")))
			return Map.of("state", "2");
		return Map.of("state", "1", "username", u.username, "nick", u.truename, "mail", u.email);
	}

	private String register(Map<String, String> q) {
		// A taken username is checked first, so it answers 2 even when the e-mail is taken too;
		// the e-mail comparison ignores case.
		if (users.containsKey(q.get("username")))
			return "2";
		if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(q.getOrDefault("email", ""))))
			return "3";
		users.put(q.get("username"), new User(q.get("username"), q.getOrDefault("truename", ""), q.getOrDefault("email", ""), q.get("pwd")));
		return "1";
	}

	private String signup(Map<String, String> q) {
		// The list is null for an aid that is not a seeded activity.
		List<Map<String, String>> list = signups.get(q.get("aid"));
		String phone = q.getOrDefault("phone", "").trim();
		if (list == null || phone.isEmpty())
			return "1";
		// Phones are compared after trimming, so " 123" and "123" count as the same sign-up.
		if (list.stream().anyMatch(s -> s.get("phone").trim().equals(phone)))
			return "2";
		// The whole parameter map is kept as the record, and the list's size fills ${count} on the
		// activity page.
		list.add(q);
		return "0";
	}

	// ---- pictures and the package

	/** A newspaper page: a coloured masthead over grey text lines in two columns. */
	private static byte[] pageImage(int n) throws IOException {
		// The masthead colour cycles through seven, so pages 1 and 8 share a colour; n must be at
		// least 1 for a valid index.
		int color = new int[] { 0xb40001, 0x1f5fa8, 0x2e8b57, 0x8b5a2b, 0x6a3d9a, 0xd2691e, 0x707070 }[(n - 1) % 7];
		return png(300, 420, (x, y) -> {
			// Leaves a 12-pixel white margin on every side of the 300×420 page.
			if (x < 12 || x >= 288 || y < 12 || y >= 408)
				return 0xffffff;
			// Rows 12 to 59 form the masthead.
			if (y < 60)
				return color;
			// Draws a grey block in the left column whose bottom edge is 132 + 20·(n % 4); page 2
			// stops at row 172, page 4 at row 132.
			if (y > 72 && y < 132 + 20 * (n % 4) && x < 144)
				return 0xd8d8d8;
			// Draws four grey rows in every twelve as text lines, left blank from x 144 to 156 as
			// the gutter between the two columns.
			return (y % 12 < 4 && x != 150 && (x < 144 || x > 156)) ? 0x9a9a9a : 0xffffff;
		});
	}

	private static byte[] png(int w, int h, IntBinaryOperator rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each scanline begins with filter type 0 (none), as PNG requires.
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = rgb.applyAsInt(x, y);
				// write(int) keeps only the low 8 bits, so the shifts pick red, green and blue out
				// of 0xRRGGBB.
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib format that IDAT expects, and closing it flushes
		// the last block before z is read.
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// The IHDR holds width and height, then bit depth 8, colour type 2 (RGB), and compression,
		// filter and interlace all 0.
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Writes a 4-byte big-endian length, the type, the data, then a CRC32 over type and data but
	 * not over the length.
	 */
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** The package offered for update: a small zip naming its version. */
	private byte[] apk() throws IOException {
		// The package is rebuilt on each request and carries the same seed version that /version
		// reports.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(buf)) {
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write(("versionCode=" + seed.get("version") + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return buf.toByteArray();
	}

	// ---- HTTP and JSON helpers

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		// The raw query is split first and each key and value decoded afterwards, so an encoded &
		// or = inside a value does not split it.
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The query and the form body are merged; a key in the body overrides the same key in the
		// query because it is put later.
		for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = s.indexOf('=');
			// Pairs without '=' (i is -1) or with an empty key (i is 0) are dropped.
			if (i > 0)
				m.put(URLDecoder.decode(s.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * A null string also gives def, since Integer.parseInt(null) throws NumberFormatException.
	 */
	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String esc(String s) {
		// & is replaced first so that the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void json(HttpExchange ex, Object o) throws IOException {
		StringBuilder sb = new StringBuilder();
		Json.write(sb, o);
		send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// "Range: bytes=a-b" or "bytes=a-" (resumed and split downloads) gets that part with 206
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only answers with status 200 honour Range; 404 and 500 answers are always sent whole.
		if (code == 200 && range != null && range.startsWith("bytes=")) {
			// The limit of -1 keeps a trailing empty part, so "bytes=100-" splits into "100" and
			// "", and the end defaults to the last byte.
			String[] r = range.substring(6).split("-", -1);
			int from = Integer.parseInt(r[0].trim());
			// An end past the body is clamped: a 1000-byte body asked for bytes=900-2000 sends
			// bytes 900 to 999 with Content-Range bytes 900-999/1000.
			int to = r[1].isBlank() ? body.length - 1 : Math.min(Integer.parseInt(r[1].trim()), body.length - 1);
			if (from >= body.length) {
				// A length of -1 tells HttpExchange that the answer has no body.
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			body = java.util.Arrays.copyOfRange(body, from, to + 1);
			code = 206;
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Just enough JSON for the seed file and the answers. */
	static class Json {
		private final String s;
		/**
		 * The read position in s, shared by value() and skip(); each value() call leaves it just
		 * past what it read.
		 */
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				while (skip() != '}') {
					String k = (String) value();
					skip();
					// Steps over the colon between key and value.
					i++; // ':'
					m.put(k, value());
					// A comma is consumed when present, so a trailing comma before the closing
					// brace is also accepted.
					if (skip() == ',')
						i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				while (skip() != ']') {
					l.add(value());
					if (skip() == ',')
						i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (d == 'n')
							d = '\n';
						else if (d == 't')
							d = '\t';
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			int start = i;
			// A bare word ends at a delimiter, at whitespace or at the end of the text.
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String w = s.substring(start, i);
			// Digits with an optional minus sign give an Integer, and any other number gives a
			// Double, so 3 is an Integer while 3.0 and 1e3 are Doubles.
			return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null
					: w.matches("-?\\d+") ? (Object) Integer.valueOf(w) : Double.valueOf(w);
		}

		private char skip() {
			// Moves past whitespace and returns the next character without consuming it.
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}

		/**
		 * Map keys go through String.valueOf so they are always quoted; numbers, booleans and null
		 * go through append(), so null prints as null.
		 */
		static void write(StringBuilder sb, Object o) {
			if (o instanceof Map<?, ?> m) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : m.entrySet()) {
					sb.append(sep);
					write(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
					sep = ",";
				}
				sb.append('}');
			} else if (o instanceof List<?> l) {
				sb.append('[');
				for (int k = 0; k < l.size(); k++) {
					if (k > 0)
						sb.append(',');
					write(sb, l.get(k));
				}
				sb.append(']');
			} else if (o instanceof String str) {
				sb.append('"');
				for (char c : str.toCharArray()) {
					if (c == '"' || c == '\\')
						sb.append('\\').append(c);
					else if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
				sb.append('"');
			} else {
				sb.append(o);
			}
		}
	}
}
