// Stand-in for Minecraft's client: the player it plays as, the open screen, font, options, toasts; the host feeds input and ticks.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.Loopback;

public class Minecraft {
    /** Stand-in side: the GUI size screens are laid out in, and image pixels per GUI unit in screenshots. */
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360, GUI_SCALE = 2;
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "home", 268);
    private static final Minecraft INSTANCE = new Minecraft();

    public Player f_91074_;                              // player (the host sets it to the logged-in server player)
    public Screen f_91080_;                              // screen
    public final Font f_91062_ = new Font();             // font
    public final Options f_91066_ = new Options();       // options
    public File f_91069_ = new File(".");                // gameDirectory
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private double mouseX = -1, mouseY = -1;

    // getInstance
    public static Minecraft m_91087_() { return INSTANCE; }

    // getToasts
    public ToastComponent m_91300_() { return toasts; }

    // getSoundManager
    public SoundManager m_91106_() { return soundManager; }

    // setScreen: the old screen is removed, the new one is laid out at the GUI size and drawn
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + screen.m_96636_().getString());
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
            screen.m_88315_(new GuiGraphics(GUI_WIDTH, GUI_HEIGHT, 1), -1, -1, 0f); // the game draws a frame at once
        } else if (old != null) {
            System.out.println("[screen] closed");
        }
    }

    /** Host: the client joins the world as this player (game folder from FMLPaths); posts ClientPlayerNetworkEvent.LoggingIn. */
    public void joinWorld(Player player) {
        f_91069_ = FMLPaths.GAMEDIR.get().toFile();
        f_91074_ = player;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Host: the client leaves the world: the screen closes and there is no player. */
    public void leaveWorld() {
        m_91152_(null);
        f_91074_ = null;
    }

    /** Host: one client tick: ClientTickEvent START, the open screen's tick, ClientTickEvent END (messages sent are handled after). */
    public void tick() {
        Loopback.unit(() -> {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            if (f_91080_ != null) f_91080_.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            return null;
        });
    }

    /** Host: a left click (press, then release) at GUI coordinates on the open screen; false when nothing took it.
     *  As for every input here, messages the screen sends are handled after the event, as in the game. */
    public boolean click(double x, double y) {
        mouseX = x;
        mouseY = y;
        boolean handled = f_91080_ != null && Loopback.unit(() -> f_91080_.m_6375_(x, y, 0));
        return f_91080_ != null && Loopback.unit(() -> f_91080_.m_6348_(x, y, 0)) || handled;
    }

    /** Host: types the text into the open screen, one character at a time. */
    public boolean type(String text) {
        boolean handled = false;
        for (char c : text.toCharArray()) handled |= f_91080_ != null && Loopback.unit(() -> f_91080_.m_5534_(c, 0));
        return handled;
    }

    /** Host: presses a named key (escape, enter, tab, backspace, delete, left, right, up, down, home) on the open screen. */
    public boolean pressKey(String name) {
        Integer code = KEYS.get(name.toLowerCase());
        if (code == null) throw new IllegalArgumentException("Unknown key " + name + "; known: " + KEYS.keySet());
        return f_91080_ != null && Loopback.unit(() -> f_91080_.m_7933_(code, 0, 0));
    }

    /** Host: turns the mouse wheel by amount (positive is up) at GUI coordinates over the open screen. */
    public boolean scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        return f_91080_ != null && Loopback.unit(() -> f_91080_.m_6050_(x, y, amount));
    }

    /** Host: draws a frame: the world (a plain backdrop), the HUD overlays, then the open screen, mouse at its last position. */
    public GuiGraphics renderFrame() {
        GuiGraphics g = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT, GUI_SCALE);
        g.m_280509_(0, 0, GUI_WIDTH, GUI_HEIGHT, f_91074_ != null ? 0xFF4A5D6E : 0xFF101010);
        if (f_91074_ != null) ForgeGui.renderOverlays(g, 0f);
        if (f_91080_ != null) f_91080_.m_88315_(g, (int) mouseX, (int) mouseY, 0f);
        return g;
    }

    /** Host: writes a frame (the open screen, or the HUD) as a PNG file. */
    public void screenshot(File file) throws IOException {
        renderFrame().writePng(file);
    }
}
