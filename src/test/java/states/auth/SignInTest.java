/*
 * Checks the launcher sign-in end to end against a separate server process. start() writes a
 * self-signed certificate, launches the stub dedicated server on port 25599 with the agent jar,
 * and points the client side at the local ServerSocket tunnel. Server-side tests join named
 * players over TLS or plain text and read each line the server sends back, with one queue per
 * player. Client-side tests post chat and tick events to NeoForge's bus, feed request frames
 * through System.in, and read what arrives on the tunnel. Player names never repeat across tests,
 * because the one server process keeps every account for the whole run.
 */
package states.auth;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import states.auth.LauncherAuth.Credentials;

/*
 * Runs the server host, with a certificate, in a process of its own, and the client side here.
 */
class SignInTest {
    /**
     * The receipt handed to the client side is the 32 characters between the 20-character prefix
     * and the final underscore (substring 20 to 52 in start()); the receipt test expects this
     * whole string, followed by a status, at the start of each printed line.
     */
    private static final String RECEIPT = "STATES_AUTH_RECEIPT_0123456789abcdef0123456789abcdef_";
    private static final String NEW_ACCOUNT = "Welcome! Use /register <password> to create your account.";
    private static final String REQUEST = "payload states_launcher_auth:request ";
    /**
     * Collects everything printed to System.out from start() on, so the receipt test can compare
     * the exact output.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static ServerSocket tunnel;

    @BeforeAll
    static void start() throws Exception {
        new File("config/states-launcher-auth").mkdirs();
        // openssl writes a P-256 key and a self-signed certificate for localhost into the config
        // folder; waitFor holds back the server launch until openssl has exited.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
            "-nodes", "-subj", "/CN=localhost", "-keyout", "config/states-launcher-auth/private-key.pem",
            "-out", "config/states-launcher-auth/certificate.pem").start().waitFor();
        var server = new ProcessBuilder("java", "-javaagent:../states-launcher-auth-agent.jar",
            "net.minecraft.server.Main", "25599").redirectErrorStream(true).start();
        // The hook kills the server process when the test JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        var log = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reads the server's merged output until its Listening line, which it prints only after
        // the port is bound, so no test connects too early.
        while (!log.readLine().startsWith("Listening")) {
        }
        // Port 0 lets the OS pick a free port; the authPort property then hands that port to the
        // client side.
        tunnel = new ServerSocket(0);
        System.setProperty("states.launcher.authHost", "localhost");
        System.setProperty("states.launcher.authTargetPort", "25565");
        System.setProperty("states.launcher.authPort", "" + tunnel.getLocalPort());
        System.setProperty("states.launcher.authReceipt", RECEIPT.substring(20, 52));
        FMLEnvironment.load(Dist.CLIENT);
        // Autoflush writes each println straight into OUT.
        System.setOut(new PrintStream(OUT, true));
    }

    /**
     * Returns once the TCP connect has completed; with tls set, the SslHandler goes first in the
     * pipeline so received bytes are decrypted before the line decoder splits them.
     */
    private static Connection connect(int port, LinkedBlockingQueue<String> lines, boolean tls) throws Exception {
        var connection = new Connection();
        // Appending "" turns the null that signals a closed channel into the text "null", because
        // LinkedBlockingQueue rejects null elements.
        connection.lines = line -> lines.add(line + "");
        var channel = Connection.connect(new InetSocketAddress("localhost", port), false, connection).sync().channel();
        if (tls) {
            // InsecureTrustManagerFactory accepts any certificate, which lets the self-signed one
            // from start() through.
            var ssl = SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build();
            channel.pipeline().addFirst(ssl.newHandler(channel.alloc()));
        }
        return connection;
    }

    /**
     * Says hello with the name and any channel ids after it, and fails unless the first line back
     * within 4 seconds is the new-account prompt; the server sends that prompt only for names
     * without an account, hence the unique names.
     */
    private static Connection join(LinkedBlockingQueue<String> lines, String hello, boolean tls) throws Exception {
        var player = connect(25599, lines, tls);
        player.send("hello " + hello);
        assertEquals("chat " + NEW_ACCOUNT, lines.poll(4, TimeUnit.SECONDS));
        return player;
    }

