// The start: does, for this one mod, what NeoForge and a dedicated server do, on the stand-in host in stubs/.
package net.evlavel.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.evlavel.Evlavel;
import net.evlavel.event.GameBusEvents;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

public final class ExampleServer {
    static {
        // The event bus logs through Log4j's API; its plain logger stands in for a Log4j setup.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Run inside Maven's JVM, whose -q would hold the log to errors.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        // Log lines leave out the thread name and use the logger's short name.
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
    }

    /**
     * Static initializers run in textual order, so the static block above has already set the
     * logging properties when this first logger is created.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A fixed id, so every Dev this class creates, including each respawn, has the same profile
     * id.
     */
    public static final UUID DEV_UUID = UUID.fromString("6d1c2f3a-7b5e-4c8d-9a0f-1e2d3c4b5a69");
    /**
     * Ticks between Dev being seen dead and the respawn; see tick().
     */
    private static final int RESPAWN_DELAY = 20;
    /**
     * Built with new String so it is a distinct object. main compares it with ==, so a typed line
     * reading the same words is still run as a command instead of stopping the server.
     */
    private static final String END_OF_INPUT = new String("end of input");

    /**
     * The mod bus shared by the whole process: null until the first loadMod, then returned by
     * every later call.
     */
    private static IEventBus modBus;

    private final MinecraftServer server = new MinecraftServer();
    private final Path worldDir;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Ticks left until Dev respawns; -1 while no respawn is pending.
     */
    private int respawnIn = -1;

