// Plain stand-in for Minecraft's CreativeModeTab: a tab, known by its key.
package net.minecraft.world.item;

public class CreativeModeTab {
}
