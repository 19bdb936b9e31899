/*
 * Stand-in for the intercom (VP) panels, which are not available: each intercom device of the
 * State is an MQTT peer inside the broker. It hears what the app publishes to d/<serial>/p2p and
 * d/<serial>/sdp and answers the way the app's signalling expects:
 *   vp_status {from}            -> vp_status {isOk: true}; the panel now rings that phone
 *   open_relay {relayNum, from} -> open_relay_result {from, relayNum, success: true}
 *   init_p2p / init_group {from} from a phone it rings -> offer (the panel starts the media)
 *   init_p2p {from} from a phone that calls it         -> init_p2p {from: serial} (picks up)
 *   offer                       -> answer, then one ICE candidate
 *   answer                      -> one ICE candidate
 *   end_call, reject, busy, candidate: kept in the log only (and the ringing stops)
 * Every message it gets is kept in its log. A VP serial not yet added as a device (a panel being
 * installed: the app reports installation_progress {state} to it) only keeps its log.
 * Over HTTP on the server's port:
 *   GET  /panel/<serial>/log                  {"messages": [{topic, message}...]}
 *   POST /panel/<serial>/send?to=U&type=T[&uuid=X]  body = payload: the panel sends {type, payload,
 *        uuid} to phone U (end_call, busy, timeout_group, call_answered_group by another phone...),
 *        on d/U/callOffer for the group types, d/U/sdp for offer/answer/candidate, else d/U/p2p.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Panel {
    private static final Map<String, JsonArray> LOGS = new HashMap<>();
    private static final Set<String> RINGING = new HashSet<>();
    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";

    private Panel() {
    }

    /** Called from the broker's extension start: every publish of a client passes by the panels. */
    static void install(State st) {
        Services.initializerRegistry().setClientInitializer((in, ctx) -> ctx.addPublishInboundInterceptor((pin, pout) -> {
            String topic = pin.getPublishPacket().getTopic();
            String[] t = topic.split("/");
            if (t.length != 3 || !t[0].equals("d") || !(t[2].equals("p2p") || t[2].equals("sdp"))) {
                return;
            }
            boolean added;
            synchronized (st) {
                added = st.devices.get(t[1]) != null;
            }
            if (!t[1].startsWith("VP")) {
                return;
            }
            ByteBuffer b = pin.getPublishPacket().getPayload().orElse(ByteBuffer.allocate(0)).duplicate();
            try {
                onMessage(t[1], topic, JsonParser.parseString(StandardCharsets.UTF_8.decode(b).toString()).getAsJsonObject(), added);
            } catch (RuntimeException e) {
                System.err.println("[panel] " + topic + ": " + e);
            }
        }));
    }

    private static void onMessage(String serial, String topic, JsonObject m, boolean added) {
        JsonObject entry = new JsonObject();
        entry.addProperty("topic", topic);
        entry.add("message", m);
        String type = m.has("type") ? m.get("type").getAsString() : "";
        JsonObject p = m.has("payload") && m.get("payload").isJsonObject() ? m.getAsJsonObject("payload") : new JsonObject();
        String from = m.has("from") ? m.get("from").getAsString() : p.has("from") ? p.get("from").getAsString() : "";
        synchronized (LOGS) {
            LOGS.computeIfAbsent(serial, k -> new JsonArray()).add(entry);
        }
        if (!added) {
            return;
        }
        JsonObject out = new JsonObject();
        switch (type) {
            case "vp_status" -> {
                RINGING.add(serial + "|" + from);
                out.addProperty("from", serial);
                out.addProperty("isOk", true);
                send(serial, from, "vp_status", out, null);
            }
            case "open_relay" -> {
                out.addProperty("from", serial);
                out.add("relayNum", p.get("relayNum"));
                out.addProperty("success", true);
                send(serial, from, "open_relay_result", out, null);
            }
            case "init_p2p", "init_group" -> {
                if (RINGING.remove(serial + "|" + from)) {
                    send(serial, from, "offer", sdp("offer"), null);
                } else {
                    out.addProperty("from", serial);
                    send(serial, from, "init_p2p", out, null);
                }
            }
            case "offer" -> {
                send(serial, from, "answer", sdp("answer"), null);
                send(serial, from, "candidate", candidate(), null);
            }
            case "answer" -> send(serial, from, "candidate", candidate(), null);
            case "end_call", "reject", "busy" -> RINGING.remove(serial + "|" + from);
            default -> {
            }
        }
    }

    private static JsonObject sdp(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("sdp", SDP);
        return o;
    }

    private static JsonObject candidate() {
        JsonObject o = new JsonObject();
        o.addProperty("id", "0");
        o.addProperty("label", 0);
        o.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50100 typ host");
        return o;
    }

    /** Publishes {type, payload, uuid} to phone `to`; SDP steps carry from/to at the top, as the app's peers do. */
    static void send(String serial, String to, String type, JsonObject payload, String uuid) {
        JsonObject m = new JsonObject();
        String kind = switch (type) {
            case "offer", "answer", "candidate" -> "sdp";
            case "call_group", "cancel_group", "timeout_group", "call_answered_group" -> "callOffer";
            default -> "p2p";
        };
        if (kind.equals("sdp")) {
            m.addProperty("from", serial);
            m.addProperty("to", to);
        }
        m.addProperty("type", type);
        m.add("payload", payload);
        m.addProperty("uuid", uuid != null ? uuid : UUID.randomUUID().toString());
        Services.publishService().publish(Builders.publish().topic("d/" + to + "/" + kind)
                .payload(ByteBuffer.wrap(m.toString().getBytes(StandardCharsets.UTF_8))).build());
    }

    /** The HTTP control of the panels (see the top of this file). */
    static void handle(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().split("/");
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JsonObject res = new JsonObject();
        int code = 200;
        if (seg.length == 4 && seg[3].equals("log")) {
            synchronized (LOGS) {
                res.add("messages", LOGS.getOrDefault(seg[2], new JsonArray()).deepCopy());
            }
        } else if (seg.length == 4 && seg[3].equals("send") && q.containsKey("to") && q.containsKey("type")) {
            send(seg[2], q.get("to"), q.get("type"), body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(), q.get("uuid"));
        } else {
            code = 404;
        }
        res.addProperty("status", code == 200 ? "ok" : "error");
        byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
