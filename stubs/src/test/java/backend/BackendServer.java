// Replacement for the app's backend (the Cloud-Endpoints-style services the app calls): HTTPS on
// 127.0.0.1:443, state in memory, pushes through the Firebase Messaging stand-in.
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every host the app names (endpoints.example, api.example, rtc-server.example,
 * default-api.example, accounts.example), which the hosts file in stubs/ points at this machine.
 * The keystore comes from the system property backend.keystore (made at build time).
 */
public class BackendServer {
    public static final String HOST = "https://endpoints.example/_ah/api/";
    public static final String USERS_DB = "https://users-db.example/";
    public static final String XMPP_SERVER = "localhost";

    /** One registered user, keyed by its raw id (the part of the userKey after the package). */
    public static class User {
        public String id, name, gender, facebookId, token, xmppPassword, picture, prefix;
        public Integer versionCode;
    }

    /** One data message sent to a token. */
    public static class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Push> pushes = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();
    public final List<JsonObject> trending = new ArrayList<>();
    public final Map<String, String> calls = new LinkedHashMap<>();
    private final List<JsonObject> waiting = new ArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private static final AtomicLong listed = new AtomicLong();
    private final String key;
    private HttpsServer server;

    /** @param key the secret the app signs its requests with (the decoded /flurry_app_id). */
    public BackendServer(String key) {
        this.key = key;
    }

    public void start() throws Exception {
        char[] pass = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many users wait for a random match. */
    public synchronized int waitingCount() {
        return waiting.size();
    }

    public String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The prefix table the app stores as PREFIX_DETAILS. */
    public String prefixDetails() {
        JsonArray values = new JsonArray();
        for (String[] p : new String[][]{{"dv", HOST}, {"vv", HOST}, {"firebase", USERS_DB}, {"ws", SignallingRelay.URL}}) {
            JsonObject v = new JsonObject();
            v.addProperty("prefix", p[0]);
            v.addProperty("url", p[1]);
            v.addProperty("isFbId", false);
            values.add(v);
        }
        JsonObject o = new JsonObject();
        o.add("values", values);
        return o.toString();
    }

    private static class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            synchronized (this) {
                JsonElement r = route(ex);
                out = r == null ? "" : r.toString();
                if (r == null) code = 204;
            }
        } catch (Reply e) {
            code = e.code;
            JsonObject err = new JsonObject();
            JsonObject inner = new JsonObject();
            inner.addProperty("code", code);
            inner.addProperty("message", e.getMessage());
            err.add("error", inner);
            out = err.toString();
        } catch (RuntimeException e) {
            code = 400;
            out = "{\"error\":{\"code\":400,\"message\":\"" + e + "\"}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private JsonElement route(HttpExchange ex) throws Reply, IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        if (host != null && host.startsWith("accounts.example")) {
            return requestUserData(ex.getRequestURI().getQuery());
        }
        if (!path.startsWith("/_ah/api/")) throw new Reply(404, "not found: " + path);
        path = path.substring("/_ah/api/".length());
        JsonObject body = readBody(ex);
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        String signature = ex.getRequestHeaders().getFirst("usrtoken");
        switch (path) {
            case "registration/v1/registerDeviceForChat":
                return registerForChat(body, signature, agent);
            case "registration/v1/void":
                return updateProfile(body, signature);
            case "registration/v1/registerDevice":
                return registerDevice(body, signature, agent);
            case "updateRegId/v1/void":
                return updateRegId(body, signature);
            case "country/v1/country":
                checkIfSigned(signature, "mytoken");
                return country();
            case "callStatus/v1/sendCallStatus":
                return callStatus(body, signature);
            case "session/v1/connectCall":
                return connectCall(body, signature);
            case "sendFile/v1/send":
                return sendFile(body, signature);
            case "chatMessage/v1/chatMessage":
                return chatMessage(body, signature);
            case "sendMessage/v1/sendMessage":
                return sendMessage(body, signature);
            case "strangerChat/v1/sendMsg":
                return strangerMessage(body, signature);
            case "removeUser/v1/removeUser":
                return removeUser(body, signature);
            case "picture/v1/upload":
                return uploadPicture(body, signature);
            case "picture/v1/setProfile":
                return setProfile(body, signature);
            case "searchUsers/v1/search":
                return search(body, signature, false);
            case "pagedSearch/v1/search":
                return search(body, signature, true);
            case "getMobileFriends/v1/GetFriends":
                return getFriends(body, signature);
            case "pushToTrending/v1/quadeLia":
                check(signature, str(body, "userId"));
                trending.add(body);
                if (users.containsKey(str(body, "userId"))) {
                    list("trendingf", users.get(str(body, "userId")), Locale.getDefault().getCountry());
                }
                return null;
            case "api/v1/connect":
                return connect(body);
            case "chat/v1/match":
                return match(body);
            case "chat/v1/cancel":
                checkAuth(older(body), str(body, "userId"));
                waiting.removeIf(w -> str(w, "deviceModel").equals(str(body, "userId")));
                return null;
            case "chat/v1/report":
                checkAuth(older(body), str(body, "userId"));
                reports.add(body);
                return null;
            case "api/v1/status":
                checkAuth(body, str(body, "userId"));
                waiting.removeIf(w -> str(w, "deviceModel").equals(str(body, "userId")));
                return null;
            case "api/v1/report":
                checkAuth(body, str(body, "userId"));
                reports.add(body);
                return null;
            default:
                if (path.startsWith("prefix/v1/prefixDetails/")) {
                    checkIfSigned(signature, "mytoken");
                    JsonObject o = new JsonObject();
                    o.addProperty("details", prefixDetails());
                    return o;
                }
                if (path.startsWith("deleteUser/v1/user/")) {
                    String id = path.substring("deleteUser/v1/user/".length());
                    check(signature, id);
                    if ("Y".equals(ex.getRequestHeaders().getFirst("admin"))) {
                        users.remove(id);
                    } else {
                        JsonObject report = new JsonObject();
                        report.addProperty("reportedUser", id);
                        reports.add(report);
                    }
                    return null;
                }
                throw new Reply(404, "not found: " + path);
        }
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        java.io.InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new java.util.zip.GZIPInputStream(in);
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The raw id of a userKey "<package>.<id>" (ids have no dots). */
    private static String rawId(String userKey) {
        return userKey == null ? null : userKey.substring(userKey.lastIndexOf('.') + 1);
    }

