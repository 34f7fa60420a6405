// Stand-in for Minecraft's SoundManager: playing a sound does nothing here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    // play
    public void m_120367_(SimpleSoundInstance sound) {}
}
