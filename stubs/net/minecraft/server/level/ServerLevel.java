// Plain stand-in for Minecraft's ServerLevel: the stand-in world's entities, players, points of interest, villages and rules, ticked by the server.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager();
    private final GameRules gameRules = new GameRules();
    private final Holder<Biome> biome = BuiltInRegistries.get(Registries.BIOME)
            .getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("forest"))).orElseThrow();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /**
     * Ignores pos and always gives the forest biome, unlike Minecraft, which looks up the biome at
     * that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    /** Time goes on, every entity ticks, and the dead (players aside, who wait to respawn) and removed leave the level. */
    public void tick() {
        advanceTime();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                continue;
            }
            if (entity instanceof Mob mob) {
                mob.checkDespawn();
            }
            if (!entity.isRemoved()) {
                entity.tick();
            }
            // Dead non-players are removed on the same tick they die, while Minecraft keeps a
            // dying mob in the level for twenty ticks of death animation before removing it.
            if (!entity.isRemoved() && !entity.isAlive() && !(entity instanceof Player)) {
                entity.remove(Entity.RemovalReason.KILLED);
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Adds an entity; a listener cancelling {@link EntityJoinLevelEvent} keeps it out. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        // Unlike Minecraft, which refuses to add an entity whose UUID is already in the level,
        // this stub adds duplicates.
        entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.stream().filter(entity -> !entity.isRemoved()).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<ServerPlayer> players() {
        // Finds only players whose boxes meet this fixed box, where Minecraft returns every player
        // in the level.
        return getEntitiesOfClass(ServerPlayer.class, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7));
    }

    /** The nearest living player within {@code maxDistance} (any distance when negative), or null. */
    @Nullable
    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player best = null;
        double bestDistance = maxDistance < 0.0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (ServerPlayer player : players()) {
            double distance = player.distanceToSqr(from);
            if (player.isAlive() && !player.isSpectator() && distance <= bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    /** Nothing is drawn: the particles are written to the log. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        LOGGER.info("particles {} x{} at {} {} {}", particle, count, Math.round(x), Math.round(y), Math.round(z));
        // Returns count, while Minecraft sends packets and returns how many players received them.
        return count;
    }

    /** Writes every entity but the players to {@code file}. */
    public void saveEntities(Path file) throws IOException {
        ArrayList<CompoundTag> tags = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (!(entity instanceof Player)) {
                tags.add(entity.saveWithId());
            }
        }
        Files.createDirectories(file.getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(tags);
        }
    }

    /** Reads the entities {@link #saveEntities} wrote; each one joins the level as NeoForge's chunk loading would have it. */
    @SuppressWarnings("unchecked")
    public void loadEntities(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        List<CompoundTag> tags;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            tags = (List<CompoundTag>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        for (CompoundTag tag : tags) {
            Entity entity = EntityType.create(tag, this);
            if (entity != null) {
                addFreshEntity(entity);
            }
        }
    }
}
