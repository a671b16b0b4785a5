/*
 * Stand-in for Minecraft's BandwidthDebugMonitor.
 */
package net.minecraft.network;

public class BandwidthDebugMonitor {
}
