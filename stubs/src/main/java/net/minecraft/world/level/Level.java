// Stand-in for Minecraft's Level: a dimension with its block entities and game time; sounds do nothing.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Build height is fixed at -64..319 for every level here; in Minecraft it comes from each
 * dimension type.
 */
public abstract class Level {
    /** The overworld's key (host side). */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private static final BlockState AIR = new BlockState(new Block());

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    // isClientSide
    public boolean m_5776_() { return clientSide; }

    // dimension
    public ResourceKey<Level> m_46472_() { return dimension; }

    // getServer
    public abstract MinecraftServer m_7654_();

    // getGameTime
    public long m_46467_() { return gameTime; }

    // isLoaded: every chunk is loaded here, so any position inside the build height
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }

    // isOutsideBuildHeight: y outside -64..319
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < -64 || pos.m_123342_() >= 320; }

    // mayInteract
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    // getBlockEntity
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_7949_()); }

    // getBlockState: the placed block entity's block, else air
    public BlockState m_8055_(BlockPos pos) {
        BlockEntity be = m_7702_(pos);
        return be == null ? AIR : be.getBlockState();
    }

    // playSound: sounds do nothing
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Places a block entity (and so its block) at a position (host call). */
    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntity.setPlaced(this, pos.m_7949_());
        blockEntities.put(pos.m_7949_(), blockEntity);
    }

    /** Removes the block entity (and so its block) at a position (host call). */
    public BlockEntity removeBlockEntity(BlockPos pos) { return blockEntities.remove(pos.m_7949_()); }
}
