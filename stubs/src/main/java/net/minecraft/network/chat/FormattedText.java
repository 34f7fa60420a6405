// Stand-in for Minecraft's FormattedText: something that reads as a string (components are).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
