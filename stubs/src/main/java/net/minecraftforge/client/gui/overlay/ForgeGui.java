// Stand-in for Forge's ForgeGui: the in-game HUD, holding the overlays in drawing order (vanilla layers draw nothing).
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui {
    private record Layer(String id, IGuiOverlay overlay) {}

    private static final List<Layer> LAYERS = new ArrayList<>();
    static {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) LAYERS.add(new Layer(v.id().toString(), null));
    }

    /** Stand-in side: puts an overlay just below (drawn before) another layer; an id registered again is replaced. */
    public static void addBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        LAYERS.removeIf(l -> l.id.equals(id));
        int at = -1;
        for (int i = 0; i < LAYERS.size(); i++) if (LAYERS.get(i).id.equals(other.toString())) at = i;
        LAYERS.add(at < 0 ? LAYERS.size() : at, new Layer(id, overlay));
    }

    /** Stand-in side: draws every overlay, bottom layer first. */
    public static void renderOverlays(GuiGraphics g, float partialTick) {
        ForgeGui gui = new ForgeGui();
        for (Layer l : List.copyOf(LAYERS)) {
            if (l.overlay != null) l.overlay.render(gui, g, partialTick, g.guiWidth(), g.guiHeight());
        }
    }
}
