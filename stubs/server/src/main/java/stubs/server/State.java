/*
 * Stand-in for the unavailable REST server: its in-memory state (users, devices with their users,
 * call groups and history, LPR places, registration sessions, phone links) and the seed data.
 * Callers hold the State's lock while they use it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

final class State {

    static final class User {
        final String id;
        String firstname = "";
        String lastname = "";
        byte[] image;
        /** Session tokens by token type: 0 the primary phone, 1 and 2 the linked phones. */
        final String[] tokens = new String[3];
        final String[] linkNames = new String[3];
        final double[] lastUsed = new double[3];
        final JsonObject details = new JsonObject();
        final JsonObject info = new JsonObject();
        final JsonObject setting = new JsonObject();
        final JsonArray sharedPrefs = new JsonArray();
        final List<JsonObject> commands = new ArrayList<>();
        final List<String> btLogs = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Device {
        final String id;
        String code;
        /** Device-level keys of the app's Device type. */
        final JsonObject d = new JsonObject();
        /** One entry per user (per call group on an intercom): User keys plus "settings". */
        final List<JsonObject> users = new ArrayList<>();
        final List<JsonObject> callGroups = new ArrayList<>();
        final List<JsonObject> log = new ArrayList<>();
        final JsonObject ota = new JsonObject();

        Device(String id) {
            this.id = id;
        }
    }

    static final class Place {
        final String id;
        final int capacity;
        int occupied;
        String carId;
        final List<String> guests = new ArrayList<>();

        Place(String id, int capacity) {
            this.id = id;
            this.capacity = capacity;
        }
    }

    /** One registration in progress, keyed by the app's session id "s". */
    static final class Session {
        String t1;
        String pk;
        String phone;
        String pn;
        String t1k;
    }

    /** A secondary-phone link, keyed by the UUID shown in the QR code. */
    static final class Link {
        String userId;
        int slot;
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Device> devices = new TreeMap<>();
    final Map<String, Place> places = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Link> links = new HashMap<>();
    final List<JsonObject> addresses = new ArrayList<>();

    State() {
        address("1 Harbor Road, Haifa", "place-haifa-1", 32.8191, 34.9983);
        address("12 Garden Street, Tel Aviv", "place-telaviv-12", 32.0853, 34.7818);
        address("5 Hill Avenue, Jerusalem", "place-jerusalem-5", 31.7683, 35.2137);
        address("40 Harbor Street, Ashdod", "place-ashdod-40", 31.8014, 34.6435);
    }

    private void address(String name, String placeId, double lat, double lng) {
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.addProperty("place_id", placeId);
        // Longitude first, as the app reads coordinates (GoogleMapFragment).
        JsonArray c = new JsonArray();
        c.add(lng);
        c.add(lat);
        a.add("coordinates", c);
        addresses.add(a);
    }

    JsonObject addressByPlace(String placeId) {
        for (JsonObject a : addresses) {
            if (a.get("place_id").getAsString().equals(placeId)) {
                return a;
            }
        }
        return null;
    }

    /** A caller identified by a valid x-bt-token. */
    record Caller(User user, int type) {
    }

    /**
     * Finds the user and token type whose session token gives this x-bt-token for a time within
     * Rules.WINDOW_SECONDS of now (the token's time is the phone's clock plus the offset it got
     * from un/ts).
     */
    Caller auth(String header) {
        byte[] want = Rules.unhex(header);
        if (want == null || want.length != 16) {
            return null;
        }
        long now = Rules.now();
        for (User u : users.values()) {
            long uid = Long.parseLong(u.id);
            for (int type = 0; type < 3; type++) {
                byte[] tok = u.tokens[type] == null ? null : Rules.unhex(u.tokens[type]);
                if (tok == null) {
                    continue;
                }
                for (long t = now - Rules.WINDOW_SECONDS; t <= now + Rules.WINDOW_SECONDS; t++) {
                    if (java.util.Arrays.equals(want, Rules.mix(Rules.msg("X|", tok, "|", t, "|", uid, "|", type)))) {
                        if (type > 0) {
                            u.lastUsed[type] = now;
                        }
                        return new Caller(u, type);
                    }
                }
            }
        }
        return null;
    }

    User register(String pn) {
        return users.computeIfAbsent(pn, User::new);
    }

    JsonObject entry(Device dev, String userId, String callGroupId) {
        for (JsonObject e : dev.users) {
            if (str(e, "id").equals(userId) && (callGroupId == null || str(e, "callGroupId").equals(callGroupId))) {
                return e;
            }
        }
        return null;
    }

    /** The device as one user sees it (the app's Device keys). */
    JsonObject deviceView(Device dev, JsonObject e) {
        JsonObject v = dev.d.deepCopy();
        v.addProperty("admin", bool(e, "admin"));
        v.addProperty("output1", bool(dev.d, "output1") && bool(e, "output1"));
        v.addProperty("output2", bool(dev.d, "output2") && bool(e, "output2"));
        v.addProperty("output1Latch", bool(e, "output1Latch"));
        v.addProperty("output2Latch", bool(e, "output2Latch"));
        v.addProperty("localOnly", bool(e, "localOnly"));
        v.addProperty("displayName", str(dev.d, "name1"));
        if (e.has("callGroupId")) {
            v.add("callGroupId", e.get("callGroupId"));
            v.addProperty("callOrder", e.has("callOrder") ? e.get("callOrder").getAsInt() : 0);
        }
        for (Map.Entry<String, JsonElement> s : e.getAsJsonObject("settings").entrySet()) {
            v.add(s.getKey(), s.getValue());
        }
        return v;
    }

    /** A device's user entry as the app's User type reads it. */
    JsonObject userView(JsonObject e) {
        JsonObject v = e.deepCopy();
        v.remove("settings");
        User u = users.get(str(e, "id"));
        v.addProperty("image", u != null && u.image != null);
        return v;
    }

    List<Device> devicesOf(User u) {
        List<Device> out = new ArrayList<>();
        for (Device dev : devices.values()) {
            if (entry(dev, u.id, null) != null) {
                out.add(dev);
            }
        }
        return out;
    }

    /**
     * The hash the app compares with its own table (DataBaseManager.getGatesHash): the rows it
     * stores ("id" when output 1 is on or the id starts with "park", "id:2" when output 2 is on)
     * in id order, each new id (by the app's substring test) as "id:extra,", the last comma
     * dropped, CRC32 in lower-case hex. extra = output1Disabled*1 + output2Disabled*2 +
     * output1LatchStatus*4 + output2LatchStatus*8.
     */
    String devicesHash(User u) {
        TreeMap<String, Device> rows = new TreeMap<>();
        for (Device dev : devicesOf(u)) {
            JsonObject v = deviceView(dev, entry(dev, u.id, null));
            if (bool(v, "output1") || dev.id.startsWith("park")) {
                rows.put(dev.id, dev);
            }
            if (bool(v, "output2")) {
                rows.put(dev.id + ":2", dev);
            }
        }
        StringBuilder ids = new StringBuilder();
        for (Device dev : rows.values()) {
            if (!ids.toString().contains(dev.id)) {
                int extra = (bool(dev.d, "output1Disabled") ? 1 : 0) + (bool(dev.d, "output2Disabled") ? 2 : 0)
                        + (bool(dev.d, "output1LatchStatus") ? 4 : 0) + (bool(dev.d, "output2LatchStatus") ? 8 : 0);
                ids.append(dev.id).append(':').append(extra).append(',');
            }
        }
        if (ids.length() == 0) {
            return "";
        }
        CRC32 crc = new CRC32();
        crc.update(ids.substring(0, ids.length() - 1).getBytes());
        return Long.toHexString(crc.getValue());
    }

    /** Queues a check-update command for a registered user. */
    void command(String userId, String deviceId, long cmdId, String operation) {
        User u = users.get(userId);
        if (u == null) {
            return;
        }
        JsonObject c = new JsonObject();
        c.addProperty("deviceId", deviceId);
        c.addProperty("operation", operation);
        c.addProperty("opId", UUID.randomUUID().toString());
        c.addProperty("cmdId", cmdId);
        c.addProperty("userId", userId);
        c.addProperty("type", "device");
        u.commands.add(c);
    }

    /** Queues a command for every user of the device except one. */
    void commandAll(Device dev, String except, long cmdId, String operation) {
        for (JsonObject e : dev.users) {
            if (!str(e, "id").equals(except)) {
                command(str(e, "id"), dev.id, cmdId, operation);
            }
        }
    }

    void log(Device dev, String userId, String operation, int reason, int type, double time) {
        User u = users.get(userId);
        JsonObject e = entry(dev, userId, null);
        JsonObject l = new JsonObject();
        l.addProperty("firstname", u != null ? u.firstname : e != null ? str(e, "firstname") : "");
        l.addProperty("lastname", u != null ? u.lastname : e != null ? str(e, "lastname") : "");
        l.addProperty("image", u != null && u.image != null);
        l.addProperty("operation", operation);
        l.addProperty("reason", reason);
        l.addProperty("sn", "0");
        l.addProperty("time", time);
        l.addProperty("type", type);
        l.addProperty("userId", userId);
        l.addProperty("isClicked", false);
        dev.log.add(0, l);
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ----- seed -----

    static final String SEED_PHONE = "972500000001";
    static final String SEED_TOKEN = "5EED0000000000000000972500000001";

    /** Creates a new device owned (admin, both outputs) by the given user. */
    Device newDevice(String id, String model, String code, String name1, String name2, boolean output2) {
        Device dev = new Device(id);
        dev.code = code;
        JsonObject d = dev.d;
        d.addProperty("id", id);
        d.addProperty("name1", name1);
        d.addProperty("name2", name2);
        d.addProperty("model", model);
        d.addProperty("output1", true);
        d.addProperty("output2", output2);
        d.addProperty("relay1", "normal");
        d.addProperty("relay2", "normal");
        d.addProperty("output1LatchStatus", false);
        d.addProperty("output2LatchStatus", false);
        d.addProperty("output1Disabled", false);
        d.addProperty("output2Disabled", false);
        d.addProperty("gateIndex", 0);
        d.addProperty("validUntil", "2030-12-31T00:00:00.000Z");
        d.addProperty("address", "");
        d.add("addressCoord", new JsonArray());
        d.addProperty("googleAssistantActive", false);
        d.addProperty("groupId", "");
        d.addProperty("simStatus", model.startsWith("3G") || model.startsWith("4G") ? "activated" : "");
        if (model.equals("4G-BT") || model.equals("BT")) {
            d.addProperty("key", Rules.hex(Rules.mix(Rules.msg("key|", id))));
            byte[] m = Rules.mix(Rules.msg("mac|", id));
            d.addProperty("bt_mac_address", String.format("C0:%02X:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3], m[4]));
        }
        devices.put(id, dev);
        return dev;
    }

    void setAddress(Device dev, String placeId) {
        JsonObject a = addressByPlace(placeId);
        if (a != null) {
            dev.d.addProperty("address", a.get("name").getAsString());
            dev.d.add("addressCoord", a.get("coordinates").deepCopy());
        }
    }

    JsonObject addUser(Device dev, String id, String firstname, String lastname, boolean admin, boolean out1, boolean out2) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("firstname", firstname);
        e.addProperty("lastname", lastname);
        e.addProperty("admin", admin);
        e.addProperty("output1", out1);
        e.addProperty("output2", out2);
        e.addProperty("output1Latch", admin);
        e.addProperty("output2Latch", admin);
        e.addProperty("dialToOpen", false);
        e.addProperty("hidden", false);
        e.addProperty("localOnly", false);
        e.addProperty("secondaryDevice", true);
        e.addProperty("dnd", false);
        e.addProperty("groupManager", false);
        e.addProperty("groupHead", false);
        e.addProperty("callDuration", 30);
        JsonObject s = new JsonObject();
        s.addProperty("customName1", "");
        s.addProperty("customName2", "");
        s.addProperty("notifications", true);
        s.addProperty("output1Icon", "barrier");
        s.addProperty("output1Color", "#4182b6");
        s.addProperty("output2Icon", "gate");
        s.addProperty("output2Color", "#67bb43");
        e.add("settings", s);
        dev.users.add(e);
        return e;
    }

    JsonObject callGroup(Device dev, String id, String name, String number, String code) {
        JsonObject g = new JsonObject();
        g.addProperty("_id", id);
        g.addProperty("name", name);
        g.addProperty("groupDisplayNumber", number);
        g.addProperty("code", code);
        g.addProperty("callGroupHidden", false);
        dev.callGroups.add(g);
        return g;
    }

    static void inGroup(JsonObject e, JsonObject g, int order) {
        e.add("callGroupId", g.get("_id"));
        e.add("callGroupName", g.get("name"));
        e.add("groupDisplayNumber", g.get("groupDisplayNumber"));
        e.addProperty("callOrder", order);
    }

    void seed() {
        User owner = register(SEED_PHONE);
        owner.firstname = "Seed";
        owner.lastname = "Owner";
        owner.tokens[0] = SEED_TOKEN;
        User dana = register("972500000002");
        dana.firstname = "Dana";
        dana.lastname = "Levi";
        dana.tokens[0] = "5EED0000000000000000972500000002";
        dana.image = Images.solid(0x4182b6);
        User omer = register("972500000003");
        omer.firstname = "Omer";
        omer.lastname = "Katz";
        omer.tokens[0] = "5EED0000000000000000972500000003";
        User linker = register("972500610001");
        linker.firstname = "Noa";
        linker.lastname = "Shaked";
        linker.tokens[0] = "5EED0000000000000000972500610001";

        Device g3 = newDevice("3G0001001", "3G", "1001", "Main gate", "", false);
        setAddress(g3, "place-haifa-1");
        addUser(g3, owner.id, "Seed", "Owner", true, true, false);
        addUser(g3, dana.id, "Dana", "Levi", false, true, false);
        long now = Rules.now();
        log(g3, dana.id, "sr1", 0, 100, now - 7200);
        log(g3, owner.id, "sr1", 0, 100, now - 3600);

        Device g4 = newDevice("4G0012002", "4G-BT", "2002", "Parking barrier", "", false);
        setAddress(g4, "place-telaviv-12");
        JsonObject e4 = addUser(g4, owner.id, "Seed", "Owner", true, true, false);
        JsonObject fence = new JsonObject();
        fence.addProperty("enabled", false);
        fence.addProperty("confirmNotification", false);
        fence.addProperty("lat", 32.0853);
        fence.addProperty("long", 34.7818);
        fence.addProperty("radius", 200.0);
        fence.addProperty("key", "");
        fence.addProperty("rssi", -80);
        fence.addProperty("retry", 5);
        e4.getAsJsonObject("settings").add("geoFence1", fence);

        Device bt = newDevice("BT0001003", "BT", "3003", "Back door", "", false);
        addUser(bt, owner.id, "Seed", "Owner", true, true, false).getAsJsonObject("settings").addProperty("output1Icon", "key");

        Device two = newDevice("3G0002004", "3G-2", "4004", "Entrance", "Garage", true);
        setAddress(two, "place-jerusalem-5");
        addUser(two, owner.id, "Seed", "Owner", true, true, true);
        addUser(two, "972500000004", "Yael", "Bar", false, false, true);

        Device vp = newDevice("VP0001005", "VP", "5005", "Lobby door", "", false);
        setAddress(vp, "place-ashdod-40");
        JsonObject cg1 = callGroup(vp, "cg1", "Apartment 1", "1", "1111");
        JsonObject cg2 = callGroup(vp, "cg2", "Apartment 2", "2", "2222");
        inGroup(addUser(vp, owner.id, "Seed", "Owner", true, true, false), cg1, 1);
        vp.users.get(0).getAsJsonObject("settings").addProperty("output1Icon", "intercom");
        inGroup(addUser(vp, dana.id, "Dana", "Levi", false, true, false), cg1, 2);
        inGroup(addUser(vp, omer.id, "Omer", "Katz", false, true, false), cg2, 1);

        Device lpr = newDevice("park_1001", "LPR", "6006", "Visitors parking", "", false);
        addUser(lpr, owner.id, "Seed", "Owner", true, true, false).getAsJsonObject("settings").addProperty("output1Icon", "gate");
        Place place = new Place("1001", 3);
        place.occupied = 1;
        place.carId = "12-345-67";
        places.put(place.id, place);

        JsonObject sp = new JsonObject();
        sp.addProperty("key", "filterType");
        sp.addProperty("value", "1");
        owner.sharedPrefs.add(sp);
        command(owner.id, "shared-pref", 1030, "sharedPreferences");
    }
}
