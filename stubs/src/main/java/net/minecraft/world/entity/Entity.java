// Stand-in for Minecraft's Entity: something in a level with a UUID, a name and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class Entity {
    private Level level;
    private final UUID uuid;
    private final String name;
    private double x, y, z;

    public Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    // level
    public Level m_9236_() { return level; }

    // getUUID
    public UUID m_20148_() { return uuid; }

    // getName
    public Component m_7755_() { return Component.m_237113_(name); }

    // getDisplayName
    public Component m_5446_() { return m_7755_(); }

    // getServer
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    // hasPermissions
    public boolean m_20310_(int level) { return false; }

    // getX / getY / getZ
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** Sets the position (host call). */
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    // distanceToSqr
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
}
