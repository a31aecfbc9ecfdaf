// Plain stand-in for Minecraft's ChatFormatting: the text colours the mod names; written from the mod's calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    YELLOW,
    RED
}
