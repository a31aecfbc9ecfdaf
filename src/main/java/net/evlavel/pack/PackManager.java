package net.evlavel.pack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.evlavel.entity.PackWolf;

/**
 * Tracks every {@link EvlaVel} in a single {@link ServerLevel} and ticks them.
 *
 * Pack managers are kept per-dimension, and each level's manager can be
 * unloaded independently. Use {@link #get(ServerLevel)} to obtain the manager
 * for a level.
 */
public final class PackManager {

    /**
     * A concurrent map, because managers are looked up by dimension from event handlers and get
     * removed on unload.
     */
    private static final Map<ResourceKey<Level>, PackManager> MANAGERS = new ConcurrentHashMap<>();

    private final ResourceKey<Level> dimension;
    /**
     * Linked, so packs tick in the order they were created.
     */
    private final Map<UUID, EvlaVel> packs = new LinkedHashMap<>();

    private PackManager(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public static PackManager get(ServerLevel level) {
        // Creates the manager on first access, so after an unload a fresh, empty one appears.
        return MANAGERS.computeIfAbsent(level.dimension(), PackManager::new);
    }

    public static Collection<PackManager> all() {
        // A live view of the map, not a copy.
        return MANAGERS.values();
    }

    public static void unload(ServerLevel level) {
        MANAGERS.remove(level.dimension());
    }

    public static void clearAll() {
        MANAGERS.clear();
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public EvlaVel createPack() {
        EvlaVel pack = new EvlaVel(UUID.randomUUID(), dimension);
        this.packs.put(pack.getId(), pack);
        return pack;
    }

    @Nullable
    public EvlaVel getPack(UUID id) {
        return this.packs.get(id);
    }

    public List<EvlaVel> getPacks() {
        // A copy, so callers can change the pack map while they iterate.
        return new ArrayList<>(this.packs.values());
    }

    public int getPackCount() {
        return this.packs.size();
    }

    public void removePack(UUID id) {
        EvlaVel pack = this.packs.remove(id);
        if (pack != null) {
            pack.markRemoved();
        }
    }

    /**
     * Restores a wolf to its pack, recreating the pack from the wolf's
     * persisted state if it is not known yet.
     */
    public EvlaVel attach(PackWolf wolf, UUID packId) {
        EvlaVel pack = this.packs.get(packId);
        if (pack == null) {
            pack = new EvlaVel(packId, this.dimension);
            // At least 1, so a missing persisted size never gives an empty starting size.
            pack.setStartingSize(Math.max(1, wolf.getPersistedStartingSize()));
            pack.restoreState(wolf.getPersistedState());
            pack.setTargetUuid(wolf.getPersistedTargetUuid());
            pack.setLastKnownTargetPos(wolf.getLastKnownTargetPos());
            pack.setSpawnedOnFullMoon(wolf.wasSpawnedOnFullMoon());
            // The recreated pack is anchored where its first returning member stands.
            pack.setAnchor(wolf.position());
            this.packs.put(packId, pack);
        }
        pack.addMember(wolf);
        return pack;
    }

    /** Ticks every managed pack. Removes removed or empty packs. */
    public void tick(ServerLevel level) {
        if (this.packs.isEmpty()) return;
        // Iterates over a snapshot because packs are removed inside the loop.
        for (EvlaVel pack : new ArrayList<>(this.packs.values())) {
            pack.tick(level);
            if (pack.isRemoved() || pack.getMembers().isEmpty()) {
                this.packs.remove(pack.getId());
            }
        }
    }

    /** How many packs are currently aiming at the given target. */
    public int countPacksTargeting(UUID targetUuid) {
        int count = 0;
        for (EvlaVel pack : this.packs.values()) {
            // equals is called on the argument because a pack may have a null target UUID.
            if (targetUuid.equals(pack.getTargetUuid())) count++;
        }
        return count;
    }

    @Nullable
    public EvlaVel nearestPack(Vec3 pos) {
        EvlaVel best = null;
        double bestDistance = Double.MAX_VALUE;
        for (EvlaVel pack : this.packs.values()) {
            // Returns null only when there are no packs.
            double d = pack.packCenter().distanceToSqr(pos);
            if (d < bestDistance) {
                bestDistance = d;
                best = pack;
            }
        }
        return best;
    }

    /** Look up a pack by id across all levels. */
    @Nullable
    public static EvlaVel findAnywhere(UUID id) {
        for (PackManager manager : MANAGERS.values()) {
            EvlaVel pack = manager.getPack(id);
            if (pack != null) return pack;
        }
        return null;
    }
}
