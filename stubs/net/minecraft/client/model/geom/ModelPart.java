// Plain stand-in for Minecraft's ModelPart: a baked model root; nothing is drawn, so it has no cubes.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public ModelPart() {
    }
}
