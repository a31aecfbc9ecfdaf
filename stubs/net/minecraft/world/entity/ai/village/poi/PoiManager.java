// Plain stand-in for Minecraft's PoiManager: the points of interest placed in a level, counted by distance.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    private final Map<BlockPos, Holder<PoiType>> pois = new HashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        pois.put(pos, type);
    }

    /**
     * The occupancy argument is ignored in this stub, unlike Minecraft, which counts only points
     * whose free tickets match it.
     */
    public long getCountInRange(Predicate<Holder<PoiType>> filter, BlockPos centre, int radius, Occupancy occupancy) {
        long radiusSqr = (long) radius * radius;
        return pois.entrySet().stream().filter(entry -> {
            long dx = entry.getKey().getX() - centre.getX();
            long dy = entry.getKey().getY() - centre.getY();
            long dz = entry.getKey().getZ() - centre.getZ();
            return dx * dx + dy * dy + dz * dz <= radiusSqr && filter.test(entry.getValue());
        }).count();
    }
}
