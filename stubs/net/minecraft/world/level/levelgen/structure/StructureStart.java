// Plain stand-in for Minecraft's StructureStart: a structure found at a position, or the invalid start.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(false);
    public static final StructureStart VILLAGE = new StructureStart(true);

    private final boolean valid;

    private StructureStart(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
