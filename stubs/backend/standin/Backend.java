// Stand-in for the app's servers (not available here): one in-memory program that answers the
// calls the app makes over HTTPS on 127.0.0.1:443, seeded from stubs/backend/seed.json. It also
// plays the sign-in service (the verification "SMS" is printed on its output), the advertisement
// service and a Widevine licence server that always refuses.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String HOSTS = "api.example,api.service.example,api.provision.example,api.wellness-service.example,"
            + "backend.example,service.example,provision.example,videos.example,accounts-api.example";
    static final String STORE_PASSWORD = "changeit";
    static final long SESSION_DAYS = 30;

    /** An error answer: the app reads {"code", "message"}. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as a handler sees it. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final String auth;
        final Matcher match;

        Call(String method, String path, Map<String, String> query, String body, String auth, Matcher match) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.auth = auth;
            this.match = match;
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }
    }

    interface Handler {
        Object handle(Call call);
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Pattern> patterns = new HashMap<>();
    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();
    private final PrintStream log;
    private final JsonObject seed;
    private HttpsServer server;
    private long nextId = 1000;

    // The state, guarded by this.
    final JsonArray professions;
    final JsonArray specialties;
    final JsonArray videos;
    final JsonArray privateVideos;
    final JsonArray topics;
    final JsonArray ads;
    final Map<String, JsonObject> sms = new HashMap<>();
    final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    final Map<Long, JsonObject> devices = new LinkedHashMap<>();

    public Backend(JsonObject seed, PrintStream log) {
        this.seed = seed;
        this.log = log;
        professions = seed.getAsJsonArray("professions");
        specialties = seed.getAsJsonArray("specialties");
        videos = stamp(seed.getAsJsonArray("videos"));
        privateVideos = stamp(seed.getAsJsonArray("private_videos"));
        topics = seed.getAsJsonArray("topics");
        ads = seed.getAsJsonArray("ads");
        routes();
    }

    private JsonArray stamp(JsonArray list) {
        for (JsonElement e : list) {
            JsonObject v = e.getAsJsonObject();
            v.addProperty("created", now());
            v.addProperty("updated", now());
            v.addProperty("thumbnail", "https://backend.example/thumbnails/" + v.get("code").getAsString() + ".png");
            if (!v.has("options"))
                v.addProperty("options", 0);
        }
        return list;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    synchronized long newId() {
        return ++nextId;
    }

    String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    void route(String method, String regex, Handler handler) {
        String key = method + " " + regex;
        routes.put(key, handler);
        patterns.put(key, Pattern.compile(regex));
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        route("POST", "/api/v1/register", this::register);
        route("PUT", "/api/v1/register", this::verify);
        route("POST", "/api/v1/accounts", this::postAccount);
        route("POST", "/api/v1/pushTokens", this::pushToken);
        route("POST", "/api/v1/sessions", this::session);
        route("GET", "/api/v1/accounts/(\\d+)/devices", this::listDevices);
        route("DELETE", "/api/v1/accounts", this::deleteDevice);
        route("GET", "/api/v1/app/(tnc|privacy)", c -> new Page("<html><body><h1>" + c.match.group(1)
                + "</h1><p>lang=" + c.query.get("lang") + "</p></body></html>"));
        route("GET", "/api/v1/professions", c -> professions);
        route("GET", "/api/v1/specialties", c -> specialties);
        route("GET", "/api/v1/videos", c -> videos);
        route("GET", "/api/v1/videos4me", this::videosForMe);
        route("GET", "/api/v1/topics", c -> topics);
        route("GET", "/api/v1/ads", c -> ads);
        route("GET", "/api/v1/accounts/(\\d+)/bookmarks", c -> account(c.id(1)).getAsJsonArray("bookmarks"));
        route("PUT", "/api/v1/accounts/(\\d+)/bookmarks/(\\d+)", this::putBookmark);
        route("DELETE", "/api/v1/accounts/(\\d+)/bookmarks/(\\d+)", this::deleteBookmark);
        route("GET", "/api/v1/accounts/(\\d+)/mylists", c -> account(c.id(1)).getAsJsonArray("mylists"));
        route("POST", "/api/v1/accounts/(\\d+)/mylists", this::postMyList);
        route("PUT", "/api/v1/accounts/(\\d+)/mylists/(\\d+)", this::putMyList);
        route("DELETE", "/api/v1/accounts/(\\d+)/mylists/(\\d+)", this::deleteMyList);
        route("GET", "/api/v1/accounts/(\\d+)/credit", c -> credit(account(c.id(1))));
    }

    // ---------------------------------------------------------------- sign-in

    static String makeMsisdn(String callingCode, String mdn) {
        return callingCode + (mdn.startsWith("0") ? mdn.substring(1) : mdn);
    }

    synchronized Object register(Call call) {
        JsonObject body = call.json();
        String msIsdn = makeMsisdn(body.get("country").getAsString(), body.get("mdn").getAsString());
        if (body.has("checkAccount") && body.get("checkAccount").getAsBoolean() && findByMsisdn(msIsdn) != null) {
            throw new Failure(3001, "This number is already registered");
        }
        String smsId = body.has("smsId") && sms.containsKey(body.get("smsId").getAsString())
                ? body.get("smsId").getAsString() : newSecret();
        JsonObject entry = new JsonObject();
        entry.addProperty("msIsdn", msIsdn);
        entry.addProperty("country", body.get("country").getAsString());
        entry.addProperty("code", String.format("%04d", random.nextInt(10000)));
        entry.addProperty("verified", false);
        sms.put(smsId, entry);
        log.println("SMS to " + msIsdn + ": verification code " + entry.get("code").getAsString());
        log.flush();
        return reply("smsId", smsId, "msIsdn", msIsdn);
    }

    synchronized Object verify(Call call) {
        JsonObject body = call.json();
        JsonObject entry = sms.get(body.get("smsId").getAsString());
        if (entry == null || !entry.get("code").getAsString().equals(body.get("token").getAsString())) {
            throw new Failure(3002, "The verification code does not match");
        }
        entry.addProperty("verified", true);
        return reply("smsId", body.get("smsId").getAsString(), "msIsdn", entry.get("msIsdn").getAsString());
    }

    JsonObject findByMsisdn(String msIsdn) {
        for (JsonObject a : accounts.values()) {
            if (msIsdn.equals(a.get("msIsdn").getAsString()))
                return a;
        }
        return null;
    }

    JsonObject findByEmail(String email) {
        for (JsonObject a : accounts.values()) {
            if (a.has("email") && !a.get("email").isJsonNull() && email.equalsIgnoreCase(a.get("email").getAsString()))
                return a;
        }
        return null;
    }

    static boolean needLicense(int profession) {
        return (100 <= profession && profession < 500) || (600 <= profession && profession < 800);
    }

    synchronized Object postAccount(Call call) {
        JsonObject body = call.json();
        JsonObject account;
        if (body.has("smsId")) {
            JsonObject entry = sms.get(body.get("smsId").getAsString());
            if (entry == null || !entry.get("verified").getAsBoolean()
                    || !entry.get("msIsdn").getAsString().equals(body.get("msIsdn").getAsString())) {
                throw new Failure(3003, "The phone number is not verified");
            }
            if (body.has("email") && findByEmail(body.get("email").getAsString()) != null) {
                throw new Failure(3004, "This e-mail address is already used");
            }
            // A number registered again starts a new account in place of the old one.
            JsonObject old = findByMsisdn(entry.get("msIsdn").getAsString());
            if (old != null) {
                accounts.remove(old.get("id").getAsLong());
                devices.values().removeIf(d -> d.get("account").getAsLong() == old.get("id").getAsLong());
            }
            sms.remove(body.get("smsId").getAsString());
            account = new JsonObject();
            long id = newId();
            account.addProperty("id", id);
            account.addProperty("msIsdn", entry.get("msIsdn").getAsString());
            account.addProperty("nickName", body.get("nickName").getAsString());
            account.addProperty("country", body.get("country").getAsString());
            account.addProperty("profession", body.get("profession").getAsInt());
            account.addProperty("specialty", body.get("specialty").getAsInt());
            account.add("license", body.get("license"));
            account.add("email", body.get("email"));
            account.add("passwd", body.get("password"));
            account.add("picture", null);
            account.addProperty("multiLogin", true);
            account.addProperty("groupOptions", 0);
            account.addProperty("created", now());
            account.addProperty("modified", now());
            account.addProperty("credit", seed.getAsJsonObject("credit").get("account").getAsInt());
            account.add("bookmarks", new JsonArray());
            account.add("mylists", new JsonArray());
            accounts.put(id, account);
        } else {
            account = body.has("email") ? findByEmail(body.get("email").getAsString()) : null;
            if (account == null || !account.has("passwd") || account.get("passwd").isJsonNull()
                    || !account.get("passwd").getAsString().equals(body.get("password").getAsString())) {
                throw new Failure(2001, "The e-mail or password is incorrect");
            }
            if (!account.get("multiLogin").getAsBoolean()) {
                devices.values().removeIf(d -> d.get("account").getAsLong() == account.get("id").getAsLong());
            }
        }
        JsonObject device = newDevice(account, body);
        JsonObject answer = reply("userId", account.get("id").getAsLong(), "deviceId", device.get("id").getAsLong(),
                "msIsdn", account.get("msIsdn").getAsString(), "password", device.get("passwd").getAsString(),
                "sessionKey", device.get("sessionKey").getAsString(), "expiredDate", device.get("expiredDate").getAsLong(),
                "profession", account.get("profession").getAsInt(), "specialty", account.get("specialty").getAsInt(),
                "country", account.get("country").getAsString(), "needLicense", accountNeedsLicense(account),
                "nickName", account.get("nickName").getAsString(), "multiLogin", account.get("multiLogin").getAsBoolean(),
                "groupOptions", account.get("groupOptions").getAsInt());
        answer.add("picture", account.get("picture"));
        return answer;
    }

    static boolean accountNeedsLicense(JsonObject account) {
        JsonElement license = account.get("license");
        return needLicense(account.get("profession").getAsInt()) && (license == null || license.isJsonNull()
                || license.getAsString().trim().length() < 4);
    }

    JsonObject newDevice(JsonObject account, JsonObject body) {
        JsonObject device = new JsonObject();
        long id = newId();
        device.addProperty("id", id);
        device.addProperty("account", account.get("id").getAsLong());
        device.addProperty("types", body.has("deviceType") ? body.get("deviceType").getAsString() : "A");
        device.addProperty("created", now());
        device.add("pushToken", body.get("pushToken"));
        device.add("model", body.get("model"));
        device.addProperty("passwd", newSecret());
        renewSession(device);
        devices.put(id, device);
        return device;
    }

    void renewSession(JsonObject device) {
        device.addProperty("sessionKey", newSecret());
        device.addProperty("expiredDate", System.currentTimeMillis() + SESSION_DAYS * 24 * 3600 * 1000);
    }

    /** The device named in the body, when the session key (or, on a retry, the password) is right. */
    JsonObject checkDevice(JsonObject body) {
        JsonObject device = devices.get(body.get("deviceId").getAsLong());
        if (device == null || device.get("account").getAsLong() != body.get("userId").getAsLong()) {
            throw new Failure(2003, "Unknown session");
        }
        boolean keyValid = device.get("sessionKey").getAsString().equals(body.get("sessionKey").getAsString())
                && device.get("expiredDate").getAsLong() > System.currentTimeMillis();
        boolean passwordValid = body.has("password") && device.get("passwd").getAsString().equals(body.get("password").getAsString());
        if (!keyValid && !passwordValid) {
            throw new Failure(2003, "The session has expired");
        }
        return device;
    }

    synchronized Object pushToken(Call call) {
        JsonObject body = call.json();
        JsonObject device = checkDevice(body);
        device.add("pushToken", body.get("pushToken"));
        boolean renewed = body.has("password");
        if (renewed)
            renewSession(device);
        JsonObject answer = reply("userId", device.get("account").getAsLong(), "deviceId", device.get("id").getAsLong(),
                "sessionKeyInclude", renewed);
        if (renewed) {
            answer.add("sessionKey", device.get("sessionKey"));
            answer.add("expiredDate", device.get("expiredDate"));
        }
        return answer;
    }

    synchronized Object session(Call call) {
        JsonObject body = call.json();
        JsonObject device = checkDevice(body);
        JsonObject account = accounts.get(device.get("account").getAsLong());
        // A key that is still valid is kept and its expiry extended; a log-in by password gets a new key.
        if (device.get("sessionKey").getAsString().equals(body.get("sessionKey").getAsString()))
            device.addProperty("expiredDate", System.currentTimeMillis() + SESSION_DAYS * 24 * 3600 * 1000);
        else
            renewSession(device);
        JsonObject answer = reply("sessionKey", device.get("sessionKey").getAsString(),
                "expiredDate", device.get("expiredDate").getAsLong(),
                "nickName", account.get("nickName").getAsString(),
                "profession", account.get("profession").getAsInt(), "specialty", account.get("specialty").getAsInt(),
                "verified", !account.get("email").isJsonNull(), "multiLogin", account.get("multiLogin").getAsBoolean(),
                "needLicense", accountNeedsLicense(account), "app_version", "1.0");
        answer.add("picture", account.get("picture"));
        answer.add("email", account.get("email"));
        return answer;
    }

    /** The account and device that the Authorization header names, with its current session key. */
    JsonObject caller(Call call) {
        try {
            String decoded = new String(Base64.getDecoder().decode(call.auth.substring("Basic ".length())), StandardCharsets.UTF_8);
            String[] idsAndKey = decoded.split(":", 2);
            String[] ids = idsAndKey[0].split("-");
            JsonObject device = devices.get(Long.parseLong(ids[1]));
            if (device != null && device.get("account").getAsLong() == Long.parseLong(ids[0])
                    && device.get("sessionKey").getAsString().equals(idsAndKey[1])) {
                return device;
            }
        } catch (RuntimeException e) {
            // falls through to the refusal below
        }
        throw new Failure(2003, "Not signed in");
    }

    JsonObject callerAccount(Call call) {
        return accounts.get(caller(call).get("account").getAsLong());
    }

    synchronized Object listDevices(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (d.get("account").getAsLong() == call.id(1))
                list.add(d);
        }
        return list;
    }

    synchronized Object deleteDevice(Call call) {
        JsonObject me = caller(call);
        long removed = Long.parseLong(call.query.get("deviceId"));
        JsonObject device = devices.get(removed);
        if (device == null || device.get("account").getAsLong() != me.get("account").getAsLong()) {
            throw new Failure(2201, "No such device");
        }
        devices.remove(removed);
        return reply("userId", me.get("account").getAsLong(), "deviceId", me.get("id").getAsLong(), "removedDeviceId", removed);
    }

    // ---------------------------------------------------------------- catalogue

    JsonObject account(long id) {
        JsonObject account = accounts.get(id);
        if (account == null)
            throw new Failure(2002, "No such account");
        return account;
    }

    synchronized Object videosForMe(Call call) {
        JsonArray list = new JsonArray();
        int profession;
        try {
            profession = callerAccount(call).get("profession").getAsInt();
        } catch (Failure unknownCaller) {
            return list;
        }
        for (JsonElement e : privateVideos) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("for_professions")) {
                if (p.getAsInt() == profession)
                    list.add(e);
            }
        }
        return list;
    }

    static void removeValue(JsonArray array, long value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).getAsLong() == value)
                array.remove(i);
        }
    }

    synchronized Object putBookmark(Call call) {
        JsonArray bookmarks = account(call.id(1)).getAsJsonArray("bookmarks");
        removeValue(bookmarks, call.id(2));
        bookmarks.add(call.id(2));
        return bookmarks;
    }

    synchronized Object deleteBookmark(Call call) {
        JsonArray bookmarks = account(call.id(1)).getAsJsonArray("bookmarks");
        removeValue(bookmarks, call.id(2));
        return bookmarks;
    }

    JsonObject findMyList(JsonArray lists, long id) {
        for (JsonElement e : lists) {
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        }
        throw new Failure(2401, "No such list");
    }

    synchronized Object postMyList(Call call) {
        JsonObject list = call.json();
        if (!list.has("name") || list.get("name").getAsString().trim().isEmpty())
            throw new Failure(2402, "A list needs a name");
        list.addProperty("id", newId());
        if (!list.has("videos"))
            list.add("videos", new JsonArray());
        account(call.id(1)).getAsJsonArray("mylists").add(list);
        return list;
    }

    synchronized Object putMyList(Call call) {
        JsonObject list = findMyList(account(call.id(1)).getAsJsonArray("mylists"), call.id(2));
        JsonObject body = call.json();
        if (body.has("name"))
            list.add("name", body.get("name"));
        if (body.has("videos"))
            list.add("videos", body.get("videos"));
        return list;
    }

    synchronized Object deleteMyList(Call call) {
        JsonArray lists = account(call.id(1)).getAsJsonArray("mylists");
        lists.remove(findMyList(lists, call.id(2)));
        return new JsonObject();
    }

    JsonObject credit(JsonObject account) {
        return reply("id", account.get("id").getAsLong(), "credit", account.get("credit").getAsInt(), "team", 0);
    }

    // ---------------------------------------------------------------- HTTP

    static JsonObject reply(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v instanceof Number)
                o.addProperty(k, (Number) v);
            else if (v instanceof Boolean)
                o.addProperty(k, (Boolean) v);
            else
                o.addProperty(k, (String) v);
        }
        return o;
    }

    /** A page for the browser rather than JSON. */
    static final class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return query;
    }

    void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        String answer;
        try {
            Object result = dispatch(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    new String(raw, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Authorization"));
            if (result instanceof Page) {
                type = "text/html; charset=utf-8";
                answer = ((Page) result).html;
            } else {
                answer = gson.toJson(result);
            }
        } catch (Failure f) {
            status = f.code == 404 ? 404 : 400;
            answer = gson.toJson(reply("code", f.code, "message", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            status = 400;
            answer = gson.toJson(reply("code", 1000, "message", String.valueOf(e)));
        }
        log.println(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    Object dispatch(String method, String path, Map<String, String> query, String body, String auth) {
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            if (!route.getKey().startsWith(method + " "))
                continue;
            Matcher m = patterns.get(route.getKey()).matcher(path);
            if (m.matches()) {
                return route.getValue().handle(new Call(method, path, query, body, auth, m));
            }
        }
        throw new Failure(404, "No call " + method + " " + path);
    }

    // ---------------------------------------------------------------- start

    /** Makes the key pair and the trust store the app is given, when they are missing. */
    static void makeKeys(File dir) throws IOException, InterruptedException {
        File keyStore = new File(dir, "backend.jks");
        File trustStore = new File(dir, "truststore.jks");
        if (keyStore.exists() && trustStore.exists())
            return;
        dir.mkdirs();
        keyStore.delete();
        trustStore.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS.split(",")) {
            san.append(san.length() > 4 ? "," : "").append("DNS:").append(host);
        }
        File cert = new File(dir, "backend.cer");
        run(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.example", "-ext", san.toString(), "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-alias", "backend", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", command) + ": " + new String(out));
    }

    public void start(File keyDir, int port) throws Exception {
        makeKeys(keyDir);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(keyDir, "backend.jks"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace(log);
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log.println("Backend stand-in listening on https://127.0.0.1:" + port);
        log.flush();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    public static Backend fromSeed(File seedFile, PrintStream log) throws IOException {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        return new Backend(JsonParser.parseString(text).getAsJsonObject(), log);
    }

    /** java standin.Backend [seed.json] [key folder]: runs until it is stopped. */
    public static void main(String[] args) throws Exception {
        File seedFile = new File(args.length > 0 ? args[0] : "stubs/backend/seed.json");
        File keyDir = new File(args.length > 1 ? args[1] : "target/stubs");
        fromSeed(seedFile, System.out).start(keyDir, 443);
    }
}
