// Stand-in for Minecraft's SystemToast: a titled notification in the corner (printed here).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    public enum SystemToastIds { TUTORIAL_HINT }

    // addOrUpdate
    public static void m_94855_(ToastComponent toasts, SystemToastIds id, Component title, Component body) {
        toasts.show(title.getString(), body == null ? null : body.getString());
    }
}
