/*
 * Stand-in for Minecraft's client: only the connection to the server it plays on.
 */
package net.minecraft.client;

import net.minecraft.network.Connection;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Connection connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() {
        return connection;
    }
}
