/*
 * Stand-in for Minecraft's client.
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
