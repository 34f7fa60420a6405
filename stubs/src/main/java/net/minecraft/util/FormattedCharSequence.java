// Stand-in for Minecraft's FormattedCharSequence: one line of text ready to draw (e.g. a wrapped line).
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The text of the line (stand-in side). */
    String getText();

    /** A line holding the given text (stand-in side). */
    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
