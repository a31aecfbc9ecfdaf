// Plain stand-in for Minecraft's MinecraftServer: one overworld and its players, ticked on demand.
package net.minecraft.server;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public ServerLevel overworld() {
        return overworld;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension() == dimension ? overworld : null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the level ticks, then {@link ServerTickEvent.Post} is posted on the game bus. */
    public void tickServer() {
        tickCount++;
        overworld.tick();
        // Only Post is posted here. The real server also posts ServerTickEvent.Pre before the
        // tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
