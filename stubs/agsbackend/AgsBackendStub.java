/*
 * Every request runs through handle(): the body is parsed as JSON only when it starts with "{",
 * and route() then picks a handler by method and path while holding this object's lock, so the
 * maps are only ever changed by one request at a time. An HttpError becomes its own status with an
 * error.message body, and any other exception becomes a 400 with a top-level message. Access
 * tokens from session() are looked up by user(), and refresh() consumes only the refresh token it
 * is given.
 */
package agsbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the game's backend, which can't be had here: a small HTTP server on
 * loopback that answers every path AgsApiClient calls. Its state lives in memory: accounts by
 * email, one-time sign-in codes (printed on the console in place of the email), tokens, each
 * player's saved progress and coins, scores per period, the spotlight board built from them,
 * champion messages, referral codes and telemetry.
 *
 * Run on its own: main(port). Tests and the start command call start(0) for a free port.
 */
public class AgsBackendStub {

    static final int REFERRER_BONUS = 100;
    static final int REFEREE_BONUS = 50;
    static final int AD_REWARD_COINS = 8;
    static final int AD_DAILY_CAP = 3;
    static final String[] PERIODS = {"DAILY", "MONTHLY", "YEARLY"};

    static class Account {
        String id, email, username;
        boolean verified;
        int coins, saveVersion, referrals, adsToday;
        String adsDay = "";
        boolean referralClaimed;
        JSONObject saveData = new JSONObject();
    }

    static class Score {
        String userId, username;
        int score;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();          // email -> code
    private final Map<String, Account> byAccess = new HashMap<>();
    private final Map<String, Account> byRefresh = new HashMap<>();
    private final Map<String, String[]> matches = new HashMap<>();      // matchId -> {userId, token}
    private final Map<String, Map<String, Score>> boards = new HashMap<>(); // period key -> userId -> best
    private final Map<String, String> championMessages = new HashMap<>();  // period key|userId -> message
    private final Map<String, Integer> reports = new HashMap<>();           // period key|userId -> reports
    private final List<JSONObject> telemetry = new ArrayList<>();

