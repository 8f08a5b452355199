/*
 * Stand-in for the app's job-board web service. It serves every URL id the app uses (see AppUrl)
 * from the small data files beside it (stubs/server/data): jobs, locations, banners, news,
 * categories, the app's version settings and banner images. Every answer is computed from the
 * request and that data.
 *
 * Run alone from the repository root:  java stubs/server/java/jobboard/JobBoardServer.java [port]
 * In-process (tests):                  JobBoardServer.ensureStarted() ... stop()
 * Data directory: system property jobboard.data, else stubs/server/data (relative to the working directory).
 * JDK only, no libraries.
 */
package jobboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One class holds the whole server: the constructor loads every data file and binds the socket,
 * handle answers each request by path on the pool threads, and the static running field lets at
 * most one instance serve per JVM.
 */
public final class JobBoardServer {
    public static final int DEFAULT_PORT = 8080;
    /**
     * Radius used by nearby, and by search when both lat and lng are given.
     */
    private static final double NEARBY_KM = 2.0;
    /**
     * Sent as RotateIntervals in every banners answer.
     */
    private static final int ROTATE_SECONDS = 5;
    /**
     * Format of PostDate in the data and of alert times; parseTime widens a bare yyyy-MM-dd to
     * midnight first.
     */
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Lets param spot a value that still holds a %xx escape after the first decoding.
     */
    private static final Pattern PERCENT = Pattern.compile("%[0-9A-Fa-f]{2}");
    /**
     * Image names are limited to letters, digits, dot, underscore and hyphen ending in .png, so a
     * name can hold no slash and names a file directly inside the images folder.
     */
    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.png");

