/*
 * Stand-in for the app's unavailable REST server and MQTT broker. Starts the HTTP API under
 * /v1/bt/ on 127.0.0.1:<port> and the HiveMQ WebSocket listener ws://127.0.0.1:<port+1>/app-mq.
 *
 *   --port N   HTTP port (default 8089); the broker takes N+1
 *   --seed     seed a registered primary phone with one device of each kind (printed at start)
 *   --quiet    do not print one line per request
 *   --tls F    the broker serves wss (TLS) with the PKCS12 keystore F (password changeit)
 */
package stubs.server;

import com.hivemq.embedded.EmbeddedHiveMQ;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = 8089;
        boolean seed = false;
        boolean quiet = false;
        String tls = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--seed" -> seed = true;
                case "--quiet" -> quiet = true;
                case "--tls" -> tls = args[++i];
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        State st = new State();
        if (seed) {
            st.seed();
        }
        try {
            EmbeddedHiveMQ broker = Broker.start(st, port + 1, tls);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> broker.stop().join()));
            // Bound after the broker is up, so an open HTTP port means both are ready.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", new Api(st, quiet));
            http.createContext("/panel/", Panel::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        } catch (Exception e) {
            System.err.println("[server] cannot start on ports " + port + " and " + (port + 1) + ": " + e);
            System.exit(1);
        }
        if (seed) {
            System.out.println("[server] seeded primary phone: userId " + State.SEED_PHONE + ", sessionToken " + State.SEED_TOKEN
                    + ", tokenType 0; devices " + String.join(", ", st.devices.keySet()));
        }
        System.out.println("[server] ready: http://127.0.0.1:" + port + Api.PREFIX + " and " + (tls == null ? "ws" : "wss") + "://127.0.0.1:" + (port + 1) + "/app-mq");
    }
}
