/*
 * Stand-in for Minecraft's ServerPlayer.
 */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final Connection connection;
    private final String name;

    public ServerPlayer(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public String getScoreboardName() {
        return name;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public void sendSystemMessage(Component message) {
        connection.send("chat " + message.getString());
    }
}
