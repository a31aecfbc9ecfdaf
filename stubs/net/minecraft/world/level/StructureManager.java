// Plain stand-in for Minecraft's StructureManager: villages are boxes that answer for the positions inside them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureManager {
    private final List<AABB> villages = new ArrayList<>();

    public void addVillage(AABB box) {
        villages.add(box);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        Vec3 centre = Vec3.atBottomCenterOf(pos).add(0.0, 0.5, 0.0);
        // Only the village tag can match here; Minecraft looks up every structure the tag holds.
        if (tag.equals(StructureTags.VILLAGE)) {
            for (AABB village : villages) {
                if (village.contains(centre)) {
                    return StructureStart.VILLAGE;
                }
            }
        }
        return StructureStart.INVALID_START;
    }
}
