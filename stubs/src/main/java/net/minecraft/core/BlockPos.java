// Stand-in for Minecraft's BlockPos: an immutable integer block position, packable into a long.
package net.minecraft.core;

public class BlockPos {
    // ZERO
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    // immutable
    public BlockPos m_7949_() { return this; }

    // asLong: x in 26 bits, z in 26 bits, y in 12 bits
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    // of(long): inverse of asLong
    public static BlockPos m_122022_(long packed) {
        int px = (int) (packed >> 38);
        int py = (int) (packed << 52 >> 52);
        int pz = (int) (packed << 26 >> 38);
        return new BlockPos(px, py, pz);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
