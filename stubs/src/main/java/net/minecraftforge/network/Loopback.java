// Stand-in for the in-memory connection between the client and the integrated server: messages are handled one at a time, in order.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public final class Loopback {
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
    private static int depth;

    private Loopback() {}

    /**
     * Stand-in side: runs work as one unit (an input event, a tick, a message handler). Messages it sends are handled
     * after it returns, as the other side reads them later in the game, so a handler never runs inside its sender.
     */
    public static <T> T unit(Supplier<T> work) {
        depth++;
        try {
            return work.get();
        } finally {
            depth--;
            if (depth == 0) {
                Runnable next;
                while ((next = QUEUE.poll()) != null) {
                    depth++;
                    try { next.run(); } finally { depth--; }
                }
            }
        }
    }

    /** Stand-in side: handles a delivery now, or after the running unit when one runs. */
    public static void deliver(Runnable delivery) {
        if (depth > 0) QUEUE.add(delivery);
        else unit(() -> { delivery.run(); return null; });
    }
}
