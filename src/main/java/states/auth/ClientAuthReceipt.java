/*
 * Reports the result of a launcher-supplied sign-in back to the launcher process through standard
 * output. register installs a chat listener only when the launcher passed a 32-character lowercase
 * hex nonce. ClientSignIn calls submitted just before sending credentials, which opens a 12-second
 * window. Within that window, received matches system chat on the launcher's tunnel against known
 * success and failure texts, prints one tagged line and closes the window.
 */
package states.auth;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ClientAuthReceipt {
    /**
     * Empty unless the launcher sets the property, and register ignores anything that is not 32
     * lowercase hex characters, so an unset value turns receipts off.
     */
    private static final String NONCE = System.getProperty("states.launcher.authReceipt", "");
    /**
     * Compared against the whole message after formatting codes, surrounding whitespace and an
     * optional leading check mark are removed.
     */
    private static final Set<String> SUCCESSES = Set.of(
        "Authenticated successfully.",
        "Account registered successfully.",
        "Autenticado exitosamente.",
        "Cuenta registrada exitosamente."
    );
    /**
     * Matched as prefixes, so a failure line with extra detail after it still counts.
     */
    private static final Set<String> FAILURES = Set.of(
        "Incorrect password",
        "You do not have an account",
        "You already have an account",
        "Password must be",
        "Password cannot",
        "Please wait",
        "Registration limit reached",
        "Contraseña incorrecta",
        "No tienes una cuenta",
        "Ya tienes una cuenta",
        "La contraseña debe tener",
        "La contraseña no puede",
        "Por favor",
        "Se ha alcanzado el límite de registros"
    );

    /**
     * The nanoTime value at the last submission, where zero means no reply is awaited.
     */
    private static long submitted;

    private ClientAuthReceipt() {
    }

    static void register() {
        if (NONCE.matches("[a-f0-9]{32}")) {
            NeoForge.EVENT_BUS.addListener(ClientAuthReceipt::received);
        }
    }

    static void submitted() {
        submitted = System.nanoTime();
    }

    private static void received(ClientChatReceivedEvent.System event) {
        // The subtraction stays correct across nanoTime wraparound, and 12L * 1_000_000_000L is 12
        // seconds in nanoseconds. Action-bar overlays are never treated as replies.
        if (submitted == 0 || System.nanoTime() - submitted > 12L * 1_000_000_000L
            || event.isOverlay()) {
            return;
        }

        var connection = Minecraft.getInstance().getConnection();
        // The value is -1 when the launcher gave no port, and the tunnel check then decides
        // whether the connection qualifies.
        int localPort = Integer.getInteger("states.launcher.authPort", -1);
        if (connection == null || !(connection.getConnection() instanceof TunnelConnection tunnel)
            || !tunnel.states$localTunnel(localPort)) {
            return;
        }

        String message = ChatFormatting.stripFormatting(event.getMessage().getString()).strip();
        // For example, "✓ Authenticated successfully." loses its "✓ " prefix and matches the set.
        if (SUCCESSES.contains(message.startsWith("✓ ") ? message.substring("✓ ".length()) : message)) {
            confirm("OK");
        } else if (FAILURES.stream().anyMatch(message::startsWith)) {
            confirm("REJECTED");
        }
    }

    private static void confirm(String status) {
        // Reset before printing so later chat inside the same window produces no second receipt.
        submitted = 0;
        System.out.println("STATES_AUTH_RECEIPT_" + NONCE + "_" + status);
    }
}
