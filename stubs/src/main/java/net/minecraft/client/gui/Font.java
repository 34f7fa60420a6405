// Stand-in for Minecraft's Font: text metrics with a fixed 6-pixel advance a character and a 9-pixel line height.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Stand-in side: pixels a character advances. */
    public static final int CHAR_WIDTH = 6;

    // width(String): formatting codes (section sign + code) take no room
    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        // Every character counts 6 pixels here. In Minecraft the advance depends on the glyph, so
        // lines break at other places than in the game.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else w += CHAR_WIDTH;
        }
        return w;
    }

    // width(FormattedText)
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    // plainSubstrByWidth: the longest start of the text that fits in maxWidth
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            if (w + CHAR_WIDTH > maxWidth) return text.substring(0, i);
            w += CHAR_WIDTH;
        }
        return text;
    }

    // split: word-wraps the text into lines no wider than maxWidth (a colour code carries over to the next line)
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String carry = "";
        for (String para : text.getString().split("\n", -1)) {
            String line = carry;
            for (String word : para.split(" ", -1)) {
                String candidate = m_92895_(line) > 0 ? line + " " + word : line + word;
                if (m_92895_(candidate) <= maxWidth) { line = candidate; continue; }
                if (m_92895_(line) > 0) {
                    lines.add(FormattedCharSequence.of(line));
                    carry = lastColour(line, carry);
                    line = carry;
                }
                while (m_92895_(word) > maxWidth) {
                    String head = m_92834_(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, 1);
                    lines.add(FormattedCharSequence.of(line + head));
                    carry = lastColour(line + head, carry);
                    line = carry;
                    word = word.substring(head.length());
                }
                line = line + word;
            }
            lines.add(FormattedCharSequence.of(line));
            carry = lastColour(line, carry);
        }
        return lines;
    }

    private static String lastColour(String text, String previous) {
        int at = text.lastIndexOf('\u00a7');
        return at >= 0 && at + 1 < text.length() ? text.substring(at, at + 2) : previous;
    }
}
