// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen that can be shown, focused and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private boolean focused;
    public boolean f_93624_ = true; // visible

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // setX
    public void m_252865_(int x) { this.x = x; }

    // setY
    public void m_253211_(int y) { this.y = y; }

    // setWidth
    public void m_93674_(int width) { this.width = width; }

    // isFocused
    public boolean m_93696_() { return focused; }

    // setFocused
    public void m_93692_(boolean focused) { this.focused = focused; }

    // isMouseOver
    public boolean m_5953_(double mx, double my) {
        // Visibility is the only check here; the game's widget must also be active.
        return f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    // render
    public abstract void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    // mouseClicked
    public boolean m_6375_(double mx, double my, int button) { return button == 0 && m_5953_(mx, my); }

    // mouseReleased
    public boolean m_6348_(double mx, double my, int button) { return false; }

    // mouseScrolled
    public boolean m_6050_(double mx, double my, double amount) { return false; }

    // keyPressed
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    // charTyped
    public boolean m_5534_(char codePoint, int modifiers) { return false; }
}
