// Stand-in for Minecraft's ByteTag: a byte (also booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /** The tag for a value (stand-in side). */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
