// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, typing and backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Handles typing, cursor keys and a blinking cursor for a one-line field. Unlike Minecraft's
 * EditBox, it has no selection, clipboard, word jumps with modifier keys, text filter, change
 * callback or editable flag.
 */
public class EditBox extends AbstractWidget {
    /** Stand-in side: the GLFW key codes the box reacts to. */
    public static final int KEY_BACKSPACE = 259, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_HOME = 268, KEY_END = 269;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    // setMaxLength
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value.substring(0, maxLength));
    }

    // setValue
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    // getValue
    public String m_94155_() { return value; }

    // tick: the cursor blinks
    public void m_94120_() { frame++; }

    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case KEY_BACKSPACE -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; } }
            case KEY_DELETE -> { if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1); }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + codePoint + value.substring(cursor);
            cursor++;
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        // Always shows the text from its start, with the cursor clamped to the end of the shown
        // part. Minecraft's EditBox instead scrolls the text so the cursor stays in view.
        String shown = font.m_92834_(value, width - 8);
        int textY = y + (height - 8) / 2;
        g.m_280614_(font, Component.m_237113_(shown), x + 4, textY, 0xFFE0E0E0, true);
        if (m_93696_() && frame / 6 % 2 == 0) {
            int cx = x + 4 + font.m_92895_(shown.substring(0, Math.min(cursor, shown.length())));
            g.m_280509_(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
