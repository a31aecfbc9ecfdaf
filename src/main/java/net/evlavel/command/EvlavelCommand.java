/*
 * Registers an operator-only /evlavel command tree that summons wolf packs, forces pack states,
 * sets or clears a full-moon override, prints pack, ward and biome diagnostics, removes packs and
 * reloads the server config. register attaches one branch per builder method. Pack-targeting
 * handlers go through resolvePack, which either looks a pack up by UUID across all levels or takes
 * the pack nearest the source in the source's own level. Both summon paths call PackSpawner and
 * then funnel into reportSummon. Failures are thrown as CommandSyntaxException built from the
 * static exception types, and the class keeps no state beyond these constants.
 */
package net.evlavel.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.evlavel.Evlavel;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackManager;
import net.evlavel.pack.PackState;
import net.evlavel.pack.EvlaVel;
import net.evlavel.spawn.BiomeAffinity;
import net.evlavel.spawn.PackSpawner;
import net.evlavel.util.MoonState;
import net.evlavel.world.WardSense;

/**
 * Server-side /evlavel command tree (permission level 2).
 */
public final class EvlavelCommand {
    /**
     * Takes the offending UUID as its argument; String.valueOf turns whatever object is passed
     * into text for the translated message.
     */
    private static final DynamicCommandExceptionType ERROR_NO_SUCH_PACK = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.evlavel.error.no_such_pack", String.valueOf(id)));
    private static final SimpleCommandExceptionType ERROR_NO_PACKS = new SimpleCommandExceptionType(
            Component.translatable("commands.evlavel.error.no_packs"));
    private static final SimpleCommandExceptionType ERROR_PLACEMENT = new SimpleCommandExceptionType(
            Component.translatable("commands.evlavel.error.placement"));
    private static final SimpleCommandExceptionType ERROR_NOT_A_PLAYER = new SimpleCommandExceptionType(
            Component.translatable("commands.evlavel.error.not_a_player"));
    private static final SimpleCommandExceptionType ERROR_NO_BLOCK_TARGET = new SimpleCommandExceptionType(
            Component.translatable("commands.evlavel.error.no_block_target"));

    /**
     * Used as both distance arguments of spawnPackAround when no distance is given; an explicit
     * distance is limited to 16–64 by its argument type.
     */
    private static final int DEFAULT_SUMMON_DISTANCE = 32;
    /**
     * Maximum reach, in blocks, of the view raycast that summon here uses to find the block the
     * player is looking at.
     */
    private static final double RAYCAST_REACH = 96.0D;

    /**
     * Only static helpers live here, so no instances are made.
     */
    private EvlavelCommand() {
    }

