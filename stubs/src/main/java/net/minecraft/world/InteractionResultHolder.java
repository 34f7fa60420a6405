// Stand-in for Minecraft's InteractionResultHolder: an interaction result plus the resulting object (the held stack).
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }

    // success
    public static <T> InteractionResultHolder<T> m_19090_(T object) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, object); }

    // pass
    public static <T> InteractionResultHolder<T> m_19098_(T object) { return new InteractionResultHolder<>(InteractionResult.PASS, object); }

    /** The result (host call). */
    public InteractionResult getResult() { return result; }

    /** The resulting object (host call). */
    public T getObject() { return object; }
}
