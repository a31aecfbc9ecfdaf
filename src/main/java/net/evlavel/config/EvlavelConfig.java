/*
 * Declares every pack tunable as a NeoForge ModConfigSpec entry and provides two helpers that
 * combine several of them. The static initializer runs a single builder from top to bottom: each
 * push opens a named TOML section, each define call assigns one public handle, and each pop closes
 * the section, so a key's section depends on where its define call sits between push and pop. SPEC
 * is built only after the last pop. The list entries are checked by two predicates, one for bare
 * resource locations and one for affinity pairs. clampPackSize and isInSpawnWindow read the live
 * handles through get() each time they run, so they always see the current config values.
 */
package net.evlavel.config;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All tunables for packs, in one file.
 */
public final class EvlavelConfig {

    /**
     * The finished spec, assigned once at the end of the static block after every define call, so
     * it contains every handle declared below.
     */
    public static final ModConfigSpec SPEC;

    /** Hard ceiling on pack size regardless of config. */
    public static final int ABSOLUTE_MAX_PACK_SIZE = 12;

    public static final ModConfigSpec.BooleanValue SPAWNING_ENABLED;
    /**
     * The range runs from 20 to 20*60*20 = 24000 ticks, which is one full in-game day at 20 ticks
     * per second.
     */
    public static final ModConfigSpec.IntValue CHECK_INTERVAL_TICKS;
    public static final ModConfigSpec.DoubleValue SPAWN_CHANCE;
    /**
     * The default is 20*60*10 = 12000 ticks. The upper bound is 20*60*60*24 = 1,728,000 ticks,
     * which is 24 real hours. Zero disables the cooldown.
     */
    public static final ModConfigSpec.IntValue PER_PLAYER_COOLDOWN_TICKS;

    /**
     * The spec ranges this value and MAX_DISTANCE separately, each from 8 to 128, and does not
     * compare the two to each other.
     */
    public static final ModConfigSpec.IntValue MIN_DISTANCE;
    public static final ModConfigSpec.IntValue MAX_DISTANCE;

    /**
     * This value is read together with MAX_PACK_SIZE in clampPackSize, which resolves any overlap
     * between the two.
     */
    public static final ModConfigSpec.IntValue MIN_PACK_SIZE;
    public static final ModConfigSpec.IntValue MAX_PACK_SIZE;

    /**
     * This value and SPAWN_WINDOW_END_TICK both accept 0 to 23999, which is the same range that
     * isInSpawnWindow reduces a daytime to before comparing.
     */
    public static final ModConfigSpec.IntValue SPAWN_WINDOW_START_TICK;
    public static final ModConfigSpec.IntValue SPAWN_WINDOW_END_TICK;

    public static final ModConfigSpec.IntValue SURFACE_TOLERANCE;
    public static final ModConfigSpec.IntValue MIN_SKY_LIGHT;

    public static final ModConfigSpec.IntValue MAX_PACKS_PER_PLAYER;
    public static final ModConfigSpec.IntValue MAX_PACKS_PER_DIMENSION;

