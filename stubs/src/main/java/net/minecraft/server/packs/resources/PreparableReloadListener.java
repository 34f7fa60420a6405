// Stand-in for Minecraft's PreparableReloadListener: data loaded in the background, then applied on the server thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface PreparableReloadListener {
    // reload
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager resourceManager,
                                     ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                     Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        // wait: completes once every listener has finished preparing
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
