/*
 * Stand-in for the app's unavailable MQTT broker: the served HiveMQ CE, embedded, with one
 * WebSocket listener on 127.0.0.1 at path /app-mq: TLS (wss) when a keystore is given (the app's
 * client always speaks TLS), plain ws otherwise. A client is let in when its password is a valid
 * x-bt-token (the app sends the same token as its MQTT password). The intercom panels (Panel) hear
 * every publish.
 */
package stubs.server;

import com.hivemq.embedded.EmbeddedExtension;
import com.hivemq.embedded.EmbeddedHiveMQ;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.Services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class Broker {
    private Broker() {
    }

    static EmbeddedHiveMQ start(State st, int port, String keystore) throws IOException {
        Path home = Files.createTempDirectory("app-mq");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("config.xml"), """
                <?xml version="1.0"?>
                <hivemq>
                    <listeners>
                        <%1$s>
                            <port>%2$d</port>
                            <bind-address>127.0.0.1</bind-address>
                            <path>/app-mq</path>
                            <name>app-mq</name>
                            <subprotocols>
                                <subprotocol>mqttv3.1</subprotocol>
                                <subprotocol>mqtt</subprotocol>
                            </subprotocols>
                            <allow-extensions>true</allow-extensions>%3$s
                        </%1$s>
                    </listeners>
                    <persistence>
                        <mode>in-memory</mode>
                    </persistence>
                    <anonymous-usage-statistics>
                        <enabled>false</enabled>
                    </anonymous-usage-statistics>
                </hivemq>
                """.formatted(keystore == null ? "websocket-listener" : "tls-websocket-listener", port, keystore == null ? ""
                : "<tls><keystore><path>" + keystore + "</path><password>changeit</password>"
                + "<private-key-password>changeit</private-key-password></keystore></tls>"));
        Files.writeString(conf.resolve("logback.xml"), """
                <configuration>
                    <appender name="CONSOLE" class="ch.qos.logback.core.ConsoleAppender">
                        <encoder><pattern>%d %level - %msg%n%ex</pattern></encoder>
                    </appender>
                    <root level="WARN"><appender-ref ref="CONSOLE"/></root>
                </configuration>
                """);
        EmbeddedExtension auth = EmbeddedExtension.builder()
                .withId("app-token-auth")
                .withName("app token authenticator")
                .withVersion("1.0")
                .withAuthor("stand-in")
                .withPriority(0)
                .withStartPriority(1000)
                .withExtensionMain(new ExtensionMain() {
                    @Override
                    public void extensionStart(ExtensionStartInput in, ExtensionStartOutput out) {
                        Services.securityRegistry().setAuthenticatorProvider(i -> (SimpleAuthenticator) (input, output) -> {
                            String password = input.getConnectPacket().getPassword()
                                    .map(b -> StandardCharsets.UTF_8.decode(b.duplicate()).toString()).orElse("");
                            boolean ok;
                            synchronized (st) {
                                ok = st.auth(password) != null;
                            }
                            if (ok) {
                                output.authenticateSuccessfully();
                            } else {
                                output.failAuthentication();
                            }
                        });
                        Panel.install(st);
                    }

                    @Override
                    public void extensionStop(ExtensionStopInput in, ExtensionStopOutput out) {
                    }
                })
                .build();
        EmbeddedHiveMQ hivemq = EmbeddedHiveMQ.builder()
                .withConfigurationFolder(conf)
                .withDataFolder(Files.createDirectories(home.resolve("data")))
                .withExtensionsFolder(Files.createDirectories(home.resolve("extensions")))
                .withEmbeddedExtension(auth)
                .build();
        hivemq.start().join();
        return hivemq;
    }
}
