/*
 * Stand-in for the DirectAuth mod: accounts kept in memory, the prompt sent to a player who
 * joins, and the answers of its /register and /login commands.
 */
package com.marcp.directauth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class DirectAuth {
    private static final Config CONFIG = new Config();
    private static final LoginManager LOGIN_MANAGER = new LoginManager();

    public DirectAuth() {
        NeoForge.EVENT_BUS.addListener(LOGIN_MANAGER::joined);
        NeoForge.EVENT_BUS.addListener(LOGIN_MANAGER::left);
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static LoginManager getLoginManager() {
        return LOGIN_MANAGER;
    }

    public static class Config {
        public int registrationDelay = 3;
    }

    public static class LoginManager {
        private final Map<String, String> passwords = new HashMap<>();
        private final Map<Player, Long> joinedAt = new HashMap<>();
        private final Set<Player> authenticated = new HashSet<>();

        public boolean isAuthenticated(Player player) {
            return authenticated.contains(player);
        }

        private void joined(PlayerEvent.PlayerLoggedInEvent event) {
            var player = (ServerPlayer) event.getEntity();
            joinedAt.put(player, System.nanoTime());
            player.sendSystemMessage(Component.literal(passwords.containsKey(player.getScoreboardName())
                ? "Use /login <password> to authenticate."
                : "Welcome! Use /register <password> to create your account."));
        }

        private void left(PlayerEvent.PlayerLoggedOutEvent event) {
            joinedAt.remove(event.getEntity());
            authenticated.remove(event.getEntity());
        }

        public int register(ServerPlayer player, String password) {
            long wait = CONFIG.registrationDelay - (System.nanoTime() - joinedAt.get(player)) / 1_000_000_000L;
            if (passwords.containsKey(player.getScoreboardName())) {
                return answer(player, "You already have an account.");
            } else if (wait > 0) {
                return answer(player, "Please wait " + wait + " seconds before registering.");
            }
            passwords.put(player.getScoreboardName(), password);
            authenticated.add(player);
            return answer(player, "Account registered successfully.");
        }

        public int login(ServerPlayer player, String password) {
            String stored = passwords.get(player.getScoreboardName());
            if (stored == null) {
                return answer(player, "You do not have an account.");
            } else if (!stored.equals(password)) {
                return answer(player, "Incorrect password.");
            }
            authenticated.add(player);
            return answer(player, "Authenticated successfully.");
        }

        private static int answer(ServerPlayer player, String text) {
            player.sendSystemMessage(Component.literal(text));
            return 1;
        }
    }
}
