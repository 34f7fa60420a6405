// Stand-in for Forge's Event: the base of every posted event, with cancellation and a result.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {}

    // Events whose class (or a superclass) carries @Cancelable; setCanceled is honoured on any event here.
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) if (c.isAnnotationPresent(Cancelable.class)) return true;
        return false;
    }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) { this.canceled = cancel; }

    public Result getResult() { return result; }

    public void setResult(Result value) { this.result = value; }
}