    /**
     * The permission check on the root also applies to every subcommand below it, so all branches
     * need level 2. Each builder returns a detached literal node that is attached before the whole
     * tree is registered in one call.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("evlavel")
                .requires(source -> source.hasPermission(2));

        root.then(buildSummon());
        root.then(buildFullMoon());
        root.then(buildState());
        root.then(buildInfo());
        root.then(buildList());
        root.then(buildKill());
        root.then(buildReload());
        root.then(buildWard());
        root.then(buildBiome());

        dispatcher.register(root);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildSummon() {
        // A size of -1 tells the handlers to roll a pack size. The bare form and the size-only
        // form call requireSelf, so they fail from a console. The form with a target player also
        // works without a player sender, because the ring is then placed around the named player.
        return Commands.literal("summon")
                // bare /evlavel summon — ring around the executing player
                .executes(ctx -> summonRing(ctx.getSource(), -1,
                        requireSelf(ctx.getSource()), DEFAULT_SUMMON_DISTANCE))
                // /evlavel summon here [size]
                .then(Commands.literal("here")
                        .executes(ctx -> summonHere(ctx.getSource(), -1))
                        .then(Commands.argument("size", IntegerArgumentType.integer(2, 12))
                                .executes(ctx -> summonHere(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "size")))))
                // /evlavel summon <size> [target] [distance]
                .then(Commands.argument("size", IntegerArgumentType.integer(2, 12))
                        .executes(ctx -> summonRing(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "size"),
                                requireSelf(ctx.getSource()), DEFAULT_SUMMON_DISTANCE))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> summonRing(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "size"),
                                        EntityArgument.getPlayer(ctx, "target"), DEFAULT_SUMMON_DISTANCE))
                                .then(Commands.argument("distance", IntegerArgumentType.integer(16, 64))
                                        .executes(ctx -> summonRing(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "size"),
                                                EntityArgument.getPlayer(ctx, "target"),
                                                IntegerArgumentType.getInteger(ctx, "distance"))))));
    }

    /**
     * The pack is spawned in the target's level, not the sender's, and distance is passed twice to
     * spawnPackAround. For example, summon 6 with a target and distance 20 requests 6 wolves
     * around that player with 20 for both distance values, while the bare form rolls a size and
     * uses 32.
     */
    private static int summonRing(CommandSourceStack source, int size, ServerPlayer target, int distance)
            throws CommandSyntaxException {
        ServerLevel level = target.serverLevel();
        // Any non-positive size, in practice the -1 sentinel, falls back to a random size whose
        // roll depends on whether the level is at full moon.
        int requested = size > 0 ? size : PackSpawner.rollPackSize(level.getRandom(), MoonState.isFullMoon(level));

        PackSpawner.SpawnResult result = PackSpawner.spawnPackAround(level, target, requested, distance, distance, true);
        return reportSummon(source, result, target);
    }

    /**
     * Anchors the pack at the block the sender is looking at instead of a ring around a player, so
     * it always needs a player sender.
     */
    private static int summonHere(CommandSourceStack source, int size) throws CommandSyntaxException {
        ServerPlayer sender = requireSelf(source);
        ServerLevel level = sender.serverLevel();
        // Partial tick 0 and fluids not hit, so aiming at a water surface lands on the block
        // beneath it if that block is within 96 blocks.
        HitResult hit = sender.pick(RAYCAST_REACH, 0F, false);
        // A miss is still returned as a BlockHitResult, so the instanceof test alone would accept
        // empty sky; the type check rejects it.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            throw ERROR_NO_BLOCK_TARGET.create();
        }

        int requested = size > 0 ? size : PackSpawner.rollPackSize(level.getRandom(), MoonState.isFullMoon(level));
        // Always one block above the hit block, whichever face was struck, so the wolves are
        // placed on top of the surface rather than inside it.
        BlockPos anchor = blockHit.getBlockPos().above();

