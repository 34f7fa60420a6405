// Stand-in for Minecraft's MobEffect: a status effect type, beneficial or harmful.
package net.minecraft.world.effect;

public class MobEffect {
    private final boolean beneficial;

    /** An effect type (host call). */
    public MobEffect(boolean beneficial) { this.beneficial = beneficial; }

    // isBeneficial
    public boolean m_19486_() { return beneficial; }
}