    private static BufferedReader play() throws Exception {
        // Replaces the client's connection with a fresh one to the tunnel port, then accepts its
        // other end; the 1-second read timeout makes readLine throw SocketTimeoutException when
        // the client side sent nothing.
        Minecraft.getInstance().connection = connect(tunnel.getLocalPort(), new LinkedBlockingQueue<>(), false);
        var socket = tunnel.accept();
        socket.setSoTimeout(1000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static void chat(String text, boolean overlay) {
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(text), overlay));
    }

    private static void request(String frame) {
        // System.in is replaced first, so the frame is already there by the time the request
        // payload is handled.
        System.setIn(new ByteArrayInputStream(frame.getBytes()));
        // REQUEST splits into "payload", the id and an empty third word, which Base64 decodes to
        // zero bytes; split keeps that trailing empty word because the limit is 3, and
        // Connection.receive needs all three words.
        Minecraft.getInstance().getConnection().receive(REQUEST.split(" ", 3));
    }

    private static Credentials sent(BufferedReader launcher) throws Exception {
        var buffer = new RegistryFriendlyByteBuf();
        // Drops a 41-character prefix from the tunnel line and Base64-decodes the rest into the
        // bytes the Credentials codec reads.
        buffer.writeBytes(Base64.getDecoder().decode(launcher.readLine().substring(41)));
        return Credentials.CODEC.decode(buffer);
    }

    @Test
    void credentialsCarryPasswordsOfUpTo512Bytes() {
        var buffer = new RegistryFriendlyByteBuf();
        // "й" takes two UTF-8 bytes, so 256 of them hit the 512-byte limit exactly and must
        // round-trip, while 513 ASCII characters are 513 bytes and must fail to encode.
        Credentials.CODEC.encode(buffer, new Credentials(true, "й".repeat(256)));
        assertEquals(new Credentials(true, "й".repeat(256)), Credentials.CODEC.decode(buffer));
        assertThrows(EncoderException.class, () -> Credentials.CODEC.encode(buffer, new Credentials(true, "x".repeat(513))));
    }

    @Test
    void dedicatedServerTakesTlsAndPlainTextOnOnePort() throws Exception {
        // Both joins go to the same port 25599, one with TLS and one without, and each must get
        // the prompt.
        join(new LinkedBlockingQueue<>(), "ivan", true);
        join(new LinkedBlockingQueue<>(), "jane", false);
        var pipeline = new EmbeddedChannel().pipeline();
        // Serialization is configured once under the client dist and once under the
        // dedicated-server dist, and neither may add a handler named states-launcher-tls; the dist
        // goes back to CLIENT because the other tests in this JVM run as the client.
        Connection.configureSerialization(pipeline, PacketFlow.SERVERBOUND, false, null);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        Connection.configureSerialization(pipeline, PacketFlow.CLIENTBOUND, false, null);
        FMLEnvironment.dist = Dist.CLIENT;
        assertNull(pipeline.get("states-launcher-tls"));
    }

