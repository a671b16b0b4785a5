/*
 * Stand-in for the dedicated server's entry point, run with its port: a hello makes a player, who
 * logs out when the connection closes. One thread, which ticks every 50 ms, runs it all.
 */
package net.minecraft.server;

import io.netty.channel.DefaultEventLoop;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class Main {
    /**
     * Takes the port as the bare first argument and prints a Listening line, where the dedicated
     * server reads --port and logs its startup.
     */
    public static void main(String[] args) throws InterruptedException {
        FMLEnvironment.load(Dist.DEDICATED_SERVER);
        var server = new DefaultEventLoop();
        server.scheduleAtFixedRate(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post()), 0, 50, TimeUnit.MILLISECONDS);
        Connection.listen(Integer.parseInt(args[0]), connection -> {
            connection.lines = line -> server.execute(() -> {
                String[] words = line == null ? null : line.split(" ", 3);
                if (connection.player == null && words != null && words.length > 1 && words[0].equals("hello")) {
                    connection.channels = List.of(words.length > 2 ? words[2].split(" ") : new String[0]);
                    connection.player = new ServerPlayer(words[1], connection);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(connection.player));
                } else if (connection.player != null && words == null) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(connection.player));
                } else if (connection.player != null) {
                    connection.receive(words);
                }
            });
        });
        System.out.println("Listening on port " + args[0]);
    }
}
