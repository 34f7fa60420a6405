// Stand-in for Minecraft's NBT Tag: a typed value with a numeric type id, copyable and writable.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_INT_ARRAY = 11;
    byte TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_ANY_NUMERIC = 99;

    /** The type id (stand-in side). */
    byte getId();

    /** A deep copy (stand-in side). */
    Tag copy();

    /** The value as text (stand-in side). */
    default String getAsString() { return toString(); }

    /** Writes the payload (stand-in side, used by NbtIo). */
    void write(DataOutput out) throws IOException;

    /** Reads a payload of the given type (stand-in side, used by NbtIo). */
    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (id) {
            case TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case TAG_INT: return IntTag.valueOf(in.readInt());
            case TAG_LONG: return LongTag.valueOf(in.readLong());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LIST: return ListTag.readPayload(in, depth);
            case TAG_COMPOUND: return CompoundTag.readPayload(in, depth);
            default: throw new IOException("Unknown NBT type id " + id);
        }
    }
}
