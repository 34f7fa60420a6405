// Stand-in for Minecraft's Screen: a GUI with widgets, focus, and input that the host feeds in.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Stand-in side: the GLFW key codes the screen itself reacts to. */
    public static final int KEY_ESCAPE = 256, KEY_TAB = 258;
    protected final Component f_96539_; // title
    protected Minecraft f_96541_;       // minecraft
    protected Font f_96547_;            // font
    public int f_96543_, f_96544_;      // width, height
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    // getTitle
    public Component m_96636_() { return f_96539_; }

    // init(Minecraft, width, height): called when the screen opens
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    // init
    protected void m_7856_() {}

    // clearWidgets
    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    // addRenderableWidget
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    // render: the widgets
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : children) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // renderBackground: darkens the world behind the screen
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC8101010); }

    // tick
    public void m_86600_() {}

    // removed
    public void m_7861_() {}

    // onClose
    public void m_7379_() { (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null); }

    // isPauseScreen
    public boolean m_7043_() { return true; }

    // shouldCloseOnEsc
    public boolean m_6913_() { return true; }

    // hasShiftDown: no keys are held here
    public static boolean m_96638_() { return false; }

    private void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    // mouseClicked: the widget under the mouse takes the focus
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : children) {
            if (w.m_6375_(mouseX, mouseY, button)) {
                setFocused(w);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    // mouseReleased
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    // mouseScrolled
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        for (AbstractWidget w : children) if (w.m_5953_(mouseX, mouseY) && w.m_6050_(mouseX, mouseY, amount)) return true;
        return false;
    }

    // keyPressed: escape closes, tab moves the focus, other keys go to the focused widget
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        if (keyCode == KEY_TAB) {
            List<AbstractWidget> visible = children.stream().filter(w -> w.f_93624_).toList();
            if (visible.isEmpty()) return false;
            setFocused(visible.get((visible.indexOf(focused) + 1) % visible.size()));
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    // charTyped
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }
}