    private void check(String signature, String signed) throws Reply {
        if (signed == null || signature == null || !signature.equals(sign(signed))) {
            throw new Reply(401, "invalid usrToken");
        }
    }

    /** Country and prefix lookups come before the app has its key: they may be unsigned. */
    private void checkIfSigned(String signature, String signed) throws Reply {
        if (signature != null) check(signature, signed);
    }

    private void checkAuth(JsonObject body, String signed) throws Reply {
        String auth = str(body, "authToken");
        if (signed == null || auth == null || !auth.equals(sign(signed))) {
            throw new Reply(401, "invalid authToken");
        }
    }

    /**
     * Writes the user into a list of the users database (and its gender's variant) under a new key:
     * a growing number in base 32, all keys of one length so that they sort as the numbers do.
     * Nearby lists are kept per country (the country this server sees the user in, its own).
     */
    private void list(String list, User u, String ge) {
        String key = Long.toString((1L << 45) + listed.incrementAndGet(), 32);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", (u.prefix == null ? "dv" : u.prefix) + u.id);
        entry.put("name", u.name);
        entry.put("fbId", u.facebookId);
        entry.put("ge", ge);
        entry.put("url", u.picture);
        String where = list.equals("nearbyf") ? "/country/" + Locale.getDefault().getCountry() : "";
        String gender = "female".equals(u.gender) ? "f" : "male".equals(u.gender) ? "m" : null;
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReferenceFromUrl(USERS_DB + list + where).child(key).setValue(entry);
        if (gender != null) db.getReferenceFromUrl(USERS_DB + list + gender + where).child(key).setValue(entry);
    }

    private User user(String id) {
        return users.computeIfAbsent(id, k -> {
            User u = new User();
            u.id = k;
            return u;
        });
    }

    /** The "<prefix>/<versionCode>" application name at the start of the User-Agent. */
    private static void readAgent(User u, String agent) {
        if (agent == null) return;
        String app = agent.split(" ")[0];
        int slash = app.indexOf('/');
        if (slash < 0) return;
        u.prefix = app.substring(0, slash);
        try {
            u.versionCode = Integer.valueOf(app.substring(slash + 1));
        } catch (NumberFormatException e) {
            u.versionCode = null;
        }
    }