    /**
     * Each element must pass the RESOURCE_LOCATION predicate, so a single malformed id fails
     * validation of that entry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_ALLOWLIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BIOME_DENYLIST;

    public static final ModConfigSpec.BooleanValue SKIP_CLAIMED_CHUNKS;

    public static final ModConfigSpec.DoubleValue MAX_HEALTH;
    public static final ModConfigSpec.DoubleValue ATTACK_DAMAGE;
    public static final ModConfigSpec.DoubleValue MOVEMENT_SPEED;
    public static final ModConfigSpec.DoubleValue FOLLOW_RANGE;
    public static final ModConfigSpec.DoubleValue KNOCKBACK_RESISTANCE;

    public static final ModConfigSpec.BooleanValue FULL_MOON_ENABLED;
    public static final ModConfigSpec.DoubleValue FULL_MOON_STAT_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue FULL_MOON_SPAWN_CHANCE_MULTIPLIER;
    public static final ModConfigSpec.IntValue FULL_MOON_PACK_SIZE_BONUS;

    public static final ModConfigSpec.BooleanValue AVOID_SETTLEMENTS;
    public static final ModConfigSpec.IntValue WARD_RADIUS;
    public static final ModConfigSpec.IntValue WARD_THRESHOLD;
    public static final ModConfigSpec.IntValue VILLAGE_STANDOFF;
    public static final ModConfigSpec.IntValue WARD_DISENGAGE_TICKS;
    public static final ModConfigSpec.IntValue POI_WEIGHT;
    public static final ModConfigSpec.IntValue VILLAGER_WEIGHT;
    public static final ModConfigSpec.IntValue GOLEM_WEIGHT;
    public static final ModConfigSpec.IntValue VILLAGE_STRUCTURE_WEIGHT;
    public static final ModConfigSpec.IntValue LIGHT_WEIGHT_ABOVE_7;

    /**
     * Each element must pass AFFINITY_ENTRY. The default contents come from
     * DEFAULT_BIOME_AFFINITIES.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BIOME_AFFINITIES;

    public static final ModConfigSpec.DoubleValue SURROUND_RADIUS;
    public static final ModConfigSpec.IntValue SURROUND_TIMEOUT_TICKS;
    public static final ModConfigSpec.DoubleValue ENGAGE_THRESHOLD_PERCENT;
    public static final ModConfigSpec.DoubleValue HARASS_AT_LOSS_FRACTION;
    public static final ModConfigSpec.DoubleValue ROUT_AT_LOSS_FRACTION;

    public static final ModConfigSpec.IntValue TRAPPED_DETECT_TICKS;
    public static final ModConfigSpec.DoubleValue TRAPPED_HEIGHT_DELTA;
    public static final ModConfigSpec.IntValue TRAPPED_PATIENCE_TICKS;
    public static final ModConfigSpec.BooleanValue FEINTS_ENABLED;

    public static final ModConfigSpec.DoubleValue TRACKING_RANGE;
    public static final ModConfigSpec.IntValue LAST_KNOWN_POSITION_SEARCH_TICKS;
    public static final ModConfigSpec.BooleanValue CATCH_UP_TELEPORT_ENABLED;
    public static final ModConfigSpec.BooleanValue HUNT_SURVIVES_RESPAWN;

    public static final ModConfigSpec.DoubleValue FLANK_OFFSET;
    public static final ModConfigSpec.DoubleValue FLANK_LEAD;
    public static final ModConfigSpec.DoubleValue FLANK_HARASS_DISTANCE;
    public static final ModConfigSpec.DoubleValue PREDICTION_MAX_LEAD;
    public static final ModConfigSpec.DoubleValue MIN_SPACING;
    public static final ModConfigSpec.DoubleValue SEPARATION_STRENGTH;

    public static final ModConfigSpec.IntValue MAX_WATER_CROSSING;
    public static final ModConfigSpec.IntValue SHORELINE_SEARCH_RADIUS;
    public static final ModConfigSpec.IntValue WATER_STANDOFF_TICKS;

    public static final ModConfigSpec.DoubleValue DESPAWN_DISTANCE;
    public static final ModConfigSpec.IntValue DESPAWN_FAR_TICKS;
    public static final ModConfigSpec.IntValue DESPAWN_NO_TARGET_TICKS;
    public static final ModConfigSpec.BooleanValue DESPAWN_AT_DAWN;
    public static final ModConfigSpec.DoubleValue WITHDRAW_DISTANCE;
    public static final ModConfigSpec.IntValue WITHDRAW_TIMEOUT_TICKS;

    public static final ModConfigSpec.BooleanValue TARGET_ONLY_PLAYERS;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;

    /**
     * Accepts only String elements whose lower-cased form parses as a ResourceLocation, because
     * tryParse returns null for an invalid id. Lower-casing with Locale.ROOT keeps the case
     * mapping the same under every system locale. Non-string TOML values, such as numbers, are
     * rejected outright.
     */
    private static final Predicate<Object> RESOURCE_LOCATION =
            o -> o instanceof String s && ResourceLocation.tryParse(s.toLowerCase(Locale.ROOT)) != null;

