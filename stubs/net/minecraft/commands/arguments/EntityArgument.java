// Plain stand-in for Minecraft's EntityArgument: one player, by name, @s or @p; written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("No player was found"));
    private static final SimpleCommandExceptionType EXPECTED_PLAYER =
            new SimpleCommandExceptionType(Component.literal("Expected a player name, @s or @p"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(text -> Component.literal("Unknown selector type '" + text + "'"));

    /** What was typed: a player name, {@code @s} or {@code @p}; resolved when the command runs. */
    public record Selector(String text) {
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /**
     * A name is looked up in the server's player list; {@code @s} is the source's own player;
     * {@code @p} is the non-spectator player in the source's level nearest the source position.
     */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        ServerPlayer found;
        if (text.equals("@s")) {
            found = source.getPlayer();
        } else if (text.equals("@p")) {
            found = nearest(source);
        } else {
            found = source.getServer().getPlayerList().getPlayerByName(text);
        }
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private static ServerPlayer nearest(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : source.getLevel().players()) {
            if (player.isSpectator()) {
                continue;
            }
            double distance = player.distanceToSqr(origin);
            if (distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            throw EXPECTED_PLAYER.createWithContext(reader);
        }
        // Only @s and @p pass here. The real argument also takes @a, @e, @r, bracketed filters and
        // UUIDs.
        if (text.startsWith("@") && !text.equals("@s") && !text.equals("@p")) {
            reader.setCursor(start);
            throw UNKNOWN_SELECTOR.createWithContext(reader, text);
        }
        return new Selector(text);
    }
}
