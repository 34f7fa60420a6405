// Stand-in for Minecraft's InteractionResult: how a use/click ended.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
