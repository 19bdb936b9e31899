/*
 * Stand-in for the unavailable REST server: every route the app calls under /v1/bt/ (the calls of
 * DormeTorAPI and the URLs the app builds by hand), working on the in-memory State.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import static stubs.server.State.bool;
import static stubs.server.State.str;

/**
 * Serves each HTTP request under /v1/bt/. handle splits the path into segments and decodes the
 * query, then, holding the shared State's lock, route picks a handler by method and path pattern
 * through is. The token-free handshake, QR and plate routes are matched first; after them the
 * x-bt-token header (or the bt_token query for user/image) must resolve to a caller, or the reply
 * is 401. A handler returns either a JsonObject, which handle marks with status ok unless it
 * already has a status, or Bytes, which are sent with their own content type. A refusal is thrown
 * as Err and sent with its code; any other runtime failure gives 400 for a JSON or number parse
 * error and 500 otherwise. Registration runs k11, then verify/start, then verify/code, all keyed
 * by the session id in field s, and only the last one registers the phone and gives it a primary
 * token if it has none.
 */
final class Api implements HttpHandler {
    static final String PREFIX = "/v1/bt/";

    private final State st;
    private final boolean quiet;
    private final Gson gson = new Gson();

    Api(State st, boolean quiet) {
        this.st = st;
        this.quiet = quiet;
    }

    /** An error reply: {"status":"error","msg":...} with this HTTP code (200 for a refused open, which the app reads from the body). */
    static final class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A non-JSON reply. */
    record Bytes(String type, byte[] data) {
    }

    static final class Req {
        HttpExchange ex;
        String method;
        String[] seg;
        final Map<String, String> q = new HashMap<>();
        byte[] body;
        State.Caller caller;

