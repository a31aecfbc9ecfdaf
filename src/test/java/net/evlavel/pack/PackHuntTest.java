/*
 * Runs packs through the example server's real ticking to check their state machine and the pack
 * wolf's own rules. Each test writes evlavel-server.toml under the world's serverconfig folder,
 * with automatic spawning off plus test-specific keys, then starts the server. It summons a pack
 * with an /evlavel command and takes the newest pack from the level's PackManager. It then drives
 * ticks, damage, blocks, time of day or the moon override and watches PackState moves between
 * FORM_UP, SURROUND, ENGAGE, HARASS, WARY and WITHDRAW. The server is stopped after each test.
 */
package net.evlavel.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.evlavel.entity.PackWolf;
import net.evlavel.example.ExampleServer;
import net.evlavel.registry.EvlavelItems;
import net.evlavel.util.MoonState;
import net.evlavel.util.PackNav;
import net.evlavel.world.WardSense;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13 (a pack hunts) and job 14 (a lone pack wolf; what pack wolves refuse), through the server's own ticking. */
class PackHuntTest {
    /**
     * The server's world lives under this folder, so each test gets a fresh world and config.
     */
    @TempDir
    Path dir;
    ExampleServer ex;
    ServerLevel level;

    /** Writes the config (automatic spawning off, plus {@code toml}) and starts the server. */
    private void start(String toml) throws Exception {
        // The file must exist before start so the server reads it at start; with spawning
        // disabled, the only packs are the ones the tests summon.
        Path file = dir.resolve("world/serverconfig/evlavel-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[spawning]\nenabled = false\n" + toml);
        ex = ExampleServer.start(dir);
        level = ex.server().overworld();
    }

    @AfterEach
    void stop() throws Exception {
        // ex stays null when start was never reached or threw before assigning it, and then there
        // is nothing to stop.
        if (ex != null) {
            ex.stop();
        }
    }

    private EvlaVel summon(String command) throws Exception {
        // The command's output is discarded by an empty callback.
        ex.runCommand(command, message -> { });
        List<EvlaVel> packs = PackManager.get(level).getPacks();
        // The last pack in getPacks is taken; tests that summon a second pack rely on it being the
        // one just added.
        return packs.get(packs.size() - 1);
    }

    /** Ticks until the pack is in {@code state}, failing after {@code budget} ticks. */
    private int tickUntil(EvlaVel pack, PackState state, int budget) {
        // Counts from 1, so the returned value is the number of ticks taken; the state is checked
        // only after each tick, so a state entered and left within one tick is missed.
        for (int t = 1; t <= budget; t++) {
            ex.tick();
            if (pack.getState() == state) {
                return t;
            }
        }
        throw new AssertionError("no " + state + " within " + budget + " ticks; still " + pack.getState());
    }

    private void killMembers(EvlaVel pack, int count) {
        ServerPlayer dev = ex.dev();
        // The list is copied first because wolves that die leave the pack's member list, as the
        // size checks elsewhere show; the first count wolves in that order are killed.
        for (PackWolf wolf : new ArrayList<>(pack.getMembers()).subList(0, count)) {
            // 1000 damage exceeds any wolf's health here (at most 32 when buffed); hurt returns
            // true when the damage landed.
            assertTrue(wolf.hurt(dev.damageSources().playerAttack(dev), 1000));
        }
    }