        PackSpawner.SpawnResult result = PackSpawner.spawnPackAt(level, anchor, sender, requested, true);
        return reportSummon(source, result, sender);
    }

    /**
     * Turns a spawn result into the command's feedback and return value. A failed result throws
     * the placement error, and nothing else happens.
     */
    private static int reportSummon(CommandSourceStack source, PackSpawner.SpawnResult result, ServerPlayer target)
            throws CommandSyntaxException {
        if (!result.success()) {
            throw ERROR_PLACEMENT.create();
        }

        // The target's spawn cooldown is cleared only after a successful summon, so a failed
        // attempt leaves it as it was.
        PackSpawner.clearCooldown(target.getUUID());

        EvlaVel pack = result.pack();
        source.sendSuccess(() -> Component.translatable("commands.evlavel.summon.success",
                result.placed(), result.requested(), target.getDisplayName(),
                Component.literal(pack.getId().toString()).withStyle(ChatFormatting.AQUA)), true);
        // Partial placement still counts as success; for example, 8 requested and 5 placed reports
        // 3 missing in a warning that is not broadcast to other operators.
        if (result.placed() < result.requested()) {
            source.sendSuccess(() -> Component.translatable("commands.evlavel.summon.partial",
                    result.requested() - result.placed()).withStyle(ChatFormatting.YELLOW), false);
        }
        // The command result is the number of wolves actually placed, not the number requested.
        return result.placed();
    }

    /**
     * Both branches change the override and then refresh every loaded pack wolf, so moon-dependent
     * modifiers reflect the new state at once instead of waiting for wolves to update on their
     * own. The number of wolves refreshed is both reported and returned.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildFullMoon() {
        return Commands.literal("fullmoon")
                .then(Commands.argument("value", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean value = BoolArgumentType.getBool(ctx, "value");
                            MoonState.setOverride(value);
                            int updated = refreshAllWolves(ctx.getSource());
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "commands.evlavel.fullmoon.set", String.valueOf(value), updated), true);
                            return updated;
                        }))
                .then(Commands.literal("clear")
                        .executes(ctx -> {
                            MoonState.clearOverride();
                            int updated = refreshAllWolves(ctx.getSource());
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "commands.evlavel.fullmoon.cleared", updated), true);
                            return updated;
                        }));
    }

    /**
     * Walks every server level and every entity each level currently holds, calling
     * updateFullMoonModifiers on each PackWolf. The count is the number of wolves visited, not the
     * number whose buff actually changed.
     */
    private static int refreshAllWolves(CommandSourceStack source) {
        int updated = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PackWolf wolf) {
                    wolf.updateFullMoonModifiers();
                    updated++;
                }
            }
        }
        return updated;
    }

    /**
     * Builds one literal per PackState value, named by its serialized name, each with an optional
     * pack UUID. The enhanced-for variable is a fresh final per iteration, so each lambda captures
     * its own state.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildState() {
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("state");
        for (PackState state : PackState.values()) {
            node.then(Commands.literal(state.getSerializedName())
                    .executes(ctx -> forceState(ctx.getSource(), state,
                            null))
                    .then(Commands.argument("packUuid", UuidArgument.uuid())
                            .executes(ctx -> forceState(ctx.getSource(), state,
                                    UuidArgument.getUuid(ctx, "packUuid")))));
        }
        return node;
    }

    /**
     * Resolves the pack, sets its state and broadcasts the change. It always returns 1 because
     * exactly one pack is affected or an exception has already been thrown.
     */
    private static int forceState(CommandSourceStack source, PackState state, @Nullable UUID packUuid)
            throws CommandSyntaxException {
        EvlaVel pack = resolvePack(source, packUuid);
        // The state is applied with the pack's own level, also when the pack was looked up by UUID
        // through findAnywhere.
        pack.setState(state, source.getServer().getLevel(pack.getDimension()));
        source.sendSuccess(() -> Component.translatable("commands.evlavel.state.set",
                Component.literal(pack.getId().toString()).withStyle(ChatFormatting.AQUA),
                state.getSerializedName()), true);
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildInfo() {
        return Commands.literal("info")
                .executes(ctx -> info(ctx.getSource(), null))
                .then(Commands.argument("packUuid", UuidArgument.uuid())
                        .executes(ctx -> info(ctx.getSource(), UuidArgument.getUuid(ctx, "packUuid"))));
    }

    /**
     * Sends a multi-line diagnostic to the sender only. Moon data comes from the source's level,
     * which can differ from the pack's level when the pack is named by UUID. The return value is
     * the pack's alive count.
     */
    private static int info(CommandSourceStack source, @Nullable UUID packUuid) throws CommandSyntaxException {
        EvlaVel pack = resolvePack(source, packUuid);
        ServerLevel level = source.getLevel();

        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.header",
                Component.literal(pack.getId().toString()).withStyle(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.state",
                pack.getState().getSerializedName(), pack.getTicksInState()), false);
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.members",
                pack.getAliveCount(), pack.getStartingSize()), false);
        // Read once into a local so the null check and the display name inside the lambda use the
        // same value.
        LivingEntity target = pack.getTarget();
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.target",
                target != null ? target.getDisplayName() : Component.translatable("commands.evlavel.info.target.none"),
                pack.getTicksSinceTargetSeen()), false);
        // The third argument shows the override value when an override is active, and otherwise a
        // plain off message.
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.moon",
                MoonState.moonPhase(level), String.valueOf(MoonState.isFullMoon(level)),
                MoonState.isOverrideActive()
                        ? Component.translatable("commands.evlavel.info.override.on", String.valueOf(MoonState.getOverride()))
                        : Component.translatable("commands.evlavel.info.override.off")), false);
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.tactics",
                String.valueOf(pack.isShorelineMode()), pack.getTargetWardScore(),
                String.valueOf(pack.isTargetWarded())), false);
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.siege",
                String.valueOf(pack.isTrapped()), String.valueOf(pack.isSiege()),
                pack.getTicksSinceEffectiveHit()), false);
        source.sendSuccess(() -> Component.translatable("commands.evlavel.info.attrition",
                pack.harassThreshold(), pack.routThreshold()), false);

        for (PackWolf wolf : pack.getMembers()) {
            // The slot angle is converted from radians and printed with one decimal, so an angle
            // of π/2 appears as 90.0.
            double angleDegrees = Math.toDegrees(pack.getSlotAngle(wolf));
            source.sendSuccess(() -> Component.translatable("commands.evlavel.info.member",
                    wolf.getId(), pack.getRole(wolf).getSerializedName(), pack.getSlotIndex(wolf),
                    String.format("%.1f", angleDegrees), String.valueOf(pack.hasReachedSlot(wolf)),
                    String.format("%.1f", wolf.getHealth()), String.format("%.1f", wolf.getMaxHealth()),
                    String.format("%.1f", wolf.getAttributeValue(Attributes.ATTACK_DAMAGE)),
                    String.valueOf(wolf.isFullMoonBuffed())), false);
        }
        return pack.getAliveCount();
    }

    /**
     * Lists only the packs registered in the source's level and throws the no-packs error when
     * there are none. The command result is the number of packs listed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildList() {
        return Commands.literal("list")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    List<EvlaVel> packs = PackManager.get(source.getLevel()).getPacks();
                    if (packs.isEmpty()) {
                        throw ERROR_NO_PACKS.create();
                    }
                    source.sendSuccess(() -> Component.translatable(
                            "commands.evlavel.list.header", packs.size()), false);
                    for (EvlaVel pack : packs) {
                        LivingEntity target = pack.getTarget();
                        source.sendSuccess(() -> Component.translatable(
                                "commands.evlavel.list.entry",
                                Component.literal(pack.getId().toString()).withStyle(ChatFormatting.AQUA),
                                pack.getState().getSerializedName(), pack.getAliveCount(), pack.getStartingSize(),
                                target != null ? target.getDisplayName() : Component.translatable(
                                        "commands.evlavel.info.target.none")), false);
                    }
                    return packs.size();
                });
    }

    /**
     * With no argument, the nearest pack is removed. The all literal clears every pack in the
     * source's level, and a UUID removes that pack wherever it is.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildKill() {
        return Commands.literal("kill")
                .executes(ctx -> killOne(ctx.getSource(), null))
                .then(Commands.literal("all")
                        .executes(ctx -> killAll(ctx.getSource())))
                .then(Commands.argument("packUuid", UuidArgument.uuid())
                        .executes(ctx -> killOne(ctx.getSource(), UuidArgument.getUuid(ctx, "packUuid"))));
    }

    /**
     * Despawns one pack and unregisters it from the manager of its own dimension. It returns the
     * member count recorded before despawn was called.
     */
    private static int killOne(CommandSourceStack source, @Nullable UUID packUuid) throws CommandSyntaxException {
        EvlaVel pack = resolvePack(source, packUuid);

        // Counted before despawn so the reported figure is the membership as it stood when the
        // command ran.
        int removed = pack.getMembers().size();
        // The pack's own level, which a pack named by UUID need not share with the source.
        ServerLevel level = source.getServer().getLevel(pack.getDimension());
        pack.despawn(level);
        PackManager.get(level).removePack(pack.getId());

        source.sendSuccess(() -> Component.translatable("commands.evlavel.kill.one",
                Component.literal(pack.getId().toString()).withStyle(ChatFormatting.AQUA), removed), true);
        return removed;
    }

    /**
     * Affects only the source's level. Each pack's members are added to the total, then the pack
     * is despawned and unregistered in turn; two packs of 4 and 6 wolves give 10.
     */
    private static int killAll(CommandSourceStack source) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        PackManager manager = PackManager.get(level);
        var packs = manager.getPacks();
        if (packs.isEmpty()) {
            throw ERROR_NO_PACKS.create();
        }

        int removed = 0;
        for (EvlaVel pack : packs) {
            removed += pack.getMembers().size();
            pack.despawn(level);
            manager.removePack(pack.getId());
        }

        // removed is reassigned inside the loop, so it cannot be captured by the message lambda;
        // these effectively final copies can.
        int total = removed;
        int packCount = packs.size();
        source.sendSuccess(() -> Component.translatable(
                "commands.evlavel.kill.all", packCount, total), true);
        return total;
    }

    /**
     * Delegates the actual reload to Evlavel.reloadServerConfig, broadcasts success and always
     * returns 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildReload() {
        return Commands.literal("reload")
                .executes(ctx -> {
                    Evlavel.reloadServerConfig(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("commands.evlavel.reload.success"), true);
                    return 1;
                });
    }

    /**
     * Scores the block containing the source's position and compares the total with the configured
     * threshold. For example, a total of 12 against a threshold of 10 prints true. The breakdown
     * shows each component, and the command result is the raw total.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildWard() {
        return Commands.literal("ward")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    ServerLevel level = source.getLevel();
                    BlockPos pos = BlockPos.containing(source.getPosition());
                    WardSense.Score score = WardSense.computeScore(level, pos);
                    int threshold = EvlavelConfig.WARD_THRESHOLD.get();

                    source.sendSuccess(() -> Component.translatable("commands.evlavel.ward.header",
                            pos.getX(), pos.getY(), pos.getZ()), false);
                    source.sendSuccess(() -> Component.translatable("commands.evlavel.ward.total",
                            score.total(), threshold, String.valueOf(score.total() >= threshold)), false);
                    source.sendSuccess(() -> Component.translatable("commands.evlavel.ward.breakdown",
                            score.poi(), score.villagers(), score.golems(), score.structure(), score.light()), false);
                    return score.total();
                });
    }

    /**
     * Resolves the biome-affinity multiplier at the source's block and reports it with the rule
     * that matched. The biome id falls back to unknown when the holder has no registry key.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildBiome() {
        return Commands.literal("biome")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    BlockPos pos = BlockPos.containing(source.getPosition());
                    Holder<Biome> biome = source.getLevel().getBiome(pos);
                    BiomeAffinity.Resolution resolution = BiomeAffinity.resolve(biome);
                    String id = biome.unwrapKey().map(key -> key.location().toString()).orElse("unknown");

                    source.sendSuccess(() -> Component.translatable("commands.evlavel.biome.result",
                            id, String.format("%.2f", resolution.multiplier()), resolution.matchedRule()), false);
                    // The multiplier is returned as a rounded percentage, so 1.25 gives 125 and
                    // 0.333 gives 33.
                    return (int) Math.round(resolution.multiplier() * 100D);
                });
    }

    /**
     * getPlayer yields null for sources that are not players, such as the server console, and that
     * case becomes the not-a-player error.
     */
    private static ServerPlayer requireSelf(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            throw ERROR_NOT_A_PLAYER.create();
        }
        return player;
    }

    /**
     * @param packUuid a specific pack id, or null for the pack nearest the source position
     */
    private static EvlaVel resolvePack(CommandSourceStack source, @Nullable UUID packUuid) throws CommandSyntaxException {
        // findAnywhere searches every level, so the returned pack may belong to another dimension
        // than the source. This is why callers look up the level through pack.getDimension.
        if (packUuid != null) {
            EvlaVel pack = PackManager.findAnywhere(packUuid);
            if (pack == null) {
                throw ERROR_NO_SUCH_PACK.create(packUuid);
            }
            return pack;
        }
        // Without a UUID, only the source's level is searched, and the search is measured from the
        // exact source position.
        EvlaVel nearest = PackManager.get(source.getLevel()).nearestPack(source.getPosition());
        if (nearest == null) {
            throw ERROR_NO_PACKS.create();
        }
        return nearest;
    }
}
