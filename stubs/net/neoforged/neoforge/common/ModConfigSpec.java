// Plain stand-in for NeoForge's ModConfigSpec: sections, comments, ranges and list checks over night-config; written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A tree of typed values with defaults and checks. The values read the config handed over by
 * {@link #acceptConfig}, cache what they read, and drop the cache on {@link #afterReload}.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    @Nullable
    private volatile CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig loaded) {
        config = loaded == null ? null : loaded.config();
        afterReload();
    }

    /**
     * Replaces every missing or invalid value with its default (a list only loses the elements that
     * fail their check) and writes every section and value comment.
     *
     * @return how many values were corrected
     */
    @Override
    public int correct(CommentedConfig data) {
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            Object raw = data.get(value.path);
            Object fixed = value.repair.apply(raw);
            if (fixed == null) {
                data.set(value.path, value.defaultForFile());
                corrected++;
            } else if (fixed != raw) {
                data.set(value.path, fixed);
                corrected++;
            }
            if (!value.comment.isEmpty()) {
                data.setComment(value.path, value.comment);
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (data.get(section.getKey()) instanceof Config) {
                data.setComment(section.getKey(), section.getValue());
            }
        }
        return corrected;
    }

    /** Drops every cached value, so the next {@code get()} reads the config again. */
    @Override
    public void afterReload() {
        for (ConfigValue<?> value : values) {
            value.cached = null;
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();

        /** Comments the next section or value; each string is one line. */
        public Builder comment(String... lines) {
            // defineList ignores newElement here; NeoForge keeps it so its config screen can make
            // new list entries.
            pendingComment.addAll(Arrays.asList(lines));
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (!pendingComment.isEmpty()) {
                sectionComments.put(List.copyOf(path), lines(pendingComment));
                pendingComment.clear();
            }
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment("Default: " + defaultValue)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max,
                    takeComment("Range: " + min + " ~ " + max, "Default: " + defaultValue)));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max,
                    takeComment("Range: " + min + " ~ " + max, "Default: " + defaultValue)));
        }

        /** A list whose elements must each pass {@code elementValidator}; failing elements are dropped. */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            List<? extends T> defaults = List.copyOf(defaultValue);
            Predicate<Object> check = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            UnaryOperator<Object> repair = raw -> {
                if (!(raw instanceof List<?> list)) {
                    return null;
                }
                if (list.stream().allMatch(elementValidator)) {
                    return raw;
                }
                return new ArrayList<>(list.stream().filter(elementValidator).toList());
            };
            @SuppressWarnings("unchecked")
            Function<Object, List<? extends T>> read = raw -> (List<? extends T>) List.copyOf((List<?>) raw);
            return add(new ConfigValue<>(path(name), defaults, check, repair, read, takeComment()));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("build() with unclosed section " + String.join(".", path));
            }
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), Collections.unmodifiableMap(sectionComments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(full);
        }

        /** The pending comment plus the given lines, which the pending comment then no longer holds. */
        private String takeComment(String... extra) {
            List<String> all = new ArrayList<>(pendingComment);
            all.addAll(Arrays.asList(extra));
            pendingComment.clear();
            return lines(all);
        }

        private static String lines(List<String> lines) {
            // The TOML writer puts '#' directly before each line, so a space keeps comments readable.
            return String.join("\n", lines.stream().map(line -> " " + line).toList());
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Predicate<Object> check;
        /** Returns the raw value itself when valid, a fixed copy, or null when only the default will do. */
        final UnaryOperator<Object> repair;
        private final Function<Object, T> read;
        @Nullable
        ModConfigSpec spec;
        @Nullable
        volatile T cached;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> check, UnaryOperator<Object> repair,
                Function<Object, T> read, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.check = check;
            this.repair = repair;
            this.read = read;
            this.comment = comment;
        }

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> check, Function<Object, T> read,
                String comment) {
            this(path, defaultValue, check, raw -> check.test(raw) ? raw : null, read, comment);
        }

        /** @throws IllegalStateException if the spec's config is not loaded */
        public T get() {
            CommentedConfig data = spec == null ? null : spec.config;
            if (data == null) {
                throw new IllegalStateException("Config value " + String.join(".", path)
                        + " read before its config was loaded");
            }
            T value = cached;
            if (value == null) {
                Object raw = data.get(path);
                value = check.test(raw) ? read.apply(raw) : defaultValue;
                cached = value;
            }
            return value;
        }

        Object defaultForFile() {
            return defaultValue instanceof List<?> list ? new ArrayList<>(list) : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, raw -> raw instanceof Boolean, raw -> (Boolean) raw, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            // TOML integers come back as Integer or Long; both are accepted while in range.
            super(path, defaultValue,
                    raw -> (raw instanceof Integer || raw instanceof Long)
                            && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max,
                    raw -> ((Number) raw).intValue(), comment);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            // A whole number written as "1" reads back as Integer or Long, which is still a valid double.
            super(path, defaultValue,
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    raw -> ((Number) raw).doubleValue(), comment);
        }
    }
}
