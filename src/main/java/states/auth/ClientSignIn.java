/*
 * Supplies the launcher's stored password when the server sends the Request payload. Two events
 * must meet on the same tunnel connection: the server's chat prompt, which tells whether the
 * account exists, and the Request itself. Whichever arrives second triggers reply. A Request that
 * arrives first waits in pending for up to three seconds. tick drops it if the connection changes,
 * or at the deadline replies assuming an existing account. reply reads one framed record from
 * standard input and sends it as Credentials, after starting the ClientAuthReceipt window.
 */
package states.auth;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class ClientSignIn {
    /**
     * If no port is given this is -1, and register then installs no listeners.
     */
    private static final int LOCAL_PORT = Integer.getInteger("states.launcher.authPort", -1);
    /**
     * Matches the 512-byte limit of the string codec that later encodes the password.
     */
    private static final int MAX_BYTES = 512;
    /**
     * Mode 1 always registers, mode 2 registers only when the prompt announced a new account, and
     * mode 0 logs in.
     */
    private static final int FORCE_REGISTER = 1;
    private static final int REGISTER_IF_MISSING = 2;
    private static final long PROMPT_WAIT_NANOS = 3_000_000_000L;
    private static final Set<String> NEW_ACCOUNT = Set.of(
        "Welcome! Use /register <password> to create your account.",
        "¡Bienvenido! Usa /register <contraseña> para crear tu cuenta."
    );
    private static final Set<String> EXISTING_ACCOUNT = Set.of(
        "Use /login <password> to authenticate.",
        "Usa /login <contraseña> para autenticarte."
    );

    /**
     * The connection on which the last recognised prompt arrived, paired with missing, which is
     * true for the new-account prompt.
     */
    private static Connection promptConnection;
    private static boolean missing;
    /**
     * A Request that came before any prompt on its connection, with requestDeadline marking when
     * tick stops waiting.
     */
    private static IPayloadContext pending;
    private static long requestDeadline;

    private ClientSignIn() {
    }

    static void register() {
        if (LOCAL_PORT > 0) {
            NeoForge.EVENT_BUS.addListener(ClientSignIn::received);
            NeoForge.EVENT_BUS.addListener(ClientSignIn::tick);
        }
    }

    private static boolean fromLauncher(Connection connection) {
        return connection instanceof TunnelConnection tunnel
            && tunnel.states$localTunnel(LOCAL_PORT);
    }

    private static Connection activeConnection() {
        var connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getConnection();
    }

    private static void received(ClientChatReceivedEvent.System event) {
        if (event.isOverlay()) {
            return;
        }

        Connection connection = activeConnection();
        if (!fromLauncher(connection)) {
            return;
        }

        String message = ChatFormatting.stripFormatting(event.getMessage().getString()).strip();
        // Only exact matches count, so a prompt with any extra text is ignored.
        boolean newAccount = NEW_ACCOUNT.contains(message);
        if (!newAccount && !EXISTING_ACCOUNT.contains(message)) {
            return;
        }

        promptConnection = connection;
        missing = newAccount;
        // The waiting request is answered only if it belongs to the connection the prompt just
        // came in on.
        if (pending != null && pending.listener().getConnection() == connection) {
            var context = pending;
            pending = null;
            reply(context, missing);
        }
    }

    static void requested(LauncherAuth.Request request, IPayloadContext context) {
        Connection connection = context.listener().getConnection();
        if (!fromLauncher(connection)) {
            return;
        }
        // If the prompt was already seen on this connection, the reply goes out at once with its
        // new-account flag.
        if (promptConnection == connection) {
            reply(context, missing);
        } else {
            pending = context;
            requestDeadline = System.nanoTime() + PROMPT_WAIT_NANOS;
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        if (promptConnection == null && pending == null) {
            return;
        }

        Connection connection = activeConnection();
        // Forgetting the prompt after a disconnect or a server switch keeps a later request from
        // using a stale flag.
        if (promptConnection != connection) {
            promptConnection = null;
        }
        if (pending == null) {
            return;
        }
        // With no active connection, tick keeps waiting until the deadline, and the subtraction
        // form stays correct across nanoTime wraparound.
        if (connection == null && System.nanoTime() - requestDeadline < 0) {
            return;
        }
        // A request whose connection is no longer active is dropped. At the deadline it is
        // answered with missingAccount false, so mode 2 logs in.
        if (pending.listener().getConnection() != connection) {
            pending = null;
        } else if (System.nanoTime() - requestDeadline >= 0) {
            var context = pending;
            pending = null;
            reply(context, false);
        }
    }

    private static void reply(IPayloadContext context, boolean missingAccount) {
        try {
            var input = new DataInputStream(System.in);
            // These reads block on standard input, and any IOException, such as end of stream,
            // sends nothing. For example, the bytes 02 00 05 followed by five bytes give mode 2
            // and length 5.
            int mode = input.readUnsignedByte();
            int length = input.readUnsignedShort();
            // The header is already consumed at this point, and frames with a zero length, a
            // length over 512 or a mode above 2 send nothing.
            if (length == 0 || length > MAX_BYTES || mode > REGISTER_IF_MISSING) {
                input.skipNBytes(length);
                return;
            }

            byte[] bytes = input.readNBytes(length);
            try {
                // readNBytes returns fewer bytes at end of stream, and a short record is not sent.
                if (bytes.length == length) {
                    // && binds tighter than ||, so this reads as mode 1, or mode 2 when the
                    // account is missing.
                    boolean register = mode == FORCE_REGISTER || mode == REGISTER_IF_MISSING && missingAccount;
                    // The receipt window must be open before the server can answer these
                    // credentials.
                    ClientAuthReceipt.submitted();
                    context.reply(new LauncherAuth.Credentials(
                        register,
                        new String(bytes, StandardCharsets.UTF_8)
                    ));
                }
            } finally {
                // The raw byte copy is cleared even if reply throws.
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (IOException ignored) {
        }
    }
}