    private ExampleServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Loads the mod once per process, as NeoForge does at game start. */
    static synchronized IEventBus loadMod() {
        // Later calls, such as each test's start(), reuse the first bus, so the registration and
        // setup events below are posted once per JVM.
        if (modBus != null) {
            return modBus;
        }
        // The id in the packaged mods.toml must equal the @Mod value on Evlavel, or loading fails
        // here with IllegalStateException.
        String modId = readModId();
        if (!Evlavel.class.getAnnotation(Mod.class).value().equals(modId)) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        Language.loadMod(modId);
        modBus = BusBuilder.builder().build();
        new Evlavel(modBus, new ModContainer(modId));
        // Posted in a fixed order: registration first, then attributes, spawn placements and the
        // spawn-egg tab, with common setup last.
        modBus.post(new RegisterEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.SPAWN_EGGS));
        modBus.post(new FMLCommonSetupEvent());
        // Renderers are built only on a client dist, and the returned map is not kept.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            buildRenderers(modBus);
        }
        // Game-bus listeners go on the global NeoForge bus, which start() and stop() post server,
        // command and level events to.
        NeoForge.EVENT_BUS.register(GameBusEvents.class);
        return modBus;
    }

    /** A client's part: collects the renderer providers registered on the mod bus and builds each renderer. */
    public static Map<EntityType<?>, EntityRenderer<?>> buildRenderers(IEventBus modBus) {
        // A LinkedHashMap keeps the renderers in the order the event reports them; one Context is
        // shared by every provider.
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        // post returns the event it was given, so the providers that the mod's listeners
        // registered are read back from it.
        modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers()
                .forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }

    private static String readModId() {
        // Read from the classpath. A missing resource fails with IllegalStateException, and an I/O
        // error is rethrown unchecked, so loadMod needs no throws clause.
        try (InputStream in = ExampleServer.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml is missing");
            }
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Only the first [[mods]] entry is used; an empty list would throw
            // IndexOutOfBoundsException.
            List<Config> mods = toml.get("mods");
            return mods.get(0).get("modId");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts a server whose world lives in {@code folder/world}: loads the config and the saved entities, registers the commands. */
    public static ExampleServer start(Path folder) throws IOException {
        // Loads the mod first, which constructs Evlavel and registers its game-bus listeners, so
        // the config and command steps below have something to load and to post to.
        loadMod();
        ExampleServer example = new ExampleServer(folder.resolve("world"));
        ServerLevel level = example.server.overworld();
        level.setDayTime(13000L);
        example.spawnDev();
        // Server configs are read from world/serverconfig under the given folder;
        // EvlavelCommandTest edits the evlavel-server.toml found there and runs /evlavel reload to
        // reread it.
        ConfigTracker.loadConfigs(ModConfig.Type.SERVER, example.worldDir.resolve("serverconfig"));
        level.loadEntities(example.worldDir.resolve("entities.dat"));
        // Each server gets its own dispatcher, and posting RegisterCommandsEvent fills it, so the
        // commands registered for one start stay with that server.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(example.dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(example.server));
        return example;
    }

    private void spawnDev() {
        // Always named Dev with DEV_UUID; dev() finds this player by that name.
        ServerPlayer dev = new ServerPlayer(server, server.overworld(), new GameProfile(DEV_UUID, "Dev"));
        // Dev stands at the block centre 0.5, 64, 0.5, facing yaw 0 and looking 10 degrees down.
        // The summon ring and summon here checks in EvlavelCommandTest are computed from this spot
        // and pitch.
        dev.moveTo(0.5, 64.0, 0.5, 0.0F, 10.0F);
        server.getPlayerList().placeNewPlayer(dev);
    }

    public MinecraftServer server() {
        return server;
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    public ServerPlayer dev() {
        // Looked up by name on each call, so after a respawn it returns the new player rather than
        // the removed one.
        return server.getPlayerList().getPlayerByName("Dev");
    }

    /** One tick; a dead Dev respawns at the spawn point 20 ticks after dying. */
    public void tick() {
        // The server ticks before the death check, so a death caused by this tick is seen in the
        // same call.
        server.tickServer();
        ServerPlayer dev = dev();
        // Starts the countdown only when none is pending: Dev stays dead during the countdown, and
        // without this test the check would restart it every tick.
        if (dev.isDeadOrDying() && respawnIn < 0) {
            respawnIn = RESPAWN_DELAY;
        }
        // Decrements first. With RESPAWN_DELAY 20, the value goes from 20 to 19 on the death tick
        // and reaches -1 twenty ticks later; then the dead player is removed and a fresh Dev is
        // placed, and -1 again means no respawn is pending.
        if (respawnIn >= 0 && --respawnIn < 0) {
            server.getPlayerList().remove(dev);
            spawnDev();
        }
    }

    /** Runs a command typed by Dev (the leading '/' optional); each message goes to {@code output}. */
    public int runCommand(String line, Consumer<String> output) throws CommandSyntaxException {
        // The source is Dev at permission level 4, in Dev's level and at Dev's position, and each
        // feedback component is flattened with getString before going to output.
        ServerPlayer dev = dev();
        CommandSourceStack source = new CommandSourceStack(server, dev.serverLevel(), dev.position(), dev, 4,
                message -> output.accept(message.getString()));
        // The dispatcher's literals start at the command name, so one leading '/' is dropped
        // before parsing.
        return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
    }

    /** Saves the entities, unloads the level and posts the stop events. */
    public void stop() throws IOException {
        ServerLevel level = server.overworld();
        // Saved to the same entities.dat that start() loads, while the entities are still in the
        // level.
        level.saveEntities(worldDir.resolve("entities.dat"));
        // UNLOADED_TO_CHUNK marks an unload, not a kill or a discard.
        level.getAllEntities().forEach(entity -> entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK));
        // The unload and stopped events reach the game-bus listeners; ModLoadTest checks that pack
        // managers and the moon override are cleared once stop() returns.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // Pairs with the loadConfigs call in start().
        ConfigTracker.unloadConfigs(ModConfig.Type.SERVER);
    }

    public static void main(String[] args) throws Exception {
        ExampleServer example = start(Path.of(args.length > 0 ? args[0] : "run"));
        // Console lines reach the tick loop through this queue, so reading stdin never blocks a
        // tick.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Reading the console failed", e);
            }
            // The sentinel is queued both after the end of input and after a read error, so in
            // either case the loop stops.
            lines.add(END_OF_INPUT);
        });
        // A daemon thread, so a reader still blocked on stdin does not keep the JVM alive after
        // main returns.
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server ready: type commands as Dev (e.g. /evlavel summon 6); end the input to stop.");
        // Ticks are scheduled on a fixed 50 ms grid, 20 per second, measured from this start time.
        long nextTick = System.nanoTime();
        boolean stopping = false;
        while (!stopping) {
            // Drains every queued line before the tick; once the sentinel is taken, the !stopping
            // test ends the drain.
            for (String line = lines.poll(); line != null && !stopping; line = lines.poll()) {
                stopping = line == END_OF_INPUT;
                // Blank lines are skipped. Other lines are trimmed and run as Dev, and a syntax
                // error is printed without stopping the loop.
                if (!stopping && !line.isBlank()) {
                    try {
                        example.runCommand(line.trim(), System.out::println);
                    } catch (CommandSyntaxException e) {
                        System.out.println("Error: " + e.getMessage());
                    }
                }
            }
            // Like a dedicated server, the tick in which the input ended still runs before the stop.
            example.tick();
            // nextTick advances by a fixed 50 ms rather than from the current time, so a slow tick
            // is made up by skipping the sleep and drift does not build up.
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                // The wait in nanoseconds is split into whole milliseconds and the remaining
                // nanoseconds; for example, 12,345,678 ns sleeps 12 ms plus 345,678 ns.
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        example.stop();
        System.out.println("Server stopped.");
    }
}
