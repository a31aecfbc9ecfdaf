// Plain stand-in for Minecraft's Structure: the kind of a structure (a village is the only one used).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
