// Stand-in for Minecraft's MobEffectInstance: an effect active on an entity.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private final boolean showIcon;

    /** An active effect, with or without its HUD icon (host call). */
    public MobEffectInstance(MobEffect effect, boolean showIcon) {
        this.effect = effect;
        this.showIcon = showIcon;
    }

    // getEffect
    public MobEffect m_19544_() { return effect; }

    // showIcon
    public boolean m_19575_() { return showIcon; }
}
