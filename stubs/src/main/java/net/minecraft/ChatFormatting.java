// Stand-in for Minecraft's ChatFormatting: the text colours the mod uses, with their section-sign codes.
package net.minecraft;

public enum ChatFormatting {
    GOLD('6'), DARK_GRAY('8'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
