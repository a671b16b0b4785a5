/*
 * Stand-in for NeoForge's ICommonPacketListener.
 */
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ICommonPacketListener {
    Connection getConnection();

    boolean hasChannel(CustomPacketPayload.Type<?> type);
}
