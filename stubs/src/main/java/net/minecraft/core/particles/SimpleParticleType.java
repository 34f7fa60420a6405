// Stand-in for Minecraft's SimpleParticleType: a particle type with no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /** A new particle type (stand-in side; the registry stand-in registers the ones named by id). */
    public SimpleParticleType() {}
}