    /**
     * Biome affinity entries look like {@code key=value}, where key is a biome id or a {@code #tag}
     * and value is a non-negative multiplier. {@code 0} means the biome never spawns packs.
     */
    private static final Predicate<Object> AFFINITY_ENTRY = o -> {
        // Rejects any element that is not a String before any parsing is attempted.
        if (!(o instanceof String s)) return false;
        // Splits at the last '='. For "#minecraft:is_forest=1.6", split is 20, which gives the key
        // "#minecraft:is_forest" and the value "1.6".
        int split = s.lastIndexOf('=');
        // A result of -1 (no '=') or 0 (an empty key, as in "=1.0") fails the first test. A
        // trailing '=' with nothing after it, as in "minecraft:plains=", fails the second.
        if (split <= 0 || split == s.length() - 1) return false;
        String key = s.substring(0, split).trim();
        // Removes one leading '#' so that a tag key is validated by the same ResourceLocation
        // parse as a plain biome id.
        String id = key.startsWith("#") ? key.substring(1) : key;
        if (ResourceLocation.tryParse(id.toLowerCase(Locale.ROOT)) == null) return false;
        try {
            // Negative multipliers fail this test. "NaN" parses, but every comparison with NaN is
            // false, so NaN is rejected as well.
            return Double.parseDouble(s.substring(split + 1).trim()) >= 0.0;
        } catch (NumberFormatException e) {
            return false;
        }
    };

    /**
     * The order of these entries matters, because resolution takes the first matching tag in list
     * order. This list is also the default that defineList writes for BIOME_AFFINITIES.
     */
    private static final List<String> DEFAULT_BIOME_AFFINITIES = List.of(
            // Water and hard barriers never spawn packs.
            "#minecraft:is_ocean=0.0",
            "#minecraft:is_deep_ocean=0.0",
            "#minecraft:is_river=0.0",
            "#minecraft:is_beach=0.0",
            "#minecraft:is_nether=0.0",
            "#minecraft:is_end=0.0",
            "minecraft:the_void=0.0",

            // Cave biomes.
            "minecraft:deep_dark=0.0",
            "minecraft:lush_caves=0.0",
            "minecraft:dripstone_caves=0.0",

            // Wolf-appropriate ground. Cover, and room to break up.
            "#minecraft:is_jungle=0.4",
            "#minecraft:is_forest=1.6",
            "#minecraft:is_taiga=1.6",
            "minecraft:grove=1.5",
            "minecraft:dark_forest=1.75",

            // An exact id, so it takes precedence over the taiga tag.
            "minecraft:old_growth_pine_taiga=1.7",

            // Rough, steep terrain.
            "#minecraft:is_mountain=0.5",
            "#minecraft:is_hill=0.7",
            "minecraft:windswept_hills=0.6",

            // Low ground that floods, flat ground with little cover.
            "minecraft:swamp=0.4",
            "minecraft:mangrove_swamp=0.3",
            "#minecraft:is_badlands=0.35",
            "minecraft:desert=0.3",

            // Savanna sits above desert.
            "minecraft:savanna=0.5",
            "minecraft:savanna_plateau=0.5",
            "minecraft:windswept_savanna=0.5"
    );

