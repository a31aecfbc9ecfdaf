// Plain stand-in for Minecraft's DustParticleOptions: a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "dust(%.2f, %.2f, %.2f)", color.x, color.y, color.z);
    }
}
