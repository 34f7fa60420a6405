// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, server, permission) and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    /** A source for the given entity (null = the server console) with a permission level (host call). */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    // getEntity
    public Entity m_81373_() { return entity; }

    // getServer
    public MinecraftServer m_81377_() { return server; }

    // hasPermission
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    // sendSuccess: the feedback goes to the source as chat (to the console when there is no player)
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        sendMessage(message.get());
    }

    /** Tells the source an error, as chat (host call). */
    public void sendFailure(Component message) { sendMessage(message); }

    private void sendMessage(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else System.out.println("[server] " + message.getString());
    }
}
