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
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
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
        final byte[] raw;
        final String contentType;

        Call(String method, String path, Map<String, String> query, byte[] raw, String auth, String contentType,
             Matcher match) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.auth = auth;
            this.contentType = contentType;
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
    final Map<Long, JsonObject> teams = new LinkedHashMap<>();
    final Map<Long, JsonObject> members = new LinkedHashMap<>();
    final Map<Long, JsonObject> patients = new LinkedHashMap<>();
    final Map<Long, JsonObject> patientAccounts = new LinkedHashMap<>();
    final List<JsonObject> inbox = new ArrayList<>();
    /** The messages that each device already holds, by id: it is handed each one once. */
    final Map<Long, Set<Long>> handed = new HashMap<>();
    final Map<Long, JsonArray> comments = new HashMap<>();
    final Map<Long, JsonObject> billings = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Boolean> downloads = new HashMap<>();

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
            // A video was made the day before its last update.
            v.addProperty("created", format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
            v.addProperty("updated", now());
            v.addProperty("thumbnail", "https://backend.example/thumbnails/" + v.get("code").getAsString() + ".png");
            if (!v.has("options"))
                v.addProperty("options", 0);
        }
        return list;
    }

    static String now() {
        return format(new Date());
    }

    /** The date as the app's Gson reads it. */
    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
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
        route("PUT", "/api/v1/accounts/(\\d+)", this::putAccount);
        route("GET", "/api/v1/accounts/(\\d+)/upload_url", c -> uploadUrl("account", c.id(1)));
        route("GET", "/api/v1/teams/(\\d+)/upload_url", c -> uploadUrl("team", c.id(1)));
        route("POST", "/api/v1/upload/(account|team)/(\\d+)", this::upload);
        route("GET", "/api/v1/files/(.+)", c -> file(c.match.group(1)));
        route("GET", "/api/v1/accounts/(\\d+)/teams/credit", this::teamsCredit);
        route("GET", "/api/v1/accounts/(\\d+)/teams", this::accountTeams);
        route("POST", "/api/v1/teams", this::postTeam);
        route("PUT", "/api/v1/teams/(\\d+)", this::putTeam);
        route("DELETE", "/api/v1/teams/(\\d+)", this::deleteTeam);
        route("PUT", "/api/v1/contact/(\\d+)", this::putContact);
        route("PUT", "/api/v1/contact/(\\d+)/reset", this::resetContact);
        route("GET", "/api/v1/teams/(\\d+)/members", c -> teamMembers(c.id(1)));
        route("POST", "/api/v1/teams/(\\d+)/members", this::inviteMembers);
        route("PUT", "/api/v1/teams/(\\d+)/members/(\\d+)", this::putMember);
        route("DELETE", "/api/v1/teams/(\\d+)/members/(\\d+)", this::deleteMember);
        route("GET", "/api/v1/teams/(\\d+)/patients", this::teamPatients);
        route("GET", "/api/v1/teams/(\\d+)/members/accounts", this::memberAccounts);
        route("GET", "/api/v1/teams/(\\d+)/patients/accounts", this::patientAccounts);
        route("GET", "/api/v1/accounts/(\\d+)/devices/(\\d+)/inbox", this::listInbox);
        route("POST", "/api/v1/teams/(\\d+)/inbox", this::sendInbox);
        route("GET", "/api/v1/messages/(\\d+)/comments", c -> commentsOf(c.id(1)));
        route("POST", "/api/v1/messages/(\\d+)/comments", this::postComment);
        route("GET", "/api/v1/accounts/(\\d+)/billings", this::listBillings);
        route("POST", "/api/v1/accounts/(\\d+)/billings", this::issueBilling);
        route("PUT", "/api/v1/accounts/(\\d+)/billings/(\\d+)", this::confirmBilling);
        route("POST", "/api/v1/videos/download/(\\d+)", this::download);
        route("GET", "/api/v1/media/(.+)\\.(mpd|m4v|m4a|wvm)", this::media);
        route("POST", "/api/v1/(mdrm|drm)/videos", c -> {
            // A Widevine licence server answers a valid request with a licence. Here every request
            // to either path gets this Failure, which serve sends back as HTTP 400 with code 2501.
            throw new Failure(2501, "No licence: this stand-in has no Widevine device");
        });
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
            account.addProperty("callingCode", entry.get("country").getAsString());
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
            for (JsonObject m : members.values()) {
                if (m.get("msisdn").getAsString().equals(entry.get("msIsdn").getAsString()))
                    m.addProperty("account", id);
            }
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
        if (body.has("name") && body.get("name").getAsString().trim().isEmpty())
            throw new Failure(2402, "A list needs a name");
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

    // ---------------------------------------------------------------- account

    /** The account as the app's AccountUser reads it. */
    JsonObject accountUser(JsonObject account) {
        JsonObject user = publicAccount(account);
        user.add("email", account.get("email"));
        user.addProperty("verified", !account.get("email").isJsonNull());
        user.add("multiLogin", account.get("multiLogin"));
        user.addProperty("needLicense", accountNeedsLicense(account));
        user.add("license", account.get("license"));
        user.add("groupOptions", account.get("groupOptions"));
        return user;
    }

    /** The fields other accounts may see. */
    static JsonObject publicAccount(JsonObject account) {
        JsonObject a = new JsonObject();
        for (String key : new String[]{"id", "country", "msIsdn", "nickName", "picture", "profession", "specialty",
                "created", "modified"}) {
            a.add(key, account.get(key));
        }
        return a;
    }

    synchronized Object putAccount(Call call) {
        JsonObject account = callerAccount(call);
        if (account.get("id").getAsLong() != call.id(1))
            throw new Failure(2002, "Only your own account can be changed");
        JsonObject body = call.json();
        String mask = call.query.getOrDefault("mask", "");
        for (String field : mask.split(",")) {
            switch (field) {
                case "nickName": case "picture": case "profession": case "specialty": case "country":
                    account.add(field, body.get(field));
                    break;
                case "multiLogin":
                    account.add(field, body.get(field));
                    // Turning it off logs out the account's other devices.
                    long me = caller(call).get("id").getAsLong();
                    if (!body.get(field).getAsBoolean())
                        devices.values().removeIf(d -> d.get("account").getAsLong() == account.get("id").getAsLong()
                                && d.get("id").getAsLong() != me);
                    break;
                case "email":
                    if (body.has("email") && !body.get("email").isJsonNull()) {
                        JsonObject other = findByEmail(body.get("email").getAsString());
                        if (other != null && other != account)
                            throw new Failure(3004, "This e-mail address is already used");
                    }
                    account.add("email", body.get("email"));
                    break;
                case "passwd":
                    account.add("passwd", body.get("passwd"));
                    break;
                case "license":
                    account.add("license", body.get("license"));
                    break;
                default:
                    break;
            }
        }
        account.addProperty("modified", now());
        return accountUser(account);
    }

    Object uploadUrl(String kind, long id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("upload_url", "https://backend.example/api/v1/upload/" + kind + "/" + id);
        return answer;
    }

    /** Stores the file part of a multipart POST and sets it as the account's picture or the team's banner. */
    synchronized Object upload(Call call) {
        String boundary = "--" + call.contentType.substring(call.contentType.indexOf("boundary=") + 9);
        String text = new String(call.raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0)
            throw new Failure(2601, "No file in the upload");
        String name = call.match.group(1) + "-" + call.id(2) + "-" + newId() + ".jpg";
        files.put(name, text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        String url = "https://backend.example/api/v1/files/" + name;
        if (call.match.group(1).equals("account")) {
            JsonObject account = account(call.id(2));
            account.addProperty("picture", url);
            return accountUser(account);
        }
        JsonObject team = team(call.id(2));
        team.addProperty("banner", url);
        return team;
    }

    synchronized Object file(String name) {
        byte[] data = files.get(name);
        if (data == null)
            throw new Failure(404, "No such file");
        return data;
    }

    // ---------------------------------------------------------------- teams

    JsonObject team(long id) {
        JsonObject team = teams.get(id);
        if (team == null)
            throw new Failure(2101, "No such team");
        return team;
    }

    JsonObject memberOf(long teamId, long accountId) {
        for (JsonObject m : members.values()) {
            if (m.get("parent").getAsLong() == teamId && m.get("account").getAsLong() == accountId)
                return m;
        }
        return null;
    }

    /** The caller's membership of a team at the given level or above (0 pending, 5 member, 10 manager). */
    JsonObject requireMember(Call call, long teamId, int level) {
        JsonObject m = memberOf(teamId, caller(call).get("account").getAsLong());
        if (m == null || m.get("authorization").getAsInt() < level)
            throw new Failure(2101, "Not allowed in this team");
        return m;
    }

    synchronized Object accountTeams(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject m : members.values()) {
            if (m.get("account").getAsLong() == call.id(1) && teams.containsKey(m.get("parent").getAsLong()))
                list.add(teams.get(m.get("parent").getAsLong()));
        }
        return list;
    }

    JsonObject newMember(long teamId, long accountId, String msIsdn, int authorization, String mdn, String country) {
        JsonObject m = new JsonObject();
        m.addProperty("id", newId());
        m.addProperty("parent", teamId);
        m.addProperty("account", accountId);
        m.addProperty("msisdn", msIsdn);
        m.addProperty("authorization", authorization);
        m.addProperty("send_cnt", 0);
        m.addProperty("mdn", mdn);
        m.addProperty("country", country);
        members.put(m.get("id").getAsLong(), m);
        return m;
    }

    synchronized Object postTeam(Call call) {
        JsonObject account = callerAccount(call);
        JsonObject body = call.json();
        if (!body.has("name") || body.get("name").getAsString().trim().isEmpty())
            throw new Failure(2101, "A team needs a name");
        for (JsonObject t : teams.values()) {
            if (t.get("owner").getAsLong() == account.get("id").getAsLong()
                    && t.get("name").getAsString().equalsIgnoreCase(body.get("name").getAsString().trim()))
                throw new Failure(2101, "You already have a team of that name");
        }
        JsonObject team = new JsonObject();
        long id = newId();
        team.addProperty("id", id);
        team.addProperty("owner", account.get("id").getAsLong());
        team.addProperty("name", body.get("name").getAsString());
        team.addProperty("options", 0);
        team.addProperty("message_period", 0);
        team.addProperty("ref_emr_group", 0);
        team.addProperty("credit", seed.getAsJsonObject("credit").get("team").getAsInt());
        team.addProperty("created", now());
        team.addProperty("updated", now());
        teams.put(id, team);
        newMember(id, account.get("id").getAsLong(), account.get("msIsdn").getAsString(), 10, null, null);
        return team;
    }

    synchronized Object putTeam(Call call) {
        JsonObject team = team(call.id(1));
        requireMember(call, team.get("id").getAsLong(), 10);
        JsonObject body = call.json();
        for (String field : new String[]{"name", "description", "options", "message_period"}) {
            if (body.has(field) && !body.get(field).isJsonNull())
                team.add(field, body.get(field));
        }
        team.addProperty("updated", now());
        return team;
    }

    synchronized Object deleteTeam(Call call) {
        JsonObject team = team(call.id(1));
        if (team.get("owner").getAsLong() != caller(call).get("account").getAsLong())
            throw new Failure(2101, "Only the owner deletes a team");
        teams.remove(team.get("id").getAsLong());
        members.values().removeIf(m -> m.get("parent").getAsLong() == team.get("id").getAsLong());
        return team;
    }

    static final String[] CONTACT_FIELDS = {"url", "phone_number", "description", "address", "latitude", "longitude", "zoom"};

    synchronized Object putContact(Call call) {
        JsonObject team = team(call.id(1));
        requireMember(call, team.get("id").getAsLong(), 10);
        JsonObject body = call.json();
        for (String field : call.query.getOrDefault("mask", "").split(",")) {
            if (field.equals("options") || java.util.Arrays.asList(CONTACT_FIELDS).contains(field))
                team.add(field, body.get(field));
        }
        return team;
    }

    synchronized Object resetContact(Call call) {
        JsonObject team = team(call.id(1));
        requireMember(call, team.get("id").getAsLong(), 10);
        for (String field : CONTACT_FIELDS)
            team.remove(field);
        return team;
    }

    synchronized Object teamMembers(long teamId) {
        JsonArray list = new JsonArray();
        for (JsonObject m : members.values()) {
            if (m.get("parent").getAsLong() == teamId)
                list.add(m);
        }
        return list;
    }

    /** Invites each number: a pending member, and an invitation in the invited account's inbox. */
    synchronized Object inviteMembers(Call call) {
        long teamId = call.id(1);
        JsonObject team = team(teamId);
        JsonObject inviter = accounts.get(requireMember(call, teamId, 5).get("account").getAsLong());
        JsonArray answer = new JsonArray();
        for (JsonElement e : JsonParser.parseString(call.body).getAsJsonArray()) {
            JsonObject wanted = e.getAsJsonObject();
            String mdn = wanted.get("mdn").getAsString().replaceAll("[^0-9]", "");
            String country = wanted.get("country").getAsString();
            if (mdn.isEmpty())
                throw new Failure(2101, "No number to invite");
            String msIsdn = makeMsisdn(country, mdn);
            JsonObject invited = findByMsisdn(msIsdn);
            long accountId = invited != null ? invited.get("id").getAsLong() : 0;
            for (JsonObject m : members.values()) {
                if (m.get("parent").getAsLong() == teamId && msIsdn.equals(m.get("msisdn").getAsString()))
                    throw new Failure(2101, "Already in the team");
            }
            answer.add(newMember(teamId, accountId, msIsdn, 0, mdn, country));
            if (invited != null)
                invite(team, inviter, accountId);
        }
        return answer;
    }

    void invite(JsonObject team, JsonObject inviter, long invitedAccount) {
        JsonObject content = new JsonObject();
        content.add("team", team);
        content.add("account", publicAccount(inviter));
        JsonObject message = message(32784, gson.toJson(content), null, team.get("id").getAsLong(),
                inviter.get("id").getAsLong());
        message.add("to", single(invitedAccount));
        inbox.add(message);
    }

    static JsonArray single(long value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    JsonObject message(int types, String content, String params, long team, long sender) {
        JsonObject m = new JsonObject();
        long id = newId();
        m.addProperty("id", id);
        m.addProperty("types", types);
        m.addProperty("content", content);
        m.addProperty("params", params);
        m.addProperty("team", team);
        m.addProperty("msgInfo", id);
        m.addProperty("sender", sender);
        m.addProperty("created", now());
        m.addProperty("read", 0);
        return m;
    }

    synchronized Object putMember(Call call) {
        JsonObject member = members.get(call.id(2));
        if (member == null || member.get("parent").getAsLong() != call.id(1))
            throw new Failure(2101, "No such member");
        long me = caller(call).get("account").getAsLong();
        int authorization = call.json().get("authorization").getAsInt();
        JsonObject mine = memberOf(call.id(1), me);
        boolean accepting = member.get("account").getAsLong() == me && authorization == 5
                && member.get("authorization").getAsInt() == 0;
        if (!accepting && (mine == null || mine.get("authorization").getAsInt() < 10))
            throw new Failure(2101, "Only a manager changes members");
        if (authorization == 10) {
            for (JsonObject m : members.values()) {
                if (m.get("parent").getAsLong() == call.id(1) && m.get("authorization").getAsInt() == 10)
                    m.addProperty("authorization", 5);
            }
        }
        member.addProperty("authorization", authorization);
        return member;
    }

    synchronized Object deleteMember(Call call) {
        JsonObject member = members.get(call.id(2));
        if (member == null || member.get("parent").getAsLong() != call.id(1))
            throw new Failure(2101, "No such member");
        long me = caller(call).get("account").getAsLong();
        JsonObject team = team(call.id(1));
        boolean self = member.get("account").getAsLong() == me;
        if (self && team.get("owner").getAsLong() == me)
            throw new Failure(2101, "The owner cannot leave the team");
        if (!self)
            requireMember(call, call.id(1), 10);
        members.remove(member.get("id").getAsLong());
        return member;
    }

    synchronized Object teamPatients(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject p : patients.values()) {
            if (p.get("parent").getAsLong() == call.id(1))
                list.add(p);
        }
        return list;
    }

    synchronized Object memberAccounts(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject m : members.values()) {
            JsonObject a = accounts.get(m.get("account").getAsLong());
            if (m.get("parent").getAsLong() == call.id(1) && a != null)
                list.add(publicAccount(a));
        }
        return list;
    }

    synchronized Object patientAccounts(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject p : patients.values()) {
            if (p.get("parent").getAsLong() == call.id(1))
                list.add(patientAccounts.get(p.get("account").getAsLong()));
        }
        return list;
    }

    /** The patient of the team with this number, made on the first message to it. */
    JsonObject patient(long teamId, String cc, String mdn) {
        String msIsdn = cc != null ? makeMsisdn(cc, mdn) : mdn;
        for (JsonObject p : patients.values()) {
            if (p.get("parent").getAsLong() == teamId && msIsdn.equals(p.get("msIsdn").getAsString()))
                return p;
        }
        JsonObject registered = findByMsisdn(msIsdn);
        JsonObject account = new JsonObject();
        account.addProperty("id", registered != null ? registered.get("id").getAsLong() : newId());
        account.addProperty("msIsdn", msIsdn);
        account.addProperty("nickName", registered != null ? registered.get("nickName").getAsString() : msIsdn);
        account.addProperty("country", cc);
        account.addProperty("profession", 0);
        account.addProperty("specialty", 0);
        account.addProperty("created", now());
        account.addProperty("modified", now());
        patientAccounts.put(account.get("id").getAsLong(), account);
        JsonObject p = new JsonObject();
        p.addProperty("id", newId());
        p.addProperty("parent", teamId);
        p.addProperty("account", account.get("id").getAsLong());
        p.addProperty("alias", msIsdn);
        p.addProperty("memo", "");
        p.addProperty("msIsdn", msIsdn);
        p.addProperty("installed", registered != null);
        patients.put(p.get("id").getAsLong(), p);
        return p;
    }

    /** Hands each message to a device once, and an invitation only while it waits for an answer. */
    synchronized Object listInbox(Call call) {
        JsonArray list = new JsonArray();
        Set<Long> held = handed.computeIfAbsent(call.id(2), d -> new HashSet<>());
        for (JsonObject m : inbox) {
            for (JsonElement to : m.getAsJsonArray("to")) {
                if (to.getAsLong() == call.id(1) && !answered(m, call.id(1)) && held.add(m.get("id").getAsLong()))
                    list.add(m);
            }
        }
        return list;
    }

    /** An invitation whose membership is no longer pending: accepted, or declined or removed. */
    boolean answered(JsonObject message, long accountId) {
        if (message.get("types").getAsInt() != 32784)
            return false;
        JsonObject invited = memberOf(message.get("team").getAsLong(), accountId);
        return invited == null || invited.get("authorization").getAsInt() != 0;
    }

    /** A message from a member to a patient: Rx videos cost the team credit, more across countries. */
    synchronized Object sendInbox(Call call) {
        long teamId = call.id(1);
        JsonObject team = team(teamId);
        JsonObject sender = accounts.get(requireMember(call, teamId, 5).get("account").getAsLong());
        JsonObject body = call.json();
        String cc = body.has("patient_cc") && !body.get("patient_cc").isJsonNull() ? body.get("patient_cc").getAsString() : null;
        String mdn = body.get("patient_mdn").getAsString();
        int types = body.get("types").getAsInt();
        if (types == 4112) {
            JsonObject credit = seed.getAsJsonObject("credit");
            int cost = cc == null || cc.equals(sender.get("callingCode").getAsString())
                    ? credit.get("same_country").getAsInt() : credit.get("other_country").getAsInt();
            if (team.get("credit").getAsInt() < cost)
                throw new Failure(2302, "The team has too little credit");
            team.addProperty("credit", team.get("credit").getAsInt() - cost);
        }
        JsonObject patient = patient(teamId, cc, mdn);
        String params = null;
        if (types == 4112 && (team.get("options").getAsInt() & 1) != 0)
            params = "{\"passcode\":\"" + String.format("%04d", random.nextInt(10000)) + "\"}";
        JsonObject m = message(types, body.get("content").getAsString(), params, teamId, sender.get("id").getAsLong());
        // A patient who has not installed the app has no account to comment from.
        m.addProperty("patient", patient.get("installed").getAsBoolean() ? patient.get("account").getAsLong() : 0);
        m.addProperty("patient_cc", cc);
        m.addProperty("patient_mdn", mdn);
        JsonArray to = new JsonArray();
        for (JsonObject member : members.values()) {
            if (member.get("parent").getAsLong() == teamId && member.get("authorization").getAsInt() > 0)
                to.add(member.get("account").getAsLong());
        }
        m.add("to", to);
        inbox.add(m);
        // The sending device stores the answer, so the inbox does not hand it over again.
        handed.computeIfAbsent(caller(call).get("id").getAsLong(), d -> new HashSet<>()).add(m.get("id").getAsLong());
        log.println("Message " + types + " from team " + teamId + " to " + patient.get("msIsdn").getAsString());
        return m;
    }

    synchronized Object commentsOf(long msgInfo) {
        return comments.computeIfAbsent(msgInfo, k -> new JsonArray());
    }

    synchronized Object postComment(Call call) {
        JsonObject comment = call.json();
        if (!comment.has("comment") || comment.get("comment").getAsString().trim().isEmpty())
            throw new Failure(2701, "An empty comment");
        comment.addProperty("id", newId());
        comment.addProperty("msgInfo", call.id(1));
        comment.addProperty("writer", caller(call).get("account").getAsLong());
        comment.addProperty("created", now());
        comment.addProperty("read", 0);
        ((JsonArray) commentsOf(call.id(1))).add(comment);
        return comment;
    }

    // ---------------------------------------------------------------- credit, billing, downloads

    synchronized Object teamsCredit(Call call) {
        String wanted = call.query.get("team_ids");
        List<String> ids = wanted == null ? null : java.util.Arrays.asList(wanted.split(","));
        JsonArray list = new JsonArray();
        for (JsonObject m : members.values()) {
            JsonObject team = teams.get(m.get("parent").getAsLong());
            if (m.get("account").getAsLong() == call.id(1) && team != null
                    && (ids == null || ids.contains(team.get("id").getAsString()))) {
                list.add(reply("id", team.get("id").getAsLong(), "credit", team.get("credit").getAsInt(),
                        "team", team.get("id").getAsLong()));
            }
        }
        return list;
    }

    synchronized Object listBillings(Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject b : billings.values()) {
            if (b.get("account").getAsLong() == call.id(1))
                list.add(b);
        }
        return list;
    }

    synchronized Object issueBilling(Call call) {
        JsonObject billing = call.json();
        if (!seed.getAsJsonObject("skus").has(billing.get("sku_id").getAsString()))
            throw new Failure(2801, "No such item");
        billing.addProperty("id", newId());
        billing.addProperty("account", account(call.id(1)).get("id").getAsLong());
        billing.addProperty("status", 0);
        billing.addProperty("created", now());
        billing.addProperty("updated", now());
        billings.put(billing.get("id").getAsLong(), billing);
        return billing;
    }

    /** A paid purchase (one with the store's receipt) is confirmed once and adds its credit. */
    synchronized Object confirmBilling(Call call) {
        JsonObject billing = billings.get(call.id(2));
        JsonObject body = call.json();
        if (billing == null || billing.get("account").getAsLong() != call.id(1))
            throw new Failure(2801, "No such purchase");
        if (!body.has("receipt") || body.get("receipt").isJsonNull() || body.get("receipt").getAsString().isEmpty())
            throw new Failure(2802, "The purchase was not paid");
        if (billing.get("status").getAsInt() == 0) {
            JsonObject account = account(call.id(1));
            int amount = seed.getAsJsonObject("skus").get(billing.get("sku_id").getAsString()).getAsInt();
            account.addProperty("credit", account.get("credit").getAsInt() + amount);
            billing.add("receipt", body.get("receipt"));
            billing.addProperty("status", 5);
            billing.addProperty("updated", now());
        }
        return billing;
    }

    JsonObject videoById(long id) {
        for (JsonElement e : videos) {
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        }
        for (JsonElement e : privateVideos) {
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        }
        throw new Failure(2301, "No such video");
    }

    /** Charges the account once per video, then names where its files are. */
    synchronized Object download(Call call) {
        JsonObject account = callerAccount(call);
        JsonObject video = videoById(call.id(1));
        String types = call.json().get("types").getAsString();
        int charge = seed.getAsJsonObject("credit").get("download").getAsInt();
        String key = account.get("id").getAsString() + "/" + video.get("id").getAsString();
        if (downloads.containsKey(key)) {
            charge = 0;
        } else if (account.get("credit").getAsInt() < charge) {
            throw new Failure(2303, "Too little credit to download");
        } else {
            account.addProperty("credit", account.get("credit").getAsInt() - charge);
            downloads.put(key, true);
        }
        String base = "https://videos.example/api/v1/media/" + video.get("code").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("drm_path", types.equals("cdrm") ? base + ".wvm" : base);
        answer.addProperty("charge", charge);
        return answer;
    }

    /** The files of a video: a DASH manifest with its Widevine header, and stand-in media data. */
    Object media(Call call) {
        String code = call.match.group(1);
        if (call.match.group(2).equals("mpd")) {
            // A DASH ContentProtection element's cenc:pssh is meant to hold a Base64 PSSH box.
            // This one holds only the Base64 of the text "pssh:" followed by the video code, so it
            // has no box structure for a DRM client to read.
            String pssh = Base64.getEncoder().encodeToString(("pssh:" + code).getBytes(StandardCharsets.UTF_8));
            return ("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" "
                    + "xmlns:cenc=\"urn:mpeg:cenc:2013\"><Period id=\"0\"><AdaptationSet>"
                    + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                    + "<cenc:pssh>" + pssh + "</cenc:pssh></ContentProtection>"
                    + "<Representation id=\"v\"><BaseURL>" + code + ".m4v</BaseURL></Representation>"
                    + "</AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8);
        }
        // Real .m4v, .m4a and .wvm files are structured media containers. Here each one is 4096
        // pseudo-random bytes seeded by the hash of the code. They are the same on every call for
        // a given code and do not form valid data in any of these formats.
        byte[] data = new byte[4096];
        new Random(code.hashCode()).nextBytes(data);
        return data;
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
        byte[] binary = null;
        try {
            Object result = dispatch(method, path, parseQuery(exchange.getRequestURI().getRawQuery()), raw,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            if (result instanceof Page) {
                type = "text/html; charset=utf-8";
                answer = ((Page) result).html;
            } else if (result instanceof byte[]) {
                type = "application/octet-stream";
                answer = null;
                binary = (byte[]) result;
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
        byte[] bytes = binary != null ? binary : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    Object dispatch(String method, String path, Map<String, String> query, byte[] raw, String auth, String contentType) {
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            if (!route.getKey().startsWith(method + " "))
                continue;
            Matcher m = patterns.get(route.getKey()).matcher(path);
            if (m.matches()) {
                return route.getValue().handle(new Call(method, path, query, raw, auth, contentType, m));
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
