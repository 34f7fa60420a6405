// Stand-in for Forge's RegisterGuiOverlaysEvent: posted on the mod bus so mods add HUD overlays.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    public RegisterGuiOverlaysEvent() {}

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        ForgeGui.addBelow(other, id, overlay);
    }
}
