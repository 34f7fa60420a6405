// Stand-in for AE2's IActionSource: who asks the ME network for an operation (a player or a machine).
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    // Host side: a source acting for the given player.
    static IActionSource ofPlayer(Player player) {
        Optional<Player> p = Optional.ofNullable(player);
        return () -> p;
    }
}
