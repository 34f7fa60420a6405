// Stand-in for Forge's PacketDistributor: picks which players a server message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(true);

    private final boolean everyone;

    private PacketDistributor(boolean everyone) { this.everyone = everyone; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(everyone, input.get()); }

    public PacketTarget noArg() { return new PacketTarget(everyone, null); }

    public static final class PacketTarget {
        private final boolean everyone;
        private final Object player;

        private PacketTarget(boolean everyone, Object player) {
            this.everyone = everyone;
            this.player = player;
        }

        /** Stand-in side: whether a message to this target reaches the given client player (null: no client). */
        public boolean reaches(Object clientPlayer) {
            return clientPlayer != null && (everyone || player == clientPlayer);
        }
    }
}
