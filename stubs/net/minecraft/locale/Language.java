// Plain stand-in for Minecraft's Language: the English lang entries of the loaded mods; written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Map<String, String> ENTRIES = new ConcurrentHashMap<>();

    private Language() {
    }

    /**
     * Adds the entries of {@code assets/<modId>/lang/en_us.json} on the classpath. A mod without
     * that file adds nothing.
     */
    public static void loadMod(String modId) {
        // The real client reads the player's chosen language, not always en_us.
        String path = "assets/" + modId + "/lang/en_us.json";
        ClassLoader loader = Language.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    ENTRIES.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + path, e);
        }
    }

    /** The English text of {@code key}, or the key itself when no loaded mod defines it. */
    public static String getOrDefault(String key) {
        return ENTRIES.getOrDefault(key, key);
    }

    /**
     * Fills {@code %s} (next argument) and {@code %1$s} (argument by position) placeholders; {@code %%}
     * is a percent sign. A Component argument is shown by its getString(), anything else by
     * String.valueOf. A placeholder with no matching argument is left as typed.
     */
    public static String format(String pattern, Object... args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                out.append(next < args.length ? argText(args[next]) : "%s");
                next++;
                i += 2;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(index >= 0 && index < args.length ? argText(args[index]) : pattern.substring(i, j + 2));
                    i = j + 2;
                } else {
                    out.append(c);
                    i++;
                }
            }
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
