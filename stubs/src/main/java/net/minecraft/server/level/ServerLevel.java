// Stand-in for Minecraft's ServerLevel: a server-side level with its saved-data storage; particles do nothing.
package net.minecraft.server.level;

import java.io.File;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** A level of the server, its saved data kept in dataFolder (host call). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    // getServer
    @Override public MinecraftServer m_7654_() { return server; }

    // getDataStorage
    public DimensionDataStorage m_8895_() { return dataStorage; }

    // sendParticles: particles do nothing here
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        // Always 0 here. Minecraft returns how many players the particles were sent to.
        return 0;
    }

    /** Advances the game time by one tick (host call). */
    public void tick() { gameTime++; }
}
