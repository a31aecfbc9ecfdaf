// Plain stand-in for Minecraft's Component: chat text, either literal or translated from the lang entries; written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    /** The plain text; a translated component is resolved against the loaded lang entries now. */
    @Override
    String getString();

    static MutableComponent literal(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }
}
