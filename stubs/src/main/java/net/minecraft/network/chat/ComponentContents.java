// Stand-in for Minecraft's ComponentContents: the own text of a component, literal or translated.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text, translations resolved (stand-in side). */
    String resolve();
}
