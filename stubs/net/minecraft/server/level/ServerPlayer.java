// Plain stand-in for Minecraft's ServerPlayer: a player on the server; its death is written to the log.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();

    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only logs the death; Minecraft also drops the player's items and can broadcast a death
        // message.
        LOGGER.info("{} was slain by {}", getGameProfile().getName(),
                source.getEntity() != null ? source.getEntity().getDisplayName().getString() : source.type());
    }
}
