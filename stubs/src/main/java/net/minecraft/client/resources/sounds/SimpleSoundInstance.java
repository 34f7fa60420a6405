// Stand-in for Minecraft's SimpleSoundInstance: a sound to play (sounds do nothing here).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private final SoundEvent sound;
    private final float pitch;

    private SimpleSoundInstance(SoundEvent sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    // forUI(Holder<SoundEvent>, pitch)
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound.value(), pitch); }

    // forUI(SoundEvent, pitch)
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound, pitch); }
}
