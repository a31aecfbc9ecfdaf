package net.evlavel.spawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.evlavel.Evlavel;
import net.evlavel.config.EvlavelConfig;

/**
 * Resolves the configured biome affinity list into a per-biome spawn multiplier.
 *
 * <p>Entry grammar (one per list entry):
 * <ul>
 *   <li>{@code "#namespace:tag=multiplier"} a biome tag and a scalar</li>
 *   <li>{@code "namespace:biome=multiplier"} a specific biome id that beats any tag</li>
 * </ul>
 *
 * <p>Resolution order: an exact id always wins over a tag; between tags the first matching entry
 * in the list wins. A biome matching nothing spawns at 1.0.
 */
public final class BiomeAffinity {

    /**
     * source keeps the entry's key text, with its '#', so a resolution can report which rule
     * matched.
     */
    private record TagRule(TagKey<Biome> tag, double multiplier, String source) {}

    private static final Map<ResourceLocation, Double> BY_ID = new HashMap<>();
    private static final List<TagRule> BY_TAG = new ArrayList<>();

    /** The exact config list the tables were parsed from, for cheap change detection. */
    private static List<? extends String> parsedFrom = null;

    private BiomeAffinity() {}

    /** The multiplier for the biome at {@code pos}. 0 or less is a hard skip during spawn selection. */
    public static double multiplierFor(ServerLevel level, BlockPos pos) {
        return resolve(level.getBiome(pos)).multiplier();
    }

    /** Resolve a biome and report which rule matched. */
    public static Resolution resolve(Holder<Biome> biome) {
        ensureParsed();

        // A biome holder with no key can only match by tag.
        ResourceLocation id = biome.unwrapKey().map(ResourceKey::location).orElse(null);
        if (id != null) {
            Double exact = BY_ID.get(id);
            if (exact != null) return new Resolution(exact, id.toString());
        }

        // Tags are checked in list order, so the first tag hit wins.
        for (TagRule rule : BY_TAG) {
            if (biome.is(rule.tag)) return new Resolution(rule.multiplier, rule.source);
        }

        return new Resolution(1.0, "default");
    }

    /** The outcome of resolving one biome. */
    public record Resolution(double multiplier, String matchedRule) {}

    /**
     * Synchronized because the tables are cleared and refilled in place; an unsynchronized reader
     * could see them half-built.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void ensureParsed() {
        List<? extends String> current = EvlavelConfig.BIOME_AFFINITIES.get();
        if (current == parsedFrom) return;

        BY_ID.clear();
        BY_TAG.clear();
        for (String raw : current) {
            String entry = raw.trim();
            // The last '=' splits key from value, so "a=b=2" keys on "a=b". A leading '=' (empty
            // key) or trailing '=' (empty value) is rejected.
            int sep = entry.lastIndexOf('=');
            if (sep <= 0 || sep == entry.length() - 1) {
                Evlavel.LOGGER.warn("[evlavel] ignoring malformed biome affinity entry: {}", raw);
                continue;
            }
            String key = entry.substring(0, sep).trim();
            double multiplier;
            try {
                multiplier = Double.parseDouble(entry.substring(sep + 1).trim());
            } catch (NumberFormatException e) {
                Evlavel.LOGGER.warn("[evlavel] ignoring biome affinity entry with a bad number: {}", raw);
                continue;
            }

            boolean isTag = key.startsWith("#");
            ResourceLocation rl = ResourceLocation.tryParse(
                    (isTag ? key.substring(1) : key).toLowerCase(Locale.ROOT));
            if (rl == null) {
                Evlavel.LOGGER.warn("[evlavel] ignoring biome affinity entry with a bad id: {}", raw);
                continue;
            }

            if (isTag) {
                BY_TAG.add(new TagRule(TagKey.create(Registries.BIOME, rl), multiplier, key));
            } else {
                // A repeated id keeps the later multiplier; repeated tags are all kept, but only
                // the first can ever match.
                BY_ID.put(rl, multiplier);
            }
        }

        // Set only after a full parse, so a lookup never treats a half-filled table as current.
        parsedFrom = current;
    }

    /** Forces a re-parse of the config list on the next lookup. */
    public static synchronized void invalidate() {
        parsedFrom = null;
    }

    /**
     * Dump the fully resolved per-biome table to the log when debug logging is enabled.
     */
    public static void dumpResolvedTable(ServerLevel level) {
        if (!EvlavelConfig.DEBUG_LOGGING.get()) return;
        ensureParsed();
        Evlavel.LOGGER.info("[evlavel] resolved biome affinities:");
        // Goes through resolve per biome, so the log shows exactly what spawning would use,
        // including "default" at 1.0.
        level.registryAccess().registryOrThrow(Registries.BIOME).holders().forEach(holder -> {
            Resolution r = resolve(holder);
            Evlavel.LOGGER.info("[evlavel]   {} -> {} (matched {})",
                    holder.key().location(), r.multiplier(), r.matchedRule());
        });
    }
}
