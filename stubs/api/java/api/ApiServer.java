// Local stand-in for the app's API server: a small in-memory HTTP service on the JDK's own server, used by
// tests and the launcher in place of the real backend. Seed data comes from users.json,
// courses.json and texts.json on the classpath; images, videos and ebooks are generated.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> EVENT_IDS = Set.of("2", "11", "12", "13", "14", "15", "18");
    private static final Set<String> DESCRIPTIONS = Set.of("0", "1", "2");
    private static final String[] USER_KEYS = {"email", "password", "firstName", "lastName", "spectrum",
            "evaluationStatus", "description", "subscribed", "freeTrialOffered", "lockedOut", "emailConfirmed",
            "appKey", "reasonsCancelling", "waysToAssist", "resetRequested"};

    /** Path (lower case) to the HTTP method it accepts. */
    private static final Map<String, String> METHODS = new HashMap<>();
    /** Paths that need a valid bearer token. */
    private static final Set<String> AUTH = Set.of("/rpc/user/getuserdata", "/rpc/user/updateuser",
            "/rpc/user/deleteself", "/rpc/colortest/getcolortest", "/rpc/colortest/submittestanswer",
            "/rpc/colortest/retaketest", "/rpc/colortest/putspectrum", "/rpc/activity/adduserappevent",
            "/rpc/activity/getuserappevents", "/rpc/school/getcourses", "/rpc/palette/getpalettes",
            "/rpc/user/cancelforreasons", "/rpc/user/declineforreason");
    static {
        for (String p : new String[]{"login", "tokensigningoogle", "addnewuser", "triggerpasswordresetemail",
                "refreshtoken", "updateuser", "cancelforreasons", "declineforreason"}) {
            METHODS.put("/rpc/user/" + p, "POST");
        }
        METHODS.put("/rpc/user/getuserdata", "GET");
        METHODS.put("/rpc/user/deleteself", "DELETE");
        METHODS.put("/rpc/app/gettexts", "GET");
        METHODS.put("/rpc/colortest/getcolortest", "GET");
        METHODS.put("/rpc/colortest/submittestanswer", "POST");
        METHODS.put("/rpc/colortest/retaketest", "POST");
        METHODS.put("/rpc/colortest/putspectrum", "PUT");
        METHODS.put("/rpc/activity/adduserappevent", "POST");
        METHODS.put("/rpc/activity/getuserappevents", "GET");
        METHODS.put("/rpc/school/getcourses", "GET");
        METHODS.put("/rpc/palette/getpalettes", "GET");
    }

    private static final class Token {
        final String email;
        boolean expired;
        Token(String email) { this.email = email; }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    // All state below is guarded by "this".
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>(); // key: lower-case email
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, List<Integer>> answers = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<>();
    private final JSONObject texts;
    private final JSONArray courses;

    private ApiServer(int port) throws IOException, JSONException {
        base = "http://127.0.0.1:" + port;
        JSONArray seed = new JSONArray(resource("/users.json"));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            Map<String, Object> u = newUser(o.getString("email"));
            for (String k : (Iterable<String>) o::keys) u.put(k, o.get(k));
            users.put(key(str(u.get("email"))), u);
        }
        texts = new JSONObject(resource("/texts.json"));
        courses = new JSONArray(resource("/courses.json").replace("{base}", base));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1:port and starts serving freshly loaded seed data. */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.http.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot start API server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** e.g. http://127.0.0.1:18089 */
    public String baseUrl() { return base; }

    /** The id token the Google sign-in stand-in hands the app: base64url (no padding) of {email,givenName,familyName}. */
    public static String googleIdToken(String email, String firstName, String lastName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("email", email);
        m.put("givenName", firstName);
        m.put("familyName", lastName);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(write(m).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void expireTokens(String email) {
        for (Token t : tokens.values()) if (t.email.equals(key(email))) t.expired = true;
    }

    public synchronized Map<String, Object> user(String email) {
        Map<String, Object> u = users.get(key(email));
        return u == null ? null : new LinkedHashMap<>(u);
    }

    public synchronized List<Map<String, Object>> events(String email) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : events.getOrDefault(key(email), List.of())) out.add(new LinkedHashMap<>(e));
        return out;
    }

    public synchronized void setEvaluationStatus(String email, String status) {
        Map<String, Object> u = users.get(key(email));
        if (u != null) u.put("evaluationStatus", status);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("/files/")) {
                r = method.equals("GET") || method.equals("HEAD") ? file(path.substring(7)) : status(405);
            } else {
                synchronized (this) {
                    r = route(method, path.toLowerCase(Locale.ROOT), ex.getRequestHeaders().getFirst("Authorization"), body);
                }
            }
        } catch (JSONException e) {
            r = status(400); // malformed request body
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = status(500);
        }
        try {
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            boolean empty = r.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
            if (!empty) {
                try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
            }
        } finally {
            ex.close();
        }
    }

    private static Reply status(int code) { return new Reply(code, null, new byte[0]); }

    private static Reply json(Object v) {
        return new Reply(200, "application/json; charset=utf-8", write(v).getBytes(StandardCharsets.UTF_8));
    }

    /** Maps, lists, org.json values, strings, numbers and booleans as JSON text. */
    private static String write(Object v) {
        return JSONObject.wrap(v).toString();
    }

    private static Reply st(String status) { return json(Map.of("Status", status)); }

    private Reply route(String method, String path, String authHeader, byte[] raw) throws JSONException {
        String want = METHODS.get(path);
        if (want == null) return status(404);
        if (!want.equals(method)) return status(405);
        String email = null;
        if (AUTH.contains(path)) {
            String t = authHeader != null && authHeader.regionMatches(true, 0, "Bearer ", 0, 7) ? authHeader.substring(7).trim() : null;
            Token tok = t == null ? null : tokens.get(t);
            if (tok == null || tok.expired || !users.containsKey(tok.email)) return status(401);
            email = tok.email;
        }
        Map<String, Object> u = email == null ? null : users.get(email);
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JSONObject b = text.isEmpty() ? new JSONObject() : new JSONObject(text);

        switch (path) {
            case "/rpc/user/login": return login(b);
            case "/rpc/user/tokensigningoogle": return google(b);
            case "/rpc/user/addnewuser": return addUser(b);
            case "/rpc/user/triggerpasswordresetemail": {
                Map<String, Object> x = users.get(key(str(b.opt("email"))));
                if (x == null) return st("EmailDoesNotExist");
                if (!bool(x.get("emailConfirmed"))) return st("EmailNotConfirmed");
                x.put("resetRequested", true);
                return st("ResetEmailSent");
            }
            case "/rpc/user/refreshtoken": {
                String appKey = str(b.opt("appKey"));
                for (Map<String, Object> x : users.values()) {
                    if (!appKey.isEmpty() && appKey.equals(x.get("appKey"))) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("Status", "Success");
                        m.put("token", issue(str(x.get("email"))));
                        return json(m);
                    }
                }
                return st("Failure");
            }
            case "/rpc/app/gettexts": return json(texts);
            case "/rpc/user/getuserdata": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("firstName", str(u.get("firstName")));
                m.put("lastName", str(u.get("lastName")));
                m.put("emailAddress", str(u.get("email")));
                m.put("description", str(u.get("description")));
                m.put("subscribed", truthy(u.get("subscribed")) ? "True" : "False");
                m.put("spectrum", str(u.get("spectrum")));
                m.put("evaluationStatus", str(u.get("evaluationStatus")));
                return json(m);
            }
            case "/rpc/user/updateuser": {
                String d = str(b.opt("description"));
                if (!DESCRIPTIONS.contains(d)) return st("Failure");
                u.put("description", d);
                u.put("subscribed", truthy(b.opt("subscribed")) ? "True" : "False");
                return st("Success");
            }
            case "/rpc/user/deleteself":
                users.remove(email);
                answers.remove(email);
                final String gone = email;
                tokens.values().removeIf(t -> t.email.equals(gone));
                return st("Success");
            case "/rpc/colortest/getcolortest": {
                List<Object> qs = new ArrayList<>();
                for (int q = 1; q <= 9; q++) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("Id", q);
                    for (int k = 1; k <= 4; k++) m.put("S3UrlSpectrum" + k, base + "/files/q" + q + "_s" + k + ".png");
                    qs.add(m);
                }
                return json(qs);
            }
            case "/rpc/colortest/submittestanswer": return answer(email, u, str(b.opt("spectrumId")));
            case "/rpc/colortest/retaketest": {
                u.put("spectrum", "");
                u.put("evaluationStatus", "");
                answers.remove(email);
                return json(Map.of("Status", true));
            }
            case "/rpc/colortest/putspectrum": {
                int n = spectrumNumber(b.opt("spectrum"));
                if (n < 1) return st("Failure");
                u.put("spectrum", String.valueOf(n));
                u.put("evaluationStatus", "Approved");
                return st("Success");
            }
            case "/rpc/activity/adduserappevent": {
                String id = str(b.opt("eventTypeId")).trim();
                if (!EVENT_IDS.contains(id)) return st("eventTypeIdNotRecognized");
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("EventTypeId", id);
                e.put("Description", str(b.opt("description")));
                events.computeIfAbsent(email, k -> new ArrayList<>()).add(e);
                return st("Success");
            }
            case "/rpc/activity/getuserappevents": return json(events.getOrDefault(email, List.of()));
            case "/rpc/school/getcourses": return json(courses);
            case "/rpc/palette/getpalettes": {
                List<Object> ps = new ArrayList<>();
                for (int n = 1; n <= 12; n++) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("Id", n);
                    m.put("Url", base + "/files/palette" + n + ".png");
                    m.put("Day", paletteDay(n));
                    ps.add(m);
                }
                return json(ps);
            }
            case "/rpc/user/cancelforreasons":
                u.put("reasonsCancelling", str(b.opt("reasonsCancelling")));
                return st("Success");
            case "/rpc/user/declineforreason":
                u.put("waysToAssist", str(b.opt("waysToAssist")));
                return st("Success");
            default: return status(404);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Reply login(JSONObject b) {
        Map<String, Object> u = users.get(key(str(b.opt("email"))));
        if (u == null) return st("Failure");
        if (bool(u.get("lockedOut"))) return st("LockedOut");
        String pw = str(u.get("password"));
        if (pw.isEmpty() || !pw.equals(str(b.opt("password")))) return st("Failure");
        Map<String, Object> m = session("Success", u);
        m.put("freeTrialOffered", bool(u.get("freeTrialOffered")));
        return json(m);
    }

    private Reply google(JSONObject b) {
        JSONObject claims;
        try {
            String t = str(b.opt("idToken")).trim();
            // Google's real ID tokens are signed three-part JWTs with given_name and family_name
            // claims, whereas here the whole token is a single base64url JSON object that is
            // decoded directly.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(t.replace("=", "")), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return st("Failure");
        }
        String email = str(claims.opt("email")).trim();
        if (email.isEmpty()) return st("Failure");
        Map<String, Object> u = users.get(key(email));
        if (u != null) return json(session("Success", u));
        u = newUser(email);
        u.put("firstName", str(claims.opt("givenName")));
        u.put("lastName", str(claims.opt("familyName")));
        users.put(key(email), u);
        return json(session("NewUserAdded", u));
    }

    private Reply addUser(JSONObject b) {
        String email = str(b.opt("email")).trim(), pw = str(b.opt("password"));
        if (email.isEmpty() || pw.isEmpty()) return st("FailureAddingNewUser");
        if (users.containsKey(key(email))) return st("UserAlreadyExists");
        Map<String, Object> u = newUser(email);
        u.put("password", pw);
        u.put("firstName", str(b.opt("givenName")));
        u.put("lastName", str(b.opt("surName")));
        // Sign-up sends the spinner position, 1 to 3; it stands for the code one less, as updateuser stores codes.
        u.put("description", String.valueOf(Integer.parseInt(str(b.opt("description"))) - 1));
        u.put("subscribed", truthy(b.opt("subscribed")) ? "True" : "False");
        users.put(key(email), u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "NewUserAdded");
        m.put("userAppKey", u.get("appKey"));
        m.put("token", issue(email));
        return json(m);
    }

    /** Records one answer; settles at 4 picks of one spectrum, or at the 9th answer (most picked, tie: lowest). */
    private Reply answer(String email, Map<String, Object> u, String spectrumId) {
        int pick = spectrumNumber(spectrumId);
        if (pick < 1) return st("Failure");
        List<Integer> list = answers.computeIfAbsent(email, k -> new ArrayList<>());
        list.add(pick);
        int[] count = new int[5];
        for (int a : list) count[a]++;
        int settled = 0;
        if (count[pick] >= 4) {
            settled = pick;
        } else if (list.size() >= 9) {
            settled = 1;
            for (int k = 2; k <= 4; k++) if (count[k] > count[settled]) settled = k;
        }
        if (settled == 0) return json(Map.of("Spectrum", "0"));
        u.put("spectrum", String.valueOf(settled));
        u.put("evaluationStatus", "NoUserSubmissionFound");
        answers.remove(email);
        return json(Map.of("Spectrum", String.valueOf(settled)));
    }

    private Map<String, Object> session(String status, Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", status);
        m.put("userAppKey", u.get("appKey"));
        m.put("token", issue(str(u.get("email"))));
        m.put("spectrum", str(u.get("spectrum")));
        m.put("evaluationStatus", str(u.get("evaluationStatus")));
        m.put("firstName", str(u.get("firstName")));
        m.put("lastName", str(u.get("lastName")));
        return m;
    }

    private String issue(String email) {
        String t = randomId(24);
        tokens.put(t, new Token(key(email)));
        return t;
    }

    private Map<String, Object> newUser(String email) {
        Map<String, Object> u = new LinkedHashMap<>();
        for (String k : USER_KEYS) u.put(k, "");
        u.put("email", email);
        u.put("subscribed", "False");
        u.put("freeTrialOffered", false);
        u.put("lockedOut", false);
        u.put("emailConfirmed", true);
        u.put("resetRequested", false);
        u.put("appKey", randomId(16));
        return u;
    }

    /** Day on which palette n unlocks: ids 1-3 are the Day 0 samples, the rest spread over days 1..6. */
    static int paletteDay(int n) { return n <= 3 ? 0 : (n - 4) * 2 / 3 + 1; }

    // ---------------------------------------------------------------- files

    private Reply file(String name) {
        java.util.regex.Matcher m;
        if ((m = java.util.regex.Pattern.compile("q([1-9])_s([1-4])\\.png").matcher(name)).matches()) {
            return new Reply(200, "image/png", Media.questionPng(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        }
        if ((m = java.util.regex.Pattern.compile("palette([1-9]|1[0-2])\\.png").matcher(name)).matches()) {
            return new Reply(200, "image/png", Media.palettePng(Integer.parseInt(m.group(1))));
        }
        boolean known = false;
        for (int i = 0; i < courses.length(); i++) {
            if (courses.optJSONObject(i).optString("Location").endsWith("/files/" + name)) known = true;
        }
        if (known && name.endsWith(".mp4")) return new Reply(200, "video/mp4", Media.mp4());
        if (known && name.endsWith(".epub")) return new Reply(200, "application/epub+zip", Media.epub(name));
        return status(404);
    }

    // ---------------------------------------------------------------- helpers

    private static String resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static String str(Object o) {
        if (o == null || o == JSONObject.NULL) return "";
        // A whole number sent as 3.0 reads as "3".
        return o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString();
    }

    private static boolean bool(Object o) { return Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(str(o)); }

    private static boolean truthy(Object o) { return bool(o) || "1".equals(str(o)); }

    /** 1..4 from a JSON number or numeric string, else -1. */
    private static int spectrumNumber(Object o) {
        try {
            double d = Double.parseDouble(str(o).trim());
            return d == Math.rint(d) && d >= 1 && d <= 4 ? (int) d : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
