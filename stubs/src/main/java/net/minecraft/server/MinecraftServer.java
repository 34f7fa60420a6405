// Stand-in for Minecraft's MinecraftServer: driven by the host (start, tick, log in/out, run commands, stop) and posting Forge's events.
package net.minecraft.server;

import java.io.File;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldFolder;
    private final ReloadableServerResources resources = new ReloadableServerResources();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int tickCount;

    /** A server for the world kept in this folder (host call). */
    public MinecraftServer(Path worldFolder) { this.worldFolder = worldFolder; }

    // overworld
    public ServerLevel m_129783_() { return levels.get(Level.OVERWORLD); }

    // getLevel
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    // getPlayerList
    public PlayerList m_6846_() { return playerList; }

    // getTickCount
    public int m_129921_() { return tickCount; }

    // isUnderSpawnProtection: spawn protection is off
    public boolean m_7762_(ServerLevel level, BlockPos pos, Player player) { return false; }

    /** The recipes; the host adds them here, before start or before recomputing (host call). */
    public RecipeManager recipes() { return resources.m_206887_(); }

    /**
     * Starts the server: creates the overworld, loads the data (reloadResources), then posts RegisterCommandsEvent (host call).
     */
    public void start() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data").toFile()));
        ServerLifecycleHooks.setCurrentServer(this);
        reloadResources();
        dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * Loads the classpath's data and the world's datapacks, as /reload does: runs the AddReloadListenerEvent listeners,
     * binds the item tags, then posts TagsUpdatedEvent (SERVER_DATA_LOAD) (host call).
     */
    public void reloadResources() {
        AddReloadListenerEvent event = new AddReloadListenerEvent(resources, RegistryAccess.EMPTY);
        MinecraftForge.EVENT_BUS.post(event);
        MultiPackResourceManager resourceManager = MultiPackResourceManager.forWorld(worldFolder);
        runReloadListeners(event.getListeners(), resourceManager);
        bindItemTags(resourceManager);
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(RegistryAccess.EMPTY, TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }

    // data/<ns>/tags/items/<path>.json: {"values": [item id, "#" tag id, or {"id": …}]}; a later pack adds to
    // the earlier ones' entries unless it says "replace": true
    private static void bindItemTags(MultiPackResourceManager resourceManager) {
        Map<ResourceLocation, List<String>> entries = new LinkedHashMap<>();
        resourceManager.m_214160_("tags/items", id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String path = file.m_135815_();
            List<String> values = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement v : json.getAsJsonArray("values"))
                        values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                } catch (Exception e) {
                    LOGGER.error("Could not read item tag file {}", file, e);
                }
            }
            entries.put(new ResourceLocation(file.m_135827_(), path.substring("tags/items/".length(), path.length() - 5)), values);
        });
        ((ForgeRegistry<Item>) ForgeRegistries.ITEMS).bindTags(entries);
    }

    // Preparations run in the background; the barrier opens when every listener reached it; the apply steps
    // (the game executor) run here on the server thread.
    private void runReloadListeners(List<PreparableReloadListener> listeners, ResourceManager resourceManager) {
        ConcurrentLinkedQueue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
        Executor game = serverTasks::add;
        Executor background = ForkJoinPool.commonPool();
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> m_6769_(T value) {
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(v -> value);
            }
        };
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PreparableReloadListener l : listeners) {
            try {
                futures.add(l.m_5540_(barrier, resourceManager, ProfilerFiller.INACTIVE, ProfilerFiller.INACTIVE, background, game));
            } catch (RuntimeException e) {
                LOGGER.error("Reload listener {} failed", l, e);
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
            }
        }
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!all.isDone() || !serverTasks.isEmpty()) {
            Runnable task = serverTasks.poll();
            if (task != null) task.run();
            else if (System.currentTimeMillis() > deadline) { LOGGER.error("Reload listeners did not finish"); return; }
            else Thread.onSpinWait();
        }
        try { all.join(); } catch (RuntimeException e) { LOGGER.error("Failed to reload data packs", e); }
    }

    /** One server tick: ServerTickEvent START, tick count and game time, ServerTickEvent END (host call). */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Logs a player in (4 = operator): its saved inventory is read back, then PlayerLoggedInEvent is posted (host call). */
    public ServerPlayer login(String name, int permissionLevel) {
        return login(name, permissionLevel, p -> {});
    }

    /** As login, with connect run on the new player before PlayerLoggedInEvent (a local client joins there) (host call). */
    public ServerPlayer login(String name, int permissionLevel, java.util.function.Consumer<ServerPlayer> connect) {
        ServerPlayer player = new ServerPlayer(this, m_129783_(), name, permissionLevel);
        File file = playerFile(player);
        if (file.exists()) {
            try {
                CompoundTag tag = NbtIo.readCompressed(file);
                player.m_150109_().load(tag.m_128437_("Inventory", 10));
                player.m_150109_().selected = tag.m_128451_("SelectedItemSlot");
            } catch (Exception e) {
                LOGGER.error("Could not read player data of {}", name, e);
            }
        }
        playerList.m_11314_().add(player);
        connect.accept(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent, then its inventory is saved under <world>/playerdata (host call). */
    public void logout(ServerPlayer player) {
        if (!playerList.m_11314_().contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11314_().remove(player);
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Inventory", player.m_150109_().save(new ListTag()));
        tag.m_128405_("SelectedItemSlot", player.m_150109_().selected);
        try { NbtIo.writeCompressed(tag, playerFile(player)); }
        catch (Exception e) { LOGGER.error("Could not save player data of {}", player.m_7755_().getString(), e); }
    }

    private File playerFile(ServerPlayer player) {
        return worldFolder.resolve("playerdata").resolve(player.m_20148_() + ".dat").toFile();
    }

    /**
     * Runs a command line ("/" optional) as the player, or as the console when player is null; errors are told
     * to the source as chat. Returns the command's result, 0 on error (host call).
     */
    public int runCommand(ServerPlayer player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = player == null ? new CommandSourceStack(this, null, 4) : player.createCommandSourceStack();
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int c = Math.min(e.getCursor(), e.getInput().length());
                source.sendFailure(Component.m_237113_((c > 10 ? "..." : "") + e.getInput().substring(Math.max(0, c - 10), c) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    /** Stops the server: logs everyone out, saves the levels' saved data, posts ServerStoppedEvent (host call). */
    public void stop() {
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) logout(p);
        levels.values().forEach(l -> l.m_8895_().save());
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
