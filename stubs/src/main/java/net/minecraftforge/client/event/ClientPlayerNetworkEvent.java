// Stand-in for Forge's ClientPlayerNetworkEvent: posted on the Forge bus as the client joins a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {}
    }
}
