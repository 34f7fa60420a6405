// Stand-in for Forge's Event: the base of every posted event, with cancellation; Result is what events answer.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT }

    private boolean canceled;

    public Event() {}

    public boolean isCanceled() { return canceled; }

    // Honoured on any event here (events that can be canceled in the game carry @Cancelable).
    public void setCanceled(boolean cancel) { this.canceled = cancel; }
}