    @Test
    void packFormsUpSurroundsEngagesAndBites() throws Exception {
        // The short surround timeout keeps SURROUND brief, so the hunt can reach ENGAGE within the
        // 600-tick budget below.
        start("[tactics]\nsurroundTimeoutTicks = 60\n");
        // Unbuffed bites (5) so two bites in one tick cannot kill Dev (20) and end the hunt unseen.
        ex.runCommand("/evlavel fullmoon false", message -> { });
        EvlaVel pack = summon("/evlavel summon 4 Dev 40");
        assertEquals(PackState.FORM_UP, pack.getState());
        assertEquals(4, pack.getMembers().size());
        assertEquals(ex.dev(), pack.getTarget());

        List<PackState> seen = new ArrayList<>(List.of(pack.getState()));
        int t = 0;
        // Stops at the first bite, when health drops below 20, or after 600 ticks.
        while (ex.dev().getHealth() >= 20 && t++ < 600) {
            ex.tick();
            // Only changes are recorded, so the list ends up as the sequence of distinct states in
            // order.
            if (seen.get(seen.size() - 1) != pack.getState()) {
                seen.add(pack.getState());
            }
        }
        assertEquals(List.of(PackState.FORM_UP, PackState.SURROUND, PackState.ENGAGE), seen);
        assertTrue(ex.dev().getHealth() < 20, "no bite in 600 ticks");
    }