    @Test
    void serverAsksOnlyTlsPlayersWithTheChannel() throws Exception {
        // dana joins over TLS with the request channel, erin without TLS, and finn over TLS
        // without the channel; only dana may get the request, and others must stay empty for a
        // second.
        var asked = new LinkedBlockingQueue<String>();
        var others = new LinkedBlockingQueue<String>();
        join(asked, "dana states_launcher_auth:request", true);
        join(others, "erin states_launcher_auth:request", false);
        join(others, "finn", true);
        assertEquals(REQUEST, asked.poll(4, TimeUnit.SECONDS));
        assertNull(others.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void credentialsSignInOnceAfterTheRequest() throws Exception {
        var lines = new LinkedBlockingQueue<String>();
        var refused = new LinkedBlockingQueue<String>();
        // alex, gail and kate all join over TLS with the channel; alex sends credentials at once,
        // and the take line waits for the requests that alex and kate got on joining.
        var alex = join(lines, "alex states_launcher_auth:request", true);
        var empty = join(refused, "gail states_launcher_auth:request", true);
        var answers = new LinkedBlockingQueue<String>();
        var unknown = join(answers, "kate states_launcher_auth:request", true);
        alex.send(new Credentials(true, "secret"));
        assertEquals(REQUEST + REQUEST, lines.take() + answers.take());
        // Only the first credentials after a request may count, so alex's second register and his
        // login must bring no further line; kate logs in without an account, and gail's empty
        // password gets no reply at all, leaving only her original request in refused.
        alex.send(new Credentials(true, "secret"));
        alex.send(new Credentials(false, "secret"));
        unknown.send(new Credentials(false, "secret"));
        empty.send(new Credentials(true, ""));
        assertEquals("chat Account registered successfully.", lines.poll(2, TimeUnit.SECONDS));
        assertEquals("chat You do not have an account.", answers.poll(2, TimeUnit.SECONDS));
        assertEquals(REQUEST, refused.take());
        assertNull(lines.poll(1, TimeUnit.SECONDS));
        assertNull(refused.poll(0, TimeUnit.SECONDS));
    }

    @Test
    void connectionToTheServerGoesThroughTheTunnelAndShowsTheServer() throws Exception {
        // The client side must report the target 25565 as the remote address while the connection
        // actually arrives on the tunnel, where accept() picks it up; a connection to 25599
        // reports 25599.
        assertEquals(new InetSocketAddress("localhost", 25565), connect(25565, null, false).getRemoteAddress());
        tunnel.accept();
        assertEquals(new InetSocketAddress("localhost", 25599), connect(25599, null, false).getRemoteAddress());
    }

    @Test
    void requestAndPromptMeetInEitherOrderAndPickTheMode() throws Exception {
        // The assertions pair each frame with the Credentials it must produce. The first frame
        // comes before the new-account prompt and is sent only once that prompt arrives, and the §
        // colour code must not stop the prompt being recognised. Later frames follow the
        // new-account prompt and then the login prompt.
        var launcher = play();
        request("\2\0\1a");
        chat("§e" + NEW_ACCOUNT, false);
        assertEquals(new Credentials(true, "a"), sent(launcher));
        request("\0\0\1b");
        assertEquals(new Credentials(false, "b"), sent(launcher));
        chat("Use /login <password> to authenticate.", false);
        request("\2\0\1c");
        assertEquals(new Credentials(false, "c"), sent(launcher));
        request("\1\0\1d");
        assertEquals(new Credentials(true, "d"), sent(launcher));
        // None of the four malformed frames may send anything, which the 1-second readLine timeout
        // proves.
        for (String bad : new String[] {"\2\0\0", "\2\2\1", "\3\0\1e", "\2\0\2f"}) {
            request(bad);
        }
        assertThrows(SocketTimeoutException.class, launcher::readLine);
    }

    @Test
    void requestWithoutPromptLogsInAfterThreeSeconds() throws Exception {
        var launcher = play();
        request("\2\0\1a");
        // 62 ticks with 50 ms sleeps span just over three seconds. At tick 40, about two seconds
        // in, nothing may have arrived, even though the readLine there waits a further second.
        // After the loop, the request that had no prompt must have been sent as a login.
        for (int tick = 0; tick < 62; tick++, Thread.sleep(50)) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            if (tick == 40) {
                assertThrows(SocketTimeoutException.class, launcher::readLine);
            }
        }
        assertEquals(new Credentials(false, "a"), sent(launcher));
    }

    @Test
    void receiptIsPrintedOnceForAnAnswerOnTheTunnelWithinTwelveSeconds() throws Exception {
        play();
        // Keeps the tunnel connection so it can be restored after the message on the direct
        // connection below.
        var tunneled = Minecraft.getInstance().connection;
        // OUT must end up with exactly two receipt lines: OK once, for the successes after the
        // first request, and REJECTED for the wrong password after the second. An overlay message,
        // a message while connected straight to 25599 and one sent after 12 seconds add nothing.
        chat(NEW_ACCOUNT, false);
        request("\0\0\1a");
        chat("✓ Authenticated successfully.", false);
        chat("Authenticated successfully.", false);
        request("\0\0\1b");
        chat("Incorrect password. 2 attempts left.", false);
        request("\0\0\1a");
        chat("Authenticated successfully.", true);
        Minecraft.getInstance().connection = connect(25599, null, false);
        chat("Authenticated successfully.", false);
        Minecraft.getInstance().connection = tunneled;
        Thread.sleep(12_000);
        chat("Authenticated successfully.", false);
        assertEquals(RECEIPT + "OK\n" + RECEIPT + "REJECTED\n", OUT.toString());
    }
}
