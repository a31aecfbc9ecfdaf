/*
 * Each test starts a fresh example server in its own temporary folder, runs /evlavel commands as
 * Dev through runCommand, and records every feedback line and error text in out. Results are
 * checked through command return values, the packs that PackManager holds for the overworld, and
 * the recorded lines. After each test the recorded text is scanned for raw translation keys before
 * the server is stopped. Error paths build their own command sources to vary the sender and the
 * permission level.
 */
package net.evlavel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.evlavel.entity.PackWolf;
import net.evlavel.example.ExampleServer;
import net.evlavel.pack.EvlaVel;
import net.evlavel.pack.PackManager;
import net.evlavel.pack.PackState;
import net.evlavel.util.MoonState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2-11: each /evlavel subcommand run as Dev through the example server's dispatcher, then its error paths. */
class EvlavelCommandTest {
    @TempDir
    Path dir;
    private ExampleServer ex;
    private ServerLevel level;
    /** Every line a command sent and every error text: all must read as English. */
    private final List<String> out = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        ex = ExampleServer.start(dir);
        level = ex.server().overworld();
    }

    @AfterEach
    void stop() throws Exception {
        // The key scan runs first, but stop() sits in finally, so a failing scan still shuts the
        // server down.
        try {
            for (String line : out) {
                assertFalse(line.contains("commands.evlavel."), "untranslated: " + line);
            }
        } finally {
            ex.stop();
        }
    }

    /**
     * The leading slash is allowed; each message is appended to out.
     */
    private int run(String command) throws CommandSyntaxException {
        return ex.runCommand(command, out::add);
    }

    /**
     * Runs through the dispatcher directly, so the command takes no leading slash; the error text
     * is added to out so the translation check covers it too.
     */
    private String fails(String command, CommandSourceStack source) {
        String message = assertThrows(CommandSyntaxException.class, () -> ex.dispatcher().execute(command, source)).getMessage();
        out.add(message);
        return message;
    }

    private String fails(String command) {
        ServerPlayer dev = ex.dev();
        // Mirrors the source runCommand builds: Dev, Dev's position, permission level 4.
        return fails(command, new CommandSourceStack(ex.server(), level, dev.position(), dev, 4, c -> out.add(c.getString())));
    }

    private List<EvlaVel> packs() {
        // Only the packs registered for the overworld.
        return PackManager.get(level).getPacks();
    }

    private EvlaVel onlyPack() {
        // Fails unless exactly one pack exists, which is why each new summon below is preceded by
        // a kill all.
        assertEquals(1, packs().size());
        return packs().get(0);
    }

    @Test
    void summonPlacesAPackOnARingAroundThePlayer() throws Exception {
        // With no size, the command rolls one; the result is the number of wolves summoned.
        int rolled = run("/evlavel summon");
        // First night is a full moon: the roll (3..12) gets the +2 bonus, capped at 12.
        assertTrue(rolled >= 5 && rolled <= 12, "rolled " + rolled);
        assertEquals(rolled, onlyPack().getMembers().size());
        // Cleared through a discarding consumer, so only the commands under test add lines to out.
        ex.runCommand("/evlavel kill all", line -> { });

        assertEquals(4, run("/evlavel summon 4"));
        assertEquals(ex.dev(), onlyPack().getTarget());
        // The feedback gives the count placed, the count requested, the target and the pack id.
        assertTrue(out.contains("Summoned 4 of 4 wolves hunting Dev (pack " + onlyPack().getId() + ")"), out.toString());
        ex.runCommand("/evlavel kill all", line -> { });

        assertEquals(3, run("/evlavel summon 3 Dev"));
        // Without a radius, the ring defaults to 32 blocks.
        ringOf(32);
        ex.runCommand("/evlavel kill all", line -> { });

        assertEquals(5, run("/evlavel summon 5 Dev 50"));
        ringOf(50);
    }

    private void ringOf(int radius) {
        for (PackWolf wolf : onlyPack().getMembers()) {
            // Horizontal distance from Dev's spawn at x 0.5, z 0.5. With the tolerance 6√2 + 1.5 ≈
            // 9.99, a wolf on ring 32 passes anywhere between about 22.0 and 42.0 blocks out.
            double d = Math.hypot(wolf.getX() - 0.5, wolf.getZ() - 0.5);
            // Anchor floored onto the ring, members scattered up to 6 blocks on each axis.
            assertTrue(Math.abs(d - radius) <= 6 * Math.sqrt(2) + 1.5, "wolf at " + d + " for ring " + radius);
        }
    }

    @Test
    void summonHerePlacesThePackAtTheLookedAtBlock() throws Exception {
        // Dev's eye (y 65.62) looking 10 degrees down meets the ground near z 9.7: block 0 63 9.
        assertEquals(6, run("/evlavel summon here 6"));
        // The anchor is the centre of the top face of block 0 63 9: x 0.5, y 64, z 9.5.
        assertEquals(new Vec3(0.5, 64, 9.5), onlyPack().getAnchor());
        for (PackWolf wolf : onlyPack().getMembers()) {
            // Members lie within 6 blocks of that anchor on each horizontal axis.
            assertTrue(Math.abs(wolf.getX() - 0.5) <= 6 && Math.abs(wolf.getZ() - 9.5) <= 6, wolf.position().toString());
        }
        ex.runCommand("/evlavel kill all", line -> { });
        // Without a size, summon here rolls the same way summon does and uses the same looked-at
        // block.
        int rolled = run("/evlavel summon here");
        assertTrue(rolled >= 5 && rolled <= 12, "rolled " + rolled);
        assertEquals(new Vec3(0.5, 64, 9.5), onlyPack().getAnchor());
    }

    @Test
    void fullMoonForcesAndReleasesTheMoonAndRefreshesWolves() throws Exception {
        run("/evlavel summon 3");
        List<PackWolf> wolves = onlyPack().getMembers();
        // fullmoon returns the number of wolves refreshed, here the 3 summoned.
        assertEquals(3, run("/evlavel fullmoon false"));
        assertSame(Boolean.FALSE, MoonState.getOverride());
        assertTrue(wolves.stream().noneMatch(PackWolf::isFullMoonBuffed));
        // An unbuffed wolf has the base 16 max health; the buffed value checked at the end is 32,
        // double that.
        assertEquals(16.0f, wolves.get(0).getMaxHealth());
        run("/evlavel info");
        // info reports the forced value as the override, while the phase stays the natural 0.
        assertTrue(out.contains("Moon phase: 0, full moon: false, override: false"), out.toString());

        assertEquals(3, run("/evlavel fullmoon true"));
        assertSame(Boolean.TRUE, MoonState.getOverride());
        assertTrue(wolves.stream().allMatch(PackWolf::isFullMoonBuffed));
        run("/evlavel fullmoon false");

        // Cleared, the natural full moon of the first night buffs them again.
        assertEquals(3, run("/evlavel fullmoon clear"));
        assertFalse(MoonState.isOverrideActive());
        assertTrue(wolves.stream().allMatch(PackWolf::isFullMoonBuffed));
        assertEquals(32.0f, wolves.get(0).getMaxHealth());
    }

    @Test
    void stateForcesTheNearestOrNamedPack() throws Exception {
        run("/evlavel summon 3");
        EvlaVel pack = onlyPack();
        // With no id, state acts on the nearest pack and returns 1, the number of packs changed.
        assertEquals(1, run("/evlavel state withdraw"));
        assertEquals(PackState.WITHDRAW, pack.getState());
        // Withdrawing clears every member's target.
        assertTrue(pack.getMembers().stream().allMatch(wolf -> wolf.getTarget() == null));
        assertEquals(1, run("/evlavel state wary " + pack.getId()));
        assertEquals(PackState.WARY, pack.getState());
        assertTrue(out.contains("Pack " + pack.getId() + " set to state wary"), out.toString());
    }

    @Test
    void infoDescribesThePackAndEachMember() throws Exception {
        run("/evlavel summon 4");
        EvlaVel pack = onlyPack();
        // info on the nearest pack returns its live member count.
        assertEquals(4, run("/evlavel info"));
        // Entry 0 of out holds the summon message, so the five summary lines are entries 1 to 5; a
        // fresh pack has been in form_up for 0 ticks.
        assertEquals(List.of("Pack " + pack.getId(), "State: form_up (for 0 ticks)", "Members: 4 alive of 4", "Target: Dev (last seen 0 ticks ago)",
                "Moon phase: 0, full moon: true, no override"), out.subList(1, 6));
        // One line per member follows the summary.
        assertEquals(4, out.stream().filter(line -> line.startsWith("Wolf ")).count());
        PackWolf first = pack.getMembers().get(0);
        // 100 damage exceeds even the buffed 32 health, and the tick lets the death register
        // before info counts again.
        first.hurt(first.damageSources().generic(), 100);
        ex.tick();
        out.clear();
        assertEquals(3, run("/evlavel info " + pack.getId()));
        // The starting size stays 4 while the alive count drops to 3.
        assertTrue(out.contains("Members: 3 alive of 4"), out.toString());
    }

    @Test
    void listShowsEveryPackInTheLevel() throws Exception {
        run("/evlavel summon 3");
        run("/evlavel summon here 4");
        out.clear();
        // list returns the number of packs.
        assertEquals(2, run("/evlavel list"));
        assertEquals("2 packs in this level:", out.get(0));
        for (EvlaVel pack : packs()) {
            assertTrue(out.contains(pack.getId() + ": form_up, " + pack.getAliveCount() + "/" + pack.getStartingSize() + " wolves, target Dev"), out.toString());
        }
    }

    @Test
    void killRemovesNamedNearestOrAllPacks() throws Exception {
        // Builds three packs: two on a 60-block ring and one about 9.5 blocks away at the
        // looked-at block, so that one is the nearest.
        run("/evlavel summon 5 Dev 60");
        EvlaVel far = onlyPack();
        run("/evlavel summon here 3");
        EvlaVel near = packs().stream().filter(p -> p != far).findFirst().orElseThrow();
        run("/evlavel summon 4 Dev 60");
        EvlaVel named = packs().stream().filter(p -> p != far && p != near).findFirst().orElseThrow();
        List<PackWolf> nearWolves = List.copyOf(near.getMembers());
        List<PackWolf> namedWolves = List.copyOf(named.getMembers());

        // Killing by id returns that pack's wolf count and removes its wolves from the level.
        assertEquals(4, run("/evlavel kill " + named.getId()));
        assertTrue(namedWolves.stream().allMatch(wolf -> level.getEntity(wolf.getUUID()) == null));
        assertFalse(packs().contains(named));

        // With no id, kill takes the nearest pack, the summon here one with 3 wolves.
        assertEquals(3, run("/evlavel kill"));
        assertTrue(nearWolves.stream().allMatch(wolf -> level.getEntity(wolf.getUUID()) == null));
        assertEquals(List.of(far), packs());

        // Named from another dimension, the pack still leaves its own level's manager at once.
        ServerLevel nether = new ServerLevel(ex.server(), ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether")));
        run("/evlavel summon 4");
        // The test takes index 1 as the pack just summoned, after far.
        EvlaVel other = packs().get(1);
        ex.dispatcher().execute("evlavel kill " + other.getId(), new CommandSourceStack(ex.server(), nether, Vec3.ZERO, ex.dev(), 4, c -> out.add(c.getString())));
        assertEquals(List.of(far), packs());

        run("/evlavel summon 4");
        // kill all counts far's 5 wolves plus the new 4: 9 wolves in 2 packs, as the message
        // confirms.
        assertEquals(9, run("/evlavel kill all"));
        assertTrue(packs().isEmpty());
        level.getAllEntities().forEach(entity -> assertFalse(entity instanceof PackWolf));
        assertTrue(out.contains("Removed 2 packs (9 wolves)"), out.toString());
    }

    @Test
    void reloadRereadsTheConfigFile() throws Exception {
        // The config file that start() loaded from the world folder.
        Path file = dir.resolve("world/serverconfig/evlavel-server.toml");
        // biome returns the multiplier times 100, so 1.6 gives 160.
        assertEquals(160, run("/evlavel biome"));
        // The forest tag rule at 1.6 is replaced with a plain biome rule at 0.5.
        Files.writeString(file, Files.readString(file).replace("\"#minecraft:is_forest=1.6\"", "\"minecraft:forest=0.5\""));
        assertEquals(160, run("/evlavel biome"), "the file is only read on reload");
        assertEquals(1, run("/evlavel reload"));
        out.clear();
        // After reload the new rule applies: 0.5 gives 50, and the matched rule is now the biome
        // id.
        assertEquals(50, run("/evlavel biome"));
        assertEquals(List.of("Biome minecraft:forest: spawn multiplier 0.50 (rule: minecraft:forest)"), out);
    }

    @Test
    void wardSumsWhatMakesASettlementAroundThePlayer() throws Exception {
        // With nothing placed, Dev's spawn scores 0.
        assertEquals(0, run("/evlavel ward"));
        level.setBlock(new BlockPos(2, 64, 0), Blocks.TORCH.defaultBlockState(), 3);
        // Block light 14 - 2 = 12 at Dev: (12 - 7) * 2.
        assertEquals(10, run("/evlavel ward"));
        // One home POI and one villager add 7: the breakdown shows POIs 3 and villagers 4 beside
        // light 10, for a total of 17, still under the threshold of 20.
        level.getPoiManager().add(new BlockPos(5, 64, 5), Holder.direct(new PoiType("home")));
        var villager = EntityType.VILLAGER.create(level);
        villager.moveTo(3, 64, 3, 0, 0);
        level.addFreshEntity(villager);
        out.clear();
        assertEquals(17, run("/evlavel ward"));
        assertEquals(List.of("Ward score at 0 64 0", "Total 17 (threshold 20), warded: false",
                "POIs 3, villagers 4, golems 0, structure 0, light 10"), out);
    }

    @Test
    void biomeReportsTheMultiplierAndMatchedRule() throws Exception {
        // Dev stands in a forest, where the tag rule gives 1.60, returned as 160.
        assertEquals(160, run("/evlavel biome"));
        assertEquals(List.of("Biome minecraft:forest: spawn multiplier 1.60 (rule: #minecraft:is_forest)"), out);
    }

    @Test
    void commandsRefuseBadArgumentsAndMissingPacks() throws Exception {
        // Brigadier's range errors show the bounds: a summon size from 2 to 12 and a radius of at
        // least 16.
        assertTrue(fails("evlavel summon 1").contains("Integer must not be less than 2"), out.toString());
        assertTrue(fails("evlavel summon 13").contains("Integer must not be more than 12"), out.toString());
        assertTrue(fails("evlavel summon 5 Dev 10").contains("Integer must not be less than 16"), out.toString());
        // An unknown player name fails while the arguments are resolved.
        assertTrue(fails("evlavel summon 5 Nobody").contains("No player was found"), out.toString());
        // Each of these commands needs an existing pack and refuses an empty level with the same
        // message.
        for (String command : List.of("evlavel list", "evlavel kill", "evlavel kill all", "evlavel info", "evlavel state engage")) {
            assertEquals("There are no packs in this level", fails(command), command);
        }
        UUID unknown = UUID.randomUUID();
        run("/evlavel summon 3");
        // A random UUID matches no pack; the failed kill leaves the one summoned pack in place.
        assertEquals("No pack with id " + unknown, fails("evlavel info " + unknown));
        assertEquals("No pack with id " + unknown, fails("evlavel kill " + unknown));
        assertEquals(1, packs().size());
    }

    @Test
    void commandsRefuseWrongSourcesAndTargets() throws Exception {
        // A source with no entity, as from the console, is refused by both summon forms.
        CommandSourceStack console = new CommandSourceStack(ex.server(), level, Vec3.ZERO, null, 4, c -> out.add(c.getString()));
        assertEquals("This command must be run by a player", fails("evlavel summon", console));
        assertEquals("This command must be run by a player", fails("evlavel summon here 3", console));

        // Dev at permission level 0.
        CommandSourceStack player = new CommandSourceStack(ex.server(), level, ex.dev().position(), ex.dev(), 0, c -> out.add(c.getString()));
        // At level 0 the command cannot be reached, so the dispatcher reports an unknown command.
        assertTrue(fails("evlavel biome", player).startsWith("Unknown command"), out.toString());

        // A 1x1 stone pillar 16 high where Dev looks: the anchor above the hit face has no standable spot within 8.
        for (int y = 64; y < 80; y++) {
            level.setBlock(new BlockPos(0, y, 9), Blocks.STONE.defaultBlockState(), 3);
        }
        assertEquals("Could not find room to place the pack", fails("evlavel summon here 3"));

        ServerPlayer dev = ex.dev();
        // Pitch -60 looks 60 degrees up, so the ray of up to 96 blocks hits no block.
        dev.moveTo(0.5, 64, 0.5, 0, -60);
        assertEquals("You are not looking at a block within 96 blocks", fails("evlavel summon here 3"));
        // Neither failed summon created a pack.
        assertTrue(packs().isEmpty());
    }
}