    /**
     * Read and written only under the class lock, both by the static synchronized start and inside
     * stop.
     */
    private static JobBoardServer running;
    /**
     * Set only by main; handle prints one line per request when it is true.
     */
    private static boolean log;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    /**
     * Each row maps header names to trimmed cells, read once in the constructor; jobs is re-sorted
     * newest first there.
     */
    private final List<Map<String, String>> jobs, locations, banners, news, categories;
    private final Properties app = new Properties();
    /**
     * Handlers run concurrently on pool threads while callers read registrations(), hence a
     * copy-on-write list.
     */
    private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        log = true;
        // The first argument must be an integer port; anything else throws NumberFormatException
        // before any binding.
        JobBoardServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Job-board stand-in on http://127.0.0.1:" + server.port() + "/ (data: " + server.dataDir.toAbsolutePath() + ")");
        // The main thread waits on itself and never finishes, which keeps the JVM alive even
        // though every server thread is a daemon.
        Thread.currentThread().join(); // serve until killed
    }

    /** Starts the server on DEFAULT_PORT once per JVM; later calls return the same instance. */
    public static JobBoardServer ensureStarted() { return start(DEFAULT_PORT); }

    /** Binds 127.0.0.1:port and serves; if already running on that port, returns the running server. */
    public static synchronized JobBoardServer start(int port) {
        // A second start on the same port returns the running server; a different port throws
        // instead of binding again.
        if (running != null) {
            if (running.port() == port) return running;
            throw new IllegalStateException("Job-board stand-in already runs on port " + running.port());
        }
        try {
            // Reading the data or binding the socket can fail here, and that failure is rethrown
            // unchecked.
            final JobBoardServer server = new JobBoardServer(port);
            // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it:
            // started from a daemon thread it never keeps a test or launcher JVM alive.
            Thread starter = new Thread(server.http::start, "jobboard-start");
            starter.setDaemon(true);
            starter.start();
            // Waiting for the starter thread means the server is serving before it is recorded and
            // returned.
            starter.join();
            running = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stopped instance cannot start again; clearing running only when it is this instance lets a
     * later start bind anew.
     */
    public void stop() {
        synchronized (JobBoardServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    /**
     * The bound port, which differs from the requested one when port 0 let the system choose.
     */
    public int port() { return http.getAddress().getPort(); }

    /** Device registrations received on URL 106, values decoded, oldest first. */
    public List<Map<String, String>> registrations() { return Collections.unmodifiableList(new ArrayList<>(registrations)); }

    private JobBoardServer(int port) throws IOException {
        // Every data file and app.properties must exist under this folder, otherwise construction
        // fails with an IOException.
        dataDir = Paths.get(System.getProperty("jobboard.data", "stubs/server/data"));
        jobs = readTsv("jobs.tsv");
        // PostDate strings have a fixed width, largest unit first, so comparing them as text gives
        // the same order as comparing the times.
        jobs.sort(Comparator.comparing((Map<String, String> j) -> j.get("PostDate")).reversed()); // newest first
        locations = readTsv("locations.tsv");
        banners = readTsv("banners.tsv");
        news = readTsv("news.tsv");
        categories = readTsv("categories.tsv");
        try (Reader r = Files.newBufferedReader(dataDir.resolve("app.properties"), UTF_8)) { app.load(r); }
        // Daemon pool threads keep unfinished handlers from holding the JVM open.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jobboard");
            t.setDaemon(true);
            return t;
        });
        // A backlog of 0 asks for the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        // A single context on "/" sends every path to handle, which does its own routing.
        http.createContext("/", this::handle);
    }

    /**
     * code follows the status actually sent so that the log line in finally reports it.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        try {
            Map<String, String> q = params(ex);
            // The Host header is echoed into absolute links, so they point back at the address the
            // client used.
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            switch (path) {
                case "/api/version": json(ex, 200, version()); break;
                case "/api/landing": json(ex, 200, landing(host)); break;
                case "/api/background": json(ex, 200, background()); break;
                case "/api/jobalert/count": json(ex, 200, alertCounts(q)); break;
                case "/api/keywords": json(ex, 200, keywords(param(q, "word"))); break;
                case "/api/jobs/search": json(ex, 200, search(q)); break;
                case "/api/device/register": json(ex, 200, register(q)); break;
                case "/api/banners": json(ex, 200, banners(param(q, "AppPageId"), host)); break;
                case "/api/job/detail": {
                    // Job ids are matched without regard to case; an unknown id gets a 404 with an
                    // Error object.
                    Map<String, String> job = findJob(param(q, "jobId"));
                    code = job == null ? 404 : 200;
                    json(ex, code, job == null ? obj("Error", "No job " + param(q, "jobId")) : obj("Job", job(job, true)));
                    break;
                }
                case "/api/jobs/nearby": json(ex, 200, nearby(q)); break;
                case "/pages/recruitment-day": html(ex, recruitmentDayPage()); break;
                case "/pages/article": html(ex, articlePage(host)); break;
                case "/pages/salary-check": html(ex, salaryCheckPage()); break;
                case "/r": {
                    String target = q.getOrDefault("target", ""); // decoded once only: the link may hold %xx of its own
                    // An empty or absent target is answered with 400 and a JSON error; any other
                    // target gets a 302 with it as Location.
                    code = target.isEmpty() ? 400 : 302;
                    if (target.isEmpty()) json(ex, code, obj("Error", "target is missing"));
                    else redirect(ex, target);
                    break;
                }
                default:
                    // Only paths under /images/ can serve a file; any other path leaves the name
                    // empty, which fails IMAGE_NAME and yields 404.
                    String name = path.startsWith("/images/") ? path.substring(8) : "";
                    Path file = dataDir.resolve("images").resolve(name);
                    if (IMAGE_NAME.matcher(name).matches() && Files.isRegularFile(file)) send(ex, 200, "image/png", Files.readAllBytes(file));
                    else json(ex, code = 404, obj("Error", "Not found: " + path));
            }
        } catch (Exception e) {
            // Any failure in routing or building an answer becomes a 500 whose Error text is the
            // exception's toString.
            json(ex, code = 500, obj("Error", String.valueOf(e)));
        } finally {
            if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            // The exchange is closed on every path, after the log line.
            ex.close();
        }
    }

    private Map<String, Object> version() {
        // A property missing from app.properties is sent as JSON null.
        return obj("MinVersion", app.getProperty("MinVersion"), "LatestVersion", app.getProperty("LatestVersion"), "UpdateUrl", app.getProperty("UpdateUrl"));
    }

    private Map<String, Object> landing(String host) {
        List<Object> mainJobs = new ArrayList<>();
        // The first five jobs of the newest-first list; the logo URL stays relative.
        for (Map<String, String> j : jobs.subList(0, Math.min(5, jobs.size()))) mainJobs.add(obj("JobOrder", j.get("JobOrder"),
                "Title", j.get("Title"), "PostDate", j.get("PostDate"), "CompanyLogoUrl", "/logos/" + j.get("JobOrder") + ".png")); // the app adds its host
        List<Object> newsList = new ArrayList<>();
        for (Map<String, String> n : news) newsList.add(obj("Description", n.get("Description"),
                "PostDate", n.get("PostDate").isEmpty() ? null : n.get("PostDate"), "Url", absolute(host, n.get("Url"))));
        List<Object> crazy = new ArrayList<>();
        // Section Z banners make up the CrazyBanners list.
        for (Map<String, String> b : section("Z")) crazy.add(obj("Id", b.get("Id"), "ImageUrl", imageUrl(host, b), "Link", b.get("Link")));
        Map<String, Map<String, Object>> cats = new LinkedHashMap<>();
        // Each category row names one function; rows are grouped by CategoryId in first-seen
        // order, and the category name comes from its first row. For example, rows (1, Retail, 10,
        // Cashier) and (1, Retail, 11, Stock) give one category with two JobFunctions.
        for (Map<String, String> c : categories) {
            Map<String, Object> cat = cats.computeIfAbsent(c.get("CategoryId"),
                    id -> obj("Id", id, "Name", c.get("CategoryName"), "JobFunctions", new ArrayList<>()));
            list(cat.get("JobFunctions")).add(obj("Id", c.get("FunctionId"), "Name", c.get("FunctionName")));
        }
        return obj("MainPageJobs", mainJobs, "MainPageNewsList", newsList, "CrazyBanners", obj("CrazyBanners", crazy),
                "JobCategories", obj("JobCategories", new ArrayList<>(cats.values())));
    }

    private Map<String, Object> background() {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> all = new ArrayList<>();
        // Locations whose Area is none of these three codes appear in no list, not even locList.
        for (String area : Arrays.asList("HKI", "KW", "NT")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> l : locations) if (area.equals(l.get("Area"))) list.add(obj("Id", l.get("Id"), "Value", l.get("Value")));
            all.addAll(list);
            answer.put(area + "LocList", obj("Locations", list));
        }
        // The combined list keeps area order: all HKI, then KW, then NT.
        answer.put("locList", obj("Locations", all));
        return answer;
    }

    /** One count per alert: jobs posted after the alert's time ("null"/empty: all) matching its keyword and location. */
    private Map<String, Object> alertCounts(Map<String, String> q) {
        List<String> times = commaList(param(q, "JobAlertUpdateDatetime"));
        List<String> words = commaList(param(q, "jobAlertKeywordList"));
        List<String> locs = commaList(param(q, "jobAlertLocationIdList"));
        // There are as many alerts as the longest list, and at() pads the shorter lists with "".
        // For example, keywords "cook,driver" with no locations gives two counts, each over every
        // location.
        int alerts = Math.max(times.size(), Math.max(words.size(), locs.size()));
        List<Object> counts = new ArrayList<>();
        for (int i = 0; i < alerts; i++) {
            LocalDateTime since = parseTime(at(times, i));
            int n = 0;
            for (Map<String, String> j : jobs) {
                // isAfter is strict, so a job posted exactly at the alert time is not counted.
                if ((since == null || LocalDateTime.parse(j.get("PostDate"), DATETIME).isAfter(since))
                        && hasKeyword(j, at(words, i)) && atLocation(j, at(locs, i))) n++;
            }
            // Counts are sent as strings.
            counts.add(String.valueOf(n));
        }
        return obj("JobAlertText", counts);
    }

    private Map<String, Object> keywords(String word) {
        Set<String> found = new LinkedHashSet<>();
        // At most ten distinct titles containing the word, ignoring case, in newest-first order;
        // an empty word matches every title.
        for (Map<String, String> j : jobs) if (found.size() < 10 && contains(j.get("Title"), word)) found.add(j.get("Title"));
        List<Object> list = new ArrayList<>();
        for (String k : found) list.add(obj("Keyword", k));
        return obj("Keywords", list);
    }

    private Map<String, Object> search(Map<String, String> q) {
        String cat = param(q, "jobCatId");
        // Unlike nearby, search reads plain numbers only; a missing or unreadable lat or lng turns
        // the distance filter off.
        Double lat = number(param(q, "lat")), lng = number(param(q, "lng"));
        List<Object> found = new ArrayList<>();
        for (Map<String, String> j : jobs) {
            // Every filter must hold at once; a keyword, location or category that isAny accepts
            // filters nothing.
            if (hasKeyword(j, param(q, "keyword")) && atLocation(j, param(q, "location"))
                    && (isAny(cat) || cat.equals(j.get("JobCatId")))
                    && (lat == null || lng == null || km(j, lat, lng) <= NEARBY_KM)) {
                found.add(job(j, false));
            }
        }
        // Total counts every match; nothing is paged.
        return obj("Total", found.size(), "Jobs", found);
    }

    private Map<String, Object> register(Map<String, String> q) {
        Map<String, String> reg = new LinkedHashMap<>();
        // Only these seven names are kept, and only those present in the request; each value is
        // Base64-decoded where possible.
        for (String name : Arrays.asList("deviceToken", "model", "systemVersion", "systemName", "operationSystem", "email", "appVersion")) {
            if (q.containsKey(name)) reg.put(name, unbase64(param(q, name)));
        }
        // Every call appends a registration, including repeats of the same token.
        registrations.add(Collections.unmodifiableMap(reg));
        // The answer echoes the decoded token, or "" when none was sent.
        return obj("Result", "OK", "DeviceToken", reg.getOrDefault("deviceToken", ""));
    }

    private Map<String, Object> banners(String section, String host) {
        List<Object> list = new ArrayList<>();
        // The section is matched ignoring case; with no AppPageId the empty string selects only
        // rows whose Section is empty.
        for (Map<String, String> b : section(section)) list.add(obj("Id", b.get("Id"), "ImageUrl", imageUrl(host, b), "Link", b.get("Link"), "Target", b.get("Target")));
        return obj("Total", list.size(), "RotateIntervals", ROTATE_SECONDS, "Banners", list);
    }

    private Map<String, Object> nearby(Map<String, String> q) {
        // Coordinates may arrive plain or encoded; if either is missing or unreadable, the answer
        // has no jobs.
        Double lat = coordinate(param(q, "latitude")), lng = coordinate(param(q, "longitude"));
        List<Map<String, String>> near = new ArrayList<>();
        if (lat != null && lng != null) {
            for (Map<String, String> j : jobs) if (km(j, lat, lng) <= NEARBY_KM) near.add(j);
            // Nearest first. For example, a job 1.5 km away precedes one 1.9 km away, and one 2.5
            // km away is dropped.
            near.sort(Comparator.comparingDouble(j -> km(j, lat, lng)));
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, String> j : near) list.add(job(j, false));
        return obj("Total", list.size(), "MapBannerMsg", "", "Jobs", list);
    }

    private String recruitmentDayPage() {
        Set<String> companies = new LinkedHashSet<>();
        // Distinct companies in the newest-first job order.
        for (Map<String, String> j : jobs) companies.add(j.get("Company"));
        StringBuilder b = new StringBuilder("<p>Saturday 10:00-17:00, City Hall, Central. Meet employers and apply on the spot.</p><h2>Employers</h2><ul>");
        for (String c : companies) b.append("<li>").append(esc(c)).append("</li>");
        return page("Part-time Recruitment Day", b.append("</ul>").toString());
    }

    private String articlePage(String host) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, String> n : news) {
            // Data paths become absolute links on this host, and every text is escaped before it
            // enters the page.
            b.append("<li><a href=\"").append(esc(absolute(host, n.get("Url")))).append("\">").append(esc(n.get("Description"))).append("</a>");
            if (!n.get("PostDate").isEmpty()) b.append(" <small>").append(esc(n.get("PostDate"))).append("</small>");
            b.append("</li>");
        }
        return page("Articles", b.append("</ul>").toString());
    }

    private String salaryCheckPage() {
        return page("Salary Check", "<p>Typical part-time pay in Hong Kong, per hour.</p><table>"
                + "<tr><td>Retail</td><td>HK$60-75</td></tr><tr><td>Food &amp; Beverage</td><td>HK$60-80</td></tr>"
                + "<tr><td>Events &amp; Promotion</td><td>HK$70-100</td></tr><tr><td>Tutoring</td><td>HK$120-250</td></tr></table>");
    }

    private Map<String, Object> job(Map<String, String> j, boolean withDescription) {
        String locationName = "";
        // The last location row with a matching Id wins; no match leaves the name "".
        for (Map<String, String> l : locations) if (l.get("Id").equals(j.get("LocationId"))) locationName = l.get("Value");
        Map<String, Object> o = obj("JobOrder", j.get("JobOrder"), "Title", j.get("Title"), "Company", j.get("Company"),
                "JobCatId", j.get("JobCatId"), "LocationId", j.get("LocationId"), "Location", locationName, "PostDate", j.get("PostDate"),
                "Latitude", Double.parseDouble(j.get("Latitude")), "Longitude", Double.parseDouble(j.get("Longitude")));
        if (withDescription) o.put("Description", j.get("Description"));
        return o;
    }

    private Map<String, String> findJob(String id) {
        // The first job whose JobOrder equals the id, ignoring case.
        for (Map<String, String> j : jobs) if (j.get("JobOrder").equalsIgnoreCase(id)) return j;
        return null;
    }

    private List<Map<String, String>> section(String section) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> b : banners) if (b.get("Section").equalsIgnoreCase(section)) list.add(b);
        return list;
    }

    /**
     * The image path is taken from the data row and joined to the client's Host as is.
     */
    private static String imageUrl(String host, Map<String, String> banner) { return "http://" + host + "/images/" + banner.get("Image"); }

    /** A data value starting with "/" is a path on this server. */
    private static String absolute(String host, String url) { return url.startsWith("/") ? "http://" + host + url : url; }

    /**
     * null, "", "null" and "0" all mean no filter, so location "0" matches every job.
     */
    private static boolean isAny(String v) { return v == null || v.isEmpty() || v.equals("null") || v.equals("0"); }

    private static boolean hasKeyword(Map<String, String> j, String keyword) {
        // isAny sees the raw keyword while matching uses the trimmed one; a keyword of spaces
        // trims to "" and matches every job.
        return isAny(keyword) || contains(j.get("Title"), keyword.trim()) || contains(j.get("Company"), keyword.trim());
    }

    private static boolean atLocation(Map<String, String> j, String locationId) {
        return isAny(locationId) || locationId.trim().equalsIgnoreCase(j.get("LocationId"));
    }

    /**
     * Lowercasing in Locale.ROOT keeps matches from depending on the default locale.
     */
    private static boolean contains(String text, String part) { return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)); }

    /** Great-circle distance in km from a job to a point. */
    private static double km(Map<String, String> j, double lat, double lng) {
        // Haversine formula with an Earth radius of 6371 km. For example, a job 0.018 degrees due
        // north gives 0.018 × π/180 × 6371 ≈ 2.0015 km, just beyond NEARBY_KM.
        double la1 = Math.toRadians(Double.parseDouble(j.get("Latitude"))), la2 = Math.toRadians(lat);
        double dLa = la2 - la1, dLo = Math.toRadians(lng - Double.parseDouble(j.get("Longitude")));
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static LocalDateTime parseTime(String s) {
        if (isAny(s)) return null;
        try {
            // A trimmed length of 10 is taken as a bare yyyy-MM-dd, and midnight is appended
            // before parsing.
            return LocalDateTime.parse(s.trim().length() == 10 ? s.trim() + " 00:00:00" : s.trim(), DATETIME);
        } catch (DateTimeParseException e) {
            return null; // unreadable time: count all, like "null"
        }
    }

    private static Double number(String s) {
        // Empty or non-numeric text gives null rather than an error.
        try { return Double.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    /** A coordinate sent plain or through SecurityEncodeHelper. */
    private static Double coordinate(String s) {
        Double d = number(s);
        // The plain reading is tried first, so text that reads as a number is never
        // Base64-decoded.
        return d != null ? d : number(unbase64(s));
    }

    /** Comma list; one trailing comma closes the last item rather than starting an empty one. */
    private static List<String> commaList(String s) {
        // Examples: "a,b," gives [a, b], "a,,b" keeps the empty middle item, and "," gives one
        // empty item. The -1 limit keeps trailing empties, so only one of them is dropped.
        if (s.isEmpty()) return new ArrayList<>();
        List<String> list = new ArrayList<>(Arrays.asList(s.split(",", -1)));
        if (s.endsWith(",")) list.remove(list.size() - 1);
        return list;
    }

    /**
     * Past the end of a list gives "", which the filters treat as any.
     */
    private static String at(List<String> list, int i) { return i < list.size() ? list.get(i) : ""; }

    private List<Map<String, String>> readTsv(String name) throws IOException {
        List<String> lines = Files.readAllLines(dataDir.resolve(name), UTF_8);
        // The first line is the header and must exist; header names are not trimmed.
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty cells; missing cells become "" and cells beyond
            // the header are ignored.
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    /** Query and form body, each value URL-decoded once. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        // The query string is read first and the body second, so a body value replaces a query
        // value of the same name. The body is read for every method.
        for (String raw : new String[] {query, new String(ex.getRequestBody().readAllBytes(), UTF_8)}) {
            if (raw == null) continue;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                // A pair without "=" gets the value "".
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return p;
    }

    /** A parameter ("" when missing); a value that still holds %xx was encoded twice and is decoded again. */
    private static String param(Map<String, String> q, String name) {
        String v = q.getOrDefault(name, "");
        // For example, "%2541" arrives as "%41" after the first decoding and is returned as "A".
        // /r reads target directly to avoid this second decoding.
        return PERCENT.matcher(v).find() ? decode(v) : v;
    }

    private static String decode(String s) {
        // URLDecoder also turns "+" into a space; text with a malformed escape is returned
        // undecoded.
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Reverses SecurityEncodeHelper.EncodeString (URL-safe Base64 of UTF-8, no padding); other text is kept. */
    private static String unbase64(String s) {
        // Java's URL-safe decoder accepts input without padding, so plain text made only of
        // alphabet characters with a decodable length is decoded too.
        try { return new String(Base64.getUrlDecoder().decode(s), UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder b = new StringBuilder();
        writeJson(b, value);
        send(ex, code, "application/json; charset=utf-8", b.toString().getBytes(UTF_8));
    }

    private static void html(HttpExchange ex, String page) throws IOException { send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8)); }

    private static void redirect(HttpExchange ex, String target) throws IOException {
        ex.getResponseHeaders().set("Location", target);
        // A length of -1 sends the redirect with no body.
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body; 0 would mean a chunked body instead.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String page(String title, String body) {
        // The title is escaped here, but the body is inserted as given, so callers escape their
        // own data.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again; single quotes
     * are kept, since the pages quote attributes with double quotes.
     */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Ordered JSON object from name, value pairs. */
    private static Map<String, Object> obj(Object... nameValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        // Arguments alternate as String name, then value; an odd count throws, and a repeated name
        // replaces the value but keeps its first position.
        for (int i = 0; i < nameValues.length; i += 2) o.put((String) nameValues[i], nameValues[i + 1]);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return (List<Object>) o; }

    /** Writes maps, collections, strings, numbers, booleans and null as JSON. */
    private static void writeJson(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            // Numbers, booleans and null are written through their toString, for example 22.3,
            // true, null.
            b.append(v);
        } else if (v instanceof Map) {
            int n = 0;
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (n++ > 0) b.append(',');
                // Keys of any type are written as JSON strings of their String.valueOf.
                writeJson(b, String.valueOf(e.getKey()));
                writeJson(b.append(':'), e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            int n = 0;
            b.append('[');
            for (Object item : (Collection<?>) v) writeJson(n++ > 0 ? b.append(',') : b, item);
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