        String q(String key) {
            return q.getOrDefault(key, "");
        }

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) {
                throw new Err(400, "A JSON object is expected");
            }
            return e.getAsJsonObject();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                throw new Err(404, "Not found");
            }
            r.seg = path.substring(PREFIX.length()).split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                    r.q.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            r.body = ex.getRequestBody().readAllBytes();
            Object res;
            synchronized (st) {
                res = route(r);
            }
            if (res instanceof Bytes b) {
                type = b.type();
                out = b.data();
            } else {
                JsonObject o = (JsonObject) res;
                if (!o.has("status")) {
                    o.addProperty("status", "ok");
                }
                out = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Err e) {
            code = e.code;
            out = error(e.getMessage());
            // The token check reads a refused session from the body's status ("401").
            if (code == 401 && ex.getRequestURI().getPath().endsWith("/user/check-token")) {
                out = "{\"status\":\"401\",\"msg\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = e instanceof com.google.gson.JsonParseException || e instanceof NumberFormatException ? 400 : 500;
            out = error(String.valueOf(e));
            if (code == 500) {
                e.printStackTrace();
            }
        }
        if (!quiet) {
            System.out.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("msg", msg);
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** True when the method is one of methods ("GET", "PUT|PATCH") and the path matches (* = any segment). */
    private static boolean is(Req r, String methods, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != r.seg.length || !("|" + methods + "|").contains("|" + r.method + "|")) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(r.seg[i])) {
                return false;
            }
        }
        return true;
    }

    private Object route(Req r) {
        // Routes without x-bt-token.
        if (is(r, "GET", "un/ts")) {
            return obj("ts", Rules.now());
        }
        if (is(r, "POST", "un/k11")) {
            return k11(r);
        }
        if (is(r, "POST", "un/verify/start/*")) {
            return verifyStart(r);
        }
        if (is(r, "POST", "un/verify/code/*")) {
            return verifyCode(r);
        }
        if (is(r, "GET", "verify/token")) {
            String t = r.ex.getRequestHeaders().getFirst("x-bt-user-token");
            for (State.User u : st.users.values()) {
                if (u.tokens[0] != null && u.tokens[0].equalsIgnoreCase(t)) {
                    return obj("user", userJson(u, 0));
                }
            }
            throw new Err(401, "Unauthorized");
        }
        if (is(r, "GET", "un/secondary/qr/*")) {
            st.links.putIfAbsent(r.seg[3], new State.Link());
            return new Bytes("image/png", Images.qr("{\"id\":\"" + r.seg[3] + "\"}"));
        }
        if (is(r, "GET", "un/secondary/init/*")) {
            State.Link link = st.links.get(r.seg[3]);
            if (link == null || link.userId == null) {
                throw new Err(404, "Not linked yet");
            }
            st.links.remove(r.seg[3]);
            JsonObject o = obj("user", userJson(st.users.get(link.userId), link.slot));
            o.addProperty("secondary", String.valueOf(link.slot));
            return o;
        }
        if (is(r, "GET", "place/*/plate")) {
            return new Bytes("image/png", Images.plate());
        }
        if (is(r, "POST", "un/test/phone/*")) {
            // Not an app call: how a test gets a registered phone of its own (no devices) without
            // the handshake; the reply is verify/code's.
            State.User u = st.register(r.seg[3].replaceAll("[^0-9]", ""));
            if (u.tokens[0] == null) {
                u.tokens[0] = Rules.randomHex(16);
            }
            return obj("user", userJson(u, 0));
        }
        // The user image is also fetched with the token in the query.
        String token = r.ex.getRequestHeaders().getFirst("x-bt-token");
        if (token == null && is(r, "GET", "user/image")) {
            token = r.q.get("bt_token");
        }
        r.caller = token == null ? null : st.auth(token);
        if (r.caller == null) {
            throw new Err(401, "Unauthorized");
        }
        State.User me = r.caller.user();

        if (is(r, "GET", "devices")) {
            JsonArray a = new JsonArray();
            for (State.Device dev : st.devicesOf(me)) {
                a.add(st.deviceView(dev, st.entry(dev, me.id, null)));
            }
            return obj("devices", a);
        }
        if (r.seg[0].equals("device") && r.seg.length >= 2) {
            return device(r, me);
        }
        if (r.seg[0].equals("place") && r.seg.length == 3) {
            return place(r, me);
        }
        if (r.seg[0].equals("secondary")) {
            return secondary(r, me);
        }
        if (r.seg[0].equals("address")) {
            return address(r);
        }
        if (r.seg[0].equals("user")) {
            return user(r, me);
        }
        if (is(r, "PUT|PATCH", "test/device/*")) {
            return testDevice(r, me);
        }
        throw new Err(404, "Not found");
    }

    /**
     * Not an app call: how a test gives a device it is on what no app call sets: {"device": device
     * keys, "settings": the caller's settings on it, "log": entries added after the newest}.
     */
    private Object testDevice(Req r, State.User me) {
        State.Device dev = dev(r.seg[2], me);
        JsonObject b = r.obj();
        if (b.has("device")) {
            b.getAsJsonObject("device").entrySet().forEach(kv -> dev.d.add(kv.getKey(), kv.getValue()));
        }
        if (b.has("settings")) {
            JsonObject s = st.entry(dev, me.id, null).getAsJsonObject("settings");
            b.getAsJsonObject("settings").entrySet().forEach(kv -> s.add(kv.getKey(), kv.getValue()));
        }
        if (b.has("log")) {
            b.getAsJsonArray("log").forEach(l -> dev.log.add(l.getAsJsonObject()));
        }
        return new JsonObject();
    }

    // ----- registration handshake -----

    private Object k11(Req r) {
        JsonObject b = r.obj();
        String k = str(b, "k");
        long now = Rules.now();
        boolean ok = false;
        for (long t = now - Rules.WINDOW_SECONDS; t <= now + Rules.WINDOW_SECONDS && !ok; t++) {
            ok = Rules.t1(t).equalsIgnoreCase(k);
        }
        if (!ok || str(b, "s").isEmpty()) {
            throw new Err(400, "Invalid key");
        }
        State.Session s = new State.Session();
        s.t1 = Rules.randomHex(16);
        s.pk = Rules.randomHex(8);
        st.sessions.put(str(b, "s"), s);
        JsonObject o = obj("k", s.t1);
        o.addProperty("p", s.pk);
        return o;
    }

    private Object verifyStart(Req r) {
        JsonObject b = r.obj();
        State.Session s = st.sessions.get(str(b, "s"));
        if (s == null) {
            throw new Err(400, "Unknown session");
        }
        String phone = r.seg[3];
        if (!Rules.t2(Rules.unhex(s.t1)).equalsIgnoreCase(str(b, "k")) || !Rules.box(s.pk, phone).equalsIgnoreCase(str(b, "b"))) {
            throw new Err(400, "Invalid key");
        }
        s.phone = phone;
        s.pn = phone.replaceAll("[^0-9]", "");
        if (s.pn.length() < 6) {
            throw new Err(400, "Invalid phone number");
        }
        s.t1k = Rules.randomHex(16);
        System.out.println("[server] verification code for " + s.pn + " (" + str(b, "type") + "): " + Rules.smsCode(s.pn));
        JsonObject o = obj("k", s.t1k);
        o.addProperty("pn", s.pn);
        return o;
    }

    private Object verifyCode(Req r) {
        JsonObject b = r.obj();
        State.Session s = st.sessions.get(str(b, "s"));
        String pn = r.seg[3].replaceAll("[^0-9]", "");
        if (s == null || s.t1k == null || !s.pn.equals(pn)) {
            throw new Err(400, "Unknown session");
        }
        if (!Rules.t3(Rules.unhex(s.t1), Rules.unhex(s.t1k)).equalsIgnoreCase(str(b, "k"))) {
            throw new Err(400, "Invalid key");
        }
        if (!Rules.smsCode(pn).equals(str(b, "code"))) {
            throw new Err(400, "Wrong code");
        }
        st.sessions.remove(str(b, "s"));
        State.User u = st.register(pn);
        if (u.tokens[0] == null) {
            u.tokens[0] = Rules.randomHex(16);
        }
        return obj("user", userJson(u, 0));
    }

    private JsonObject userJson(State.User u, int type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("token", u.tokens[type]);
        o.addProperty("firstname", u.firstname);
        o.addProperty("lastname", u.lastname);
        o.addProperty("image", u.image != null);
        return o;
    }

    // ----- devices -----

    private State.Device dev(String id, State.User me) {
        // An output row's id ("X:2", as the app stores a second output) names its device.
        State.Device dev = st.devices.get(id.contains(":") ? id.substring(0, id.indexOf(':')) : id);
        if (dev == null || st.entry(dev, me.id, null) == null) {
            throw new Err(404, "Device not found");
        }
        return dev;
    }

    private static void admin(State st, State.Device dev, State.User me) {
        if (!bool(st.entry(dev, me.id, null), "admin")) {
            throw new Err(403, "Only an admin of this device can do this");
        }
    }

    private Object device(Req r, State.User me) {
        String id = r.seg[1];
        if (is(r, "POST", "device/*")) {
            return createDevice(r, me, id);
        }
        State.Device dev = dev(id, me);
        JsonObject mine = st.entry(dev, me.id, null);
        if (is(r, "GET", "device/*")) {
            me.commands.removeIf(c -> str(c, "opId").equals(r.q("opId")));
            return obj("device", st.deviceView(dev, mine));
        }
        if (is(r, "DELETE", "device/*")) {
            admin(st, dev, me);
            st.devices.remove(dev.id);
            st.commandAll(dev, me.id, 1003, "removeDevice");
            return new JsonObject();
        }
        if (is(r, "GET", "device/*/open-gate")) {
            return openGate(r, me, dev, mine);
        }
        if (is(r, "GET", "device/*/users-v2")) {
            admin(st, dev, me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject e : dev.users) {
                if (matches(r.q("filter"), str(e, "firstname") + " " + str(e, "lastname"), str(e, "id"))) {
                    found.add(st.userView(e));
                }
            }
            // An intercom lists its users by call group (in the groups' order, then by call
            // order), the first of each group flagged groupHead so the app draws its header.
            found.sort(java.util.Comparator.comparingInt((JsonObject e) -> dev.callGroups.indexOf(callGroup(dev, str(e, "callGroupId"))))
                    .thenComparingInt(e -> e.has("callOrder") ? e.get("callOrder").getAsInt() : 0));
            for (int i = 0; i < found.size(); i++) {
                found.get(i).addProperty("groupHead", !str(found.get(i), "callGroupId").isEmpty()
                        && (i == 0 || !str(found.get(i), "callGroupId").equals(str(found.get(i - 1), "callGroupId"))));
            }
            return page(found, "users", r);
        }
        if (is(r, "GET", "device/*/user")) {
            if (!r.q("pn").equals(me.id)) {
                admin(st, dev, me);
            }
            JsonObject e = st.entry(dev, r.q("pn"), null);
            if (e == null) {
                throw new Err(404, "User not found on this device");
            }
            return obj("user", st.userView(e));
        }
        if (is(r, "POST", "device/*/user")) {
            admin(st, dev, me);
            return addDeviceUser(dev, r.obj());
        }
        if (is(r, "PUT|PATCH", "device/*/user")) {
            admin(st, dev, me);
            JsonObject b = r.obj();
            JsonObject e = st.entry(dev, str(b, "id"), b.has("callGroupId") && st.entry(dev, str(b, "id"), str(b, "callGroupId")) != null ? str(b, "callGroupId") : null);
            if (e == null) {
                throw new Err(404, "User not found on this device");
            }
            setUserFields(dev, e, b);
            st.command(str(e, "id"), dev.id, 1002, "updateUser");
            return obj("userId", str(e, "id"));
        }
        if (is(r, "DELETE", "device/*/user")) {
            if (!r.q("pn").equals(me.id)) {
                admin(st, dev, me);
            }
            String cg = r.q.get("callGroupId");
            if (!dev.users.removeIf(e -> str(e, "id").equals(r.q("pn")) && (cg == null || str(e, "callGroupId").equals(cg)))) {
                throw new Err(404, "User not found on this device");
            }
            if (!r.q("pn").equals(me.id) && st.entry(dev, r.q("pn"), null) == null) {
                st.command(r.q("pn"), dev.id, 1003, "removeDevice");
            }
            return new JsonObject();
        }
        if (is(r, "PUT|PATCH", "device/*/user/settings")) {
            JsonObject b = r.obj();
            for (JsonObject e : dev.users) {
                if (str(e, "id").equals(me.id)) {
                    for (Map.Entry<String, JsonElement> kv : b.entrySet()) {
                        e.getAsJsonObject("settings").add(kv.getKey(), kv.getValue());
                    }
                }
            }
            return new JsonObject();
        }
        if (is(r, "GET", "device/*/call-groups")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject g : dev.callGroups) {
                if (matches(r.q("filter"), str(g, "name"), str(g, "groupDisplayNumber"))) {
                    found.add(g);
                }
            }
            return page(found, "callGroups", r);
        }
        if (is(r, "GET|PUT|PATCH", "device/*/call-group/*")) {
            JsonObject g = callGroup(dev, r.seg[3]);
            if (g == null) {
                throw new Err(404, "Call group not found");
            }
            if (!r.method.equals("GET")) {
                admin(st, dev, me);
                JsonObject b = r.obj();
                for (String k : new String[]{"name", "code", "groupDisplayNumber", "callGroupHidden"}) {
                    if (b.has(k)) {
                        g.add(k, b.get(k).isJsonPrimitive() && !k.equals("callGroupHidden") ? new com.google.gson.JsonPrimitive(b.get(k).getAsString()) : b.get(k));
                    }
                }
                for (JsonObject e : dev.users) {
                    if (str(e, "callGroupId").equals(r.seg[3])) {
                        State.inGroup(e, g, e.get("callOrder").getAsInt());
                    }
                }
                return new JsonObject();
            }
            return obj("callGroup", g);
        }
        if (is(r, "PUT|PATCH", "device/*/sim-status")) {
            // Not an app call: how an operator (or a test) sets the SIM status of a device the
            // caller administers (?status=...; the app opens only "activated").
            admin(st, dev, me);
            dev.d.addProperty("simStatus", r.q("status"));
            return new JsonObject();
        }
        if (is(r, "GET", "device/*/image/*")) {
            return new JsonObject();
        }
        if (is(r, "GET", "device/*/ota-file")) {
            JsonObject o = obj("fwVersion", "1.0.0");
            o.addProperty("md5", "d41d8cd98f00b204e9800998ecf8427e");
            o.addProperty("file", "");
            o.addProperty("msg", "up to date");
            return o;
        }
        if (is(r, "PUT|PATCH", "device/*/ota-file")) {
            admin(st, dev, me);
            for (Map.Entry<String, JsonElement> kv : r.obj().entrySet()) {
                dev.ota.add(kv.getKey(), kv.getValue());
            }
            return new JsonObject();
        }
        throw new Err(404, "Not found");
    }

    private Object createDevice(Req r, State.User me, String id) {
        if (st.devices.containsKey(id)) {
            throw new Err(400, "Device already registered");
        }
        String s = id.toLowerCase();
        String model = s.startsWith("3g") || s.startsWith("rd") ? "3G"
                : s.matches("4g[0-9]{3}2.*") ? "4G-BT"
                : s.startsWith("4g") ? "4G"
                : s.startsWith("bt") ? "BT"
                : s.startsWith("vp") ? "VP"
                : s.startsWith("park") ? "LPR" : null;
        JsonObject b = r.obj();
        if (model == null || str(b, "code").isEmpty()) {
            throw new Err(400, model == null ? "Unknown serial number" : "Device code is missing");
        }
        State.Device dev = st.newDevice(id, model, str(b, "code"), str(b, "name1"), str(b, "name2"), bool(b, "output2"));
        if (b.has("address") && b.get("address").isJsonObject()) {
            JsonObject a = b.getAsJsonObject("address");
            dev.d.addProperty("address", str(a, "name"));
            st.setAddress(dev, str(a, "place_id"));
        }
        JsonObject e = st.addUser(dev, me.id, me.firstname, me.lastname, true, true, bool(b, "output2"));
        for (String k : new String[]{"output1Icon", "output1Color", "output2Icon", "output2Color"}) {
            if (b.has(k)) {
                e.getAsJsonObject("settings").add(k, b.get(k));
            }
        }
        return obj("device", st.deviceView(dev, e));
    }

    private Object openGate(Req r, State.User me, State.Device dev, JsonObject mine) {
        String model = str(dev.d, "model");
        if (model.equals("BT") || model.equals("LPR")) {
            throw new Err(400, "This device does not open over the network");
        }
        String out = r.q("outputNum").equals("2") ? "2" : "1";
        JsonObject o = new JsonObject();
        o.addProperty("groupViolation", false);
        o.addProperty("timerEvent", false);
        if (r.q.containsKey("output1Disabled") || r.q.containsKey("output2Disabled")) {
            admin(st, dev, me);
            for (String k : new String[]{"output1LatchStatus", "output2LatchStatus", "output1Disabled", "output2Disabled"}) {
                if (r.q.containsKey(k)) {
                    dev.d.addProperty(k, Boolean.parseBoolean(r.q(k)));
                }
            }
            st.commandAll(dev, me.id, 1005, "lock");
        } else if (r.q.containsKey("output1LatchStatus") || r.q.containsKey("output2LatchStatus")) {
            String k = r.q.containsKey("output1LatchStatus") ? "1" : "2";
            if (!bool(mine, "output" + k + "Latch")) {
                throw new Err(403, "Latch is not allowed for this user");
            }
            dev.d.addProperty("output" + k + "LatchStatus", Boolean.parseBoolean(r.q("output" + k + "LatchStatus")));
            st.log(dev, me.id, "latch" + k, 0, 100, Rules.now());
            st.commandAll(dev, me.id, 1005, "latch");
        } else {
            if (!bool(st.deviceView(dev, mine), "output" + out)) {
                throw new Err(200, "Output " + out + " is not allowed for this user");
            }
            if (bool(dev.d, "output" + out + "Disabled")) {
                throw new Err(200, "Output " + out + " is locked by the admin");
            }
            st.log(dev, me.id, "sr" + out, 0, r.q.containsKey("openBy") ? Integer.parseInt(r.q("openBy")) : 100, Rules.now());
        }
        o.addProperty("confirmed", true);
        return o;
    }

    private JsonObject callGroup(State.Device dev, String id) {
        for (JsonObject g : dev.callGroups) {
            if (str(g, "_id").equals(id)) {
                return g;
            }
        }
        return null;
    }

    private Object addDeviceUser(State.Device dev, JsonObject b) {
        String id = str(b, "id").replaceAll("[^0-9]", "");
        if (id.isEmpty()) {
            throw new Err(400, "Phone number is missing");
        }
        boolean vp = str(dev.d, "model").equals("VP");
        JsonObject g = null;
        if (vp) {
            g = callGroup(dev, str(b, "callGroupId"));
            if (g == null) {
                if (str(b, "callGroupName").isEmpty()) {
                    throw new Err(400, "Call group is missing");
                }
                g = st.callGroup(dev, "cg" + (dev.callGroups.size() + 1) + "-" + Rules.randomHex(3).toLowerCase(),
                        str(b, "callGroupName"), str(b, "groupDisplayNumber"), str(b, "code"));
                if (b.has("callGroupHidden")) {
                    g.add("callGroupHidden", b.get("callGroupHidden"));
                }
            }
        }
        if (st.entry(dev, id, g == null ? null : str(g, "_id")) != null) {
            throw new Err(400, "User already exists on this device");
        }
        JsonObject e = st.addUser(dev, id, str(b, "firstname"), str(b, "lastname"), false, false, false);
        setUserFields(dev, e, b);
        if (g != null) {
            int order = 0;
            for (JsonObject o : dev.users) {
                if (str(o, "callGroupId").equals(str(g, "_id"))) {
                    order++;
                }
            }
            State.inGroup(e, g, order + 1);
        }
        State.User u = st.users.get(id);
        st.command(id, dev.id, 1001, "addDevice");
        JsonObject o = obj("userId", id);
        o.addProperty("invite", u == null);
        o.addProperty("image", u != null && u.image != null);
        o.addProperty("messageText", u == null ? "You were invited to open " + str(dev.d, "name1") + ". Install the app to use it." : "");
        return o;
    }

    private static void setUserFields(State.Device dev, JsonObject e, JsonObject b) {
        for (String k : new String[]{"admin", "output1", "output2", "output1Latch", "output2Latch", "dialToOpen", "hidden",
                "localOnly", "secondaryDevice", "firstname", "lastname", "prefix", "iso"}) {
            if (b.has(k)) {
                e.add(k, b.get(k));
            }
        }
    }

    private static boolean matches(String filter, String... fields) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (f.toLowerCase().contains(filter.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject page(List<JsonObject> all, String key, Req r) {
        int skip = r.q("skip").isEmpty() ? 0 : Integer.parseInt(r.q("skip"));
        int limit = r.q("limit").isEmpty() ? 100 : Integer.parseInt(r.q("limit"));
        JsonArray a = new JsonArray();
        for (int i = Math.max(skip, 0); i < all.size() && a.size() < limit; i++) {
            a.add(all.get(i));
        }
        JsonObject o = obj(key, a);
        o.addProperty("count", all.size());
        o.addProperty("len", a.size());
        o.addProperty("start", skip);
        return o;
    }

    // ----- LPR places -----

    private Object place(Req r, State.User me) {
        State.Place p = st.places.get(r.seg[1]);
        State.Device dev = st.devices.get("park_" + r.seg[1]);
        if (p == null || dev == null || st.entry(dev, me.id, null) == null) {
            throw new Err(404, "Place not found");
        }
        if (is(r, "GET", "place/*/unauthorized-log")) {
            String host = r.ex.getRequestHeaders().getFirst("Host");
            JsonObject o = obj("carId", p.carId == null ? "" : p.carId);
            o.addProperty("img", p.carId == null ? "" : "http://" + host + PREFIX + "place/" + p.id + "/plate");
            o.addProperty("parkIsFull", p.occupied >= p.capacity);
            o.addProperty("groupViolation", false);
            o.addProperty("logExists", p.carId != null);
            return o;
        }
        if (is(r, "GET", "place/*/add-guest")) {
            if (p.carId == null) {
                throw new Err(400, "No car is waiting");
            }
            if (p.occupied >= p.capacity) {
                return obj("parkIsFull", true);
            }
            p.occupied++;
            p.guests.add(p.carId);
            p.carId = null;
            st.log(dev, me.id, "guest", 0, 100, Rules.now());
            return obj("parkIsFull", false);
        }
        throw new Err(404, "Not found");
    }

    // ----- linked phones -----

    private Object secondary(Req r, State.User me) {
        if (is(r, "GET", "secondary/status")) {
            JsonObject o = new JsonObject();
            for (int i = 1; i <= 2; i++) {
                o.addProperty("name" + i, me.linkNames[i] == null ? "" : me.linkNames[i]);
                o.addProperty("secondary" + i, me.tokens[i] != null);
                o.addProperty("lastUsed" + i, me.lastUsed[i]);
            }
            return o;
        }
        if (r.caller.type() != 0) {
            throw new Err(403, "Only the primary phone can do this");
        }
        if (is(r, "POST", "secondary/init/*")) {
            JsonObject b = r.obj();
            int slot = str(b, "secondary").equals("2") ? 2 : str(b, "secondary").equals("1") ? 1 : 0;
            State.Link link = st.links.get(r.seg[2]);
            if (slot == 0) {
                throw new Err(400, "secondary must be 1 or 2");
            }
            if (link == null || link.userId != null) {
                throw new Err(404, "Unknown QR code");
            }
            me.tokens[slot] = Rules.randomHex(16);
            me.linkNames[slot] = str(b, "name");
            me.lastUsed[slot] = Rules.now();
            link.userId = me.id;
            link.slot = slot;
            return new JsonObject();
        }
        if (is(r, "GET", "secondary/unlink")) {
            int slot = Integer.parseInt(r.q("secondary"));
            if (slot < 1 || slot > 2) {
                throw new Err(400, "secondary must be 1 or 2");
            }
            me.tokens[slot] = null;
            me.linkNames[slot] = null;
            me.lastUsed[slot] = 0;
            return new JsonObject();
        }
        throw new Err(404, "Not found");
    }

    // ----- addresses -----

    private Object address(Req r) {
        if (is(r, "GET", "address/autocomplete")) {
            JsonArray a = new JsonArray();
            for (JsonObject ad : st.addresses) {
                if (matches(r.q("keywords").trim(), str(ad, "name"))) {
                    JsonObject o = obj("name", str(ad, "name"));
                    o.addProperty("place_id", str(ad, "place_id"));
                    a.add(o);
                }
            }
            JsonObject o = obj("msg", "success");
            o.add("addresses", a);
            return o;
        }
        if (is(r, "GET", "address/coordinates")) {
            JsonObject ad = st.addressByPlace(r.q("placeId"));
            if (ad == null) {
                throw new Err(404, "Place not found");
            }
            return obj("coordinates", ad.get("coordinates").deepCopy());
        }
        throw new Err(404, "Not found");
    }

    // ----- the user -----

    private Object user(Req r, State.User me) {
        if (is(r, "GET", "user/check-token")) {
            return obj("ts", Rules.now());
        }
        if (is(r, "GET", "user/checkupdate")) {
            JsonArray data = new JsonArray();
            me.commands.forEach(data::add);
            // Commands that the app answers with a follow-up call stay until that call names their opId.
            me.commands.removeIf(c -> !List.of(1001L, 1002L, 1005L, 1030L).contains(c.get("cmdId").getAsLong()));
            JsonObject o = obj("devicesHash", st.devicesHash(me));
            o.add("data", data);
            return o;
        }
        if (is(r, "GET", "user/shared-pref")) {
            me.commands.removeIf(c -> str(c, "opId").equals(r.q("opId")));
            return obj("sp", me.sharedPrefs.deepCopy());
        }
        if (is(r, "PUT|PATCH", "user/shared-pref")) {
            // Not an app call: how an operator (or a test) pushes preferences [{key, value}] to the
            // caller's phone; they reach it as a 1030 command of user/checkupdate.
            for (JsonElement e : r.json().getAsJsonArray()) {
                me.sharedPrefs.asList().removeIf(p -> str(p.getAsJsonObject(), "key").equals(str(e.getAsJsonObject(), "key")));
                me.sharedPrefs.add(e);
            }
            st.command(me.id, "shared-pref", 1030, "sharedPreferences");
            return new JsonObject();
        }
        if (is(r, "GET", "user")) {
            // Not an app call: the caller's details as userUpdateUserDetails stored them (googleAppToken, googleId).
            return obj("details", me.details.deepCopy());
        }
        if (is(r, "PUT|PATCH", "user")) {
            for (Map.Entry<String, JsonElement> kv : r.obj().entrySet()) {
                if (kv.getKey().equals("firstname")) {
                    me.firstname = kv.getValue().getAsString();
                } else if (kv.getKey().equals("lastname")) {
                    me.lastname = kv.getValue().getAsString();
                } else {
                    me.details.add(kv.getKey(), kv.getValue());
                }
            }
            return new JsonObject();
        }
        if (is(r, "PUT|PATCH", "user/info")) {
            for (Map.Entry<String, JsonElement> kv : r.obj().entrySet()) {
                me.info.add(kv.getKey(), kv.getValue());
            }
            return new JsonObject();
        }
        if (is(r, "GET", "user/setting")) {
            return obj("setting", me.setting.deepCopy());
        }
        if (is(r, "PUT|PATCH", "user/setting")) {
            for (Map.Entry<String, JsonElement> kv : r.obj().entrySet()) {
                me.setting.add(kv.getKey(), kv.getValue());
            }
            return new JsonObject();
        }
        if (is(r, "DELETE", "user/setting")) {
            me.setting.entrySet().clear();
            return new JsonObject();
        }
        if (is(r, "GET", "user/image")) {
            State.User u = r.q.containsKey("id") ? st.users.get(r.q("id").replaceAll("[^0-9]", "")) : me;
            if (u == null || u.image == null) {
                throw new Err(404, "No image");
            }
            return new Bytes(u.image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", u.image);
        }
        if (is(r, "PUT|PATCH", "user/image")) {
            me.image = firstPart(r);
            return new JsonObject();
        }
        if (is(r, "PUT|PATCH", "user/log")) {
            JsonElement e = r.json();
            if (!e.isJsonArray()) {
                throw new Err(400, "A JSON array is expected");
            }
            for (JsonElement l : e.getAsJsonArray()) {
                JsonObject lo = l.getAsJsonObject();
                String id = str(lo, "deviceId");
                State.Device dev = st.devices.get(id.contains(":") ? id.substring(0, id.indexOf(':')) : id);
                if (dev != null && st.entry(dev, me.id, null) != null) {
                    st.log(dev, me.id, str(lo, "operation"), lo.has("reason") ? lo.get("reason").getAsInt() : 0,
                            lo.has("openBy") ? lo.get("openBy").getAsInt() : 0, lo.has("time") ? lo.get("time").getAsDouble() : Rules.now());
                }
            }
            return new JsonObject();
        }
        if (is(r, "GET", "user/log")) {
            String id = r.q("id");
            State.Device dev = dev(id.contains(":") ? id.substring(0, id.indexOf(':')) : id, me);
            boolean admin = bool(st.entry(dev, me.id, null), "admin");
            JsonArray a = new JsonArray();
            for (JsonObject l : dev.log) {
                if (admin || str(l, "userId").equals(me.id)) {
                    a.add(l);
                }
            }
            return obj("log", a);
        }
        if (is(r, "GET", "user/bt-logs")) {
            // Not an app call: the logs the caller's phone sent, for a test to read.
            JsonArray a = new JsonArray();
            me.btLogs.forEach(a::add);
            return obj("logs", a);
        }
        if (is(r, "POST", "user/bt-logs")) {
            me.btLogs.add(str(r.obj(), "log"));
            return new JsonObject();
        }
        if (is(r, "GET", "user/format-number")) {
            String prefix = r.q("prefix").replaceAll("[^0-9]", "");
            String pn = r.q("pn").replaceAll("[^0-9]", "").replaceFirst("^0+", "");
            if (r.q("pn").trim().startsWith("+") || !prefix.isEmpty() && pn.startsWith(prefix) && pn.length() > prefix.length() + 7) {
                prefix = "";
            }
            if ((prefix + pn).length() < 8) {
                throw new Err(400, "Invalid phone number");
            }
            JsonObject o = obj("pn", prefix + pn);
            o.addProperty("exists", st.users.containsKey(prefix + pn));
            return o;
        }
        if (is(r, "GET", "user/get-google-home-code")) {
            CRC32 crc = new CRC32();
            crc.update(("home|" + me.id).getBytes(StandardCharsets.UTF_8));
            JsonObject o = obj("code", String.format("%06d", crc.getValue() % 1000000));
            o.addProperty("googleCode", "home-" + me.id);
            o.addProperty("googleHomeExists", me.details.has("googleId"));
            return o;
        }
        if (is(r, "GET", "user/google-home-resync")) {
            return new JsonObject();
        }
        if (is(r, "GET", "user/ice")) {
            JsonObject ice = obj("url", "stun:127.0.0.1:3478");
            ice.addProperty("urls", "stun:127.0.0.1:3478");
            JsonArray servers = new JsonArray();
            servers.add(ice);
            // The app reads dateCreated as "EEE, d MMM yyyy HH:mm:ss Z" (English, GMT) and adds ttl.
            java.text.SimpleDateFormat created = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
            created.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            JsonObject t = obj("dateCreated", created.format(new java.util.Date()));
            t.addProperty("dateUpdated", "2024-01-01T00:00:00.000Z");
            t.add("iceServers", servers);
            t.addProperty("username", "ice-" + me.id);
            t.addProperty("password", Rules.hex(Rules.mix(Rules.msg("ice|", me.id))));
            t.addProperty("ttl", "86400");
            return obj("token", t);
        }
        throw new Err(404, "Not found");
    }

    /** The body of the first part of a multipart request. */
    private static byte[] firstPart(Req r) {
        String ct = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        int bi = ct.indexOf("boundary=");
        if (bi < 0) {
            throw new Err(400, "A multipart body is expected");
        }
        byte[] boundary = ("\r\n--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(r.body, headEnd, 0);
        int end = start < 0 ? -1 : indexOf(r.body, boundary, start + 4);
        if (end < 0) {
            throw new Err(400, "A multipart body is expected");
        }
        return java.util.Arrays.copyOfRange(r.body, start + 4, end);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement e) {
            o.add(key, e);
        } else if (value instanceof Number n) {
            o.addProperty(key, n);
        } else if (value instanceof Boolean b) {
            o.addProperty(key, b);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }
}
