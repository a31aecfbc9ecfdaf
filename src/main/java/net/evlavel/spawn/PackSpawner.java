package net.evlavel.spawn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.evlavel.Evlavel;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackManager;
import net.evlavel.pack.EvlaVel;
import net.evlavel.registry.EvlavelEntities;
import net.evlavel.util.MoonState;
import net.evlavel.util.PackNav;
import net.evlavel.world.WardSense;

/**
 * World pack spawning: the periodic loop that decides ambient spawns, the weighted size roll, and
 * the placement of a whole pack around an anchor.
 *
 * <p>Biome multipliers come from {@link BiomeAffinity}; the biome denylist, settlements and
 * registered {@link SpawnVeto}s exclude spots unless the caller bypasses environment checks.
 */
public final class PackSpawner {

    /** Default weight per size, indexed by (size - {@link #SIZE_WEIGHT_OFFSET}): 3..12. */
    private static final int[] SIZE_WEIGHTS = {14, 16, 15, 11, 8, 6, 4, 2, 1, 1};

    /** Lowest size the default weight table covers. */
    private static final int SIZE_WEIGHT_OFFSET = 3;

    /** Members scatter within this many blocks of the anchor, so a pack reads as a group. */
    private static final int CLUSTER_SPREAD = 6;

    /** Anchor positions tried before giving up this check. */
    private static final int ANCHOR_ATTEMPTS = 32;

    /** Spots tried per member before that member is skipped. */
    private static final int MEMBER_ATTEMPTS = 12;

    /** The shared spawn-veto registry, in registration order, polled with OR semantics. */
    private static final List<SpawnVeto> VETOES = new CopyOnWriteArrayList<>();

    /**
     * External veto hook, polled for spawn spots of a pack (per anchor, and per member spot while
     * scattering) when claimed-chunk skipping is enabled.
     */
    @FunctionalInterface
    public interface SpawnVeto {
        /** @return true to veto a spawn at this spot. @param target the hunted player */
        boolean vetoes(ServerLevel level, BlockPos pos, @Nullable ServerPlayer target);
    }

    /** Per hunted-player spawn cooldowns, in game ticks, pruned as players log off. */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private PackSpawner() {}

    /**
     * Register an external veto hook. Reads of the registry iterate lock-free, so veto
     * implementations should be cheap.
     *
     * @param veto the hook to poll for spawn spots
     */
    public static void addSpawnVeto(SpawnVeto veto) {
        VETOES.add(veto);
    }

    /** The outcome of a spawn attempt, so callers can report back. */
    public record SpawnResult(@Nullable EvlaVel pack, int requested, int placed) {
        public boolean success() {
            return pack != null && placed > 0;
        }
    }

    // ------------------------------------------------------------------
    // Periodic loop
    // ------------------------------------------------------------------

