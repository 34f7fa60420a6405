// Stand-in for FML's FMLCommonSetupEvent: common setup on the mod bus; enqueued work runs at once.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public FMLCommonSetupEvent() {}

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs inline here; FML defers it to the main thread.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
