/*
 * Wires an economy into the Forge lifecycle: it registers items, configs and listeners, then
 * drives the economy from server events. At the end of each server tick it runs the logistics and
 * market managers. Every 100 ticks it also pushes balances and earnings deltas to each online
 * player, using per-account baseline maps that login seeds and logout clears. Right-clicks with
 * the datapad or one of four seal items inspect, bind or unbind positions in shared saved data,
 * and block breaks drop any binding at that position. Datapack reloads and tag updates rebuild the
 * market databases and recipe-derived prices and resync clients, while a command tree exposes
 * wallet, HUD, check and admin operations.
 */
package com.elviza;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;
import com.elviza.client.ClientSetup;
import com.elviza.compat.ae2.AE2Compat;
import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.config.MonetaryConfig;
import com.elviza.core.BankCheckItem;
import com.elviza.core.ModItems;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.economy.RecipePricingService;
import com.elviza.logistics.ExportSealManager;
import com.elviza.logistics.FluidExportManager;
import com.elviza.logistics.ProcurementManager;
import com.elviza.logistics.SealAccess;
import com.elviza.logistics.SmartGridManager;
import com.elviza.market.MarketFluctuationManager;
import com.elviza.network.OpenSmartGridPacket;
import com.elviza.network.PacketHandler;
import com.elviza.network.RequestCatalogPacket;
import com.elviza.network.SyncCatalogPacket;
import com.elviza.network.SyncHudPacket;
import com.elviza.network.SyncMarketTrendsPacket;
import com.elviza.network.ToggleHudPacket;
import com.elviza.util.SecurityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Forge's mod loader constructs this class once, so the instance fields below act as server-wide
 * state shared by every listener registered in the constructor.
 */
@Mod(MonetaryMod.MODID)
public class MonetaryMod {
    public static final String MODID = "monetary";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts END-phase server ticks between HUD syncs and is reset to zero each time it reaches
     * 100.
     */
    private int hudTickCounter = 0;
    
    /**
     * These five maps hold the value each account had at the previous HUD sync, keyed by the id
     * from FTBTeamsCompat.getAccountId. tickHudSync reads and overwrites them, login seeds the
     * credit and RP maps, and logout removes all five entries.
     */
    private final Map<UUID, Long> lastCreditsMap   = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRpMap       = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastEnergyMap   = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMarketMap   = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastContractsMap= new ConcurrentHashMap<>();

