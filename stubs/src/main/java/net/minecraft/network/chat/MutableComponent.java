// Stand-in for Minecraft's MutableComponent: contents, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** A component with the given contents (stand-in side). */
    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    // append
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    // withStyle(ChatFormatting)
    public MutableComponent m_130940_(ChatFormatting format) {
        // Here the new format replaces the whole style, which holds only a colour; in Minecraft,
        // formats such as bold are added to the existing style.
        style = style.applyFormat(format);
        return this;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    @Override public String toString() {
        return contents + (style.getColor() == null ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
