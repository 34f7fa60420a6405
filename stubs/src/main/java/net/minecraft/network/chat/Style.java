// Stand-in for Minecraft's Style: a text colour plus formats (bold, italic, ...).
package net.minecraft.network.chat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    /** No colour, no format (stand-in side). */
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = Collections.unmodifiableSet(formats);
    }

    /** This style with a colour or format applied; RESET clears it (stand-in side). */
    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f.isColor()) return new Style(f, copyFormats());
        Set<ChatFormatting> s = copyFormats();
        s.add(f);
        return new Style(color, s);
    }

    private Set<ChatFormatting> copyFormats() {
        return formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
    }

    /** The colour, or null (stand-in side). */
    public ChatFormatting getColor() { return color; }

    /** The formats set (stand-in side). */
    public Set<ChatFormatting> getFormats() { return formats; }

    public boolean isEmpty() { return color == null && formats.isEmpty(); }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && s.formats.equals(formats);
    }

    @Override public int hashCode() { return Objects.hash(color, formats); }

    @Override public String toString() { return "Style{color=" + (color == null ? null : color.name()) + ", formats=" + formats + "}"; }
}
