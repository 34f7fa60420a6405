// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean f_92062_; // hideGui (F1)
}
