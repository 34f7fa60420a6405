// Stand-in for Minecraft's Style: the colour of a component.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    /** No colour (stand-in side). */
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) { this.color = color; }

    /** This style with a colour applied (stand-in side). */
    public Style applyFormat(ChatFormatting f) { return new Style(f); }

    /** The colour, or null (stand-in side). */
    public ChatFormatting getColor() { return color; }

    @Override public boolean equals(Object o) { return o instanceof Style s && s.color == color; }

    @Override public int hashCode() { return Objects.hashCode(color); }

    @Override public String toString() { return "Style{color=" + (color == null ? null : color.name()) + "}"; }
}