    private AgsBackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static AgsBackendStub start(int port) throws IOException {
        AgsBackendStub stub = new AgsBackendStub(port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        AgsBackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[ags-backend] stand-in listening on " + stub.url());
    }

    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code the last sign-in request sent to this email (what the player reads in the mail). */
    public synchronized String pendingCode(String email) {
        return codes.get(email.trim().toLowerCase(Locale.US));
    }

    public synchronized List<JSONObject> telemetryEvents() {
        return new ArrayList<>(telemetry);
    }

    // ── HTTP plumbing ──

    static class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String body = readAll(ex.getRequestBody());
            JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            synchronized (this) {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), in,
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (HttpError e) {
            status = e.status;
            out = new JSONObject();
            try { out.put("error", new JSONObject().put("message", e.getMessage())); } catch (Exception ignored) {}
        } catch (Exception e) {
            status = 400;
            out = new JSONObject();
            try { out.put("message", "Bad request: " + e.getMessage()); } catch (Exception ignored) {}
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject in, String auth) throws Exception {
        switch (method + " " + path) {
            case "POST /auth/register": return register(in);
            case "POST /auth/login": return login(in);
            case "POST /auth/verify": return verify(in);
            case "POST /auth/google": return google(in);
            case "POST /auth/refresh": return refresh(in);
            case "GET /games/arena-rush/progress": return progress(user(auth));
            case "PUT /games/arena-rush/progress": return saveProgress(user(auth), in);
            case "POST /matches/arena-rush/start": return startMatch(user(auth));
            case "POST /matches/arena-rush/submit": return submitMatch(user(auth), in);
            case "POST /rewards/arena-rush/ads": return adReward(user(auth));
            case "GET /leaderboards/arena-rush/spotlight": return spotlight(q);
            case "POST /leaderboards/arena-rush/champion-message": return championMessage(user(auth), in);
            case "POST /leaderboards/arena-rush/report-message": return report(in);
            case "GET /users/me/referral": return referral(user(auth));
            case "POST /users/me/referral/claim": return claimReferral(user(auth), in);
            case "POST /telemetry/arena-rush/events": return telemetry(auth, in);
            default: throw new HttpError(404, "No such endpoint: " + method + " " + path);
        }
    }

    private Account user(String auth) throws HttpError {
        Account a = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
        if (a == null) throw new HttpError(401, "Sign in again to continue");
        return a;
    }

    // ── Accounts ──

    private static String email(JSONObject in) {
        return in.optString("email", "").trim().toLowerCase(Locale.US);
    }

    private JSONObject sendCode(String email) throws Exception {
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        System.out.println("[ags-backend] sign-in code for " + email + ": " + code);
        return new JSONObject().put("sent", true).put("email", email);
    }

    private JSONObject register(JSONObject in) throws Exception {
        String email = email(in);
        String username = in.optString("username", "").trim();
        if (!email.contains("@")) throw new HttpError(400, "Enter a valid email address");
        if (username.isEmpty()) throw new HttpError(400, "Choose a username");
        Account a = byEmail.get(email);
        if (a != null && a.verified) throw new HttpError(409, "This email already has an account: sign in instead");
        if (a == null) {
            a = new Account();
            a.id = "usr_" + UUID.randomUUID().toString().substring(0, 8);
            a.email = email;
            byEmail.put(email, a);
        }
        a.username = username;
        return sendCode(email);
    }

    private JSONObject login(JSONObject in) throws Exception {
        String email = email(in);
        Account a = byEmail.get(email);
        if (a == null || !a.verified) throw new HttpError(404, "No account found for " + email);
        return sendCode(email);
    }

    private JSONObject verify(JSONObject in) throws Exception {
        String email = email(in);
        String code = codes.get(email);
        Account a = byEmail.get(email);
        if (a == null || code == null || !code.equals(in.optString("code", "").trim())) {
            throw new HttpError(401, "Invalid or expired code");
        }
        codes.remove(email);
        a.verified = true;
        return session(a);
    }

    private JSONObject google(JSONObject in) throws Exception {
        // A stand-in: the token's payload is taken as Google's word, its signature is not checked
        String[] parts = in.optString("idToken", "").split("\\.");
        if (parts.length < 2) throw new HttpError(401, "Invalid Google ID token");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String email = claims.optString("email", "").toLowerCase(Locale.US);
        if (email.isEmpty()) throw new HttpError(401, "Google ID token has no email");
        Account a = byEmail.get(email);
        if (a == null) {
            a = new Account();
            a.id = "usr_" + UUID.randomUUID().toString().substring(0, 8);
            a.email = email;
            a.username = claims.optString("name", email.split("@")[0]).replace(' ', '_');
            byEmail.put(email, a);
        }
        a.verified = true;
        return session(a);
    }

    private JSONObject session(Account a) throws Exception {
        String access = "at_" + UUID.randomUUID();
        String refresh = "rt_" + UUID.randomUUID();
        byAccess.put(access, a);
        byRefresh.put(refresh, a);
        JSONObject user = new JSONObject().put("id", a.id).put("email", a.email).put("username", a.username);
        JSONObject tokens = new JSONObject().put("accessToken", access).put("refreshToken", refresh);
        return new JSONObject().put("user", user).put("tokens", tokens);
    }

    private JSONObject refresh(JSONObject in) throws Exception {
        Account a = byRefresh.remove(in.optString("refreshToken", ""));
        if (a == null) throw new HttpError(401, "Refresh token not valid");
        return session(a).getJSONObject("tokens");
    }

    // ── Progress ──

    private JSONObject progress(Account a) throws Exception {
        return new JSONObject()
                .put("gameCoins", a.coins)
                .put("saveVersion", a.saveVersion)
                .put("unlockedStage", a.saveData.optInt("unlockedStage", 1))
                .put("bestScore", a.saveData.optInt("highScore", 0))
                .put("saveData", a.saveData);
    }

    private JSONObject saveProgress(Account a, JSONObject in) throws Exception {
        JSONObject save = in.optJSONObject("saveData");
        if (save == null) throw new HttpError(400, "saveData is missing");
        // An upload made from the latest save is taken as sent, the coins spent on the device included
        if (in.has("baseVersion") && in.optInt("baseVersion") == a.saveVersion) {
            a.saveData = new JSONObject(save.toString());
            a.coins = save.optInt("localCoins", a.coins);
            a.saveVersion++;
            return progress(a);
        }
        // An upload from a device that is behind, or a first one after sign-in, never takes progress back
        JSONObject merged = new JSONObject(a.saveData.toString());
        for (java.util.Iterator<String> it = save.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = save.get(k), old = merged.opt(k);
            if (k.equals("unlockedSkinsMask")) v = save.getInt(k) | merged.optInt(k, 0);
            else if (v instanceof Boolean) v = (Boolean) v || merged.optBoolean(k, false);
            else if (v instanceof Number && old instanceof Number && !k.equals("selectedSkin") && !k.equals("spareShieldStock")) {
                v = Math.max(((Number) v).intValue(), ((Number) old).intValue());
            }
            merged.put(k, v);
        }
        a.saveData = merged;
        a.coins = Math.max(a.coins, save.optInt("localCoins", 0));
        a.saveVersion++;
        return progress(a);
    }

    // ── Matches and the leaderboard ──

    private JSONObject startMatch(Account a) throws Exception {
        String id = "m_" + UUID.randomUUID().toString().substring(0, 12);
        String token = UUID.randomUUID().toString();
        matches.put(id, new String[]{a.id, token});
        return new JSONObject().put("matchId", id).put("matchToken", token);
    }

    private static String periodKey(String period) {
        LocalDate d = LocalDate.now();
        if ("MONTHLY".equals(period)) return "MONTHLY:" + d.getYear() + "-" + d.getMonthValue();
        if ("YEARLY".equals(period)) return "YEARLY:" + d.getYear();
        return "DAILY:" + d;
    }

    /** Key of what belongs to one player for one period: a champion message, its reports. */
    private static String playerKey(String period, String userId) {
        return periodKey(period) + "|" + userId;
    }

    private JSONObject submitMatch(Account a, JSONObject in) throws Exception {
        String[] match = matches.get(in.optString("matchId", ""));
        if (match == null || !match[0].equals(a.id) || !match[1].equals(in.optString("matchToken", ""))) {
            throw new HttpError(403, "Unknown match");
        }
        matches.remove(in.optString("matchId"));
        int score = Math.max(0, in.optInt("score", 0));
        for (String p : PERIODS) {
            Score s = boards.computeIfAbsent(periodKey(p), k -> new HashMap<>()).computeIfAbsent(a.id, k -> new Score());
            s.userId = a.id;
            s.username = a.username;
            s.score = Math.max(s.score, score);
        }
        return new JSONObject().put("accepted", true).put("score", score).put("rank", rankOf(periodKey("DAILY"), a.id));
    }

    private List<Score> ranked(String key) {
        List<Score> list = new ArrayList<>(boards.getOrDefault(key, new HashMap<>()).values());
        list.sort((x, y) -> y.score - x.score);
        return list;
    }

    private int rankOf(String key, String userId) {
        List<Score> list = ranked(key);
        for (int i = 0; i < list.size(); i++) if (list.get(i).userId.equals(userId)) return i + 1;
        return list.size() + 1;
    }

    private JSONObject champion(String period, String userId) throws Exception {
        List<Score> list = ranked(periodKey(period));
        if (list.isEmpty()) return null;
        Score top = list.get(0);
        // The champion's own message; without one, the app shows its own line
        String msg = championMessages.get(playerKey(period, top.userId));
        JSONObject out = new JSONObject().put("username", top.username).put("score", top.score)
                .put("isBot", false).put("canEdit", top.userId.equals(userId));
        return msg == null ? out : out.put("message", msg);
    }

    private JSONObject spotlight(Map<String, String> q) throws Exception {
        String period = q.getOrDefault("period", "DAILY").toUpperCase(Locale.US);
        String userId = q.getOrDefault("userId", "");
        List<Score> list = ranked(periodKey(period));
        JSONArray top = new JSONArray();
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            Score s = list.get(i);
            top.put(new JSONObject().put("rank", i + 1).put("username", s.username).put("score", s.score)
                    .put("isBot", false).put("isCurrentUser", s.userId.equals(userId)));
        }
        JSONObject out = new JSONObject().put("period", period).put("top10", top).put("totalPlayers", list.size());
        JSONObject champ = champion(period, userId);
        if (champ != null) out.put("champion", champ);
        JSONObject daily = champion("DAILY", userId);
        if (daily != null) out.put("champions", new JSONObject().put("daily", daily));
        Map<String, Score> board = boards.getOrDefault(periodKey(period), new HashMap<>());
        if (!userId.isEmpty() && board.containsKey(userId)) {
            int rank = rankOf(periodKey(period), userId);
            int tenth = list.size() >= 10 ? list.get(9).score : 0;
            int mine = board.get(userId).score;
            out.put("myRank", new JSONObject().put("rank", rank).put("score", mine).put("inTop10", rank <= 10)
                    .put("pointsToTop10", rank <= 10 ? 0 : tenth - mine + 1));
        }
        return out;
    }

