// Stand-in for Minecraft's ChatScreen: the chat input screen (the HUD stays visible under it).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    /**
     * The initial text is ignored, unlike Minecraft, which prefills the chat box.
     */
    public ChatScreen(String initial) { super(Component.m_237113_("Chat")); }
}
