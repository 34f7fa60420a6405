/*
 * Exposes an account's credit balance to an AE2 network as a storage cell that sells market items
 * when they are extracted. The account comes from the cell item's tag, and the balance lives in
 * MonetarySavedData rather than in the cell. getAvailableStacks lists affordable non-fluid market
 * items and caches that listing per account for up to 20 ticks. extract finds the largest
 * affordable quantity by binary search over the market quote. On MODULATE it deducts the credits,
 * records the purchase, drops the account's cached listing and sends the new balance to the
 * player's HUD.
 */
package com.elviza.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.data.TransactionRecord;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncHudPacket;
import com.elviza.util.SecurityUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MonetaryMarketStorageCell implements StorageCell {
    private final ItemStack cellItem;
    private final ISaveProvider host;
    private static final Map<String, Item> ITEM_CACHE = new ConcurrentHashMap<>();

    // Cache to bypass expensive getAvailableStacks loops
    private static final int CACHE_TTL_TICKS = 20;
    /**
     * Keyed by account, so every cell bound to the same account shares one listing; extract
     * removes an account's entry after a real purchase.
     */
    private static final Map<UUID, StackCache> STACK_CACHE = new ConcurrentHashMap<>();

    /**
     * tick is the server tick count when the listing was built and credits is the balance it was
     * computed from; either one going stale forces a rebuild.
     */
    private static record StackCache(int tick, long credits, KeyCounter stacks) {}

    public MonetaryMarketStorageCell(ItemStack stack, ISaveProvider provider) {
        this.cellItem = stack;
        this.host = provider;
    }

    /**
     * ownerUUID wins whenever present; teamId is read only without it, must be a string tag (type
     * 8) and must parse as a UUID. No tag, neither key, or an unparsable team id all yield null,
     * which the callers here treat as having no account.
     */
    private UUID resolveAccountId() {
        CompoundTag tag = cellItem.m_41783_();
        if (tag != null) {
            if (tag.m_128441_("ownerUUID")) {
                return tag.m_128342_("ownerUUID");
            } else if (tag.m_128425_("teamId", 8)) {
                String teamIdStr = tag.m_128461_("teamId");
                try {
                    return UUID.fromString(teamIdStr);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public CellState getStatus() {
        UUID accountId = resolveAccountId();
        if (accountId == null) return CellState.EMPTY;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server the balance can't be read, so the cell reports NOT_EMPTY
        // instead of claiming to be empty.
        if (server == null) return CellState.NOT_EMPTY;

        MonetarySavedData wallet = MonetarySavedData.get(server.m_129783_());
        long credits = wallet.getCredits(accountId);

        return credits > 0 ? CellState.NOT_EMPTY : CellState.EMPTY;
    }

    @Override
    public double getIdleDrain() {
        return 1.0;
    }

    @Override
    public void persist() {
        // All credit balance changes happen directly via MonetarySavedData
    }

    @Override
    public Component getDescription() {
        return Component.m_237115_("item.monetary.market_me_drive");
    }

    @Override
    public long insert(AEKey what, long amount, Actionable type, IActionSource src) {
        // The market drive accepts no insertions
        return 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        UUID accountId = resolveAccountId();
        if (accountId == null) return;

        MonetarySavedData wallet = MonetarySavedData.get(server.m_129783_());
        long credits = wallet.getCredits(accountId);
        if (credits <= 0) return;

        int serverTick = server.m_129921_();
        StackCache cache = STACK_CACHE.get(accountId);
        // Rebuilds when there is no entry, the balance changed, the entry is 20 or more ticks old,
        // or the tick counter is now below the stored tick. For example, a listing built at tick
        // 100 with 500 credits is reused through tick 119 and rebuilt at tick 120.
        if (cache == null || cache.credits != credits || (serverTick - cache.tick) >= CACHE_TTL_TICKS || serverTick < cache.tick) {
            KeyCounter computedStacks = new KeyCounter();
            for (MarketDatabase.Entry entry : MarketDatabase.getAll()) {
                if (entry == null || entry.buyPrice <= 0) continue;
                // Only item keys are offered, so catalog ids marked as fluids are skipped.
                if (entry.itemId.startsWith("fluid:")) continue;

                Item item = getItem(entry.itemId);
                if (item == null || item == Items.f_41852_) continue;

                // Flat price division, e.g. 500 credits at a buy price of 30 shows 16; extract
                // prices through quoteBuy instead, so this figure is only what the listing shows.
                long affordableQuantity = credits / entry.buyPrice;
                if (affordableQuantity > 0) {
                    computedStacks.add(AEItemKey.of(item), affordableQuantity);
                }
            }
            cache = new StackCache(serverTick, credits, computedStacks);
            STACK_CACHE.put(accountId, cache);
        }
        
        // The cached counter is reused across calls and its amounts are added into out.
        out.addAll(cache.stacks);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable type, IActionSource src) {
        if (amount <= 0) return 0;
        
        if (what instanceof AEItemKey itemKey) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return 0;

            UUID accountId = resolveAccountId();
            if (accountId == null) return 0;

            // A purchase needs a server-side player as the source, both for the authorization
            // check and for the HUD sync.
            if (src == null || src.player().isEmpty()) return 0;
            if (!(src.player().get() instanceof ServerPlayer sp)) return 0;

            // Security check - verify account access authorization
            if (!SecurityUtil.isAuthorized(sp, accountId)) return 0;

            // Look up item catalog entry
            var itemRL = ForgeRegistries.ITEMS.getKey(itemKey.getItem());
            if (itemRL == null) return 0;

            MarketDatabase.Entry entry = MarketDatabase.get(itemRL.toString());
            if (entry == null || entry.buyPrice <= 0) return 0;
            
            MonetarySavedData wallet = MonetarySavedData.get(server.m_129783_());
            long credits = wallet.getCredits(accountId);
            if (credits <= 0) return 0;

            // Calculate maximum items we can afford (don't generate stack > wallet balance)
            int maxCap = (int) Math.min(amount, (new ItemStack(itemKey.getItem()).m_41741_() == 1 ? 16 : 576));
            
            // Use binary search to find max quantity affordable given our current credits
            int lo = 0, hi = maxCap;
            while (lo < hi) {
                // Rounding mid upward makes lo = mid always shrink the range. lo stays affordable
                // and everything above hi is not. With a cap of 16 and 5 affordable: mid 8 fails
                // (hi 7), 4 passes (lo 4), 6 fails (hi 5), 5 passes, and the search stops at 5.
                // This relies on the quote total not falling as quantity grows.
                int mid = (lo + hi + 1) >>> 1;
                long cost = MarketDatabase.quoteBuy(entry, mid).total;
                // A total of zero or Long.MAX_VALUE counts as unaffordable, as does anything above
                // the balance.
                if (cost > 0 && cost < Long.MAX_VALUE && cost <= credits) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            int quantityToBuy = lo;
            
            if (quantityToBuy <= 0) return 0;
            
            // Quoting the chosen quantity again gives one quote object that is both charged and
            // passed to executePurchase.
            MarketDatabase.TradeQuote finalQuote = MarketDatabase.quoteBuy(entry, quantityToBuy);
            long cost = finalQuote.total;
            if (cost <= 0 || cost >= Long.MAX_VALUE) return 0;

            // SIMULATE returns the same quantity without touching the wallet, the market or the
            // cache.
            if (type == Actionable.MODULATE) {
                // Safely deduct balance
                if (!wallet.removeCredits(accountId, cost)) return 0;

                // Register trade inside the global economic market ledger.
                MarketDatabase.executePurchase(entry, finalQuote);

                // The amount is recorded as negative because credits left the account.
                wallet.recordTransaction(accountId, "Buy: " + quantityToBuy + "x " + entry.name + " (ME)", -cost, TransactionRecord.TYPE_MARKET_BUY);

                // Purge this account's stack cache
                STACK_CACHE.remove(accountId);

                // Sync the credit change to the player's HUD
                long newCredits = wallet.getCredits(accountId);
                PacketHandler.sendToPlayer(
                        new SyncHudPacket(newCredits, wallet.getRP(accountId), wallet.getReputation(accountId), -cost, 0L), sp);
            }
            
            // Can be less than the requested amount when the cap or the balance limits it.
            return quantityToBuy;
        }
        return 0;
    }

    /**
     * computeIfAbsent stores nothing when the function returns null, so ids that fail to parse or
     * resolve are looked up again on every call.
     */
    private static Item getItem(String id) {
        return ITEM_CACHE.computeIfAbsent(id, i -> {
            try {
                return ForgeRegistries.ITEMS.getValue(new ResourceLocation(i));
            } catch (Exception e) {
                return null;
            }
        });
    }
}
