// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays (they do nothing here).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent f_11867_ = sound("f_11867_");
    public static final SoundEvent f_11871_ = sound("f_11871_");
    public static final SoundEvent f_11899_ = sound("f_11899_");
    public static final SoundEvent f_12239_ = sound("f_12239_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12507_ = sound("f_12507_");
    public static final Holder.Reference<SoundEvent> f_12490_ = new Holder.Reference<>(sound("f_12490_"));

    private static SoundEvent sound(String name) {
        // Each id reuses the field name, not Minecraft's real sound id.
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