    /**
     * Registers everything before any world loads: the item registry plus the setup and
     * creative-tab listeners on the mod bus, both config specs, and the gameplay listeners on the
     * Forge bus.
     */
    public MonetaryMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modEventBus);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::addCreative);
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON, MonetaryConfig.COMMON_SPEC);
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.CLIENT, MonetaryConfig.CLIENT_SPEC);
        // Registering the instance hooks only its @SubscribeEvent methods, which here is
        // onMissingMappings; every other handler is attached explicitly by the addListener calls
        // below.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
        // LOW priority lets most other right-click handlers run first, so onRightClickBlock can
        // see their cancellations or denials and back off.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, this::onRightClickBlock);
        // LOWEST priority makes the binding cleanup run after other listeners have had their
        // chance to cancel the break.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::onBlockBreak);
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onItemTooltip);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        MinecraftForge.EVENT_BUS.addListener(this::onTagsUpdated);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopped);
        // Compares the string form of the distribution, so ClientSetup is initialised only when
        // that value is CLIENT and is not touched otherwise.
        if ("CLIENT".equals(String.valueOf(FMLEnvironment.dist))) {
            ClientSetup.init(modEventBus);
        }
        LOGGER.info("[Monetary] Economy Engine instantiated successfully!");
    }

    /**
     * enqueueWork defers the body to the main thread after the parallel mod-setup phase, so packet
     * registration and the static database loads do not run concurrently with other mods' setup.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // Packets are registered before anything can send them; every sendToPlayer and
            // sendToAll call in this class relies on this having run.
            PacketHandler.register();
            MarketDatabase.reload();
            MonetaryDatabase.reload();
            // Both mod ids are checked, so the integration starts under either id.
            if (ModList.get().isLoaded("ae2") || ModList.get().isLoaded("appliedenergistics2")) {
                try {
                    AE2Compat.init();
                } catch (Throwable t) {
                    LOGGER.error("[Monetary] AE2 integration error", t);
                }
            } else {
                LOGGER.info("[Monetary] Applied Energistics 2 not detected. Operating in standalone mode.");
            }
            LOGGER.info("[Monetary] Common setup complete. Network & Market ready.");
        });
    }

    /**
     * Adds every entry of ModItems.ITEMS to any creative tab whose key matches one of the listed
     * fragments.
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        try {
            // The tab key is matched by substring on its string form, so a key containing any
            // fragment anywhere qualifies, for example any key whose text includes "op".
            String tabId = String.valueOf(event.getTabKey());
            if (tabId.contains("ae2") || tabId.contains("appliedenergistics2") || tabId.contains("tools") || tabId.contains("functional") || tabId.contains("search") || tabId.contains("op")) {
                ModItems.ITEMS.getEntries().forEach(event::accept);
            }
        } catch (RuntimeException ex) {
            // A runtime failure while filling one tab is logged and swallowed, so the following
            // tab events are still handled.
            LOGGER.warn("[Monetary] Could not add items to creative tab {}", event.getTabKey(), ex);
        }
    }

    /**
     * Only the END phase does work. The managers run in a fixed order with the HUD sync last, so
     * its readings include any balance changes they made during this tick.
     */
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer() != null) {
            ExportSealManager.serverTick(event.getServer());
            SmartGridManager.serverTick(event.getServer());
            FluidExportManager.serverTick(event.getServer());
            ProcurementManager.tick(event.getServer());
            MarketFluctuationManager.serverTick(event.getServer());
            tickHudSync(event.getServer());
        }
    }

    // Every 100 ticks, sends each online player their balances and the earnings since the previous sync.
    private void tickHudSync(MinecraftServer server) {
        hudTickCounter++;
        // At the nominal 20 ticks per second this is one sync every five seconds, and every delta
        // computed below covers that window.
        if (hudTickCounter < 100) return;
        hudTickCounter = 0;
        // All saved data is read through the level returned here. If it is null, the counter has
        // already been reset, so the next attempt comes 100 ticks later.
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        MonetarySavedData data = MonetarySavedData.get(overworld);
        Map<UUID, SyncHudPacket> synced = new HashMap<>(); // one reading per account: team members share it
        // synced lives only for this pass, so deduplication by account never carries over between
        // syncs.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID acc = FTBTeamsCompat.getAccountId(player);
            // Reusing the packet matters beyond saving work: the baselines are overwritten during
            // the first member's pass, so recomputing for a teammate would give zero deltas.
            if (synced.containsKey(acc)) { PacketHandler.sendToPlayer(synced.get(acc), player); continue; }
            long ec = data.getCredits(acc), rp = data.getRP(acc), rep = data.getReputation(acc);
            long energy = data.getStatEnergyEarned(acc);
            long market = data.getStatMarketEarned(acc);
            long contracts = data.getStatContractsEarned(acc);
            
            // getOrDefault falls back to the current reading, so an account with no baseline
            // reports zero change rather than its whole balance. This happens on the first sync
            // after startup or after logout removed the entries.
            long pc = lastCreditsMap.getOrDefault(acc, ec), pr = lastRpMap.getOrDefault(acc, rp);
            long pe = lastEnergyMap.getOrDefault(acc, energy), pm = lastMarketMap.getOrDefault(acc, market), pcon = lastContractsMap.getOrDefault(acc, contracts);
            
            // Credit and RP deltas keep their sign, so spending shows as a negative change, while
            // the three earned-stat deltas are clamped at zero. Example: credits 1000 to 800 give
            // dc = -200; the energy stat from 500 to 1200 gives de = 700, and from 500 to 300
            // gives de = 0.
            long dc = ec - pc, dr = rp - pr, de = Math.max(0, energy - pe), dm = Math.max(0, market - pm), dcon = Math.max(0, contracts - pcon);
            
            // Baselines are overwritten in the same pass, so the next sync measures only the
            // following 100-tick window.
            lastCreditsMap.put(acc, ec); lastRpMap.put(acc, rp);
            lastEnergyMap.put(acc, energy); lastMarketMap.put(acc, market); lastContractsMap.put(acc, contracts);
            
            // The same clamped deltas are stored back into saved data as live rates, expressed per
            // 100-tick interval rather than per second.
            data.setLiveRates(acc, de, dm, dcon);
            // The packet is cached under the account, so later players with the same account in
            // this loop receive the identical object.
            synced.put(acc, new SyncHudPacket(ec, rp, rep, dc, dr, de, dm, dcon));
            PacketHandler.sendToPlayer(synced.get(acc), player);
        }
    }

    public void onPlayerLoggedIn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The credits, RP and reputation read here are the values the immediate HUD packet below
        // reports.
        MonetarySavedData data = MonetarySavedData.get((ServerLevel) sp.m_9236_());
        UUID acc = FTBTeamsCompat.getAccountId(sp);
        long ec = data.getCredits(acc), rp = data.getRP(acc), rep = data.getReputation(acc);
        // Only the credit and RP baselines are seeded, so the first timed sync after login
        // measures those two from these values. The three stat baselines start from whatever that
        // next sync reads.
        lastCreditsMap.put(acc, ec); lastRpMap.put(acc, rp);
        // Sends HUD state at once with zero deltas, so the client does not wait up to 100 ticks
        // for its first reading.
        PacketHandler.sendToPlayer(new SyncHudPacket(ec, rp, rep, 0, 0), sp);
        // Login sends only the hashOnly catalog form; the full catalog is broadcast by
        // recomputePricesAndSync.
        PacketHandler.sendToPlayer(SyncCatalogPacket.hashOnly(), sp);
        // Pushes current market news, the remaining event seconds and the trend map, the same trio
        // the admin settrend command broadcasts to everyone.
        PacketHandler.sendToPlayer(new SyncMarketTrendsPacket(MarketFluctuationManager.getCurrentNews(), MarketFluctuationManager.getEventSecondsRemaining(), MarketDatabase.currentTrends()), sp);
        // First login: starting credits plus a datapad if the player has none.
        if (!data.hasReceivedStarterPad(sp.m_20148_())) {
            // The flag is set before credits are added and is keyed by the player's UUID. Each
            // player therefore receives the 1000 starting credits once, credited to that UUID
            // rather than to the account id read above.
            data.setReceivedStarterPad(sp.m_20148_());
            data.addCredits(sp.m_20148_(), 1000);
            // A datapad is given only when no inventory stack matches the datapad item, and the
            // welcome message is sent only together with a new datapad.
            if (!sp.m_150109_().m_216874_(s -> s.m_150930_(ModItems.DATAPAD.get()))) {
                ItemStack stack = new ItemStack(ModItems.DATAPAD.get());
                // When the first inventory call returns false, the stack is passed to the second
                // call instead.
                if (!sp.m_150109_().m_36054_(stack)) sp.m_7197_(stack, false, false);
                sp.m_213846_(Component.m_237115_("message.monetary.datapad_welcome"));
            }
        }
    }

    public void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        UUID acc = FTBTeamsCompat.getAccountId(sp);
        // Removing all five baselines makes the next login start from fresh readings. Because they
        // are keyed by account, teammates sharing acc who stay online also report zero change at
        // their next sync.
        lastCreditsMap.remove(acc); lastRpMap.remove(acc); lastEnergyMap.remove(acc);
        lastMarketMap.remove(acc); lastContractsMap.remove(acc);
        // Catalog request state is forgotten by the player's own UUID, not by the account id.
        RequestCatalogPacket.forget(sp.m_20148_());
    }

    public void onAddReloadListeners(net.minecraftforge.event.AddReloadListenerEvent event) {
        // The recipe manager is handed to the pricing service when the event fires, before the
        // reload listener below runs. Prices are recomputed later from onTagsUpdated.
        net.minecraft.world.item.crafting.RecipeManager recipes = event.getServerResources().m_206887_();
        RecipePricingService.setRecipeManager(recipes);
        event.addListener((type, rm, prof1, prof2, bg, game) -> {
            // Both database loads run concurrently on the background executor and read the same
            // resource manager.
            java.util.concurrent.CompletableFuture<java.util.List<MarketDatabase.Entry>> mFut = java.util.concurrent.CompletableFuture.supplyAsync(() -> MarketDatabase.load(rm), bg);
            java.util.concurrent.CompletableFuture<MonetaryDatabase.Snapshot> eFut = java.util.concurrent.CompletableFuture.supplyAsync(() -> MonetaryDatabase.load(rm), bg);
            // The two results become one Runnable, which is passed through the first lambda
            // parameter's method and then run on the game executor. Both static databases are
            // therefore replaced together on that executor rather than on the background threads
            // that loaded them.
            return mFut.thenCombine(eFut, (m, e) -> (Runnable) (() -> { MarketDatabase.apply(m); MonetaryDatabase.apply(e); LOGGER.info("[Monetary] Economy databases and datapacks reloaded ({} market entries).", m.size()); })).thenCompose(type::m_6769_).thenAcceptAsync(Runnable::run, game);
        });
    }

    public void onTagsUpdated(TagsUpdatedEvent event) {
        // Any cause other than a server data load returns early, so tag updates that do not come
        // from server data loading never trigger pricing work.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return;
        // This load's registry access is set before the recompute that follows.
        RecipePricingService.setRegistryAccess(event.getRegistryAccess());
        recomputePricesAndSync();
    }

    /**
     * Static so that commands can call it. Recomputes recipe-derived prices, broadcasts the full
     * catalog only while a server is running, and returns the service's summary text for the
     * caller to show.
     */
    public static String recomputePricesAndSync() {
        String summary = RecipePricingService.recompute();
        if (ServerLifecycleHooks.getCurrentServer() != null) PacketHandler.sendToAll(SyncCatalogPacket.full());
        return summary;
    }

    public void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clears static state held by the market, fluctuation and pricing services, which would
        // otherwise carry into the next server started in the same process.
        MarketDatabase.resetServerState(); MarketFluctuationManager.resetServerState(); RecipePricingService.clear();
    }

    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Backs off when an earlier listener cancelled the click or denied block use.
        if (event.isCanceled() || event.getUseBlock() == net.minecraftforge.eventbus.api.Event.Result.DENY) return;
        // Continues only for the main-hand event of a ServerPlayer, so one click is handled once
        // even though the event fires per hand.
        Player player = event.getEntity(); if (player.m_9236_().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp)) return;
        // Both position checks on the level must pass; otherwise the click is left untouched.
        BlockPos pos = event.getPos(); ServerLevel level = (ServerLevel) player.m_9236_(); if (level.m_151570_(pos) || !level.m_46805_(pos)) return;
        // Saved data comes from the server's m_129783_ level whatever level was clicked, so all
        // bindings live in one store. gPos pairs a value taken from the level with the position,
        // so identical coordinates in different levels stay distinct.
        ItemStack held = player.m_21205_(); MonetarySavedData data = MonetarySavedData.get(level.m_7654_().m_129783_()); UUID acc = FTBTeamsCompat.getAccountId(sp); GlobalNodePos gPos = new GlobalNodePos(level.m_46472_().m_135782_(), pos);

        // Datapad inspection checks the four binding maps in fixed order and reports only the
        // first map containing gPos, quoting that seal type's configured per-second cap. For a
        // smart grid node that getSmartGridNode does not return, the message falls back to a 25
        // percent buffer, a "200k" limit and the off status.
        if (held.m_41720_() == ModItems.DATAPAD.get()) {
            boolean any = false;
            if (data.getExportSeals().containsKey(gPos)) { any = true; player.m_5661_(Component.m_237110_("message.monetary.inspect.export", MonetaryConfig.getMaxItemsPerSec()), true); }
            else if (data.getProcurementSeals().containsKey(gPos)) { any = true; player.m_5661_(Component.m_237110_("message.monetary.inspect.procurement", MonetaryConfig.getMaxContractsPerSec()), true); }
            else if (data.getFluidExportSeals().containsKey(gPos)) { any = true; player.m_5661_(Component.m_237110_("message.monetary.inspect.fluid", MonetaryConfig.getMaxFluidBucketsPerSec()), true); }
            else if (data.getSmartGridNodes().containsKey(gPos)) { any = true; MonetarySavedData.SmartGridNode gn = data.getSmartGridNode(gPos); Component status = Component.m_237115_(gn != null && gn.active ? "message.monetary.inspect.on" : "message.monetary.inspect.off"); int buf = gn != null ? gn.safetyBufferPercent : 25; String max = gn != null ? com.elviza.util.MonetaryFormat.formatCompact(gn.maxTransferFE) : "200k"; player.m_5661_(Component.m_237110_("message.monetary.inspect.smart_grid", buf, max, status), true); }
            // A hit spawns 8 particles just above the block centre and cancels the event. With no
            // hit, the none message and the cancel happen only when player.m_6144_() is true;
            // otherwise control falls through to the seal branches and to normal block use.
            if (any) { level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.05, pos.m_123343_() + 0.5, 8, 0.25, 0.1, 0.25, 0.02); event.setCanceled(true); return; }
            else if (player.m_6144_()) { player.m_5661_(Component.m_237115_("message.monetary.inspect.none"), true); event.setCanceled(true); return; }
        }

        // Export seal: clicking a bound position unbinds it for authorized users, and clicking an
        // unbound one binds it, subject to protection and the account limit.
        if (held.m_41720_() == ModItems.EXPORT_SEAL.get()) {
            if (data.getExportSeals().containsKey(gPos)) {
                // Authorization is checked by SecurityUtil against the owner UUID stored for the
                // seal; both outcomes cancel the event.
                if (SecurityUtil.isAuthorized(sp, data.getExportSeals().get(gPos))) { data.unbindExportSeal(gPos); player.m_5661_(Component.m_237115_("message.monetary.export_unbound"), false); player.m_6330_(SoundEvents.f_11867_, SoundSource.BLOCKS, 0.7f, 0.8f); event.setCanceled(true); }
                else { player.m_5661_(Component.m_237115_("message.monetary.no_permission"), false); event.setCanceled(true); }
                // Returning here means a bound position is never rebound or re-owned by the same
                // click.
                return;
            }
            // Without an item handler at the position the click stays uncancelled, so normal block
            // interaction proceeds.
            if (ProcurementManager.getItemHandler(level, pos) == null) return;
            // Protection is checked only after the block qualifies, so plain blocks never produce
            // the no-permission message.
            if (denyIfProtected(event, sp, level, pos)) return;
            // Counts this account's seals by scanning every export seal, so the cost grows with
            // the total bound on the server.
            int activeCount = 0; for (UUID owner : data.getExportSeals().values()) if (acc.equals(owner)) activeCount++;
            // The limit is the configured base, plus 2 per logistics division tier, plus 6 with a
            // founded holding. Example: base 4, tier 3 and founded give 4 + 6 + 6 = 16.
            int maxLimit = MonetaryConfig.getBaseExportSealsPerAccount() + data.getDivisionTier(acc, "logistics") * 2; if (data.isHoldingFounded(acc)) maxLimit += 6;
            // The comparison is >=, so with 16 allowed the 16th bind succeeds and a 17th is
            // refused, with both counts in the message.
            if (activeCount >= maxLimit) { player.m_5661_(Component.m_237110_("message.monetary.limit.export", activeCount, maxLimit), false); event.setCanceled(true); return; }
            // The seal records both the account and the binding player's UUID, and SealAccess logs
            // the bind before the confirmation.
            data.bindExportSeal(gPos, acc, player.m_20148_()); SealAccess.logBind("export", gPos, sp, acc); player.m_5661_(Component.m_237115_("message.monetary.export_bound"), false); player.m_6330_(SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8f, 1.2f); event.setCanceled(true);
        } else if (held.m_41720_() == ModItems.POWER_GRID_SEAL.get()) {
            // be may be null here; it is passed to SmartGridManager.getEnergyCapability as is.
            BlockEntity be = level.m_7702_(pos);
            // With player.m_6144_() true the seal only unbinds; it never binds or opens the config
            // screen in that case.
            if (player.m_6144_()) {
                MonetarySavedData.SmartGridNode gn = data.getSmartGridNode(gPos);
                // An unauthorized user gets a message and the click is cancelled; an authorized
                // unbind plays the unbind sound.
                if (gn != null) { if (SecurityUtil.isAuthorized(sp, gn.owner)) { data.unbindSmartGrid(gPos); player.m_5661_(Component.m_237115_("message.monetary.power_unbound"), false); player.m_6330_(SoundEvents.f_11867_, SoundSource.BLOCKS, 0.7f, 0.8f); } else { player.m_5661_(Component.m_237115_("message.monetary.no_permission_energy"), false); event.setCanceled(true); return; } }
                // Reached after an authorized unbind or when no node exists, so every path through
                // this sneaking branch cancels the event.
                event.setCanceled(true); return;
            }
            // The capability is looked up with the clicked face, and its presence decides between
            // binding and the not-energy message.
            LazyOptional<IEnergyStorage> optCap = SmartGridManager.getEnergyCapability(be, event.getFace());
            if (optCap.isPresent()) {
                // Protection is checked only after an energy capability is confirmed, so
                // non-energy blocks get the not-energy message instead.
                if (denyIfProtected(event, sp, level, pos)) return;
                // Binds a new node (within the account limit) or checks ownership, then opens the config screen.
                optCap.ifPresent(handler -> {
                    // Inside this lambda, return only leaves the lambda; the event is still
                    // cancelled after it.
                    MonetarySavedData.SmartGridNode gridNode = data.getSmartGridNode(gPos);
                    if (gridNode == null) {
                        int activeCount = 0; for (MonetarySavedData.SmartGridNode gn : data.getSmartGridNodes().values()) if (acc.equals(gn.owner)) activeCount++;
                        int maxLimit = MonetaryConfig.getBaseSmartGridNodesPerAccount() + data.getDivisionTier(acc, "energy") * 2; if (data.isHoldingFounded(acc)) maxLimit += 5;
                        // The limit is the configured base, plus 2 per energy division tier, plus
                        // 5 with a founded holding, compared with >=. At the limit the message is
                        // sent and no screen opens.
                        if (activeCount >= maxLimit) { player.m_5661_(Component.m_237110_("message.monetary.limit.smart_grid", activeCount, maxLimit), false); return; }
                        // The node is read again after binding, so the screen shows the values
                        // saved data assigned to the new node.
                        data.bindSmartGrid(gPos, acc); SealAccess.logBind("smart_grid", gPos, sp, acc); gridNode = data.getSmartGridNode(gPos); player.m_5661_(Component.m_237115_("message.monetary.power_bound"), false); player.m_6330_(SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8f, 1.2f);
                    } else if (!SecurityUtil.isAuthorized(sp, gridNode.owner)) { player.m_5661_(Component.m_237115_("message.monetary.no_permission_energy_config"), false); return; }
                    // Stored and maximum energy are read from the handler at click time and reach
                    // the screen only as a snapshot.
                    int stored = handler.getEnergyStored(), capacity = handler.getMaxEnergyStored();
                    PacketHandler.sendToPlayer(new OpenSmartGridPacket(pos, gridNode.safetyBufferPercent, gridNode.maxTransferFE, gridNode.active, stored, capacity), sp);
                });
                // Cancelled whether the lambda bound, refused or opened the screen. A block
                // without an energy capability also cancels, after a message, unlike the export
                // branch, which lets such clicks through.
                event.setCanceled(true);
            } else { player.m_5661_(Component.m_237115_("message.monetary.not_energy_block"), false); event.setCanceled(true); }
        } else if (held.m_41720_() == ModItems.FLUID_EXPORT_SEAL.get()) {
            // Unbinding a fluid seal mirrors the export seal: authorized users unbind, others are
            // refused, and the click is cancelled and handled no further.
            if (data.getFluidExportSeals().containsKey(gPos)) {
                if (SecurityUtil.isAuthorized(sp, data.getFluidExportSeals().get(gPos))) { data.unbindFluidExportSeal(gPos); player.m_5661_(Component.m_237115_("message.monetary.fluid_unbound"), false); player.m_6330_(SoundEvents.f_11867_, SoundSource.BLOCKS, 0.7f, 0.8f); event.setCanceled(true); }
                else { player.m_5661_(Component.m_237115_("message.monetary.no_permission"), false); event.setCanceled(true); }
                return;
            }
            // Without a block entity nothing happens and the click is not cancelled.
            BlockEntity be = level.m_7702_(pos);
            if (be != null) {
                ICapabilityProvider provider = be;
                // Try the clicked face, then no side, then every side.
                LazyOptional<IFluidHandler> optCap = provider.getCapability(ForgeCapabilities.FLUID_HANDLER, event.getFace());
                if (!optCap.isPresent()) optCap = provider.getCapability(ForgeCapabilities.FLUID_HANDLER, null);
                if (!optCap.isPresent()) { for (Direction d : Direction.values()) { optCap = provider.getCapability(ForgeCapabilities.FLUID_HANDLER, d); if (optCap.isPresent()) break; } }
                // If every probe fails, nothing is bound and the click is not cancelled.
                if (optCap.isPresent()) {
                    if (denyIfProtected(event, sp, level, pos)) return;
                    // Counts this account's fluid seals by scanning all fluid export seals.
                    int activeCount = 0; for (UUID owner : data.getFluidExportSeals().values()) if (acc.equals(owner)) activeCount++;
                    // The limit is the configured base, plus 2 per manufacturing division tier,
                    // plus 6 with a founded holding, compared with >= on the next step.
                    int maxLimit = MonetaryConfig.getBaseFluidExportSealsPerAccount() + data.getDivisionTier(acc, "manufacturing") * 2; if (data.isHoldingFounded(acc)) maxLimit += 6;
                    if (activeCount >= maxLimit) { player.m_5661_(Component.m_237110_("message.monetary.limit.fluid", activeCount, maxLimit), false); event.setCanceled(true); return; }
                    data.bindFluidExportSeal(gPos, acc, player.m_20148_()); SealAccess.logBind("fluid_export", gPos, sp, acc); player.m_5661_(Component.m_237115_("message.monetary.fluid_bound"), false); player.m_6330_(SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8f, 1.2f); event.setCanceled(true);
                }
            }
        } else if (held.m_41720_() == ModItems.PROCUREMENT_SEAL.get()) {
            // Unbinding a procurement seal follows the same authorize-then-cancel pattern as the
            // other seals.
            if (data.getProcurementSeals().containsKey(gPos)) {
                if (SecurityUtil.isAuthorized(sp, data.getProcurementSeals().get(gPos))) { data.unbindProcurementSeal(gPos); player.m_5661_(Component.m_237115_("message.monetary.procurement_unbound"), false); player.m_6330_(SoundEvents.f_11867_, SoundSource.BLOCKS, 0.7f, 0.8f); event.setCanceled(true); }
                else { player.m_5661_(Component.m_237115_("message.monetary.no_permission"), false); event.setCanceled(true); }
                return;
            }
            // As with export seals, a position without an item handler leaves the click
            // uncancelled.
            if (ProcurementManager.getItemHandler(level, pos) == null) return;
            if (denyIfProtected(event, sp, level, pos)) return;
            int activeCount = 0; for (UUID owner : data.getProcurementSeals().values()) if (acc.equals(owner)) activeCount++;
            // The limit is the configured base, plus 2 per research division tier, plus 6 with a
            // founded holding, compared with >=.
            int maxLimit = MonetaryConfig.getBaseProcurementSealsPerAccount() + data.getDivisionTier(acc, "research") * 2; if (data.isHoldingFounded(acc)) maxLimit += 6;
            if (activeCount >= maxLimit) { player.m_5661_(Component.m_237110_("message.monetary.limit.procurement", activeCount, maxLimit), false); event.setCanceled(true); return; }
            // processPos runs right after binding, so the new seal acts on this click instead of
            // waiting for ProcurementManager.tick.
            data.bindProcurementSeal(gPos, acc, player.m_20148_()); SealAccess.logBind("procurement", gPos, sp, acc); player.m_5661_(Component.m_237115_("message.monetary.procurement_bound"), false); player.m_6330_(SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8f, 1.2f); ProcurementManager.processPos(level, pos, acc, data); event.setCanceled(true);
        }
    }

    /**
     * Returns true after sending the message and cancelling when SealAccess refuses the player;
     * callers return at once, so no binding happens.
     */
    private static boolean denyIfProtected(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (SealAccess.canModify(player, level, pos)) return false;
        player.m_5661_(Component.m_237115_("message.monetary.no_permission_bind"), false);
        event.setCanceled(true);
        return true;
    }

    public void onBlockBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        // Skips cancelled breaks and non-server levels. As a LOWEST listener it sees cancellations
        // made by earlier listeners.
        if (event.isCanceled() || event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Uses the same store and the same gPos construction as the right-click handler, so a
        // binding made there is found here.
        BlockPos pos = event.getPos(); MonetarySavedData data = MonetarySavedData.get(level.m_7654_().m_129783_()); GlobalNodePos gPos = new GlobalNodePos(level.m_46472_().m_135782_(), pos);
        // Each of the four binding kinds is removed independently and without an ownership check,
        // so any break that gets here clears whatever was bound at that position.
        if (data.getExportSeals().containsKey(gPos)) data.unbindExportSeal(gPos);
        if (data.getFluidExportSeals().containsKey(gPos)) data.unbindFluidExportSeal(gPos);
        if (data.getSmartGridNodes().containsKey(gPos)) data.unbindSmartGrid(gPos);
        if (data.getProcurementSeals().containsKey(gPos)) data.unbindProcurementSeal(gPos);
    }

    public void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        // The returned root node is kept so that the alias below can redirect to it.
        com.mojang.brigadier.tree.LiteralCommandNode<net.minecraft.commands.CommandSourceStack> main = event.getDispatcher().register(buildRootCommand("monetary"));
        // Run bare, "empire" prints a deprecation notice and opens the datapad, and the redirect
        // makes every subcommand of the root available under it too.
        event.getDispatcher().register(net.minecraft.commands.Commands.m_82127_("empire").executes(ctx -> { ctx.getSource().m_288197_(() -> Component.m_237115_("message.monetary.command_deprecated"), false); if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) MonetaryAPI.openDatapad(sp); return 1; }).redirect(main));
    }

    /**
     * Builds the tree under the given literal. Branches that need a player return 1 without action
     * when the source is not a ServerPlayer, except the check commands, which report player_only.
     * Reload, prices recompute, market shift and the whole admin subtree are gated by requires(s
     * -> s.m_6761_(2)).
     */
    private LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> buildRootCommand(String root) {
        // Shared by the open and menu literals.
        com.mojang.brigadier.Command<net.minecraft.commands.CommandSourceStack> openCommand = ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) MonetaryAPI.openDatapad(sp); return 1; };
        // hud sends ToggleHudPacket mode 0. Anchor sends mode 1 with the word upper-cased under
        // Locale.ROOT, and offset sends mode 2 with x and y each limited to 0..4000. wallet
        // reports balances, naming the wallet type only for party members; personal and team store
        // the preference and resend the HUD. check and assegno both go through executeIssueCheck.
        // market status splits seconds, so 125 becomes 2 and 5. admin reward accepts zeros but
        // adds only positive parts, settrend takes -90..500 and broadcasts trends, and issuecheck
        // creates a check without debiting anyone, with the issuer defaulting to "Banca Centrale".
        return net.minecraft.commands.Commands.m_82127_(root)
            .then(net.minecraft.commands.Commands.m_82127_("open").executes(openCommand)).then(net.minecraft.commands.Commands.m_82127_("menu").executes(openCommand))
            .then(net.minecraft.commands.Commands.m_82127_("hud").executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) PacketHandler.sendToPlayer(new ToggleHudPacket(0, "", 0, 0), sp); return 1; })
            .then(net.minecraft.commands.Commands.m_82127_("anchor").then(net.minecraft.commands.Commands.m_82129_("position", com.mojang.brigadier.arguments.StringArgumentType.word()).suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(java.util.List.of("top_left", "top_right", "bottom_left", "bottom_right"), b)).executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { String pos = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "position").toUpperCase(java.util.Locale.ROOT); PacketHandler.sendToPlayer(new ToggleHudPacket(1, pos, 0, 0), sp); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.hud.position_set", pos, MonetaryConfig.getHudOffsetX(), MonetaryConfig.getHudOffsetY()), false); } return 1; })))
            .then(net.minecraft.commands.Commands.m_82127_("offset").then(net.minecraft.commands.Commands.m_82129_("x", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 4000)).then(net.minecraft.commands.Commands.m_82129_("y", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 4000)).executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { int x = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "x"), y = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "y"); PacketHandler.sendToPlayer(new ToggleHudPacket(2, "", x, y), sp); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.hud.position_set", MonetaryConfig.getHudAnchor().name(), x, y), false); } return 1; }))))
            )
            .then(net.minecraft.commands.Commands.m_82127_("wallet").executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { MonetarySavedData data = MonetarySavedData.get(sp.m_9236_().m_7654_().m_129783_()); boolean pref = data.prefersPersonalWallet(sp.m_20148_()); boolean hasTeam = FTBTeamsCompat.hasPartyTeam(sp); UUID acc = FTBTeamsCompat.getAccountId(sp); long c = data.getCredits(acc), r = data.getRP(acc); if (hasTeam) { Component type = pref ? Component.m_237115_("message.monetary.wallet.type_personal") : Component.m_237110_("message.monetary.wallet.type_team", FTBTeamsCompat.getTeamName(sp)); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.wallet.status_party", type, com.elviza.util.MonetaryFormat.formatCompact(c), com.elviza.util.MonetaryFormat.formatCompact(r)), false); } else { ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.wallet.status_personal", com.elviza.util.MonetaryFormat.formatCompact(c), com.elviza.util.MonetaryFormat.formatCompact(r)), false); } } return 1; })
                .then(net.minecraft.commands.Commands.m_82127_("personal").executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { MonetarySavedData data = MonetarySavedData.get(sp.m_9236_().m_7654_().m_129783_()); data.setPrefersPersonalWallet(sp.m_20148_(), true); UUID acc = FTBTeamsCompat.getAccountId(sp); long c = data.getCredits(acc), r = data.getRP(acc), rep = data.getReputation(acc); PacketHandler.sendToPlayer(new SyncHudPacket(c, r, rep, 0, 0), sp); ctx.getSource().m_288197_(() -> Component.m_237115_("message.monetary.wallet.selected_personal"), false); } return 1; }))
                .then(net.minecraft.commands.Commands.m_82127_("team").executes(ctx -> { if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { MonetarySavedData data = MonetarySavedData.get(sp.m_9236_().m_7654_().m_129783_()); data.setPrefersPersonalWallet(sp.m_20148_(), false); UUID acc = FTBTeamsCompat.getAccountId(sp); long c = data.getCredits(acc), r = data.getRP(acc), rep = data.getReputation(acc); PacketHandler.sendToPlayer(new SyncHudPacket(c, r, rep, 0, 0), sp); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.wallet.selected_team", FTBTeamsCompat.getTeamName(sp)), false); } return 1; })))
            .then(net.minecraft.commands.Commands.m_82127_("check").then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> executeIssueCheck(ctx, com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount")))))
            .then(net.minecraft.commands.Commands.m_82127_("assegno").then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> executeIssueCheck(ctx, com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount")))))
            .then(net.minecraft.commands.Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(ctx -> { MarketDatabase.reload(); MonetaryDatabase.reload(); recomputePricesAndSync(); ctx.getSource().m_288197_(() -> Component.m_237115_("message.monetary.market_reloaded"), true); return 1; }))
            .then(net.minecraft.commands.Commands.m_82127_("prices").requires(s -> s.m_6761_(2)).then(net.minecraft.commands.Commands.m_82127_("recompute").executes(ctx -> { String summary = recomputePricesAndSync(); ctx.getSource().m_288197_(() -> Component.m_237113_("[Monetary] " + summary), true); return 1; })))
            .then(net.minecraft.commands.Commands.m_82127_("market")
                .then(net.minecraft.commands.Commands.m_82127_("shift").requires(s -> s.m_6761_(2)).executes(ctx -> { MarketFluctuationManager.triggerShift(ctx.getSource().m_81377_(), null); ctx.getSource().m_288197_(() -> Component.m_237115_("message.monetary.market.shift_triggered"), true); return 1; }))
                .then(net.minecraft.commands.Commands.m_82127_("status").executes(ctx -> { String news = MarketFluctuationManager.getCurrentNews(); int s = MarketFluctuationManager.getEventSecondsRemaining(); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.market.status", news, s / 60, s % 60), false); return 1; })))
            .then(net.minecraft.commands.Commands.m_82127_("admin").requires(s -> s.m_6761_(2))
                .then(net.minecraft.commands.Commands.m_82127_("addcredits").then(net.minecraft.commands.Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_()).then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long a = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"); MonetarySavedData.get(ctx.getSource().m_81377_().m_129783_()).addCredits(FTBTeamsCompat.getAccountId(t), a); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_credits_added", a, t.m_7755_().getString()), true); return 1; }))))
                .then(net.minecraft.commands.Commands.m_82127_("addrp").then(net.minecraft.commands.Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_()).then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long a = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"); MonetarySavedData.get(ctx.getSource().m_81377_().m_129783_()).addRP(FTBTeamsCompat.getAccountId(t), a); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_rp_added", a, t.m_7755_().getString()), true); return 1; }))))
                .then(net.minecraft.commands.Commands.m_82127_("addrep").then(net.minecraft.commands.Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_()).then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long a = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"); MonetarySavedData d = MonetarySavedData.get(ctx.getSource().m_81377_().m_129783_()); UUID acc = FTBTeamsCompat.getAccountId(t); d.addReputation(acc, a); long c = d.getCredits(acc), r = d.getRP(acc), rep = d.getReputation(acc); PacketHandler.sendToPlayer(new SyncHudPacket(c, r, rep, 0, 0), t); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_rep_added", a, t.m_7755_().getString()), true); return 1; }))))
                .then(net.minecraft.commands.Commands.m_82127_("reward").then(net.minecraft.commands.Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_()).then(net.minecraft.commands.Commands.m_82129_("credits", com.mojang.brigadier.arguments.LongArgumentType.longArg(0)).then(net.minecraft.commands.Commands.m_82129_("rp", com.mojang.brigadier.arguments.LongArgumentType.longArg(0)).then(net.minecraft.commands.Commands.m_82129_("rep", com.mojang.brigadier.arguments.LongArgumentType.longArg(0)).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long c = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "credits"), r = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "rp"), rep = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "rep"); MonetarySavedData d = MonetarySavedData.get(ctx.getSource().m_81377_().m_129783_()); UUID acc = FTBTeamsCompat.getAccountId(t); if (c > 0) d.addCredits(acc, c); if (r > 0) d.addRP(acc, r); if (rep > 0) d.addReputation(acc, rep); long nc = d.getCredits(acc), nr = d.getRP(acc), nrep = d.getReputation(acc); PacketHandler.sendToPlayer(new SyncHudPacket(nc, nr, nrep, c, r), t); t.m_213846_(Component.m_237110_("message.monetary.reward_claimed", com.elviza.util.MonetaryFormat.formatCompact(c), com.elviza.util.MonetaryFormat.formatCompact(r), rep)); return 1; }))))))
                .then(net.minecraft.commands.Commands.m_82127_("settrend").then(net.minecraft.commands.Commands.m_82129_("item", com.mojang.brigadier.arguments.StringArgumentType.string()).then(net.minecraft.commands.Commands.m_82129_("trend", com.mojang.brigadier.arguments.IntegerArgumentType.integer(-90, 500)).executes(ctx -> { String item = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "item"); int trend = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "trend"); MarketFluctuationManager.setTrend(item, trend); PacketHandler.sendToAll(new SyncMarketTrendsPacket(MarketFluctuationManager.getCurrentNews(), MarketFluctuationManager.getEventSecondsRemaining(), MarketDatabase.currentTrends())); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_trend_set", item, (trend >= 0 ? "+" : "") + trend), true); return 1; }))))
                .then(net.minecraft.commands.Commands.m_82127_("issuecheck").then(net.minecraft.commands.Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_()).then(net.minecraft.commands.Commands.m_82129_("amount", com.mojang.brigadier.arguments.LongArgumentType.longArg(1)).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long a = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"); ItemStack c = BankCheckItem.createCheck(a, "Banca Centrale"); if (!t.m_150109_().m_36054_(c)) t.m_7197_(c, false, false); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_check_issued", com.elviza.util.MonetaryFormat.formatCompact(a), t.m_7755_().getString()), true); return 1; }).then(net.minecraft.commands.Commands.m_82129_("issuer", com.mojang.brigadier.arguments.StringArgumentType.string()).executes(ctx -> { ServerPlayer t = net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "target"); long a = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "amount"); String issuer = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "issuer"); ItemStack c = BankCheckItem.createCheck(a, issuer); if (!t.m_150109_().m_36054_(c)) t.m_7197_(c, false, false); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.admin_check_issued", com.elviza.util.MonetaryFormat.formatCompact(a), t.m_7755_().getString()), true); return 1; }))))));
    }

    /**
     * Issues a check funded from the caller's own account.
     */
    private static int executeIssueCheck(CommandContext<net.minecraft.commands.CommandSourceStack> ctx, long amount) {
        // Order matters: the balance check runs first, then removeCredits. Only when removeCredits
        // returns true is the transaction recorded, the check created in the player's name and the
        // HUD sent a -amount credit delta. Example: a balance of 500 and an amount of 800 report
        // insufficient funds with both figures and return 0, leaving the balance unchanged.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer sp) { if (amount <= 0) return 0; MonetarySavedData data = MonetarySavedData.get(sp.m_9236_().m_7654_().m_129783_()); UUID acc = FTBTeamsCompat.getAccountId(sp); long bal = data.getCredits(acc); if (bal < amount) { ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.check_insufficient_funds", com.elviza.util.MonetaryFormat.formatCompact(amount), com.elviza.util.MonetaryFormat.formatCompact(bal)), false); return 0; } if (data.removeCredits(acc, amount)) { data.recordTransaction(acc, "Emissione Assegno", -amount, 6); String name = sp.m_7755_().getString(); ItemStack c = BankCheckItem.createCheck(amount, name); if (!sp.m_150109_().m_36054_(c)) sp.m_7197_(c, false, false); long nc = data.getCredits(acc), nr = data.getRP(acc), nrep = data.getReputation(acc); PacketHandler.sendToPlayer(new SyncHudPacket(nc, nr, nrep, -amount, 0), sp); ctx.getSource().m_288197_(() -> Component.m_237110_("message.monetary.check_issued", com.elviza.util.MonetaryFormat.formatCompact(amount)), false); return 1; } return 0; }
        // Non-player sources such as the console get player_only and a 0 result.
        ctx.getSource().m_288197_(() -> Component.m_237115_("message.monetary.player_only"), false); return 0;
    }

    // Remaps item ids from legacy namespaces onto this mod and drops obsolete block ids.
    @SubscribeEvent
    public void onMissingMappings(MissingMappingsEvent event) {
        // A failure during remapping is logged instead of propagating out of the event.
        try {
            // MODID itself is included, so this mod's own renamed ids get the same path rewrites.
            String[] namespaces = { "industrialempire", "empiremarket", "kubejs", MODID };
            for (String ns : namespaces) {
                for (MissingMappingsEvent.Mapping<net.minecraft.world.item.Item> m : event.getMappings(ForgeRegistries.ITEMS.getRegistryKey(), ns)) {
                    String path = m.getKey().m_135815_();
                    // Two renamed paths are rewritten; every other path is tried unchanged in this
                    // mod's namespace.
                    if ("empire_datapad".equals(path)) path = "datapad";
                    if ("empire_market_me_drive".equals(path)) path = "market_me_drive";
                    
                    net.minecraft.world.item.Item target = ForgeRegistries.ITEMS.getValue(new ResourceLocation(MODID, path));
                    // A null target, or one equal to Items.f_41852_, leaves the mapping unhandled.
                    if (target != null && target != net.minecraft.world.item.Items.f_41852_) m.remap(target);
                }
            }
            
            // Only kubejs block ids whose path contains market_provider are dropped via ignore;
            // other missing blocks are left unhandled.
            for (MissingMappingsEvent.Mapping<net.minecraft.world.level.block.Block> m : event.getMappings(ForgeRegistries.BLOCKS.getRegistryKey(), "kubejs")) {
                if (m.getKey().m_135815_().contains("market_provider")) m.ignore();
            }
        } catch (RuntimeException ex) {
            LOGGER.warn("[Monetary] Failed to remap legacy registry ids", ex);
        }
    }

    public void onItemTooltip(net.minecraftforge.event.entity.player.ItemTooltipEvent event) {
        if (event.getItemStack().m_41619_()) return;
        // Items without a registry key get no extra lines; the id string is the key used by both
        // lookups below.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_()); if (rl == null) return; String itemId = rl.toString();
        
        MarketDatabase.Entry entry = MarketDatabase.get(itemId);
        if (entry != null) {
            String trendText = "";
            // A positive trend gets a plus sign and a negative one relies on the value's own
            // minus, with § codes picking green or red; zero adds nothing. Example: 12 gives "(▲
            // +12%)" and -8 gives "(▼ -8%)".
            if (entry.currentTrend > 0) trendText = " §a(▲ +" + entry.currentTrend + "%)";
            else if (entry.currentTrend < 0) trendText = " §c(▼ " + entry.currentTrend + "%)";
            
            // Prices of zero or below show N/A instead of a figure; sell is shown with a plus sign
            // and buy with a minus.
            String sellText = entry.sellPrice > 0 ? "§a+" + com.elviza.util.MonetaryFormat.formatCompact(entry.sellPrice) + " Cr" : "§7N/A";
            String buyText = entry.buyPrice > 0 ? "§e-" + com.elviza.util.MonetaryFormat.formatCompact(entry.buyPrice) + " Cr" : "§7N/A";
            event.getToolTip().add(Component.m_237110_("tooltip.monetary.market_item_detailed", sellText, buyText, trendText));
        }

        // Adds one demand line per contract that lists this item. The break stops a contract with
        // several lines for the same item from adding it twice, and the id is shown when the
        // contract has no name.
        for (MonetaryDatabase.Contract c : MonetaryDatabase.CONTRACTS) {
            for (MonetaryDatabase.ContractLine line : c.lines) {
                if (itemId.equals(line.item)) {
                    event.getToolTip().add(Component.m_237110_("tooltip.monetary.contract_demand", c.name != null ? c.name : c.id));
                    break;
                }
            }
        }
    }
}
