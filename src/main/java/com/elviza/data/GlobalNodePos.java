/*
 * Pairs a block position with the dimension it lies in, so nodes in different worlds stay
 * distinct. The constructor replaces a null dimension with the overworld and a null position with
 * a fixed default. save and load mirror each other through the "dim" and "pos" tag keys. getLevel
 * turns the dimension into a key and asks the server for the matching level. equals and hashCode
 * both use dimension and position, so instances can serve as map or set keys.
 */
package com.elviza.data;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Global position for a node — includes dimension + BlockPos.
 */
public class GlobalNodePos {
    private final ResourceLocation dimension; // e.g. "minecraft:overworld"
    private final BlockPos pos;

    public GlobalNodePos(ResourceLocation dimension, BlockPos pos) {
        // Defaulting here keeps getDimensionKey, save and toString from dereferencing a null
        // dimension.
        this.dimension = dimension != null ? dimension : new ResourceLocation("minecraft", "overworld");
        this.pos = pos != null ? pos.m_7949_() : BlockPos.f_121853_;
    }

    public ResourceLocation getDimension() { return dimension; }
    public BlockPos getPos() { return pos; }

    /**
     * Get the ResourceKey for this dimension.
     */
    public ResourceKey<Level> getDimensionKey() {
        return ResourceKey.m_135785_(Registries.f_256858_, dimension);
    }

    /**
     * Resolve the ServerLevel for this position.
     * Returns null if server is not available or dimension is not loaded.
     */
    public ServerLevel getLevel(MinecraftServer server) {
        // A null server yields null with no lookup, matching the documented null for an unloaded
        // dimension.
        if (server == null) return null;
        return server.m_129880_(getDimensionKey());
    }

    // ── Serialization ──

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dim", dimension.toString());
        tag.m_128356_("pos", pos.m_121878_());
        return tag;
    }

    public static GlobalNodePos load(CompoundTag tag) {
        // 8 = string tag type
        ResourceLocation dim = tag.m_128425_("dim", 8)
                ? ResourceLocation.m_135820_(tag.m_128461_("dim"))
                : ResourceLocation.m_135820_("minecraft:overworld");
        // If parsing the stored string yields null, the position still loads, placed in the
        // overworld.
        if (dim == null) dim = new ResourceLocation("minecraft", "overworld");

        BlockPos pos = BlockPos.m_122022_(tag.m_128454_("pos"));
        return new GlobalNodePos(dim, pos);
    }

    // ── Equality & Hash ──

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof GlobalNodePos other) {
            return Objects.equals(dimension, other.dimension) && Objects.equals(pos, other.pos);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, pos);
    }

    @Override
    public String toString() {
        // Produces the dimension, an "@", then three comma-separated position components, with no
        // spaces.
        return dimension + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }
}