    static {
        // A single builder collects every section in order. The push and pop calls that follow
        // must stay balanced, or later keys would nest inside the wrong section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Opens the "spawning" section. Keys in different sections may share a name, which is why
        // both "spawning" and "fullmoon" can each have an "enabled" key.
        builder.comment("How and how often hunting packs are spawned around players.")
                .push("spawning");
        SPAWNING_ENABLED = builder
                .comment("Master switch for automatic pack spawning. /evlavel summon still works when false.")
                .define("enabled", true);
        CHECK_INTERVAL_TICKS = builder
                .comment("How often (in ticks) each online player is rolled for a pack spawn.")
                .defineInRange("checkIntervalTicks", 200, 20, 20 * 60 * 20);
        SPAWN_CHANCE = builder
                .comment("Chance per check, per player, that a pack spawns. 0.015 == 1.5%.")
                .defineInRange("spawnChance", 0.015, 0.0, 1.0);
        PER_PLAYER_COOLDOWN_TICKS = builder
                .comment("Minimum ticks between two packs spawning on the same player. 12000 == 10 minutes.")
                .defineInRange("perPlayerCooldownTicks", 20 * 60 * 10, 0, 20 * 60 * 60 * 24);

        // With the defaults, anchors are placed in a band from 28 to 48 blocks away from the
        // player.
        MIN_DISTANCE = builder
                .comment("Minimum block distance from the player that a pack anchor may be placed.")
                .defineInRange("minDistance", 28, 8, 128);
        MAX_DISTANCE = builder
                .comment("Maximum block distance from the player that a pack anchor may be placed.")
                .defineInRange("maxDistance", 48, 8, 128);

        // The lower bound of 3 is fixed by the range itself, so no config value can push the
        // minimum pack size below three.
        MIN_PACK_SIZE = builder
                .comment("Smallest pack that can be rolled. A pack of two cannot encircle anything.")
                .defineInRange("minPackSize", 3, 3, ABSOLUTE_MAX_PACK_SIZE);
        // The default equals the ceiling, so an unedited config allows packs of up to 12.
        MAX_PACK_SIZE = builder
                .comment("Largest pack that can be rolled. Hard-capped at " + ABSOLUTE_MAX_PACK_SIZE + " regardless of this value.")
                .defineInRange("maxPackSize", ABSOLUTE_MAX_PACK_SIZE, 3, ABSOLUTE_MAX_PACK_SIZE);

        // The default window runs from 11500 to 22300, which does not wrap because start is less
        // than end.
        SPAWN_WINDOW_START_TICK = builder
                .comment("Start of the nightly spawn window, in daytime ticks. 11500 is roughly sunset.",
                        "A window whose start is greater than its end wraps past midnight, so",
                        "start 13000 / end 1000 is a valid late-night-only window.")
                .defineInRange("spawnWindowStartTick", 11500, 0, 23999);
        SPAWN_WINDOW_END_TICK = builder
                .comment("End of the nightly spawn window, in daytime ticks. 22300 is roughly first light.")
                .defineInRange("spawnWindowEndTick", 22300, 0, 23999);

        SURFACE_TOLERANCE = builder
                .comment("How far below the surface heightmap a spawn position may sit, in blocks.",
                        "Small values allow overhangs and ledges while forbidding caves outright.")
                .defineInRange("surfaceTolerance", 3, 0, 32);
        MIN_SKY_LIGHT = builder
                .comment("Minimum sky light at a spawn position. Sky light is stored independently of the",
                        "time of day, so this is ~15 in the open, 10-14 under a forest canopy, and 0 under",
                        "any solid roof or underground.")
                .defineInRange("minSkyLight", 8, 0, 15);

        MAX_PACKS_PER_PLAYER = builder
                .comment("How many live packs may be hunting one player at once.")
                .defineInRange("maxPacksPerPlayer", 1, 1, 16);
        MAX_PACKS_PER_DIMENSION = builder
                .comment("How many live packs may exist in one dimension at once.")
                .defineInRange("maxPacksPerDimension", 4, 1, 64);

        // The supplier passed to defineList gives the value used when a new element is added to
        // the list. It is separate from the default list passed before it.
        DIMENSION_ALLOWLIST = builder
                .comment("Dimensions packs may spawn in. An empty list means every dimension.")
                .defineList("dimensionAllowlist", List.of("minecraft:overworld"), () -> "minecraft:overworld", RESOURCE_LOCATION);
        // The default list and the new-element value are different ids here, "minecraft:the_void"
        // and "minecraft:plains" respectively.
        BIOME_DENYLIST = builder
                .comment("Biomes packs will never spawn in.")
                .defineList("biomeDenylist", List.of("minecraft:the_void"), () -> "minecraft:plains", RESOURCE_LOCATION);

        SKIP_CLAIMED_CHUNKS = builder
                .comment("When true, registered spawn vetoes are consulted before placing a pack.",
                        "Evlavel ships with no vetoes registered. A land-claim mod can add one via",
                        "net.evlavel.spawn.PackSpawner.addSpawnVeto(...) without touching core logic.")
                .define("skipClaimedChunks", true);
        builder.pop();

        // Opens the "stats" section. The existing comments record the vanilla figures for
        // comparison with the defaults.
        builder.comment("Base attributes applied to every pack wolf when it spawns.")
                .push("stats");
        MAX_HEALTH = builder
                .comment("Vanilla wild wolf is 8.0.")
                .defineInRange("maxHealth", 16.0, 1.0, 1024.0);
        ATTACK_DAMAGE = builder
                .comment("Vanilla wild wolf deals about 3.0 on normal difficulty.")
                .defineInRange("attackDamage", 5.0, 0.0, 1024.0);
        MOVEMENT_SPEED = builder
                .comment("Vanilla wolf is 0.30. Above that, a player on foot loses ground.")
                .defineInRange("movementSpeed", 0.33, 0.0, 2.0);
        FOLLOW_RANGE = builder
                .comment("Also caps how long a single pathfinding leg may be.")
                .defineInRange("followRange", 48.0, 8.0, 2048.0);
        // Ranged from 0.0 to 1.0. The default of 0.1 is the smallest nonzero setting among the
        // shipped defaults in this section.
        KNOCKBACK_RESISTANCE = builder
                .defineInRange("knockbackResistance", 0.1, 0.0, 1.0);
        builder.pop();

        // Opens the "fullmoon" section, which holds four keys.
        builder.comment("Full moon scaling. Moon phase 0 is the full moon.")
                .push("fullmoon");
        FULL_MOON_ENABLED = builder
                .define("enabled", true);
        // If the multiplier is applied as its comment describes, the default stats of 16.0 health
        // and 5.0 damage become 32.0 and 10.0 on a full moon.
        FULL_MOON_STAT_MULTIPLIER = builder
                .comment("Health and attack damage multiplier on a full moon. 2.0 means double.")
                .defineInRange("statMultiplier", 2.0, 1.0, 16.0);
        // Combined with the default spawnChance, this gives 0.015 * 2.5 = 0.0375, or 3.75% per
        // check, on a full moon.
        FULL_MOON_SPAWN_CHANCE_MULTIPLIER = builder
                .defineInRange("spawnChanceMultiplier", 2.5, 0.0, 32.0);
        // For example, a rolled 11 plus the default bonus of 2 gives 13, which clampPackSize(13)
        // reduces to 12 with the default settings.
        FULL_MOON_PACK_SIZE_BONUS = builder
                .comment("Added to the rolled pack size on a full moon, still capped at maxPackSize.")
                .defineInRange("packSizeBonus", 2, 0, 10);
        builder.pop();

        // Opens the "settlements" section. Its comment is passed as two strings, so it spans two
        // lines in the config file.
        builder.comment("Wolves are wary of settlement. These weights decide what counts as settled ground,",
                "for both spawning and pursuit.")
                .push("settlements");
        AVOID_SETTLEMENTS = builder
                .comment("Master switch for the whole ward system: spawn rejection and the WARY standoff.")
                .define("avoidSettlements", true);
        WARD_RADIUS = builder
                .comment("Radius in blocks that the ward score samples for points of interest and mobs.")
                .defineInRange("wardRadius", 32, 4, 128);
        // If the weights add up as their comments describe, then two villagers (8) plus three
        // points of interest (9) give 17, which is below the threshold. Adding a single golem (8)
        // brings the score to 25, which counts as settled.
        WARD_THRESHOLD = builder
                .comment("Ward score at or above which a position counts as settled.")
                .defineInRange("wardThreshold", 20, 1, 1000);
        VILLAGE_STANDOFF = builder
                .comment("Packs will not spawn within this many blocks of a village structure,",
                        "so they do not appear just outside the fence line.")
                .defineInRange("villageStandoff", 64, 0, 256);
        WARD_DISENGAGE_TICKS = builder
                .comment("How long a pack holds at the edge of settled ground before giving up. 900 == 45s.")
                .defineInRange("wardDisengageTicks", 900, 20, 24000);
        POI_WEIGHT = builder
                .comment("Score per point of interest in range. Beds, workstations and meeting points",
                        "index a village or a player base alike.")
                .defineInRange("poiWeight", 3, 0, 100);
        VILLAGER_WEIGHT = builder
                .defineInRange("villagerWeight", 4, 0, 100);
        GOLEM_WEIGHT = builder
                .defineInRange("golemWeight", 8, 0, 100);
        // At the default of 25, this weight alone already meets the default wardThreshold of 20.
        VILLAGE_STRUCTURE_WEIGHT = builder
                .comment("Flat score when the position is inside a village structure piece.")
                .defineInRange("villageStructureWeight", 25, 0, 1000);
        // Full block light of 15 scores (15 - 7) * 2 = 16 at the defaults. That is below the
        // threshold of 20 on its own, so light needs at least one other source to tip the score.
        LIGHT_WEIGHT_ABOVE_7 = builder
                .comment("Score per block-light level above 7. Catches a torch-lit perimeter",
                        "that has no points of interest behind it.")
                .defineInRange("lightWeightAbove7", 2, 0, 100);
        builder.pop();

        builder.comment("Per-biome spawn chance multipliers.")
                .push("biomes");
        // Entries are validated by AFFINITY_ENTRY. A newly added element starts as a neutral
        // "minecraft:plains=1.0".
        BIOME_AFFINITIES = builder
                .comment("Spawn chance multipliers as \"key=value\", where key is a biome id or a #tag.",
                        "Resolution is most-specific-first: an exact biome id wins, then the FIRST",
                        "matching tag IN THIS LIST'S ORDER, then a default of 1.0. Order matters for",
                        "biomes that carry more than one tag, so put the narrower tag first.",
                        "A multiplier of 0.0 means the biome never spawns packs.")
                .defineList("affinities", DEFAULT_BIOME_AFFINITIES, () -> "minecraft:plains=1.0", AFFINITY_ENTRY);
        builder.pop();

        // Opens the "tactics" section, which stays open through FEINTS_ENABLED.
        builder.comment("Pack tactics: the encirclement ring and the state machine thresholds.")
                .push("tactics");
        SURROUND_RADIUS = builder
                .comment("Radius in blocks of the ring the pack holds around its target before committing.")
                .defineInRange("surroundRadius", 12.0, 4.0, 48.0);
        SURROUND_TIMEOUT_TICKS = builder
                .comment("SURROUND gives up and charges after this many ticks even if the ring never closed.")
                .defineInRange("surroundTimeoutTicks", 360, 20, 12000);
        // For example, with 5 living members at the default of 0.60, three of them must be in
        // their slots to trigger ENGAGE.
        ENGAGE_THRESHOLD_PERCENT = builder
                .comment("Fraction of living members that must have reached their slot to trigger ENGAGE.")
                .defineInRange("engageThresholdPercent", 0.60, 0.0, 1.0);
        HARASS_AT_LOSS_FRACTION = builder
                .comment("Enter HARASS once this fraction of the pack has been killed.",
                        "Expressed as losses, not survivors: 0.30 means a pack of 8 switches at 5 alive.")
                .defineInRange("harassAtLossFraction", 0.30, 0.0, 1.0);
        // This value and harassAtLossFraction are each ranged from 0.0 to 1.0 on their own. The
        // spec itself does not check how the two compare.
        ROUT_AT_LOSS_FRACTION = builder
                .comment("Break and withdraw once this fraction of the pack has been killed.",
                        "0.60 means a pack of 8 routs at 3 alive. Must exceed harassAtLossFraction.")
                .defineInRange("routAtLossFraction", 0.60, 0.0, 1.0);

        // The range runs from 20 ticks (one second) to 12000 ticks (ten minutes).
        TRAPPED_DETECT_TICKS = builder
                .comment("How long the pack may land no effective hit before it considers the target",
                        "unreachable and begins a siege. 200 == 10 seconds.")
                .defineInRange("trappedDetectTicks", 200, 20, 12000);
        TRAPPED_HEIGHT_DELTA = builder
                .comment("How far above the highest wolf the target must be to count as vertically unreachable.")
                .defineInRange("trappedHeightDelta", 3.0, 1.0, 64.0);
        // The upper bound of 72000 ticks is one hour.
        TRAPPED_PATIENCE_TICKS = builder
                .comment("How long a siege lasts before the pack gives up and leaves. 2400 == 2 minutes.",
                        "This is the balance knob for pillaring: it should work, but cost real time.")
                .defineInRange("trappedPatienceTicks", 2400, 100, 72000);
        FEINTS_ENABLED = builder
                .comment("Allow individual wolves to dart in and back out while the pack holds its ring.")
                .define("feintsEnabled", true);
        builder.pop();

        // Opens the "tracking" section. The flanking, spacing and water keys below are defined
        // before the next pop, so they also live under "tracking".
        builder.comment("How far and how stubbornly a pack follows a fleeing target.")
                .push("tracking");
        TRACKING_RANGE = builder
                .comment("Past line of sight the pack keeps navigating to the target's live position",
                        "up to this distance. Beyond it, only the last known position is searched.")
                .defineInRange("trackingRange", 96.0, 16.0, 512.0);
        LAST_KNOWN_POSITION_SEARCH_TICKS = builder
                .comment("How long the pack searches a lost target's last known position. 600 == 30 seconds.")
                .defineInRange("lastKnownPositionSearchTicks", 600, 20, 12000);
        CATCH_UP_TELEPORT_ENABLED = builder
                .comment("Allow a stalled, far-away wolf to be relocated behind the target.",
                        "Never fires during ENGAGE and never places a wolf in the target's line of sight.")
                .define("catchUpTeleportEnabled", true);
        HUNT_SURVIVES_RESPAWN = builder
                .comment("When false (the default) a target's death ends the hunt.",
                        "When true the pack re-acquires that player after they respawn.")
                .define("huntSurvivesRespawn", false);

        // This value is stored under the "tracking" section, even though it controls flanking.
        FLANK_OFFSET = builder
                .comment("How far to the side of the target's heading the flanking wolves run.")
                .defineInRange("flankOffset", 7.0, 1.0, 32.0);
        FLANK_LEAD = builder
                .comment("How far ahead of the target the flanking wolves aim.")
                .defineInRange("flankLead", 4.0, 0.0, 32.0);
        FLANK_HARASS_DISTANCE = builder
                .comment("A flanker that comes this close to the target snaps once, then peels back.")
                .defineInRange("flankHarassDistance", 4.0, 0.0, 16.0);
        PREDICTION_MAX_LEAD = builder
                .comment("Cap on how far ahead of the target an intercept point may be predicted.")
                .defineInRange("predictionMaxLead", 24.0, 1.0, 128.0);

        // A setting of 0.0 means no pair of destinations is ever closer than the spacing, so the
        // nudge has nothing to correct.
        MIN_SPACING = builder
                .comment("Wolves nudge their destinations apart below this spacing, in blocks.")
                .defineInRange("minSpacing", 2.0, 0.0, 8.0);
        SEPARATION_STRENGTH = builder
                .comment("How hard the spacing nudge pushes. The total nudge is capped at 3 blocks,",
                        "and is dropped entirely whenever it would make a destination unreachable.")
                .defineInRange("separationStrength", 1.5, 0.0, 8.0);

        // A setting of 0 means a wolf will not swim any stretch of water to reach a destination.
        MAX_WATER_CROSSING = builder
                .comment("Longest stretch of water, in blocks, a wolf will swim to reach a destination.",
                        "A wolf already on the target in ENGAGE ignores this and follows you in.")
                .defineInRange("maxWaterCrossing", 3, 0, 64);
        SHORELINE_SEARCH_RADIUS = builder
                .comment("How far along the bank wolves look for a shadowing position when the target swims.")
                .defineInRange("shorelineSearchRadius", 24, 4, 128);
        // The default is 20*60 = 1200 ticks.
        WATER_STANDOFF_TICKS = builder
                .comment("How long the pack waits on the shore before giving up. 1200 == 60 seconds.",
                        "Treading water forever is not a win, but it is an escape.")
                .defineInRange("waterStandoffTicks", 20 * 60, 100, 24000);
        builder.pop();

        // Opens the "misc" section. Unlike the other sections, it is pushed without a section
        // comment.
        builder.push("misc");
        DESPAWN_DISTANCE = builder
                .comment("A pack whose members are all further than this from every player starts its despawn timer.")
                .defineInRange("despawnDistance", 160.0, 32.0, 1024.0);
        DESPAWN_FAR_TICKS = builder
                .comment("How long the whole pack must stay beyond despawnDistance before removal. 1200 == 60s.")
                .defineInRange("despawnFarTicks", 1200, 20, 24000);
        // The default is 20*60*5 = 6000 ticks. The upper bound of 72000 ticks is one hour.
        DESPAWN_NO_TARGET_TICKS = builder
                .comment("How long a pack may exist with no valid target before removal. 6000 == 5 minutes.")
                .defineInRange("despawnNoTargetTicks", 20 * 60 * 5, 20, 72000);
        DESPAWN_AT_DAWN = builder
                .comment("Send packs away when the sun comes up. They withdraw on foot rather than",
                        "blinking out, which is what sells surviving the night.")
                .define("despawnAtDawn", true);
        WITHDRAW_DISTANCE = builder
                .comment("A withdrawing wolf is removed once it is this far from the target,",
                        "or as soon as no player can see it.")
                .defineInRange("withdrawDistance", 64.0, 8.0, 512.0);
        WITHDRAW_TIMEOUT_TICKS = builder
                .comment("Backstop for a withdrawal: anything still alive after this is removed. 600 == 30s.")
                .defineInRange("withdrawTimeoutTicks", 600, 20, 12000);

        // This toggle lives in the "misc" section alongside the despawn keys.
        TARGET_ONLY_PLAYERS = builder
                .comment("When false, the pack manager accepts any LivingEntity as a hunt target.",
                        "Automatic spawning always picks players; this only gates what a pack may keep hunting.")
                .define("targetOnlyPlayers", true);
        DEBUG_LOGGING = builder
                .comment("Log every state transition, slot assignment, catch-up teleport and failed placement,",
                        "and draw the assigned ring slots in-world as dust particles once a second.")
                .define("debugLogging", false);
        builder.pop();

        // Built only after the final pop, so SPEC contains every section and key defined above.
        SPEC = builder.build();
    }