    private String jid(User u) {
        return (u.prefix == null ? "dv" : u.prefix) + u.id + "@" + XMPP_SERVER;
    }

    private void push(User to, Map<String, String> data) {
        if (to.token == null) return;
        pushes.add(new Push(to.token, data));
        FirebaseMessaging.deliver(to.token, data);
    }

    private JsonObject status(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private JsonElement registerForChat(JsonObject b, String signature, String agent) throws Reply {
        String id = rawId(str(b, "userKey"));
        check(signature, id);
        boolean created = !users.containsKey(id);
        User u = user(id);
        u.token = str(b, "token");
        u.name = str(b, "name");
        u.gender = str(b, "email");
        u.facebookId = str(b, "facebookId");
        readAgent(u, agent);
        if (u.xmppPassword == null) {
            u.xmppPassword = Long.toHexString(Double.doubleToLongBits(Math.random()));
        }
        if (created) {
            String country = Locale.getDefault().getCountry();
            list("newf", u, country);
            list("nearbyf", u, u.gender);
        }
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("xmppServer", XMPP_SERVER);
        o.addProperty("xmppPassword", u.xmppPassword);
        o.addProperty("defaultPicture", u.picture);
        return o;
    }

    private JsonElement updateProfile(JsonObject b, String signature) throws Reply {
        String id = rawId(str(b, "userKey"));
        check(signature, id);
        User u = user(id);
        u.name = str(b, "name");
        u.gender = str(b, "email");
        if (str(b, "facebookId") != null) u.facebookId = str(b, "facebookId");
        return null;
    }

    private JsonElement registerDevice(JsonObject b, String signature, String agent) throws Reply {
        String id = rawId(str(b, "appId"));
        check(signature, id);
        User u = user(id);
        u.token = str(b, "registrationId");
        u.prefix = agent == null ? null : agent.split("/")[0];
        return null;
    }

    private JsonElement updateRegId(JsonObject b, String signature) throws Reply {
        String id = rawId(str(b, "userKey"));
        check(signature, id);
        user(id).token = str(b, "fcmToken");
        return null;
    }

    /** The country of this machine: its locale, and the city of its time zone. */
    private JsonElement country() {
        JsonObject o = new JsonObject();
        String code = Locale.getDefault().getCountry();
        o.addProperty("code", code.isEmpty() ? "US" : code);
        String zone = TimeZone.getDefault().getID();
        o.addProperty("city", zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' '));
        return o;
    }

