// Stand-in for Minecraft's CompoundTag: named tags; getters answer a default when the key is missing or of another type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps tags in a LinkedHashMap, so writing and printing follow the order in which keys were first
 * put. Minecraft's CompoundTag keeps them in an unordered hash map.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    // put
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    // putString
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    // putLong
    public void m_128356_(String key, long value) { tags.put(key, LongTag.valueOf(value)); }

    // putInt
    public void m_128405_(String key, int value) { tags.put(key, IntTag.valueOf(value)); }

    // putBoolean
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0))); }

    // putUUID: four ints
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    // hasUUID: an int array of four
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4;
    }

    // getUUID
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4 for key " + key);
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    // contains
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    // contains with type id; 99 = any number
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || (type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    // getAllKeys
    public Set<String> m_128431_() { return tags.keySet(); }

    // getInt
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber().intValue() : 0;
    }

    // getLong
    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber().longValue() : 0L;
    }

    // getBoolean
    public boolean m_128471_(String key) {
        return tags.get(key) instanceof NumericTag n && n.getAsNumber().byteValue() != 0;
    }

    // getString
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    // getCompound: a new empty one when absent
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // getList: empty when absent or when the elements are of another type
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    /** True when no key is set (stand-in side). */
    public boolean isEmpty() { return tags.isEmpty(); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag readPayload(DataInput in, int depth) throws IOException {
        CompoundTag c = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != TAG_END) {
            String key = in.readUTF();
            c.tags.put(key, Tag.read(id, in, depth + 1));
        }
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    /**
     * Prints key:value pairs using each value's own toString, with no key quoting. Minecraft
     * prints its SNBT form instead.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
