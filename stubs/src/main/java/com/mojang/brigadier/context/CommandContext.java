// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of a command being run.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = new LinkedHashMap<>(arguments);
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        if (clazz.isInstance(value)) return clazz.cast(value);
        if (value != null && wrapperOf(clazz).isInstance(value)) { @SuppressWarnings("unchecked") V v = (V) value; return v; }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + (value == null ? "null" : value.getClass().getSimpleName()) + ", not " + clazz);
    }

    /**
     * Only int, long, boolean and double map to wrappers here. Brigadier also maps the other
     * primitives, so asking for float.class on a Float value throws here but not there.
     */
    private static Class<?> wrapperOf(Class<?> c) {
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        return c;
    }
}
