// Stand-in for Minecraft's LiteralContents: plain text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/**
 * Lacks Minecraft's visit methods; its text is read only through resolve.
 */
public record LiteralContents(String text) implements ComponentContents {
    @Override public String resolve() { return text; }

    @Override public String toString() { return "literal{" + text + "}"; }
}
