// Stand-in for Forge's ForgeConfigSpec: a tree of named config values, each answering its default until set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = Collections.unmodifiableList(values); }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.addAll(List.of(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("Config builder: pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T section = consumer.apply(this);
            return Pair.of(section, new ForgeConfigSpec(new ArrayList<>(values)));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> fullPath(List<String> name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(name);
            return List.copyOf(p);
        }

        private List<String> fullPath(String name) { return fullPath(List.of(name.split("\\."))); }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(fullPath(name), () -> defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(fullPath(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            checkRange(name, defaultValue, min, max);
            return add(new IntValue(fullPath(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            checkRange(name, defaultValue, min, max);
            return add(new DoubleValue(fullPath(name), defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(fullPath(name), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> defaultSupplier,
                                                                   Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(fullPath(name), () -> {
                List<? extends T> def = defaultSupplier.get();
                for (Object o : def)
                    if (!elementValidator.test(o)) throw new IllegalArgumentException("Invalid default element " + o + " of " + name);
                return def;
            }));
        }

        private static <N extends Comparable<N>> void checkRange(String name, N def, N min, N max) {
            if (min.compareTo(max) > 0 || def.compareTo(min) < 0 || def.compareTo(max) > 0)
                throw new IllegalArgumentException("Config " + name + ": default " + def + " outside [" + min + ", " + max + "]");
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private T value;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public T getDefault() { return defaultSupplier.get(); }

        @Override
        public T get() { return value != null ? value : getDefault(); }

        public void set(T newValue) { this.value = newValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) { super(path, () -> def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def) { super(path, () -> def); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def) { super(path, () -> def); }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        EnumValue(List<String> path, V def) { super(path, () -> def); }
    }
}