    private JsonElement callStatus(JsonObject b, String signature) throws Reply {
        String from = str(b, "userId");
        check(signature, from);
        User callee = users.get(str(b, "remoteUserId"));
        if (callee == null) return status("status", "INVALID_REMOTE");
        String session = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8) + String.format("%08d", counter.incrementAndGet());
        calls.put(from, session);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "INCOMING_CALL");
        data.put("remoteId", from);
        data.put("remoteName", str(b, "callType"));
        data.put("videoStatus", String.valueOf(bool(b, "isVideo")));
        data.put("appPrefix", str(b, "appPrefix"));
        push(callee, data);
        JsonObject o = status("status", "SUCCESS");
        o.addProperty("activeSession", session);
        return o;
    }

    private JsonObject session(boolean initiator, String room) {
        JsonObject o = new JsonObject();
        o.addProperty("wsUrl", SignallingRelay.URL + room);
        o.addProperty("iceServers", "[]");
        o.addProperty("initiator", initiator);
        o.addProperty("videoWidth", 640);
        o.addProperty("videoHeight", 480);
        return o;
    }

    private JsonElement connectCall(JsonObject b, String signature) throws Reply {
        String id = str(b, "id");
        check(signature, id);
        User caller = users.get(str(b, "remoteId"));
        if (caller == null) return status("result", "INVALID_REMOTE");
        boolean answered = bool(b, "answered");
        String key = calls.remove(caller.id);
        String room = "r" + counter.incrementAndGet();
        JsonObject o = session(false, room);
        o.addProperty("status", answered ? "CONNECTED" : "DECLINED");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "CALL_RESPONSE");
        data.put("remoteId", id);
        data.put("answered", String.valueOf(answered));
        data.put("appPrefix", str(b, "appPrefix"));
        if (answered && key != null) {
            // the caller's session (from its callStatus answer) is the AES key of the negotiation
            JsonObject negotiation = session(true, room);
            negotiation.addProperty("status", "CONNECTED");
            try {
                Cipher aes = Cipher.getInstance("AES");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                data.put("data", Base64.getEncoder().encodeToString(aes.doFinal(negotiation.toString().getBytes(StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        push(caller, data);
        o.addProperty("result", "SUCCESS");
        return o;
    }

    private JsonElement sendFile(JsonObject b, String signature) throws Reply {
        String from = str(b, "id");
        check(signature, from);
        User to = users.get(str(b, "remoteId"));
        if (to == null) return status("result", "INVALID_REMOTE");
        // Installs registered only through the old registerDevice can't take files.
        if (to.versionCode == null) return status("result", "INVALID_VERSION");
        if (!"N".equals(str(b, "isFriend"))) chatPush(to, from, str(b, "name"), str(b, "url"));
        return status("result", "SUCCESS");
    }

    private void chatPush(User to, String from, String name, String body) {
        User sender = user(from);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "CHAT_MESSAGE");
        data.put("remoteId", from);
        data.put("remoteName", name);
        data.put("remoteJid", jid(sender));
        data.put("body", body);
        data.put("fbId", sender.facebookId);
        push(to, data);
    }

    private JsonElement chatMessage(JsonObject b, String signature) throws Reply {
        String from = str(b, "id");
        check(signature, from);
        User to = users.get(str(b, "remoteId"));
        if (to == null) {
            JsonObject o = status("result", "INVALID_REMOTE");
            o.addProperty("status", "INVALID_REMOTE");
            return o;
        }
        chatPush(to, from, str(b, "name"), str(b, "body"));
        JsonObject o = status("result", "SUCCESS");
        o.addProperty("status", "SUCCESS");
        return o;
    }

    private JsonElement sendMessage(JsonObject b, String signature) throws Reply {
        String from = str(b, "userId");
        check(signature, from);
        User to = users.get(str(b, "remoteUserId"));
        if (to == null) return status("status", "INVALID_REMOTE");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", str(b, "message"));
        data.put("remoteId", from);
        data.put("remoteName", str(b, "displayName"));
        data.put("remoteJid", jid(user(from)));
        data.put("fbId", str(b, "chatToken"));
        push(to, data);
        return status("status", "SUCCESS");
    }

    private JsonElement strangerMessage(JsonObject b, String signature) throws Reply {
        String token = str(b, "from");
        check(signature, token);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", str(b, "type"));
        data.put("body", str(b, "body"));
        pushes.add(new Push(token, data));
        FirebaseMessaging.deliver(token, data);
        return null;
    }

    private JsonElement removeUser(JsonObject b, String signature) throws Reply {
        String id = rawId(str(b, "userKey"));
        check(signature, str(b, "userKey"));
        User u = users.get(id);
        if (u != null && u.token != null && u.token.equals(str(b, "regId"))) {
            users.remove(id);
        }
        return null;
    }

    /** A picture is safe when its file reads as an image. */
    private JsonElement uploadPicture(JsonObject b, String signature) throws Reply {
        check(signature, str(b, "userId"));
        boolean safe;
        try (InputStream in = new URL(str(b, "fileName")).openStream()) {
            safe = ImageIO.read(in) != null;
        } catch (IOException | RuntimeException e) {
            safe = false;
        }
        JsonObject o = new JsonObject();
        o.addProperty("safe", safe);
        return o;
    }

    private JsonElement setProfile(JsonObject b, String signature) throws Reply {
        String id = str(b, "userId");
        check(signature, id);
        user(id).picture = str(b, "remoteUserId");
        return null;
    }

    private JsonElement search(JsonObject b, String signature, boolean paged) throws Reply {
        String token = str(b, "token");
        check(signature, token);
        String query = str(b, "query") == null ? "" : str(b, "query").toLowerCase(Locale.ROOT);
        int start = paged && str(b, "cursor") != null ? Integer.parseInt(str(b, "cursor")) : 0;
        JsonArray found = new JsonArray();
        int index = 0, next = -1;
        for (User u : users.values()) {
            if (u.id.equals(token) || u.name == null || !u.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (index++ < start) continue;
            if (paged && found.size() == 20) {
                next = index - 1;
                break;
            }
            JsonObject e = new JsonObject();
            e.addProperty("username", (u.prefix == null ? "dv" : u.prefix) + u.id);
            e.addProperty("name", u.name);
            e.addProperty("fbId", u.facebookId);
            found.add(e);
        }
        JsonObject o = status("status", "SUCCESS");
        o.add("users", found);
        if (paged && next >= 0) o.addProperty("cursor", String.valueOf(next));
        return o;
    }

    /** Phone numbers are matched on their last ten digits against the ids of stored users. */
    private JsonElement getFriends(JsonObject b, String signature) throws Reply {
        check(signature, str(b, "id"));
        JsonArray matching = new JsonArray();
        JsonArray numbers = b.has("friendsNumbers") ? b.getAsJsonArray("friendsNumbers") : new JsonArray();
        for (JsonElement n : numbers) {
            String number = last10(str(n.getAsJsonObject(), "phoneNumber"));
            for (User u : users.values()) {
                if (number != null && number.equals(last10(u.id))) {
                    JsonObject m = new JsonObject();
                    m.addProperty("phoneNumber", u.id);
                    m.addProperty("name", u.name);
                    matching.add(m);
                }
            }
        }
        JsonObject o = status("status", "SUCCESS");
        o.add("matchingFriends", matching);
        return o;
    }

    private static String last10(String number) {
        if (number == null) return null;
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** The older random chat signs with "signature" what the newer signs with "authToken". */
    private static JsonObject older(JsonObject b) {
        JsonObject o = b.deepCopy();
        o.add("authToken", b.get("signature"));
        o.add("deviceModel", b.get("userId"));
        return o;
    }

    /** The older random chat's match: the same matching, its answer under the older names. */
    private JsonElement match(JsonObject b) throws Reply {
        JsonObject r = connect(older(b)).getAsJsonObject();
        JsonObject o = status("status", str(r, "status"));
        if (r.has("message")) o.add("message", r.get("message"));
        if ("SUCCESS".equals(str(r, "status"))) {
            o.add("peerId", r.get("roomId"));
            o.add("peerName", r.get("clientId"));
            o.add("peerCountry", r.get("roomToken"));
            o.add("peerGender", r.get("serverUrl"));
            o.add("peerVerified", r.get("isSecure"));
            o.add("roomId", r.get("callUrl"));
            o.addProperty("initiator", true);
            o.addProperty("muted", false);
        }
        return o;
    }

    /** Random matching: two waiting users are matched, a lone one waits, a much-reported one is suspended. */
    private JsonElement connect(JsonObject b) throws Reply {
        checkAuth(b, str(b, "deviceModel"));
        // A user reported three times may not match for a while.
        if (reports.stream().filter(r -> String.valueOf(str(r, "reportedUser")).startsWith(str(b, "deviceModel") + ",")).count() >= 3) {
            JsonObject o = status("status", "SUSPENDED");
            o.addProperty("message", "Your account has been suspended after reports from other users.");
            return o;
        }
        Iterator<JsonObject> it = waiting.iterator();
        while (it.hasNext()) {
            JsonObject other = it.next();
            if (str(other, "deviceModel").equals(str(b, "deviceModel"))) {
                it.remove();
                continue;
            }
            it.remove();
            String room = "live" + counter.incrementAndGet();
            User peer = users.get(str(other, "userId"));
            if (peer != null) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("type", "LIVETALK");
                data.put("remoteId", room);
                push(peer, data);
            }
            JsonObject o = status("status", "SUCCESS");
            o.addProperty("roomId", 640);
            o.addProperty("clientId", 480);
            o.addProperty("roomToken", str(other, "deviceModel"));
            o.addProperty("serverUrl", str(b, "deviceModel"));
            o.addProperty("isSecure", true);
            o.addProperty("callUrl", room);
            o.addProperty("isVideo", false);
            return o;
        }
        waiting.add(b);
        JsonObject o = status("status", "WAIT");
        o.addProperty("message", "w" + counter.incrementAndGet());
        return o;
    }

    private JsonElement requestUserData(String query) throws Reply {
        String uid = null;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("uid=")) uid = param.substring(4);
        }
        if (uid == null || users.remove(uid) == null) throw new Reply(404, "unknown user");
        return status("status", "SUCCESS");
    }
}
