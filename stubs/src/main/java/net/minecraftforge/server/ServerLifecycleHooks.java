// Stand-in for Forge's ServerLifecycleHooks: the server currently running.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Set by the server when it starts and cleared when it stops (host call). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