    @Test
    void lossesTurnThePackToHarassThenWithdrawAndWithdrawingWolvesLeave() throws Exception {
        // withdrawDistance 24 is the range the later distance checks use.
        start("[misc]\nwithdrawDistance = 24.0\nwithdrawTimeoutTicks = 12000\n");
        ex.runCommand("/evlavel fullmoon false", message -> { });
        EvlaVel pack = summon("/evlavel summon 6 Dev 16");
        // With 6 wolves the thresholds are 4 and 2 remaining members: the kills below show 4 left
        // turning the pack to HARASS and 2 left making it withdraw.
        assertEquals(4, pack.harassThreshold());
        assertEquals(2, pack.routThreshold());
        // One tick first, so the pack is running before it takes losses.
        ex.tick();

        killMembers(pack, 1);
        ex.tick();
        // 5 of 6 left is above the harass threshold of 4, so the state stays FORM_UP.
        assertEquals(PackState.FORM_UP, pack.getState());
        killMembers(pack, 1);
        ex.tick();
        assertEquals(PackState.HARASS, pack.getState());
        killMembers(pack, 1);
        ex.tick();
        assertEquals(PackState.HARASS, pack.getState());
        killMembers(pack, 1);
        ex.tick();
        // With 2 left the rout threshold is reached.
        assertEquals(PackState.WITHDRAW, pack.getState());

        // Seen and near: the two survivors walk off and each leaves once farther than withdrawDistance.
        List<PackWolf> survivors = new ArrayList<>(pack.getMembers());
        assertEquals(2, survivors.size());
        ex.tick();
        // The tick after the switch removes no wolf yet, because the player is near and can see
        // them.
        assertTrue(survivors.stream().noneMatch(PackWolf::isRemoved));
        assertTrue(survivors.stream().allMatch(wolf -> wolf.getTarget() == null), "the pack gave its target back");
        for (int t = 0; t < 400 && !pack.isRemoved(); t++) {
            ex.tick();
        }
        assertTrue(pack.isRemoved());
        for (PackWolf wolf : survivors) {
            assertTrue(wolf.isRemoved());
            double distance = wolf.position().distanceTo(ex.dev().position());
            // Each wolf is removed soon after passing 24 blocks, so it is found between 24 and 26
            // blocks away.
            assertTrue(distance > 24.0 && distance < 26.0, "left at " + distance);
        }

        // A rout at once (4 of 6 lost skips HARASS); unseen by Dev, walled in, the wolves are discarded close by.
        EvlaVel second = summon("/evlavel summon 6 Dev 16");
        ex.tick();
        // Builds a stone cage around the two open blocks at x 0, z 0, y 64 and 65, where the
        // player stands, so the player cannot see the wolves.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 64; y <= 66; y++) {
                    // Every cell except the centre is filled at y 64 and 65, and the centre is
                    // filled at y 66 as a roof.
                    if (x != 0 || z != 0 || y == 66) {
                        level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                    }
                }
            }
        }
        // Four losses drop 6 to 2 in one go, which the next tick turns straight to WITHDRAW.
        killMembers(second, 4);
        ex.tick();
        assertEquals(PackState.WITHDRAW, second.getState());
        List<PackWolf> hidden = new ArrayList<>(second.getMembers());
        // Unseen wolves are removed on the very next tick, still within 24 blocks.
        ex.tick();
        assertTrue(second.isRemoved());
        for (PackWolf wolf : hidden) {
            assertTrue(wolf.isRemoved());
            assertTrue(wolf.position().distanceTo(ex.dev().position()) < 24.0);
        }
    }

    @Test
    void settledTargetMakesThePackWaryOutsideTheWardThenItWithdraws() throws Exception {
        // A ward radius of 8 covers the villagers and golem placed near the origin; 40 disengage
        // ticks is the least time the test expects WARY to hold.
        start("[settlements]\nwardRadius = 8\nwardDisengageTicks = 40\n");
        for (int i = 0; i < 4; i++) {
            var villager = EntityType.VILLAGER.create(level);
            // Four villagers stand in a row at z 2.5, from x -1.5 to 1.5; the golem stands
            // opposite at z -2.5.
            villager.moveTo(i - 1.5, 64, 2.5, 0, 0);
            level.addFreshEntity(villager);
        }
        var golem = EntityType.IRON_GOLEM.create(level);
        golem.moveTo(0.5, 64, -2.5, 0, 0);
        level.addFreshEntity(golem);
        // The setup must give a ward score of at least 20 at the player's block before the pack is
        // summoned.
        assertTrue(WardSense.wardScore(level, ex.dev().blockPosition()) >= 20);

        EvlaVel pack = summon("/evlavel summon 4 Dev 20");
        int wary = tickUntil(pack, PackState.WARY, 5);
        Vec3 centre = pack.getWardStandoffCenter();
        assertNotNull(centre);
        // The standoff point lies outside the warded area.
        assertFalse(WardSense.isWarded(level, BlockPos.containing(centre)));
        // On the pack's side of the target.
        assertTrue(centre.subtract(ex.dev().position()).dot(pack.packCenter().subtract(ex.dev().position())) > 0);

        int held = tickUntil(pack, PackState.WITHDRAW, 100);
        // held counts from the tick WARY was reached, so it must be at least the 40 disengage
        // ticks.
        assertTrue(held >= 40, "withdrew after " + held + " ticks of WARY (entered at tick " + wary + ")");
    }

    @Test
    void targetOnAPillarIsBesiegedUntilThePackLosesPatience() throws Exception {
        start("[tactics]\ntrappedDetectTicks = 20\ntrappedPatienceTicks = 100\n");
        // Stone at y 64 to 68 makes a five-block pillar; the player is then put on top at y 69.
        for (int y = 64; y < 69; y++) {
            level.setBlock(new BlockPos(0, y, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        ex.dev().teleportTo(0.5, 69, 0.5);
        EvlaVel pack = summon("/evlavel summon 4 Dev 16");

        int detect = tickUntil(pack, PackState.HARASS, 60);
        // Detection must take more than the 20 trappedDetectTicks, counted from the summon.
        assertTrue(detect > 20, "siege after " + detect + " ticks");
        assertTrue(pack.isSiege());
        assertTrue(pack.isTrapped());
        // A bite that lands after all lifts the siege and the pack engages.
        assertTrue(pack.getMembers().get(0).doHurtTarget(ex.dev()));
        assertFalse(pack.isSiege());
        assertEquals(PackState.ENGAGE, pack.getState());
        // Health is reset after the bite so the final check shows no bite landed during the
        // renewed siege.
        ex.dev().setHealth(20);
        int patience = tickUntil(pack, PackState.WITHDRAW, 200);
        // At least the 100 trappedPatienceTicks pass between the bite and the withdraw.
        assertTrue(patience >= 100, "withdrew after " + patience + " ticks of siege");
        assertFalse(pack.isSiege());
        assertEquals(20, ex.dev().getHealth());
    }

    @Test
    void swimmingTargetPutsThePackOnTheShoreWithAPredictedLandfall() throws Exception {
        start("");
        // Two layers of water, y 62 and 63, fill a 21 by 21 square centred on the origin, with
        // edges at 10 in each direction.
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
                level.setBlock(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        ex.dev().teleportTo(0.5, 63, 0.5);
        EvlaVel pack = summon("/evlavel summon 4 Dev 24");
        ex.tick();
        assertTrue(ex.dev().isInWater());
        assertTrue(pack.isShorelineMode());
        Vec3 landfall = pack.getPredictedLandfall();
        assertNotNull(landfall);
        // Dev faces +Z and stands still: the first dry ground along that heading, just past the pool's edge.
        assertFalse(PackNav.isWaterColumn(level, (int) Math.floor(landfall.x), (int) Math.floor(landfall.z)));
        // Landfall stays within a block of x 0.5 and lies just past z 10, the pool's edge, by less
        // than 4 blocks.
        assertEquals(0.5, landfall.x, 1.0);
        assertTrue(landfall.z > 10 && landfall.z < 14, "landfall " + landfall);
        // While it forms up the pack keeps to the bank: no wolf swims farther than maxWaterCrossing (3) into the pool.
        for (int t = 0; t < 60; t++) {
            ex.tick();
            for (PackWolf wolf : pack.getMembers()) {
                // The pool reaches 10 in each direction, and up to 3 blocks of water may be
                // crossed, so the larger of |x| and |z| must stay above 7.
                assertTrue(Math.max(Math.abs(wolf.getX()), Math.abs(wolf.getZ())) > 7, "wolf swam in at " + wolf.position());
            }
        }
    }

    @Test
    void dawnSendsAPackAwayAndAStrikeTurnsItBackOnlyOnce() throws Exception {
        // The long withdraw timeout keeps the withdrawing pack alive through the whole test.
        start("[misc]\nwithdrawTimeoutTicks = 12000\n");
        ex.runCommand("/evlavel fullmoon false", message -> { });
        EvlaVel pack = summon("/evlavel summon 4 Dev 16");
        ex.tick();
        assertEquals(PackState.FORM_UP, pack.getState());
        // Day time 23000 sends the pack from FORM_UP to WITHDRAW on the next tick.
        level.setDayTime(23000);
        ex.tick();
        assertEquals(PackState.WITHDRAW, pack.getState());

        ServerPlayer dev = ex.dev();
        // A hit from the player, even for 1 damage, turns the withdrawing pack back to ENGAGE.
        assertTrue(pack.getMembers().get(0).hurt(dev.damageSources().playerAttack(dev), 1));
        ex.tick();
        assertEquals(PackState.ENGAGE, pack.getState());
        // Daylight does not interrupt an engaging pack...
        for (int t = 0; t < 20; t++) {
            ex.tick();
            assertEquals(PackState.ENGAGE, pack.getState());
        }
        // ...but once Dev runs off, it resumes the chase (SURROUND), and that is not engaging.
        List<PackState> seen = new ArrayList<>();
        Vec3 away = dev.position().subtract(pack.packCenter());
        // This is the horizontal unit direction from the pack centre to the player; each tick
        // below moves the player one block farther along it.
        away = new Vec3(away.x, 0, away.z).normalize();
        for (int t = 0; t < 100 && pack.getState() != PackState.WITHDRAW; t++) {
            dev.teleportTo(dev.getX() + away.x, dev.getY(), dev.getZ() + away.z);
            ex.tick();
            seen.add(pack.getState());
        }
        // distinct keeps first appearances in order, so the pack went ENGAGE, then SURROUND, then
        // WITHDRAW, with no other state in between.
        assertEquals(List.of(PackState.ENGAGE, PackState.SURROUND, PackState.WITHDRAW), seen.stream().distinct().toList());

        // A second strike no longer turns the pack back: it stays in WITHDRAW.
        assertTrue(pack.getMembers().get(0).hurt(dev.damageSources().playerAttack(dev), 1));
        ex.tick();
        assertEquals(PackState.WITHDRAW, pack.getState());
    }

    @Test
    void fullMoonBuffScalesHealthAndDamageKeepingTheRatio() throws Exception {
        // With no moon override set, the summoned wolves start buffed.
        start("");
        EvlaVel pack = summon("/evlavel summon 3 Dev 16");
        PackWolf wolf = pack.getMembers().get(0);
        assertTrue(wolf.isFullMoonBuffed());
        // Buffed values are double the plain ones checked below: 32 against 16 health and 10
        // against 5 damage.
        assertEquals(32, wolf.getMaxHealth());
        assertEquals(10, wolf.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // 8 damage leaves 24 of 32, a ratio of 0.75.
        wolf.hurt(wolf.damageSources().generic(), 8);

        MoonState.setOverride(false);
        wolf.updateFullMoonModifiers();
        assertFalse(wolf.isFullMoonBuffed());
        assertEquals(16, wolf.getMaxHealth());
        // Dropping the buff keeps the ratio: 0.75 of 16 is 12.
        assertEquals(12, wolf.getHealth());
        assertEquals(5, wolf.getAttributeValue(Attributes.ATTACK_DAMAGE));

        MoonState.setOverride(true);
        wolf.updateFullMoonModifiers();
        assertEquals(32, wolf.getMaxHealth());
        // Restoring the buff scales back up: 12 of 16 becomes 24 of 32.
        assertEquals(24, wolf.getHealth());
        assertEquals(10, wolf.getAttributeValue(Attributes.ATTACK_DAMAGE));

        // The wolves' own periodic recheck drops the buff once the moon is off.
        MoonState.setOverride(false);
        // 100 ticks give the wolves' periodic recheck time to notice the moon change.
        for (int t = 0; t < 100; t++) {
            ex.tick();
        }
        for (PackWolf member : pack.getMembers()) {
            assertFalse(member.isFullMoonBuffed());
            assertEquals(16, member.getMaxHealth());
        }
    }

    @Test
    void loneWolfHuntsSurvivalPlayersAndPackWolvesRefuseWhatWolvesAllow() throws Exception {
        start("");
        ServerPlayer dev = ex.dev();
        // While the player is in creative, the lone wolf picks no target and deals no damage over
        // 60 ticks.
        dev.setGameMode(GameType.CREATIVE);
        SpawnEggItem egg = (SpawnEggItem) EvlavelItems.PACK_WOLF_SPAWN_EGG.get();
        // A wolf spawned from its egg belongs to no pack.
        PackWolf lone = (PackWolf) egg.getType(new ItemStack(egg)).spawn(level, new BlockPos(4, 64, 0), MobSpawnType.SPAWN_EGG);
        assertNull(lone.getPack());
        for (int t = 0; t < 60; t++) {
            ex.tick();
        }
        assertNull(lone.getTarget());
        assertEquals(20, dev.getHealth());

        dev.setGameMode(GameType.SURVIVAL);
        // Back in survival, the wolf gets up to 100 ticks to land a bite.
        for (int t = 0; t < 100 && dev.getHealth() >= 20; t++) {
            ex.tick();
        }
        assertEquals(dev, lone.getTarget());
        assertTrue(dev.getHealth() < 20, "the lone wolf never bit");

        EvlaVel pack = summon("/evlavel summon 2 Dev 16");
        PackWolf wolf = pack.getMembers().get(0);
        PackWolf mate = pack.getMembers().get(1);
        // Pack wolves take no food, cannot mate or be leashed, and pass on interaction.
        assertFalse(wolf.isFood(new ItemStack(new Item(new Item.Properties()))));
        assertFalse(wolf.canMate(mate));
        assertFalse(wolf.canBeLeashed());
        assertEquals(InteractionResult.PASS, wolf.mobInteract(dev, InteractionHand.MAIN_HAND));
        float health = wolf.getHealth();
        // Damage from a pack mate is refused and health is unchanged, while the lone wolf, in no
        // pack, deals its full 5.
        assertFalse(wolf.hurt(mate.damageSources().mobAttack(mate), 5));
        assertEquals(health, wolf.getHealth());
        assertTrue(wolf.hurt(lone.damageSources().mobAttack(lone), 5));
        assertEquals(health - 5, wolf.getHealth());
    }
}
