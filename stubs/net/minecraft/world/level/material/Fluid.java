// Plain stand-in for Minecraft's Fluid: a kind of fluid (water is the only one used).
package net.minecraft.world.level.material;

public class Fluid {
}