    /**
     * The private constructor means the class is never instantiated. Everything in it is accessed
     * statically.
     */
    private EvlavelConfig() {
    }

    /** @return {@code size} clamped to the rolled range, and never above {@link #ABSOLUTE_MAX_PACK_SIZE}. */
    public static int clampPackSize(int size) {
        // Takes the smaller of the two configured sizes as the floor, so the floor never exceeds
        // the ceiling. For example, if minPackSize is 8 and maxPackSize is 5, the floor becomes 5.
        int min = Math.min(MIN_PACK_SIZE.get(), MAX_PACK_SIZE.get());
        // Applies ABSOLUTE_MAX_PACK_SIZE once more as a ceiling, on top of the bound in
        // maxPackSize's own range.
        int max = Math.min(MAX_PACK_SIZE.get(), ABSOLUTE_MAX_PACK_SIZE);
        // With the defaults (3 and 12), an input of 1 returns 3, 13 returns 12, and 7 returns 7.
        // With minPackSize 8 and maxPackSize 5, every input returns 5.
        return Math.max(min, Math.min(size, max));
    }

    /** @return whether the given daytime tick falls inside the configured spawn window. */
    public static boolean isInSpawnWindow(long dayTime) {
        // floorMod keeps the result between 0 and 23999 even for a negative dayTime, where % would
        // return a negative value. For example, 36500 gives 12500 and -1000 gives 23000.
        long timeOfDay = Math.floorMod(dayTime, 24000L);
        int start = SPAWN_WINDOW_START_TICK.get();
        int end = SPAWN_WINDOW_END_TICK.get();
        // When start is at most end, the window is half-open, from start up to but not including
        // end. With the defaults, 12500 is inside the window and 22300 is not. If start equals
        // end, the window is empty, because no time satisfies both tests.
        if (start <= end) {
            return timeOfDay >= start && timeOfDay < end;
        }
        // A wrapped window is inside when the time is either after start or before end. With start
        // 13000 and end 1000, the times 23500 and 500 are inside and 5000 is outside.
        return timeOfDay >= start || timeOfDay < end;
    }
}
