/*
 * Scores how strongly a position is warded by nearby settlement signs: points of interest,
 * villagers, iron golems, a village structure piece and block light, each turned into points by
 * configured weights and summed. score caches results in a small shared map keyed by dimension and
 * 8-block cell, so positions in one cell reuse one result for 20 game ticks. isWarded compares the
 * total against a configured threshold. When the config switch is off, score returns zero and
 * isWarded returns false without touching the cache.
 */
package net.evlavel.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.evlavel.config.EvlavelConfig;

/**
 * Detects villages, workstations, and light that should make wolves avoid an area. Scores are
 * cached per dimension and coarse block cell for a short time so repeated lookups for the same
 * nearby spot do not repeat POI, entity, and structure work.
 */
public final class WardSense {

    private static final int CACHE_GRID    = 8;
    private static final int CACHE_TTL_TICKS = 20;
    private static final int CACHE_CAPACITY  = 64;

    private record CacheKey(String dim, int gx, int gy, int gz) {}

    private record CacheEntry(Score score, long expiresAtTick) {}

    /**
     * The map is kept in access order, so get moves an entry to the tail, and removeEldestEntry
     * drops the least recently used entry once a put pushes the size past 64.
     */
    private static final Map<CacheKey, CacheEntry> CACHE = new LinkedHashMap<>(CACHE_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<CacheKey, CacheEntry> eldest) {
            return size() > CACHE_CAPACITY;
        }
    };

    public record Score(int total, int poi, int villagers, int golems, int structure, int light) {
        public static final Score ZERO = new Score(0, 0, 0, 0, 0, 0);
    }

    private WardSense() {
    }

    public static int wardScore(final ServerLevel level, final BlockPos pos) {
        return score(level, pos).total();
    }

    public static boolean isWarded(final ServerLevel level, final BlockPos pos) {
        if (!EvlavelConfig.AVOID_SETTLEMENTS.get()) {
            return false;
        }
        return wardScore(level, pos) >= EvlavelConfig.WARD_THRESHOLD.get();
    }

    public static Score score(final ServerLevel level, final BlockPos pos) {
        if (!EvlavelConfig.AVOID_SETTLEMENTS.get()) {
            return Score.ZERO;
        }
        // Cells are 8 blocks on a side, and floorDiv keeps negative coordinates aligned: x = -1
        // maps to cell -1, not to cell 0 as plain division would.
        final CacheKey key = new CacheKey(
                level.dimension().location().toString(),
                Math.floorDiv(pos.getX(), CACHE_GRID),
                Math.floorDiv(pos.getY(), CACHE_GRID),
                Math.floorDiv(pos.getZ(), CACHE_GRID));
        final long now = level.getGameTime();
        synchronized (CACHE) {
            final CacheEntry cached = CACHE.get(key);
            // An entry stored at tick 100 expires at 120, so it is recomputed from tick 120 on.
            if (cached != null && cached.expiresAtTick() > now) {
                return cached.score();
            }
        }
        final Score computed = computeScore(level, pos);
        synchronized (CACHE) {
            CACHE.put(key, new CacheEntry(computed, now + CACHE_TTL_TICKS));
        }
        return computed;
    }

    public static Score computeScore(final ServerLevel level, final BlockPos pos) {
        final int radius = EvlavelConfig.WARD_RADIUS.get();

        final long poiCountAll = level.getPoiManager()
                .getCountInRange(holder -> true, pos, radius, PoiManager.Occupancy.ANY);
        // The POI count is capped at 1000 and cast to int before the weight is applied.
        final int poi = (int) Math.min(poiCountAll, 1000L) * EvlavelConfig.POI_WEIGHT.get();

        final AABB box = new AABB(pos).inflate(radius);

        final int villagers = level.getEntitiesOfClass(Villager.class, box).size()
                * EvlavelConfig.VILLAGER_WEIGHT.get();

        final int golems = level.getEntitiesOfClass(IronGolem.class, box).size()
                * EvlavelConfig.GOLEM_WEIGHT.get();

        final StructureStart village = level.structureManager()
                .getStructureWithPieceAt(pos, StructureTags.VILLAGE);
        // A village piece at the exact position adds the flat structure weight, whatever the
        // radius.
        final int structure = village.isValid() ? EvlavelConfig.VILLAGE_STRUCTURE_WEIGHT.get() : 0;

        final int blockLight = level.getBrightness(LightLayer.BLOCK, pos);
        // Only block light above 7 counts. For example, light 12 with weight 2 gives (12 - 7) * 2
        // = 10 points, and light 7 or less gives 0.
        final int light = Math.max(0, blockLight - 7) * EvlavelConfig.LIGHT_WEIGHT_ABOVE_7.get();

        final int total = poi + villagers + golems + structure + light;
        return new Score(total, poi, villagers, golems, structure, light);
    }

    public static boolean isInVillage(final ServerLevel level, final BlockPos pos) {
        return level.structureManager()
                .getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid();
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