    private JSONObject championMessage(Account a, JSONObject in) throws Exception {
        String period = in.optString("period", "DAILY").toUpperCase(Locale.US);
        List<Score> list = ranked(periodKey(period));
        if (list.isEmpty() || !list.get(0).userId.equals(a.id)) {
            throw new HttpError(403, "Only the #1 pilot of this period can set the Champion message");
        }
        String message = in.optString("message", "").trim();
        if (message.isEmpty() || message.length() > 60) throw new HttpError(400, "Enter 1 to 60 characters");
        championMessages.put(playerKey(period, a.id), message);
        return new JSONObject().put("period", period).put("message", message);
    }

    private JSONObject report(JSONObject in) throws Exception {
        // Counts against the message on show: the current champion's
        String period = in.optString("period", "DAILY").toUpperCase(Locale.US);
        List<Score> list = ranked(periodKey(period));
        String key = playerKey(period, list.isEmpty() ? "" : list.get(0).userId);
        reports.merge(key, 1, Integer::sum);
        return new JSONObject().put("reported", true).put("reports", reports.get(key));
    }

    // ── Rewarded ads ──

    private JSONObject adReward(Account a) throws Exception {
        String today = LocalDate.now().toString();
        if (!today.equals(a.adsDay)) { a.adsDay = today; a.adsToday = 0; }
        if (a.adsToday >= AD_DAILY_CAP) throw new HttpError(429, "Daily video reward limit reached");
        a.adsToday++;
        a.coins += AD_REWARD_COINS;
        a.saveVersion++;
        return new JSONObject().put("coinsAwarded", AD_REWARD_COINS).put("gameCoins", a.coins);
    }

