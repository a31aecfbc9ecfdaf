// Plain stand-in for Minecraft's MutableComponent: a Component that can take styles; written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Holds literal text or a lang key with arguments, and styles are stored but never read, while
 * Minecraft's sibling components are absent.
 */
public final class MutableComponent implements Component {
    @Nullable
    private final String text;
    @Nullable
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> styles = new ArrayList<>();

    private MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    /** Adds a style; the text stays the same. */
    public MutableComponent withStyle(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    @Override
    public String getString() {
        if (text != null) {
            return text;
        }
        return Language.format(Language.getOrDefault(key), args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