    /** Run one spawn roll per eligible player, at most once per configured interval. */
    public static void onServerTick(MinecraftServer server) {
        if (!EvlavelConfig.SPAWNING_ENABLED.get()) return;
        // Runs only on ticks that are a multiple of the interval; an interval of 0 would throw on
        // the modulo.
        if (server.getTickCount() % EvlavelConfig.CHECK_INTERVAL_TICKS.get() != 0) return;

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : players) {
            online.add(player.getUUID());
            trySpawnFor(player);
        }
        // Drops cooldowns of players who went offline, so the map only holds online players.
        COOLDOWNS.keySet().retainAll(online);
    }

    private static void trySpawnFor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!passesWorldChecks(level) || !passesPlayerChecks(player)) return;

        long now = level.getGameTime();
        Long readyAt = COOLDOWNS.get(player.getUUID());
        // A missing entry means no cooldown yet.
        if (readyAt != null && now < readyAt) return;

        PackManager manager = PackManager.get(level);
        if (manager.getPackCount() >= EvlavelConfig.MAX_PACKS_PER_DIMENSION.get()) return;
        if (manager.countPacksTargeting(player.getUUID()) >= EvlavelConfig.MAX_PACKS_PER_PLAYER.get()) return;

        // A chance of 1.0 or more always passes; 0 or less never does.
        if (level.random.nextDouble() >= effectiveSpawnChance(level, player)) return;

        int size = rollPackSize(level.random, MoonState.isFullMoon(level));
        SpawnResult result = spawnPackAround(
                level, player, size,
                EvlavelConfig.MIN_DISTANCE.get(), EvlavelConfig.MAX_DISTANCE.get(),
                false);
        if (result.success()) {
            // Cooldown starts only when at least one wolf was placed, so failed anchor searches
            // retry at the next check.
            COOLDOWNS.put(player.getUUID(), now + EvlavelConfig.PER_PLAYER_COOLDOWN_TICKS.get());
        }
    }

    /** Base spawn chance scaled by the player's biome multiplier and the full-moon multiplier. */
    private static double effectiveSpawnChance(ServerLevel level, ServerPlayer player) {
        double affinity = BiomeAffinity.multiplierFor(level, player.blockPosition());
        // A multiplier of 0 or less disables spawning outright, before any full-moon scaling.
        if (affinity <= 0.0) return 0.0;

        double chance = EvlavelConfig.SPAWN_CHANCE.get() * affinity;
        if (MoonState.isFullMoon(level)) {
            chance *= EvlavelConfig.FULL_MOON_SPAWN_CHANCE_MULTIPLIER.get();
        }
        return chance;
    }

    private static boolean passesWorldChecks(ServerLevel level) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return false;
        if (!EvlavelConfig.isInSpawnWindow(level.getDayTime())) return false;

        List<? extends String> allowed = EvlavelConfig.DIMENSION_ALLOWLIST.get();
        // An empty allowlist allows every dimension.
        if (allowed.isEmpty()) return true;

        String dimensionId = level.dimension().location().toString();
        for (String entry : allowed) {
            // Compares against the full id, such as "minecraft:overworld", ignoring case.
            if (dimensionId.equalsIgnoreCase(entry)) return true;
        }
        return false;
    }

    private static boolean passesPlayerChecks(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return false;
        // Only players not riding, on or just above the ground, under open sky.
        if (player.isPassenger()) return false;
        // Lets a player who is jumping or briefly airborne within four blocks of ground still
        // count.
        if (!player.onGround() && !hasGroundBelow(player)) return false;
        if (!PackNav.isOpenSky(player.serverLevel(), player.blockPosition())) return false;

        if (isSettled(player.serverLevel(), player.blockPosition(), player)) return false;
        if (isBiomeDenied(player.serverLevel(), player.blockPosition())) return false;

        return true;
    }

    /** Whether anything solid sits within four blocks beneath the player's feet. */
    private static boolean hasGroundBelow(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        for (int down = 1; down <= 4; down++) {
            if (player.serverLevel().getBlockState(feet.below(down)).blocksMotion()) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Settlement and biome exclusion
    // ------------------------------------------------------------------

    /** The configured denylist, matched exactly by biome id, case-insensitively. */
    private static boolean isBiomeDenied(ServerLevel level, BlockPos pos) {
        List<? extends String> denied = EvlavelConfig.BIOME_DENYLIST.get();
        if (denied.isEmpty()) return false;

        ResourceLocation biome = level.getBiome(pos).unwrapKey().map(ResourceKey::location).orElse(null);
        if (biome == null) return false;

        String id = biome.toString().toLowerCase(Locale.ROOT);
        for (String entry : denied) {
            if (id.equals(entry.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Whether the spot is warded, inside a village structure, or within the configured village
     * standoff. A {@link WardSense} hit short-circuits the structure query and the standoff scan.
     */
    private static boolean isSettled(ServerLevel level, BlockPos pos, @Nullable ServerPlayer target) {
        if (!EvlavelConfig.AVOID_SETTLEMENTS.get()) return false;

        // A ward applies even when the village standoff is 0.
        if (WardSense.isWarded(level, pos)) return true;

        int standoff = EvlavelConfig.VILLAGE_STANDOFF.get();
        if (standoff <= 0) return false;

        if (level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid()) {
            return true;
        }
        return villageWithin(level, pos, standoff);
    }

    /**
     * Probe the standoff radius on an 8-block grid in loaded chunks, testing the surface height
     * and the block below it for a village.
     */
    private static boolean villageWithin(ServerLevel level, BlockPos center, int standoff) {
        int step = 8;
        for (int dx = -standoff; dx <= standoff; dx += step) {
            for (int dz = -standoff; dz <= standoff; dz += step) {
                // Skips grid points outside the circle: with a standoff of 20, the point dx=16,
                // dz=16 gives 512 > 400 and is skipped.
                if (dx * dx + dz * dz > standoff * standoff) continue;
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                // Unloaded columns are skipped rather than loaded, so an unloaded village does not
                // block a spawn.
                if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) continue;

                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                if (WardSense.isInVillage(level, new BlockPos(x, surface, z))
                        || WardSense.isInVillage(level, new BlockPos(x, surface - 1, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** OR of every registered hook; an empty registry vetoes nothing. */
    private static boolean vetoed(ServerLevel level, BlockPos pos, @Nullable ServerPlayer target) {
        // Hooks are polled only when claimed-chunk skipping is on; with it off, registered vetoes
        // are ignored.
        if (!EvlavelConfig.SKIP_CLAIMED_CHUNKS.get() || VETOES.isEmpty()) return false;
        for (SpawnVeto veto : VETOES) {
            if (veto.vetoes(level, pos, target)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Pack size roll
    // ------------------------------------------------------------------

    /**
     * Roll a pack size from the weights: small packs common, big ones rare. The upper end of the
     * configured range is capped at 12 for the roll.
     *
     * <p>On a full moon the configured size bonus is added before the final clamp.
     */
    public static int rollPackSize(RandomSource random, boolean fullMoon) {
        // The minimum is kept no higher than the configured maximum, so min > max does not produce
        // an empty range.
        int min = Math.min(EvlavelConfig.MIN_PACK_SIZE.get(), EvlavelConfig.MAX_PACK_SIZE.get());
        // Sizes above 12 can be reached only through the full-moon bonus, and only within what
        // clampPackSize allows.
        int max = Math.min(EvlavelConfig.MAX_PACK_SIZE.get(), EvlavelConfig.ABSOLUTE_MAX_PACK_SIZE);

        int totalWeight = 0;
        // Example with the range 3..5: weights 14+16+15 give 45, so size 3 has a 14/45 chance.
        for (int size = min; size <= max; size++) totalWeight += weightFor(size);

        // An empty range (total weight of zero) rolls the bottom of the range.
        int rolled = min;
        if (totalWeight > 0) {
            int pick = random.nextInt(totalWeight);
            for (int size = min; size <= max; size++) {
                pick -= weightFor(size);
                // Subtracts each size's weight from the pick until it goes below zero; a pick of
                // 29 falls on size 4 in the 3..5 range.
                if (pick < 0) {
                    rolled = size;
                    break;
                }
            }
        }
        if (fullMoon) rolled += EvlavelConfig.FULL_MOON_PACK_SIZE_BONUS.get();
        return EvlavelConfig.clampPackSize(rolled);
    }

    private static int weightFor(int size) {
        int index = size - SIZE_WEIGHT_OFFSET;
        // Sizes outside 3..12 get weight 1, so a minimum below 3 still rolls.
        return (index >= 0 && index < SIZE_WEIGHTS.length) ? SIZE_WEIGHTS[index] : 1;
    }

    // ------------------------------------------------------------------
    // Placement
    // ------------------------------------------------------------------

    /**
     * Place a pack around an explicit anchor. The anchor itself is snapped to solid ground.
     * {@code bypassEnvironment} skips the biome-denylist, settlement and veto checks.
     */
    public static SpawnResult spawnPackAt(ServerLevel level, BlockPos anchor, ServerPlayer target,
                                          int size, boolean bypassEnvironment) {
        // Searches up to 8 blocks around the given Y; fails if no standable block is within that
        // range.
        BlockPos snapped = PackNav.snapToGround(level, anchor.getX(), anchor.getZ(), anchor.getY(), 8);
        if (snapped == null) {
            debug("explicit anchor {} is not standable", anchor);
            return new SpawnResult(null, size, 0);
        }
        return placePack(level, snapped, target, size, bypassEnvironment);
    }

    /**
     * Find an anchor in the ring between {@code minDistance} and {@code maxDistance} around the
     * player and place the pack there.
     *
     * @param size wolves to place, clamped by the pack-size config
     */
    public static SpawnResult spawnPackAround(ServerLevel level, ServerPlayer target, int size,
                                              int minDistance, int maxDistance, boolean bypassEnvironment) {
        BlockPos anchor = findAnchor(level, target, minDistance, maxDistance, bypassEnvironment);
        if (anchor == null) {
            debug("no valid anchor found for {} within {}-{} blocks",
                    target.getGameProfile().getName(), minDistance, maxDistance);
            return new SpawnResult(null, size, 0);
        }
        return placePack(level, anchor, target, size, bypassEnvironment);
    }

    /** Shared tail of anchored placement: environment vetoes, member scatter, pack registration. */
    private static SpawnResult placePack(ServerLevel level, BlockPos anchor, ServerPlayer target,
                                         int size, boolean bypassEnvironment) {
        // Only biome denylist and veto are checked on the anchor here; settlement is checked per
        // member spot.
        if (!bypassEnvironment && (isBiomeDenied(level, anchor) || vetoed(level, anchor, target))) {
            debug("anchor {} rejected by biome denylist or a spawn veto", anchor);
            return new SpawnResult(null, size, 0);
        }

        // Both the reported request and the scatter use the clamped size, not the raw argument.
        int requested = EvlavelConfig.clampPackSize(size);
        List<BlockPos> spots = findMemberSpots(level, anchor, requested, target, bypassEnvironment);
        if (spots.isEmpty()) {
            debug("anchor {} accepted but no member positions were placeable", anchor);
            return new SpawnResult(null, requested, 0);
        }

        PackManager manager = PackManager.get(level);
        EvlaVel pack = manager.createPack();
        pack.setAnchor(Vec3.atBottomCenterOf(anchor));
        pack.setTarget(target);

        boolean fullMoon = MoonState.isFullMoon(level);
        pack.setSpawnedOnFullMoon(fullMoon);

        int placed = 0;
        for (BlockPos spot : spots) {
            PackWolf wolf = EvlavelEntities.PACK_WOLF.get().create(level);
            // Entity creation can return null; that member is skipped without affecting the
            // others.
            if (wolf == null) continue;

            wolf.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                    level.random.nextFloat() * 360.0F, 0.0F);
            // Spawn type EVENT with no group data; runs before the moon flag is set so the flag is
            // not overwritten by spawn setup.
            wolf.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
            wolf.setSpawnedOnFullMoon(fullMoon);

            // The pack records only wolves the level actually accepted.
            if (!level.addFreshEntity(wolf)) {
                debug("level refused the wolf at {}", spot);
                continue;
            }
            pack.addMember(wolf);
            wolf.setTarget(target); // pack members hunt the target from the first tick
            placed++;
        }

        if (placed == 0) {
            // A pack with no wolves placed is not kept in the manager.
            manager.removePack(pack.getId());
            return new SpawnResult(null, requested, 0);
        }

        // The starting size counts placed wolves, not the requested number, since members can be
        // skipped.
        pack.setStartingSize(placed);
        pack.announceSpawn(level, fullMoon);
        debug("spawned pack {} of {}/{} wolves at {} hunting {}", pack.getId(), placed, requested,
                anchor, target.getGameProfile().getName());
        return new SpawnResult(pack, requested, placed);
    }

    // ------------------------------------------------------------------
    // Placement search
    // ------------------------------------------------------------------

    /**
     * Find an anchor in the player's ring: random angle and distance, snapped to ground, legal
     * biome with a positive multiplier, not in any settlement and not vetoed. Prefers spots the
     * player cannot see; falls back to the first visible one; yields null when every attempt failed.
     *
     * <p>{@code bypassEnvironment} drops the biome, settlement and veto checks.
     */
    @Nullable
    private static BlockPos findAnchor(ServerLevel level, ServerPlayer target, int minDistance,
                                       int maxDistance, boolean bypassEnvironment) {
        // Accepts the two distances in either order.
        int minD = Math.min(minDistance, maxDistance);
        int maxD = Math.max(minDistance, maxDistance);
        RandomSource random = level.random;

        BlockPos fallback = null;
        for (int attempt = 0; attempt < ANCHOR_ATTEMPTS; attempt++) {
            // Angle in radians over one full turn.
            double angle = random.nextDouble() * Mth.TWO_PI;
            double dist = minD + random.nextDouble() * (maxD - minD);

            int x = Mth.floor(target.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(target.getZ() + Math.sin(angle) * dist);

            BlockPos ground = PackNav.snapToGround(level, x, z, target.blockPosition().getY(), 12, true);
            if (ground == null) continue;
            if (!bypassEnvironment) {
                if (isBiomeDenied(level, ground)) continue;
                // Anchors in biomes resolving to 0 or less are rejected here as well, not only at
                // the player's position.
                if (BiomeAffinity.multiplierFor(level, ground) <= 0.0) continue;
                if (isSettled(level, ground, target)) continue;
                if (vetoed(level, ground, target)) continue;
            }

            // Returns the first anchor the player cannot see; visible ones are kept only as a last
            // resort.
            if (!PackNav.canSee(level, target, ground)) return ground;
            // Keeps only the first visible spot as a fallback.
            if (fallback == null) fallback = ground;
        }
        return fallback;
    }

    /**
     * Scatter members around the anchor on clear ground, no two wolves sharing a spot. A member
     * with no placeable spot after its attempts is skipped.
     *
     * <p>With {@code bypassEnvironment}, the settlement and {@link #vetoed} checks are skipped per
     * spot.
     */
    private static List<BlockPos> findMemberSpots(ServerLevel level, BlockPos anchor, int size,
                                                  @Nullable ServerPlayer target, boolean bypassEnvironment) {
        List<BlockPos> spots = new ArrayList<>(size);
        Set<BlockPos> used = new HashSet<>();
        RandomSource random = level.random;

        for (int member = 0; member < size; member++) {
            BlockPos chosen = null;
            for (int tries = 0; tries < MEMBER_ATTEMPTS && chosen == null; tries++) {
                // Offsets span -6..6 on each axis, a 13x13 square around the anchor.
                int dx = random.nextInt(CLUSTER_SPREAD * 2 + 1) - CLUSTER_SPREAD;
                int dz = random.nextInt(CLUSTER_SPREAD * 2 + 1) - CLUSTER_SPREAD;
                BlockPos ground = PackNav.snapToGround(
                        level, anchor.getX() + dx, anchor.getZ() + dz, anchor.getY(), 6, true);
                // The biome denylist is not checked per member, only on the anchor.
                if (ground != null && !used.contains(ground)
                        && (bypassEnvironment || !isSettled(level, ground, target))
                        && (bypassEnvironment || !vetoed(level, ground, target))) chosen = ground;
            }
            // A skipped member shrinks the pack; the result can be shorter than size, or empty.
            if (chosen == null) {
                debug("member {} of {} had no placeable spot near {}", member + 1, size, anchor);
            } else {
                used.add(chosen);
                spots.add(chosen);
            }
        }
        return spots;
    }

    // ------------------------------------------------------------------
    // Misc
    // ------------------------------------------------------------------

    /** Clear one player's cooldown. */
    public static void clearCooldown(UUID playerId) {
        COOLDOWNS.remove(playerId);
    }

    /** Drop all cooldowns. */
    public static void reset() {
        COOLDOWNS.clear();
    }

    private static void debug(String message, Object... args) {
        if (EvlavelConfig.DEBUG_LOGGING.get()) Evlavel.LOGGER.info("[evlavel/spawn] " + message, args);
    }
}
