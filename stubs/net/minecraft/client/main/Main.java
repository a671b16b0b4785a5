/*
 * Stand-in for the game client's entry point, run with --username NAME --quickPlayMultiplayer
 * HOST:PORT. One thread, which ticks every 50 ms, runs it all until the server closes the connection.
 */
package net.minecraft.client.main;

import io.netty.channel.DefaultEventLoop;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Main {
    /**
     * Unlike the game client, this opens no window: the only client ticks are events posted every
     * 50 ms, and each chat line becomes a non-overlay system chat event.
     */
    public static void main(String[] args) throws InterruptedException {
        FMLEnvironment.load(Dist.CLIENT);
        var options = List.of(args);
        String server = options.get(options.indexOf("--quickPlayMultiplayer") + 1);
        int colon = server.lastIndexOf(':');

        var client = new DefaultEventLoop();
        client.scheduleAtFixedRate(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()), 0, 50, TimeUnit.MILLISECONDS);
        var connection = new Connection();
        connection.lines = line -> client.execute(() -> {
            if (line == null) {
                System.out.println("Disconnected");
                System.exit(0);
            } else if (line.startsWith("chat ")) {
                NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(line.substring(5)), false));
            } else {
                connection.receive(line.split(" ", 3));
            }
        });
        Connection.connect(new InetSocketAddress(server.substring(0, colon),
            Integer.parseInt(server.substring(colon + 1))), false, connection).sync();
        Minecraft.getInstance().connection = connection;
        System.out.println("Connected to " + connection.getRemoteAddress());
        connection.send("hello " + options.get(options.indexOf("--username") + 1) + " "
            + String.join(" ", connection.channels));
    }
}
