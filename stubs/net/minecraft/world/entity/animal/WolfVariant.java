// Plain stand-in for Minecraft's WolfVariant: a wolf coat, known by its registry id.
package net.minecraft.world.entity.animal;

public class WolfVariant {
}
