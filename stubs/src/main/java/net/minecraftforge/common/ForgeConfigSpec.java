// Stand-in for Forge's ForgeConfigSpec: a tree of named, commented config values kept in a TOML file once loaded.
package net.minecraftforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = Collections.unmodifiableList(values);
        this.sectionComments = sectionComments;
    }

    /**
     * Binds the values to the TOML file: a missing file is written with every value at its default, with the comments;
     * a value of the wrong type is put back to its default and a number outside its range to the nearest bound, as
     * Forge corrects them, and the file is saved (host side, through ModLoadingContext.loadConfigs).
     */
    public void load(Path file) {
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        boolean changed = !Files.exists(file);
        config.load();
        // Unlike Forge's correction, entries in the file that no defined value covers are kept
        // rather than removed.
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            if (!v.validator.test(raw)) {
                config.set(v.path, v.correct(raw));
                changed = true;
            }
            if (v.comment != null) config.setComment(v.path, v.comment);
            v.config = config;
        }
        sectionComments.forEach(config::setComment);
        if (changed) config.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.addAll(List.of(name.split("\\.")));
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("Config builder: pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T section = consumer.apply(this);
            return Pair.of(section, new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments)));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> fullPath(List<String> name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(name);
            return List.copyOf(p);
        }

        private List<String> fullPath(String name) { return fullPath(List.of(name.split("\\."))); }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(fullPath(name), comment, () -> defaultValue, o -> o != null && defaultValue.getClass().isInstance(o)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(fullPath(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            checkRange(name, defaultValue, min, max);
            return add(new IntValue(fullPath(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            checkRange(name, defaultValue, min, max);
            return add(new DoubleValue(fullPath(name), comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(fullPath(name), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> defaultSupplier,
                                                                   Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(fullPath(name), comment, () -> {
                List<? extends T> def = defaultSupplier.get();
                for (Object o : def)
                    if (!elementValidator.test(o)) throw new IllegalArgumentException("Invalid default element " + o + " of " + name);
                return def;
            }, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        private static <N extends Comparable<N>> void checkRange(String name, N def, N min, N max) {
            if (min.compareTo(max) > 0 || def.compareTo(min) < 0 || def.compareTo(max) > 0)
                throw new IllegalArgumentException("Config " + name + ": default " + def + " outside [" + min + ", " + max + "]");
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private CommentedFileConfig config;

        ConfigValue(List<String> path, String comment, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public T getDefault() { return defaultSupplier.get(); }

        /**
         * This reads from the loaded config on every call, whereas Forge caches the value until
         * the config reloads.
         */
        @Override
        public T get() { return convert(loaded().get(path)); }

        /** Sets the value and saves the file. */
        public void set(T newValue) {
            // This saves the file on every set, whereas Forge's set only changes the value in
            // memory and saving is a separate call.
            loaded().set(path, stored(newValue));
            config.save();
        }

        private CommentedFileConfig loaded() {
            if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return config;
        }

        // what the file gets in place of a wrong value
        Object correct(Object wrong) { return stored(getDefault()); }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        Object stored(T value) { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean def) { super(path, comment, () -> def, o -> o instanceof Boolean); }
    }

    /** A number within [min, max]; any number type in the file is accepted, as Forge does. */
    static class RangedValue<T extends Number> extends ConfigValue<T> {
        private final T min, max;

        RangedValue(List<String> path, String comment, T def, T min, T max) {
            super(path, comment, () -> def,
                    o -> o instanceof Number n && n.doubleValue() >= min.doubleValue() && n.doubleValue() <= max.doubleValue());
            this.min = min;
            this.max = max;
        }

        @Override Object correct(Object wrong) {
            return wrong instanceof Number n ? (n.doubleValue() < min.doubleValue() ? min : max) : super.correct(wrong);
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(List<String> path, String comment, int def, int min, int max) { super(path, comment, def, min, max); }

        @Override Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(List<String> path, String comment, double def, double min, double max) { super(path, comment, def, min, max); }

        @Override Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    /** Kept in the file by its name; read back whatever its case. */
    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        EnumValue(List<String> path, String comment, V def) {
            super(path, comment, () -> def, o -> constant(def, o).isPresent());
        }

        // the constant the file's value names, whatever its case
        private static <V extends Enum<V>> Optional<V> constant(V def, Object raw) {
            return raw == null ? Optional.empty() : Arrays.stream(def.getDeclaringClass().getEnumConstants())
                    .filter(c -> c == raw || c.name().equalsIgnoreCase(raw.toString())).findFirst();
        }

        @Override V convert(Object raw) { return constant(getDefault(), raw).orElseThrow(); }

        @Override Object stored(V value) { return value.name(); }
    }
}
