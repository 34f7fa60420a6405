// Stand-in for Forge's NetworkEvent: only its Context, handed to message handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent {
    public static class Context {
        private static final Logger LOGGER = LoggerFactory.getLogger("Network");
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Stand-in side: a context for a message travelling in the given direction (sender null on the client). */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** Runs the work at once: there is only one thread here. Errors are logged, as the game's main loop does. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Error handling a {} message", direction, e);
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }

        public ServerPlayer getSender() { return sender; }
    }
}
