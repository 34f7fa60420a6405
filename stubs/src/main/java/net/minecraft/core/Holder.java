// Stand-in for Minecraft's Holder: a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    /** The held value (stand-in side). */
    T value();

    final class Reference<T> implements Holder<T> {
        private final T value;

        /** Wraps a value (stand-in side). */
        public Reference(T value) { this.value = value; }

        @Override public T value() { return value; }
    }
}
