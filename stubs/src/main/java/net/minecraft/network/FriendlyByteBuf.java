// Stand-in for Minecraft's FriendlyByteBuf: Minecraft-style read/write helpers over a wrapped Netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Wraps a Netty buffer instead of extending ByteBuf as Minecraft's FriendlyByteBuf does. Only the
 * methods written here exist, and unwrap reaches everything else.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private static final int MAX_COMPONENT = 262144;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** The wrapped Netty buffer (stand-in side). */
    public ByteBuf unwrap() { return source; }

    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public boolean readBoolean() { return source.readBoolean(); }
    public int readableBytes() { return source.readableBytes(); }

    private FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    // writeUtf
    public FriendlyByteBuf m_130070_(String s) { return writeUtf(s, MAX_STRING); }

    // readUtf
    public String m_130277_() { return readUtf(MAX_STRING); }

    private FriendlyByteBuf writeUtf(String s, int maxChars) {
        if (s.length() > maxChars) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxChars + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    private String readUtf(int maxChars) {
        int len = readVarInt();
        if (len < 0 || len > maxChars * 3) throw new IllegalStateException("The received encoded string buffer length is out of bounds: " + len);
        if (len > source.readableBytes()) throw new IllegalStateException("Not enough bytes for a string of " + len);
        String s = source.toString(source.readerIndex(), len, StandardCharsets.UTF_8);
        source.skipBytes(len);
        if (s.length() > maxChars) throw new IllegalStateException("The received string is longer than " + maxChars);
        return s;
    }

    // writeBlockPos
    public FriendlyByteBuf m_130064_(BlockPos pos) { return writeLong(pos.m_121878_()); }

    // readBlockPos
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    // writeComponent (as JSON)
    public FriendlyByteBuf m_130083_(Component c) { return writeUtf(Component.Serializer.toJson(c), MAX_COMPONENT); }

    // readComponent
    public Component m_130238_() { return Component.Serializer.fromJson(readUtf(MAX_COMPONENT)); }

    // writeCollection
    public <T> void m_236828_(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        writeVarInt(items.size());
        for (T t : items) writer.accept(this, t);
    }

    // readList
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        List<T> list = new ArrayList<>(Math.min(n, 65536));
        for (int i = 0; i < n; i++) list.add(reader.apply(this));
        return list;
    }

    // writeMap
    public <K, V> void m_236831_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keyWriter, BiConsumer<FriendlyByteBuf, V> valueWriter) {
        writeVarInt(map.size());
        map.forEach((k, v) -> { keyWriter.accept(this, k); valueWriter.accept(this, v); });
    }

    // readMap
    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) {
        int n = readVarInt();
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) map.put(keyReader.apply(this), valueReader.apply(this));
        return map;
    }
}