    // ── Referrals ──

    /** Up to six letters and digits of the email's local part, then four base-36 digits of a hash. */
    static String referralCode(Account a) throws Exception {
        StringBuilder prefix = new StringBuilder();
        for (char c : a.email.split("@")[0].toUpperCase(Locale.US).toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) prefix.append(c);
        }
        if (prefix.length() > 6) prefix.setLength(6);
        while (prefix.length() < 3) prefix.append('X');
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((a.id + ":" + a.email).getBytes(StandardCharsets.UTF_8));
        long value = (ByteBuffer.wrap(hash, 0, 4).getInt() & 0xFFFFFFFFL) % 1_679_616L;
        StringBuilder suffix = new StringBuilder(Long.toString(value, 36).toUpperCase(Locale.US));
        while (suffix.length() < 4) suffix.insert(0, '0');
        return prefix + suffix.toString();
    }

    private JSONObject referral(Account a) throws Exception {
        return new JSONObject().put("referralCode", referralCode(a)).put("referralsCount", a.referrals)
                .put("alreadyClaimed", a.referralClaimed)
                .put("referrerBonusCoins", REFERRER_BONUS).put("refereeBonusCoins", REFEREE_BONUS);
    }

    private JSONObject claimReferral(Account a, JSONObject in) throws Exception {
        String code = in.optString("code", "").trim().toUpperCase(Locale.US);
        if (a.referralClaimed) throw new HttpError(409, "You have already redeemed an invite code");
        Account owner = null;
        for (Account o : byEmail.values()) {
            if (o.verified && referralCode(o).equals(code)) owner = o;
        }
        if (owner == null) throw new HttpError(404, "Invite code not found");
        if (owner == a) throw new HttpError(400, "You cannot invite yourself!");
        a.referralClaimed = true;
        a.coins += REFEREE_BONUS;
        owner.coins += REFERRER_BONUS;
        // A device that has not seen these bonuses is behind, so its next upload merges upward
        a.saveVersion++;
        owner.saveVersion++;
        owner.referrals++;
        return new JSONObject().put("coinsAwarded", REFEREE_BONUS).put("referrerUsername", owner.username).put("gameCoins", a.coins);
    }

    // ── Telemetry ──

    private JSONObject telemetry(String auth, JSONObject in) throws Exception {
        Account a = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
        in.put("userId", a != null ? a.id : "guest");
        telemetry.add(in);
        return new JSONObject().put("received", true).put("count", telemetry.size());
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
