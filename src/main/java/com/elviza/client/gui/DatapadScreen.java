/*
 * Client-side tabbed screen that shows a player's credits, research points and reputation, and
 * lets the player trade on a market, deliver contracts, unlock techs, upgrade divisions, buy shop
 * items and read a transaction ledger. Server data comes in through the constructors,
 * updateFullData, updateLiveRates, onCreditsSynced and the static updateMarketTrends, which fill
 * instance fields and shared static lists; updateList then rebuilds the filtered list for the
 * current section. On each frame, m_88315_ draws the header and hands off to one render*Section
 * method, while m_6348_ maps a click through the same scale to a handle*Click method that mostly
 * sends a packet to the server. Render and click code each compute their rectangles from the same
 * literal offsets instead of storing them, so a layout change must be made in both places.
 */
package com.elviza.client.gui;

import com.elviza.data.MonetaryDatabase;
import com.elviza.network.DatapadActionPacket;
import com.elviza.network.MarketTradePacket;
import com.elviza.network.PacketHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Instance fields hold the state of one opened copy of the screen. The static lists, the trend map
 * and the item cache belong to the class, so they outlive any single screen and are shared by
 * every instance. Data pushed by updateMarketTrends or by a constructor therefore stays visible
 * when the screen is closed and opened again.
 */
public class DatapadScreen extends Screen {
    /* Section indices (declared first — used by the initializers below) */
    public static final int SECTION_HQ = 0;
    public static final int SECTION_MARKET = 1;
    public static final int SECTION_CONTRACTS = 2;
    public static final int SECTION_RESEARCH = 3;
    public static final int SECTION_DIVISIONS = 4;
    public static final int SECTION_SHOP = 5;
    public static final int SECTION_LEDGER = 6;
    /**
     * SECTION_START comes after the seven data sections and has no slot in TAB_NAMES, which is why
     * getTabLabel handles it on its own. Values 0 to 6 double as indices into TAB_NAMES, so
     * reordering these constants would mislabel the tabs.
     */
    public static final int SECTION_START = 7;

    /**
     * Record of a trade the server confirmed, built in onCreditsSynced. It holds an HH:mm time
     * string, the resolved stack, a display name, the direction, the total price (unit price times
     * quantity) and the quantity.
     */
    public static class TransactionRecord {
        public final String time;
        public final ItemStack stack;
        public final String name;
        public final boolean isBuy;
        public final long price;
        public final int count;

        public TransactionRecord(String time, ItemStack stack, String name, boolean isBuy, long price, int count) {
            this.time = time;
            this.stack = stack;
            this.name = name;
            this.isBuy = isBuy;
            this.price = price;
            this.count = count;
        }
    }

    /* Lists / caches */
    private static final List<TransactionRecord> TRANSACTIONS = new ArrayList<>();
    /** Transaction records received from the server. */
    public static final List<com.elviza.data.TransactionRecord> SERVER_TRANSACTIONS = new ArrayList<>();

    /* Server-synced live market trends fields */
    public static String liveMarketNews = null;
    /**
     * Seconds left in the market cycle. The ticker splits this value into minutes and seconds, so
     * the default 600 reads as 10:00 until the server sends a value.
     */
    public static int liveMarketTimer = 600;
    /**
     * Trend percentages keyed by item id, read through getTrendPercent on every frame.
     * updateMarketTrends clears this map before refilling it, so a read that lands between the two
     * calls misses the key and gets 0.
     */
    public static final Map<String, Integer> CLIENT_TRENDS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each argument is applied only when it carries data. Null or empty news keeps the previous
     * headline, a negative timer keeps the previous countdown, and a null map keeps the old
     * trends. A non-null map replaces the trends completely, so an empty map wipes every trend
     * back to 0%.
     */
    public static void updateMarketTrends(String news, int timer, Map<String, Integer> trends) {
        if (news != null && !news.isEmpty()) liveMarketNews = news;
        if (timer >= 0) liveMarketTimer = timer;
        if (trends != null) {
            CLIENT_TRENDS.clear();
            CLIENT_TRENDS.putAll(trends);
        }
    }

    /** Cache of resolved item stacks so registry lookups are not repeated every frame. */
    private static final Map<String, ItemStack> ITEM_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Resolves an item id to a stack and caches the result in ITEM_CACHE, so render code can call
     * it for every row on every frame. Null or empty ids return ItemStack.f_41583_ without
     * touching the cache.
     */
    public static ItemStack safeItemStack(String id) {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        // computeIfAbsent also stores the fallback stacks, so an id that fails to resolve once
        // keeps resolving to the fallback. Nothing in this class ever clears the static cache.
        return ITEM_CACHE.computeIfAbsent(id, itemId -> {
            try {
                // Ids shaped like "fluid:namespace:path" drop their six-character prefix and are
                // looked up as fluids. The item returned by m_6859_ is shown only when it is
                // neither null nor Items.f_41853_.
                if (itemId.startsWith("fluid:")) {
                    String fName = itemId.substring(6);
                    try {
                        net.minecraft.world.level.material.Fluid fluid = ForgeRegistries.FLUIDS.getValue(new net.minecraft.resources.ResourceLocation(fName));
                        if (fluid != null) {
                            Item fBucket = fluid.m_6859_();
                            if (fBucket != null && fBucket != Items.f_41853_) return new ItemStack(fBucket);
                        }
                    } catch (Exception ex) {
                    }
                    // Any fluid id that cannot be shown as its own item, including ids that throw
                    // while parsing, falls back to an Items.f_42446_ stack so the row still has an
                    // icon.
                    return new ItemStack(Items.f_42446_);
                }
                // A registry result equal to Items.f_41853_ is treated as "not found". Malformed
                // ids that throw in the ResourceLocation constructor are swallowed and also end up
                // as the fallback stack.
                Item item = ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(itemId));
                if (item != null && item != Items.f_41853_) return new ItemStack(item);
            } catch (Exception ignored) {}
            return ItemStack.f_41583_;
        });
    }
    /**
     * Wallet figures shown in the header and the HQ cards, and used for the client-side
     * affordability checks. They are replaced wholesale by updateFullData, updateLiveRates and
     * onCreditsSynced.
     */
    private long currentCredits, currentRP, currentRep;
    private boolean holdingFounded;
    /**
     * Income figures that the HQ tab labels as credits per 5 seconds. Their tooltips divide them
     * by 5.0 to show a per-second rate.
     */
    private long statEnergy, statMarket, statContracts;

    /* Unlock state */
    private final Set<String> unlockedTechs = new HashSet<>();
    /**
     * Tier per division id. Every reader goes through getOrDefault(..., 0), so a division the
     * server never sent counts as tier 0.
     */
    private final Map<String, Integer> divisionTiers = new HashMap<>();
    /**
     * Ids of contracts delivered at least once. A contract in this set that is not repeatable
     * renders as archived, and one that is repeatable loses its first-delivery RP and reputation
     * lines.
     */
    private final Set<String> completedContracts = new HashSet<>();

    /* Layout geometry */
    private final int guiWidth = 536, guiHeight = 298;
    /**
     * Top-left corner of the 536x298 panel, centred in init. Every rectangle in the render and
     * click code is offset from these two values.
     */
    private int leftPos, topPos;

    // 7 sections
    public static final String[] TAB_NAMES = {"HQ", "MARKET", "CONTRACTS", "RESEARCH", "DIVISIONS", "SHOP", "LEDGER"};
    /**
     * The screen opens on the market tab. Tabs change only through switchSection, which also
     * resets the scroll offsets and the search text.
     */
    private int currentSection = SECTION_MARKET;

    /** Label for a section's tab; the start tab label is translated. */
    private String getTabLabel(int section) {
        // SECTION_START has no TAB_NAMES entry, so its label comes from a translation key. Every
        // other section reads its fixed English label by index.
        return section == SECTION_START ? Component.m_237115_("gui.monetary.tab.start").getString() : TAB_NAMES[section];
    }

    /* Icons and target sections of the start-tab cards (-1: card is not clickable). */
    private static final String[] START_ICONS = {
            "monetary:export_seal", "minecraft:emerald", "monetary:procurement_seal", "monetary:credit"};
    /**
     * Parallel to START_ICONS: card i opens section START_TARGETS[i]. The first card holds -1, so
     * it is drawn without hover or link text and ignores clicks.
     */
    private static final int[] START_TARGETS = {-1, SECTION_MARKET, SECTION_CONTRACTS, SECTION_RESEARCH};

    /** Hero-panel card rects, shared by render and click handling. */
    private int[] startCardRect(int i) {
        // Lays the cards out in a 2x2 grid of 257x106 cells with a 4 px gap. For i = 3 (column 1,
        // row 1) this gives x = leftPos + 9 + 261 and y = topPos + 66 + 110, and the card ends 10
        // px above the 256 px start panel's bottom edge.
        final int cW = 257, cH = 106;
        int col = i % 2, row = i / 2;
        return new int[]{leftPos + 9 + col * (cW + 4), topPos + 36 + 30 + row * (cH + 4), cW, cH};
    }

    /**
     * The argument is a position in the tab strip, not a section constant. It is mapped through
     * TAB_ORDER before the label is measured, and the width is the label width plus 6 px of
     * padding.
     */
    private int getTabWidth(int section) {
        return f_96547_.m_92895_(getTabLabel(TAB_ORDER[section])) + 6;
    }

    /**
     * Sums the widths of all tabs before this position, plus a 2 px gap after each one, starting
     * 32 px from the panel edge so the datapad icon stays clear. Cost grows with the index, and
     * both the header and the click handler call it once per tab.
     */
    private int getTabX(int index) {
        int x = leftPos + 32;
        for (int i = 0; i < index; i++) {
            x += getTabWidth(i) + 2;
        }
        return x;
    }

    /** Truncates text to fit a pixel width (single line, no scaling). */
    private String fit(String text, int maxWidth) {
        // A null input returns an empty string instead of throwing, so callers can pass optional
        // names directly.
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        // Keeps the prefix that fits in maxWidth minus the ellipsis width, then appends the
        // ellipsis. Math.max stops a width narrower than the ellipsis from going negative.
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - f_96547_.m_92895_("…"))) + "…";
    }

    /**
     * Draws text clipped with fit and, when clipping actually happened, registers the full text as
     * this frame's pending tooltip while the cursor is over the line.
     */
    private void drawFit(GuiGraphics g, String text, int x, int y, int maxWidth, int color, int mouseX, int mouseY) {
        String out = fit(text, maxWidth);
        g.m_280614_(f_96547_, Component.m_237113_(out), x, y, color, false);
        // The hover box spans the full allowed width and one text line (y - 1 to y + 9). Because
        // pendingTooltip is a single slot, a later drawFit or row hover in the same frame replaces
        // this tooltip.
        if (!out.equals(text) && mouseX >= x && mouseX < x + maxWidth && mouseY >= y - 1 && mouseY < y + 9) {
            pendingTooltip = List.of(Component.m_237113_(text));
        }
    }

    /** Order in which tabs are displayed: Start leads, then the sections in index order. */
    private static final int[] TAB_ORDER = {SECTION_START, SECTION_HQ, SECTION_MARKET, SECTION_CONTRACTS, SECTION_RESEARCH, SECTION_DIVISIONS, SECTION_SHOP, SECTION_LEDGER};

    /* -----------------------------------------------------------------------------------------
     * COLOR PALETTE
     * ----------------------------------------------------------------------------------------- */
    private static final int C_BG_OUTER      = 0xFF16161A;
    private static final int C_BG_PANEL      = 0xFF1E1E24;
    private static final int C_BG_RECESSED   = 0xFF0F0F12;
    private static final int C_BG_HOVER      = 0xFF2A2A32;
    private static final int C_BG_SELECTED   = 0xFF33333D;
    private static final int C_BG_HEADER     = 0xFF202027;
    private static final int C_BORDER_OUTER  = 0xFF000000;
    private static final int C_BORDER_SUBTLE = 0xFF2E2E36;
    private static final int C_BORDER_ACCENT = 0xFF3C3C46;
    private static final int C_BORDER_HIGHLIGHT = 0xFF8B8B95;
    private static final int C_GOLD          = 0xFFFACC15;
    private static final int C_GOLD_DARK     = 0xFFCA8A04;
    private static final int C_GREEN         = 0xFF4ADE80;
    private static final int C_RED           = 0xFFF87171;
    private static final int C_WHITE         = 0xFFFFFFFF;
    private static final int C_MUTED         = 0xFF8A8A94;
    private static final int C_INACTIVE      = 0xFFA8A8B0;
    private static final int C_BODY          = 0xFFB4B4BC;
    private static final int C_CYAN          = 0xFF38BDF8;
    private static final int C_PURPLE        = 0xFFC084FC;
    private static final int C_BTN_BUY       = 0xFF15803D;
    private static final int C_BTN_BUY_BORDER = 0xFF22C55E;
    private static final int C_BTN_SELL      = 0xFF991B1B;
    private static final int C_BTN_SELL_BORDER = 0xFFEF4444;
    private static final int C_BTN_DISABLED  = 0xFF1E293B;
    private static final int C_BTN_DISABLED_BORDER = 0xFF334155;

    /**
     * Plain integer formatter with US grouping, so 1234567 prints as "1,234,567". The HQ tooltips
     * use it where the compact form would hide the exact figure.
     */
    private static final NumberFormat FORMAT = NumberFormat.getIntegerInstance(Locale.US);

    /* MARKET SECTION FIELDS */
    private final int sidebarW = 102, listW = 232, detailW = 186;
    /**
     * CATEGORY_KEYS, CATEGORY_NAMES and CATEGORY_ITEMS are parallel arrays indexed by sidebar row.
     * The keys are matched case-insensitively against each market entry's category, so all three
     * arrays must keep the same length and order.
     */
    private static final String[] CATEGORY_KEYS = {"raw", "components", "energy", "fluids", "technology"};
    private static final String[] CATEGORY_NAMES = {"Raw Materials", "Components", "Energy", "Fluids", "Technology"};
    private static final String[] CATEGORY_ITEMS = {"minecraft:raw_iron", "minecraft:iron_ingot", "minecraft:redstone", "minecraft:water_bucket", "minecraft:observer"};
    /**
     * Icons for the sidebar rows, filled from CATEGORY_ITEMS by init. The sidebar renderer skips a
     * slot that is still null.
     */
    private static final ItemStack[] CATEGORY_STACKS = new ItemStack[CATEGORY_ITEMS.length];
    /**
     * Key of the active sidebar category. updateList treats null as "all categories", but this
     * class only assigns the keys from CATEGORY_KEYS.
     */
    private String selectedCategory = "raw";
    private com.elviza.data.MarketDatabase.Entry selectedEntry = null;
    /**
     * Quantity for the next buy or sell. The plus and minus buttons keep it between 1 and 6400,
     * while MAX can set it to the full inventory count.
     */
    private int selectedQuantity = 1;
    private List<com.elviza.data.MarketDatabase.Entry> filteredEntries = new ArrayList<>();
    /**
     * Pixel offset into the market list. It is clamped to 0 through rows times 18 minus 116 both
     * when drawn and when scrolled.
     */
    private double scrollOffs = 0;
    /**
     * Chart range selected by the pills: 0 for 24H, 1 for 7G, 2 for 30G. It changes the axis
     * labels and the seed of the drawn curve.
     */
    private int selectedTimeRange = 0;

    /* CONTRACTS SECTION FIELDS */
    private MonetaryDatabase.Contract selectedContract = null;
    private List<MonetaryDatabase.Contract> filteredContracts = new ArrayList<>();
    /**
     * Pixel offset into the contract list, measured in 24 px rows against a 234 px viewport.
     */
    private double contractScrollOffs = 0;

    /* RESEARCH SECTION FIELDS */
    private MonetaryDatabase.Tech selectedTech = null;
    /**
     * All techs sorted by tier, rebuilt by updateList while the research tab is current. The tab
     * has no search filtering.
     */
    private List<MonetaryDatabase.Tech> techList = new ArrayList<>();
    private double techScrollOffs = 0;

    /* DIVISIONS SECTION FIELDS */
    private String selectedDivision = "mining";
    /**
     * Division id shown in the detail panel. It starts on "mining" even if the division list holds
     * no such id.
     */
    private double divisionScrollOffs = 0;

    /* SHOP SECTION FIELDS */
    private MonetaryDatabase.ShopItem selectedShopItem = null;
    private List<MonetaryDatabase.ShopItem> filteredShopItems = new ArrayList<>();
    private double shopScrollOffs = 0;

    /* FEEDBACK MESSAGE FIELDS */
    private String statusMessage = "";
    /**
     * Ticks left before statusMessage is cleared by the tick method. onCreditsSynced sets 120,
     * failed trade checks 80 and sent orders 60.
     */
    private int statusMessageTimer = 0;

    /* SEARCH BOX */
    private EditBox searchBox;
    /**
     * Inventory count of the selected market item. Row clicks set it at once and the tick method
     * refreshes it every 10 ticks, so the MAX and Sell checks can lag a recent inventory change by
     * up to that long.
     */
    private int cachedInvCount = 0;
    /**
     * Tick counter that throttles the inventory scan; it wraps to 0 on reaching 10.
     */
    private int invCountTimer = 0;

    public DatapadScreen(long credits, long rp, long rep, boolean holdingFounded,
                         List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts) {
        // Shorter constructors pass zeros for the income stats and an empty transaction list. The
        // empty list leaves SERVER_TRANSACTIONS as it was.
        this(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, 0, 0, 0, java.util.Collections.emptyList());
    }

    public DatapadScreen(long credits, long rp, long rep, boolean holdingFounded,
                         List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                         long energy, long market, long contracts) {
        this(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, energy, market, contracts, java.util.Collections.emptyList());
    }

    public DatapadScreen(long credits, long rp, long rep, boolean holdingFounded,
                         List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                         long energy, long market, long contracts, List<com.elviza.data.TransactionRecord> transactions) {
        // Copies the server state into the instance collections. Null collections are skipped, so
        // the matching set or map simply starts empty.
        super(Component.m_237115_("gui.monetary.datapad.title"));
        this.currentCredits = credits;
        this.currentRP = rp;
        this.currentRep = rep;
        this.holdingFounded = holdingFounded;
        this.statEnergy = energy;
        this.statMarket = market;
        this.statContracts = contracts;

        if (unlockedTechs != null) this.unlockedTechs.addAll(unlockedTechs);
        if (divisionTiers != null) this.divisionTiers.putAll(divisionTiers);
        if (completedContracts != null) this.completedContracts.addAll(completedContracts);
        // An empty transaction list is treated as "no update" and keeps the shared ledger, so a
        // screen opened through the shorter overloads still shows earlier transactions.
        if (transactions != null && !transactions.isEmpty()) {
            SERVER_TRANSACTIONS.clear();
            SERVER_TRANSACTIONS.addAll(transactions);
        }
    }

    /**
     * Builds a new screen from the given state and makes it the current screen. The shorter
     * openFull and open overloads pass zeros and empty collections for what they omit.
     */
    public static void openFull(long credits, long rp, long rep, boolean holdingFounded,
                                List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                                long energy, long market, long contracts, List<com.elviza.data.TransactionRecord> transactions) {
        Minecraft.m_91087_().m_91152_(new DatapadScreen(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, energy, market, contracts, transactions));
    }

    public static void openFull(long credits, long rp, long rep, boolean holdingFounded,
                                List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                                long energy, long market, long contracts) {
        openFull(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, energy, market, contracts, java.util.Collections.emptyList());
    }

    public static void openFull(long credits, long rp, long rep, boolean holdingFounded,
                                List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts) {
        openFull(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, 0, 0, 0, java.util.Collections.emptyList());
    }

    /**
     * Minimal entry point carrying only credits and RP. Reputation, the holding flag, unlocks,
     * tiers, contracts and stats all start at zero or empty.
     */
    public static void open(long credits, long rp) {
        openFull(credits, rp, 0, false, new ArrayList<>(), new HashMap<>(), new ArrayList<>(), 0, 0, 0, java.util.Collections.emptyList());
    }

    /**
     * Refreshes an already open screen in place, so selection, scroll position and search text
     * survive the update. Scalars are overwritten; each collection is replaced only when its
     * argument is non-null. It finishes with updateList, so filtered lists reflect the new unlocks
     * and completions.
     */
    public void updateFullData(long credits, long rp, long rep, boolean holdingFounded,
                               List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                               long energy, long market, long contracts, List<com.elviza.data.TransactionRecord> transactions) {
        this.currentCredits = credits;
        this.currentRP = rp;
        this.currentRep = rep;
        this.holdingFounded = holdingFounded;
        this.statEnergy = energy;
        this.statMarket = market;
        this.statContracts = contracts;

        // Replace lists/maps when provided
        if (unlockedTechs != null) {
            // Clearing before addAll makes the server's list authoritative, so techs missing from
            // the update disappear from the client set.
            this.unlockedTechs.clear();
            this.unlockedTechs.addAll(unlockedTechs);
        }
        if (divisionTiers != null) {
            this.divisionTiers.clear();
            this.divisionTiers.putAll(divisionTiers);
        }
        if (completedContracts != null) {
            this.completedContracts.clear();
            this.completedContracts.addAll(completedContracts);
        }

        // Update server transactions list
        if (transactions != null && !transactions.isEmpty()) {
            // As in the constructor, an empty list does not clear the ledger. Only a non-empty
            // list replaces the shared transactions.
            SERVER_TRANSACTIONS.clear();
            SERVER_TRANSACTIONS.addAll(transactions);
        }

        // Refresh the current filtered list
        updateList();
    }

    public void updateFullData(long credits, long rp, long rep, boolean holdingFounded,
                               List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts,
                               long energy, long market, long contracts) {
        updateFullData(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, energy, market, contracts, java.util.Collections.emptyList());
    }

    public void updateFullData(long credits, long rp, long rep, boolean holdingFounded,
                               List<String> unlockedTechs, Map<String, Integer> divisionTiers, List<String> completedContracts) {
        // Passes the screen's own stat values back in, so this overload changes the wallet and
        // unlock data but leaves the HQ income figures as they were.
        updateFullData(credits, rp, rep, holdingFounded, unlockedTechs, divisionTiers, completedContracts, statEnergy, statMarket, statContracts, java.util.Collections.emptyList());
    }

    /**
     * Lightweight update of the wallet and income figures only. Unlock state and filtered lists
     * are not touched and updateList is not called.
     */
    public void updateLiveRates(long credits, long rp, long rep, long energy, long market, long contracts) {
        this.currentCredits = credits;
        this.currentRP = rp;
        this.currentRep = rep;
        this.statEnergy = energy;
        this.statMarket = market;
        this.statContracts = contracts;
    }

    /**
     * Re-runs updateList, for when the static catalogues in MarketDatabase or MonetaryDatabase
     * change while the screen is open.
     */
    public void refreshCatalogData() {
        updateList();
    }

    /**
     * Handles the server's reply to a trade. It stores the new balance, shows the message for 120
     * ticks and plays a feedback sound. On success in the market tab it also adds a local record
     * of the trade.
     */
    public void onCreditsSynced(long newCredits, Component msg, boolean isSuccess) {
        this.currentCredits = newCredits;
        this.statusMessage = msg.getString();
        this.statusMessageTimer = 120;

        // Success and failure use different sound events, and success raises the pitch to 1.2.
        net.minecraft.sounds.SoundEvent snd = isSuccess ? net.minecraft.sounds.SoundEvents.f_11871_ : net.minecraft.sounds.SoundEvents.f_12507_;
        playSound(snd, isSuccess ? 1.2f : 1.0f);

        // The record uses whichever entry and quantity are selected when the reply arrives, not
        // the ones sent with the order.
        if (isSuccess && currentSection == SECTION_MARKET && selectedEntry != null) {
            ItemStack is = safeItemStack(selectedEntry.itemId);
            String time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
            // Direction is read from the reply's translation key: only a TranslatableContents with
            // key "message.monetary.market.bought" counts as a buy, and any other message is
            // recorded as a sale.
            boolean isBuy = msg.m_214077_() instanceof TranslatableContents tc &&
                    tc.m_237508_().equals("message.monetary.market.bought");
            // Total for the record, for example a buy of 12 at a unit price of 40 stores 480.
            // Sells use the entry's sellPrice instead.
            long price = isBuy ? (selectedEntry.buyPrice * selectedQuantity) : (selectedEntry.sellPrice * selectedQuantity);
            TRANSACTIONS.add(0, new TransactionRecord(time, is, selectedEntry.name, isBuy, price, selectedQuantity));
            // Newest records are inserted at index 0 and the list is trimmed from the end, so at
            // most the five latest trades are kept.
            if (TRANSACTIONS.size() > 5) TRANSACTIONS.remove(TRANSACTIONS.size() - 1);
        }
    }

    @Override
    protected void m_7856_() {
        // Runs on every resize as well as on opening, so the centring and the search box are
        // rebuilt each time. With a 600 px wide screen, leftPos is (600 - 536) / 2 = 32.
        super.m_7856_();
        this.leftPos = (this.f_96543_ - guiWidth) / 2;
        this.topPos = (this.f_96544_ - guiHeight) / 2;
        m_169413_();
        
        // Refills the shared category icons each init. Later calls are served from ITEM_CACHE.
        for (int i = 0; i < CATEGORY_ITEMS.length; i++) {
            CATEGORY_STACKS[i] = safeItemStack(CATEGORY_ITEMS[i]);
        }
        
        // A single search box is shared by the market, contract and shop tabs.
        // updateSearchBoxVisibility moves and resizes it per tab.
        this.searchBox = new EditBox(this.f_96547_, leftPos + sidebarW + 8, topPos + 56, 218, 12, Component.m_237115_("gui.monetary.search"));
        this.searchBox.m_94199_(32);
        this.searchBox.m_94144_("");
        // The f_93624_ flag gates drawing, key routing and filtering throughout the class. The box
        // starts with it off, and updateSearchBoxVisibility turns it on only for tabs that search.
        this.searchBox.f_93624_ = false;
        m_142416_(this.searchBox);
        updateSearchBoxVisibility();
        updateList();
    }

    /**
     * Positions the shared search box for the current tab. The market places it inside the list
     * panel, 20 px past the prompt marker; contracts and shop place it above their list. Every
     * other tab hides it, so updateList ignores its text there.
     */
    private void updateSearchBoxVisibility() {
        if (this.searchBox == null) return;
        if (currentSection == SECTION_MARKET) {
            this.searchBox.f_93624_ = true;
            // Same list x as clX in renderMarketSection: panel edge + 4 + sidebar width + 4.
            int listX = leftPos + 4 + sidebarW + 4;
            this.searchBox.m_252865_(listX + 20);
            this.searchBox.m_253211_(topPos + 56);
            this.searchBox.m_93674_(204);
        } else if (currentSection == SECTION_SHOP || currentSection == SECTION_CONTRACTS) {
            this.searchBox.f_93624_ = true;
            // Contracts and shop share one position, matching the search frame both renderers draw
            // at topPos + 38 to topPos + 51.
            this.searchBox.m_252865_(leftPos + 26);
            this.searchBox.m_253211_(topPos + 39);
            this.searchBox.m_93674_(228);
        } else {
            this.searchBox.f_93624_ = false;
        }
    }

    /**
     * Changes tab. It zeroes every scroll offset, clears the status line and the search text,
     * re-positions the search box and rebuilds the list for the new tab. The search text is
     * cleared before updateList reads it, so the new list starts unfiltered.
     */
    private void switchSection(int index) {
        this.currentSection = index;
        scrollOffs = 0; contractScrollOffs = 0; techScrollOffs = 0; divisionScrollOffs = 0; shopScrollOffs = 0; ledgerScrollOffs = 0;
        this.statusMessage = "";
        if (this.searchBox != null) this.searchBox.m_94144_("");
        updateSearchBoxVisibility();
        updateList();
        playClick();
    }

    private void updateList() {
        // Text from a hidden search box is ignored. The query is lowercased and trimmed, and an
        // empty query matches everything.
        String search = (this.searchBox != null && this.searchBox.f_93624_) ? this.searchBox.m_94155_().toLowerCase().trim() : "";
        if (currentSection == SECTION_MARKET) {
            // Market entries are filtered by sidebar category and then by a substring of the
            // display name or item id, so "iron" matches both "Raw Iron" and
            // "minecraft:iron_ingot".
            filteredEntries = com.elviza.data.MarketDatabase.getAll().stream()
                    .filter(e -> selectedCategory == null || e.category.equalsIgnoreCase(selectedCategory))
                    .filter(e -> search.isEmpty() || e.name.toLowerCase().contains(search) || e.itemId.toLowerCase().contains(search))
                    .collect(Collectors.toList());
            // If the search or category hides the current selection, the first visible entry takes
            // its place, or null when nothing matches. An empty selection also picks the first
            // entry.
            if (selectedEntry != null && !filteredEntries.contains(selectedEntry)) {
                selectedEntry = filteredEntries.isEmpty() ? null : filteredEntries.get(0);
            } else if (selectedEntry == null && !filteredEntries.isEmpty()) {
                selectedEntry = filteredEntries.get(0);
            }
        } else if (currentSection == SECTION_CONTRACTS) {
            // Contracts without a name are dropped. The search matches the name only.
            filteredContracts = MonetaryDatabase.CONTRACTS.stream()
                    .filter(c -> c.name != null)
                    .filter(c -> search.isEmpty() || c.name.toLowerCase().contains(search))
                    .collect(Collectors.toList());
            // Contract, tech and shop selections are only filled when empty. An existing selection
            // stays even when the search hides it, unlike the market selection above.
            if (selectedContract == null && !filteredContracts.isEmpty()) {
                selectedContract = filteredContracts.get(0);
            }
        } else if (currentSection == SECTION_RESEARCH) {
            // Rebuilt from the tech map on every call and sorted by ascending tier, so the order
            // among equal tiers follows the map's iteration order.
            techList = new ArrayList<>(MonetaryDatabase.TECHS.values());
            techList.sort(Comparator.comparingInt((MonetaryDatabase.Tech t) -> t.tier));
            if (selectedTech == null && !techList.isEmpty()) {
                selectedTech = techList.get(0);
            }
        } else if (currentSection == SECTION_SHOP) {
            // Shop entries match on the raw item id first. Only when that fails is the stack's
            // display name resolved and searched.
            filteredShopItems = MonetaryDatabase.SHOP_ITEMS.stream()
                    .filter(s -> s.item != null)
                    .filter(s -> {
                        if (search.isEmpty()) return true;
                        if (s.item.toLowerCase().contains(search)) return true;
                        ItemStack is = safeItemStack(s.item);
                        // Display names are checked only for stacks that pass the m_41619_ test,
                        // so an id that did not resolve can still match through its id text.
                        return !is.m_41619_() && is.m_41786_().getString().toLowerCase().contains(search);
                    })
                    .collect(Collectors.toList());
            if (selectedShopItem == null && !filteredShopItems.isEmpty()) {
                selectedShopItem = filteredShopItems.get(0);
            }
        }
    }

    @Override
    public void m_86600_() {
        // Per-tick upkeep: advances the visible search box, counts down the status message and
        // refreshes the inventory count.
        super.m_86600_();
        if (this.searchBox != null && this.searchBox.f_93624_) {
            this.searchBox.m_94120_();
        }
        // When the timer reaches exactly 0 the message is cleared, so the status text disappears a
        // fixed number of ticks after it was set.
        if (statusMessageTimer > 0) {
            statusMessageTimer--;
            if (statusMessageTimer == 0) statusMessage = "";
        }
        // The inventory scan runs on every tenth tick and only for a selected market entry, which
        // keeps a full inventory pass out of every frame.
        invCountTimer++;
        if (invCountTimer >= 10) {
            invCountTimer = 0;
            if (selectedEntry != null && currentSection == SECTION_MARKET) {
                cachedInvCount = countItemInInventory(selectedEntry.itemId);
            }
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys go to the visible search box first. When it consumes a key the list is refiltered
        // straight away, so results follow each edit; unconsumed keys fall through to Screen.
        if (this.searchBox != null && this.searchBox.f_93624_ && this.searchBox.m_7933_(keyCode, scanCode, modifiers)) {
            updateList();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters follow the same route as key presses: consumed characters trigger
        // updateList, the rest go to Screen.
        if (this.searchBox != null && this.searchBox.f_93624_ && this.searchBox.m_5534_(codePoint, modifiers)) {
            updateList();
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /** Tooltip collected during rendering and drawn last, on top of everything else. */
    private List<Component> pendingTooltip = null;

    /**
     * Time of the first rendered frame, used for the opening slide. It is set once per screen
     * instance, so the animation plays only once.
     */
    private long bootTime = 0;
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A zero value marks "not started". The first frame stores the current time, and every
        // later frame measures from it.
        if (bootTime == 0) bootTime = System.currentTimeMillis();
        long elapsed = System.currentTimeMillis() - bootTime;
        // Animation progress from 0 to 1 over 250 ms, for example 0.5 at 125 ms, and held at 1
        // after that.
        float uiT = Math.min(1.0f, elapsed / 250.0f);

        /* Scale the UI down on small screens and map the mouse coordinates accordingly. */
        float scale = 1.0f;
        // Shrinks the whole panel when the window is less than 20 px larger than it in either
        // direction. At width 400, the scale is (400 - 20) / 536 ≈ 0.709, and the height limit can
        // lower it further.
        if (f_96543_ < guiWidth + 20) scale = (float)(f_96543_ - 20) / guiWidth;
        if (f_96544_ < guiHeight + 20) scale = Math.min(scale, (float)(f_96544_ - 20) / guiHeight);

        // The tooltip slot is cleared at the start of each frame. Whatever the last hovered
        // element wrote during this frame is drawn at the end.
        pendingTooltip = null;
        this.m_280273_(g);

        com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
        ps.m_85836_();

        /* Slide-up opening transition (translates from 30px to 0px) */
        if (uiT < 1.0f) {
            // Ease-out cubic: 1 - (1 - t)^3. At t = 0.5 it gives 0.875, so the panel is drawn 3.75
            // px below its final place, starting from a 30 px offset.
            float ease = 1.0f - (1.0f - uiT) * (1.0f - uiT) * (1.0f - uiT); // ease-out cubic
            float slideOffset = (1.0f - ease) * 30f;
            ps.m_85837_(0, slideOffset, 0);
        }

        if (scale < 1.0f) {
            // Scales about the screen centre. A point p is drawn at offset + scale * p, and the
            // centre W/2 maps to (1 - s)W/2 + sW/2 = W/2. The mouse is mapped back with the
            // inverse, so hover tests compare against unscaled layout coordinates.
            ps.m_85837_((1.0f - scale) * f_96543_ / 2.0, (1.0f - scale) * f_96544_ / 2.0, 0);
            ps.m_85841_(scale, scale, 1.0f);
            // Inverse of the transform above: subtract the centring offset, then divide by the
            // scale. m_6348_ repeats the same formula so that clicks match what hovering shows.
            mouseX = (int) ((mouseX - (1.0f - scale) * f_96543_ / 2.0) / scale);
            mouseY = (int) ((mouseY - (1.0f - scale) * f_96544_ / 2.0) / scale);
        }

        // Main Outer Hardware Casing
        g.m_280509_(leftPos, topPos, leftPos + guiWidth, topPos + guiHeight, C_BORDER_OUTER);
        // Two nested rectangles form a 1 px outer border, and the outline inside it adds the lit
        // top-left and shaded bottom-right edges.
        g.m_280509_(leftPos + 1, topPos + 1, leftPos + guiWidth - 1, topPos + guiHeight - 1, C_BG_OUTER);
        drawOutline(g, leftPos + 1, leftPos + guiWidth - 1, topPos + 1, topPos + guiHeight - 1, C_BORDER_SUBTLE);

        // Header Panel
        renderHeader(g, mouseX, mouseY);

        // Content Sections
        if (currentSection == SECTION_MARKET) renderMarketSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_CONTRACTS) renderContractsSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_RESEARCH) renderResearchSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_DIVISIONS) renderDivisionsSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_SHOP) renderShopSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_HQ) renderHqSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_LEDGER) renderLedgerSection(g, mouseX, mouseY, partialTick);
        else if (currentSection == SECTION_START) renderStartSection(g, mouseX, mouseY);

        // Drawn after every section so the tooltip sits above all panels. It is still inside the
        // pushed pose, so it is scaled with the UI.
        if (pendingTooltip != null) {
            g.m_280677_(f_96547_, pendingTooltip, java.util.Optional.empty(), mouseX, mouseY);
        }

        // Pops the pose pushed at the start, undoing the slide and scale transforms before other
        // screen code renders.
        ps.m_85849_();
    }

    /* -----------------------------------------------------------------------------------------
     * SHARED HEADER
     * ----------------------------------------------------------------------------------------- */
    private void renderHeader(GuiGraphics g, int mouseX, int mouseY) {
        // The header strip is 32 px tall, starting 2 px inside the panel border. Every section's
        // content starts at topPos + 36, just under its 1 px accent line.
        final int hdrX = leftPos + 2, hdrY = topPos + 2, hdrW = guiWidth - 4, hdrH = 32;
        g.m_280509_(hdrX, hdrY, hdrX + hdrW, hdrY + hdrH, C_BG_HEADER);
        g.m_280509_(hdrX, hdrY + hdrH, hdrX + hdrW, hdrY + hdrH + 1, C_BORDER_ACCENT);

        // Datapad icon tag
        int iconX = hdrX + 3, iconY = hdrY + 4, iconSize = 22;
        g.m_280509_(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF1C1304);
        drawOutline(g, iconX, iconX + iconSize, iconY, iconY + iconSize, C_GOLD_DARK);
        g.m_280509_(iconX + 1, iconY + 1, iconX + iconSize - 1, iconY + 2, C_GOLD);
        ItemStack datapadIcon = safeItemStack("monetary:datapad");
        if (!datapadIcon.m_41619_()) g.m_280480_(datapadIcon, iconX + 3, iconY + 3);

        if (mouseX >= iconX && mouseX < iconX + iconSize && mouseY >= iconY && mouseY < iconY + iconSize) {
            pendingTooltip = List.of(Component.m_237115_("gui.monetary.datapad.title"));
        }

        // Tabs rendering
        for (int i = 0; i < TAB_ORDER.length; i++) {
            int section = TAB_ORDER[i];
            boolean active = (section == currentSection);
            // Tab rectangles come from getTabX and getTabWidth, the same helpers m_6348_ uses, so
            // the drawn tabs and the click targets match.
            int tabX = getTabX(i);
            int tabX2 = tabX + getTabWidth(i);
            int tabY = hdrY + 6;
            int tabY2 = hdrY + 26;

            String label = getTabLabel(section);

            // Uses inclusive bounds on all four sides, like the click test, so the 2 px gaps
            // between tabs belong to neither tab.
            boolean hover = mouseX >= tabX && mouseX <= tabX2 && mouseY >= tabY && mouseY <= tabY2;

            if (active) {
                g.m_280509_(tabX, tabY, tabX2, tabY2, C_BG_SELECTED);
                drawOutline(g, tabX, tabX2, tabY, tabY2, C_BORDER_HIGHLIGHT);
                g.m_280509_(tabX + 1, tabY2 - 2, tabX2 - 1, tabY2, C_GOLD);
                g.m_280614_(f_96547_, Component.m_237113_(label), tabX + 3, tabY + 5, C_GOLD, true);
            } else {
                if (hover) {
                    g.m_280509_(tabX, tabY, tabX2, tabY2, C_BG_HOVER);
                    drawOutline(g, tabX, tabX2, tabY, tabY2, C_BORDER_SUBTLE);
                }
                g.m_280614_(f_96547_, Component.m_237113_(label), tabX + 3, tabY + 5, hover ? C_WHITE : C_INACTIVE, false);
            }
        }

        // Wallet frame
        int wboxW = 120, wboxX2 = hdrX + hdrW - 4, wboxX1 = wboxX2 - wboxW, wboxY1 = hdrY + 2, wboxY2 = wboxY1 + 28;
        // The wallet box is 120 px wide and right-aligned 4 px inside the header. Its text lines
        // start 22 px in, leaving room for the credit icon at the left.
        g.m_280509_(wboxX1, wboxY1, wboxX2, wboxY2, C_BG_RECESSED);
        drawOutline(g, wboxX1, wboxX2, wboxY1, wboxY2, C_BORDER_SUBTLE);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.wallet_balance"), wboxX1 + 22, wboxY1 + 2, C_MUTED, false);
        ItemStack creditIcon = safeItemStack("monetary:credit");
        if (!creditIcon.m_41619_()) g.m_280480_(creditIcon, wboxX1 + 3, wboxY1 + 6);
        // Credits use the compact formatter shared with the rest of the UI. The RP and reputation
        // line below passes both values through a single translation.
        String creds = formatCompact(currentCredits) + " Cr";
        g.m_280614_(f_96547_, Component.m_237113_(creds), wboxX1 + 22, wboxY1 + 11, C_GOLD, true);

        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.rp_rep", formatCompact(currentRP), formatCompact(currentRep)), wboxX1 + 22, wboxY1 + 20, C_CYAN, false);
    }

    /* -----------------------------------------------------------------------------------------
     * MARKET SECTION RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderMarketSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Market layout, top to bottom: a 14 px news ticker, a 150 px body with category sidebar,
        // item list and detail panel, and a bottom row with recent transactions and the price
        // chart.
        final int cTop = topPos + 36;

        // News Ticker Row
        final int tickerY = cTop, tickerH = 14, tickerX = leftPos + 4, tickerW = guiWidth - 8;
        g.m_280509_(tickerX, tickerY, tickerX + tickerW, tickerY + tickerH, C_BG_RECESSED);
        drawOutline(g, tickerX, tickerX + tickerW, tickerY, tickerY + tickerH, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.market.ticker"), tickerX + 6, tickerY + 3, C_GOLD, true);

        // Splits the server timer into minutes and seconds, so 75 seconds reads as "01:15".
        int secLeft = liveMarketTimer;
        int mLeft = secLeft / 60;
        int sLeft = secLeft % 60;
        String cycletxt = Component.m_237110_("gui.monetary.market.cycle", String.format("%02d:%02d", mLeft, sLeft)).getString();
        int cycleWidth = f_96547_.m_92895_(cycletxt);
        g.m_280614_(f_96547_, Component.m_237113_(cycletxt), tickerX + tickerW - cycleWidth - 6, tickerY + 3, C_CYAN, false);

        String activeNewsTxt = liveMarketNews != null ? liveMarketNews : Component.m_237115_("gui.monetary.market.news.default").getString();
        // The news is clipped to the space between the 60 px ticker label and the right-aligned
        // cycle timer, with a 14 px margin. Text that gets cut shows in full as a tooltip.
        drawFit(g, activeNewsTxt, tickerX + 60, tickerY + 3, tickerW - 60 - cycleWidth - 14, C_WHITE, mouseX, mouseY);

        // Panels geometry
        final int bodyY = cTop + 17, bodyH = 150, sbX = leftPos + 4, clX = leftPos + 4 + sidebarW + 4, cdX = leftPos + 4 + sidebarW + 4 + listW + 4;

        // Sidebar Categories
        g.m_280509_(sbX, bodyY, sbX + sidebarW, bodyY + bodyH, C_BG_PANEL);
        drawOutline(g, sbX, sbX + sidebarW, bodyY, bodyY + bodyH, C_BORDER_ACCENT);
        // Each category row is 29 px apart with a 27 px hit box. handleMarketClick uses the same
        // bodyY + 3 + i * 29 formula.
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            boolean sel = CATEGORY_KEYS[i].equalsIgnoreCase(selectedCategory);
            int cY = bodyY + 3 + i * 29;
            boolean h = mouseX >= sbX + 2 && mouseX <= sbX + sidebarW - 2 && mouseY >= cY && mouseY < cY + 27;
            if (sel) {
                g.m_280509_(sbX + 2, cY, sbX + sidebarW - 2, cY + 27, C_BG_SELECTED);
                drawOutline(g, sbX + 2, sbX + sidebarW - 2, cY, cY + 27, C_BORDER_HIGHLIGHT);
                g.m_280509_(sbX + 2, cY, sbX + 5, cY + 27, C_GOLD);
            } else if (h) {
                g.m_280509_(sbX + 2, cY, sbX + sidebarW - 2, cY + 27, C_BG_HOVER);
            }
            ItemStack icon = CATEGORY_STACKS[i];
            if (icon != null && !icon.m_41619_()) g.m_280480_(icon, sbX + 7, cY + 5);

            g.m_280614_(f_96547_, Component.m_237113_(fit(CATEGORY_NAMES[i], 72)), sbX + 26, cY + 5, sel ? C_WHITE : C_INACTIVE, sel);
            String key = CATEGORY_KEYS[i];
            // Counts are recomputed on every frame by streaming the whole catalogue once per
            // category. The count ignores the search text.
            long itemsCat = com.elviza.data.MarketDatabase.getAll().stream().filter(e -> e.category.equalsIgnoreCase(key)).count();
            g.m_280614_(f_96547_, Component.m_237113_(itemsCat + " merci"), sbX + 26, cY + 16, C_MUTED, false);
        }

        // Main List with Search Box
        g.m_280509_(clX, bodyY, clX + listW, bodyY + bodyH, C_BG_PANEL);
        drawOutline(g, clX, clX + listW, bodyY, bodyY + bodyH, C_BORDER_ACCENT);

        // Draw Search Box frame
        g.m_280509_(clX + 4, bodyY + 3, clX + listW - 4, bodyY + 16, C_BG_RECESSED);
        drawOutline(g, clX + 4, clX + listW - 4, bodyY + 3, bodyY + 16, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237113_("\u00a73>"), clX + 8, bodyY + 5, C_BORDER_HIGHLIGHT, false);
        if (this.searchBox != null && this.searchBox.f_93624_) {
            this.searchBox.m_88315_(g, mouseX, mouseY, partialTick);
            // The placeholder is drawn only while the box is empty and m_93696_ is false, so it
            // disappears as soon as the box reports focus or holds text.
            if (this.searchBox.m_94155_().isEmpty() && !this.searchBox.m_93696_()) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.search_market"), clX + 20, bodyY + 5, C_MUTED, false);
            }
        }

        // Headers row
        final int tabHY = bodyY + 19;
        g.m_280509_(clX + 2, tabHY, clX + listW - 2, tabHY + 11, C_BG_OUTER);
        g.m_280509_(clX + 2, tabHY + 11, clX + listW - 2, tabHY + 12, C_BORDER_SUBTLE);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.item"), clX + 24, tabHY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.buy"), clX + 130, tabHY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.sell"), clX + 170, tabHY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.trend"), clX + 202, tabHY + 2, C_MUTED, false);

        // Item list container
        final int rowH = 18;
        // The list starts below the 11 px header row and its 1 px divider.
        final int clientListTop = tabHY + 13;
        // Visible height: 150 - 17 - 17 = 116 px. handleMarketClick and the wheel handler hardcode
        // the same 116.
        final int clientListHeight = bodyH - 17 - 17;
        // Anything beyond the viewport can be scrolled: 20 entries of 18 px give 360 - 116 = 244
        // px of travel, and fewer than 7 entries give 0.
        int maxScroll = Math.max(0, filteredEntries.size() * rowH - clientListHeight);
        // Re-clamped on every frame because filtering can shrink the list below the stored offset.
        scrollOffs = Math.max(0, Math.min(scrollOffs, maxScroll));
        g.m_280588_(clX + 2, clientListTop, clX + listW - 5, clientListTop + clientListHeight);
        for (int i = 0; i < filteredEntries.size(); i++) {
            com.elviza.data.MarketDatabase.Entry e = filteredEntries.get(i);
            // Row top in screen space: fixed row pitch minus the scroll offset.
            int rY = (int) (clientListTop + i * rowH - scrollOffs);
            // Skips rows entirely above or below the viewport, with a 2 px margin. Partly visible
            // rows are still drawn.
            if (rY + rowH - 1 < clientListTop - 2 || rY > clientListTop + clientListHeight + 2) continue;

            boolean sel = e.equals(selectedEntry);
            boolean h = mouseX >= clX + 2 && mouseX <= clX + listW - 6 && mouseY >= rY && mouseY < rY + rowH;
            if (sel) {
                g.m_280509_(clX + 2, rY, clX + listW - 6, rY + rowH, C_BG_SELECTED);
                drawOutline(g, clX + 2, clX + listW - 6, rY, rY + rowH, C_BORDER_HIGHLIGHT);
            } else if (h) {
                g.m_280509_(clX + 2, rY, clX + listW - 6, rY + rowH, C_BG_HOVER);
            }

            ItemStack is = safeItemStack(e.itemId);
            if (!is.m_41619_()) g.m_280480_(is, clX + 4, rY + 1);

            // Prefer the stack's translated name, otherwise a prettified item id
            String itemName = (e.name != null) ? e.name : prettifyItemId(e.itemId);
            // When the stack resolves, its display name replaces e.name, unless that name starts
            // with "item." or "block." or contains a colon. In that case the prettified id is
            // used, so e.name only shows for ids that failed to resolve.
            if (!is.m_41619_()) {
                String stackName = is.m_41786_().getString();
                if (!stackName.startsWith("item.") && !stackName.startsWith("block.") && !stackName.contains(":")) {
                    itemName = stackName;
                } else {
                    itemName = prettifyItemId(e.itemId);
                }
            }

            g.m_280614_(f_96547_, Component.m_237113_(fit(itemName, 104)), clX + 24, rY + 5, sel ? C_WHITE : 0xFFD1D5DB, false);
            g.m_280614_(f_96547_, Component.m_237113_(formatCompact(e.buyPrice) + "C"), clX + 130, rY + 5, C_GOLD, false);
            g.m_280614_(f_96547_, Component.m_237113_(formatCompact(e.sellPrice) + "C"), clX + 170, rY + 5, C_GOLD, false);

            /* Render trend value as a percentage */
            int pct = getTrendPercent(e.itemId);
            // Zero counts as non-negative and prints "+0%". Colour uses the strict sign, so a zero
            // trend is drawn in the body colour.
            String trendTxt = (pct >= 0 ? "+" + pct + "%" : pct + "%");
            int trendCol = pct > 0 ? C_GREEN : (pct < 0 ? C_RED : C_BODY);
            g.m_280614_(f_96547_, Component.m_237113_(trendTxt), clX + 202, rY + 5, trendCol, false);

            // Tooltips only fire while the cursor is inside the list viewport, so a partly visible
            // row cannot raise one from under the header.
            if (h && mouseY >= clientListTop && mouseY < clientListTop + clientListHeight) {
                // The detailed trend tooltip needs m_96638_. Without it, the area from x = clX +
                // 200 shows the hint key, and elsewhere only a truncated name gets a tooltip.
                if (Screen.m_96638_()) {
                    String pctColor = pct > 0 ? "§a" : (pct < 0 ? "§c" : "§7");
                    pendingTooltip = List.of(
                            Component.m_237113_(itemName),
                            Component.m_237110_("gui.monetary.trend.tooltip", pctColor + trendTxt),
                            Component.m_237110_("gui.monetary.trend.prices", formatCompact(e.buyPrice), formatCompact(e.sellPrice)),
                            Component.m_237113_(cycletxt)
                    );
                } else if (mouseX >= clX + 200) {
                    pendingTooltip = List.of(Component.m_237115_("gui.monetary.trend.shift_hint"));
                } else if (!fit(itemName, 104).equals(itemName)) {
                    pendingTooltip = List.of(Component.m_237113_(itemName));
                }
            }
        }
        g.m_280618_();

        if (maxScroll > 0) {
            // Knob height is proportional to the visible share, with a 12 px minimum. With 360 px
            // of rows, 116 / 360 * 116 ≈ 37 px.
            int sbKnobH = Math.max(12, (int) ((float) clientListHeight / (filteredEntries.size() * rowH) * clientListHeight));
            // The knob travels over the track minus its own height. Halfway through 244 px of
            // scroll, it sits (116 - 37) / 2 ≈ 39 px down.
            int sbKnobY = (int) (clientListTop + (scrollOffs / maxScroll) * (clientListHeight - sbKnobH));
            g.m_280509_(clX + listW - 5, clientListTop, clX + listW - 2, clientListTop + clientListHeight, C_BG_OUTER);
            g.m_280509_(clX + listW - 5, sbKnobY, clX + listW - 2, sbKnobY + sbKnobH, C_BORDER_ACCENT);
        }

        // Detail Panel
        g.m_280509_(cdX, bodyY, cdX + detailW, bodyY + bodyH, C_BG_PANEL);
        drawOutline(g, cdX, cdX + detailW, bodyY, bodyY + bodyH, C_BORDER_ACCENT);

        if (selectedEntry != null) {
            // Detail Header
            int dHY = bodyY + 3;
            g.m_280509_(cdX + 4, dHY, cdX + detailW - 4, dHY + 34, C_BG_RECESSED);
            drawOutline(g, cdX + 4, cdX + detailW - 4, dHY, dHY + 34, C_BORDER_SUBTLE);

            int sIX = cdX + 7, sIY = dHY + 3;
            g.m_280509_(sIX, sIY, sIX + 28, sIY + 28, 0xFF05080C);
            drawOutline(g, sIX, sIX + 28, sIY, sIY + 28, C_BORDER_ACCENT);

            // The detail icon is drawn at 1.4x through a pushed pose, translated first so the
            // scale does not move its origin.
            ItemStack detailStack = safeItemStack(selectedEntry.itemId);
            if (!detailStack.m_41619_()) {
                com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
                ps.m_85836_(); ps.m_85837_(sIX + 6, sIY + 6, 0); ps.m_85841_(1.4f, 1.4f, 1f);
                g.m_280480_(detailStack, 0, 0); ps.m_85849_();
            }

            // The same naming rule as the list rows, so the detail title and the row label always
            // agree.
            String displayName = selectedEntry.name != null ? selectedEntry.name : prettifyItemId(selectedEntry.itemId);
            if (!detailStack.m_41619_()) {
                String stackName = detailStack.m_41786_().getString();
                if (!stackName.startsWith("item.") && !stackName.startsWith("block.") && !stackName.contains(":")) {
                    displayName = stackName;
                } else {
                    displayName = prettifyItemId(selectedEntry.itemId);
                }
            }

            g.m_280614_(f_96547_, Component.m_237113_(fit(displayName, 140)), sIX + 32, dHY + 4, C_WHITE, true);
            g.m_280614_(f_96547_, Component.m_237113_(selectedEntry.category.toUpperCase()), sIX + 32, dHY + 14, C_CYAN, false);

            int infX = cdX + detailW - 8;

            /* Trend percentage of the selected item */
            int pct = getTrendPercent(selectedEntry.itemId);
            // Here zero prints "+0%" as in the list, but a zero trend is coloured muted instead of
            // body grey.
            String trendTxt = (pct >= 0 ? "+" : "") + pct + "%";
            int trendColor = pct > 0 ? C_GREEN : (pct < 0 ? C_RED : C_MUTED);
            int trendWidth = f_96547_.m_92895_(trendTxt);
            g.m_280614_(f_96547_, Component.m_237113_(trendTxt), infX - trendWidth, dHY + 14, trendColor, true);

            // Maps the entry's category to a translation key case-insensitively. Any category
            // outside the five sidebar keys gets the default label.
            String catNameStr;
            switch (selectedEntry.category.toLowerCase()) {
                case "raw" -> catNameStr = Component.m_237115_("gui.monetary.cat.raw").getString();
                case "components" -> catNameStr = Component.m_237115_("gui.monetary.cat.components").getString();
                case "energy" -> catNameStr = Component.m_237115_("gui.monetary.cat.energy").getString();
                case "fluids" -> catNameStr = Component.m_237115_("gui.monetary.cat.fluids").getString();
                case "technology" -> catNameStr = Component.m_237115_("gui.monetary.cat.technology").getString();
                default -> catNameStr = Component.m_237115_("gui.monetary.cat.default").getString();
            }
            g.m_280614_(f_96547_, Component.m_237113_(catNameStr), sIX + 32, dHY + 23, C_MUTED, false);

            // Price Boxes
            int pY = dHY + 36, pBw = 87, pH = 22;
            g.m_280509_(cdX + 4, pY, cdX + 4 + pBw, pY + pH, C_BG_HOVER);
            drawOutline(g, cdX + 4, cdX + 4 + pBw, pY, pY + pH, C_BORDER_SUBTLE);
            g.m_280509_(cdX + 4, pY, cdX + 6, pY + pH, C_BORDER_HIGHLIGHT);
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.buy_price"), cdX + 9, pY + 2, C_MUTED, false);
            g.m_280614_(f_96547_, Component.m_237113_(formatCompact(selectedEntry.buyPrice) + " Cr"), cdX + 9, pY + 12, C_GOLD, true);

            g.m_280509_(cdX + 95, pY, cdX + 95 + pBw, pY + pH, C_BG_HOVER);
            drawOutline(g, cdX + 95, cdX + 95 + pBw, pY, pY + pH, C_BORDER_SUBTLE);
            g.m_280509_(cdX + 95, pY, cdX + 97, pY + pH, C_BORDER_HIGHLIGHT);
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.sell_price"), cdX + 100, pY + 2, C_MUTED, false);
            g.m_280614_(f_96547_, Component.m_237113_(formatCompact(selectedEntry.sellPrice) + " Cr"), cdX + 100, pY + 12, C_GOLD, true);

            // Quantity Selector
            int qY = pY + 26;
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.market.quantity"), cdX + 4, qY, C_MUTED, false);
            // Shows the cached count, not a live scan, so it updates on row click or every 10
            // ticks.
            String inStockStr = "In Inv: " + cachedInvCount;
            g.m_280614_(f_96547_, Component.m_237113_(inStockStr), cdX + detailW - 4 - f_96547_.m_92895_(inStockStr), qY, C_INACTIVE, false);

            int btnY = qY + 11, btnH = 13;
            drawSimpleBtn(g, cdX + 4, btnY, 22, btnH, "-10", mouseX, mouseY);
            drawSimpleBtn(g, cdX + 29, btnY, 18, btnH, "-", mouseX, mouseY);

            int typBw = 50;
            g.m_280509_(cdX + 50, btnY, cdX + 50 + typBw, btnY + btnH, C_BG_RECESSED);
            drawOutline(g, cdX + 50, cdX + 50 + typBw, btnY, btnY + btnH, C_BORDER_ACCENT);
            String qtyTxt = String.valueOf(selectedQuantity);
            int qW = f_96547_.m_92895_(qtyTxt);
            g.m_280614_(f_96547_, Component.m_237113_(qtyTxt), cdX + 50 + (typBw - qW) / 2, btnY + 3, C_WHITE, true);

            drawSimpleBtn(g, cdX + 103, btnY, 18, btnH, "+", mouseX, mouseY);
            drawSimpleBtn(g, cdX + 124, btnY, 22, btnH, "+10", mouseX, mouseY);
            drawSimpleBtn(g, cdX + 149, btnY, 33, btnH, "MAX", mouseX, mouseY);

            // Order Total
            int tY = btnY + btnH + 4, bBPY = tY + 19;
            // The total always uses the buy price even though the same panel also sells. A sale of
            // 5 at a sell price of 20 still shows 5 × the buy price here.
            long totalPrice = selectedEntry.buyPrice * selectedQuantity;
            g.m_280509_(cdX + 4, tY, cdX + detailW - 4, tY + 15, C_BG_RECESSED);
            drawOutline(g, cdX + 4, cdX + detailW - 4, tY, tY + 15, C_BORDER_SUBTLE);
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.market.order_total"), cdX + 8, tY + 4, C_MUTED, false);
            String totalStr = formatCompact(totalPrice) + " Cr";
            g.m_280614_(f_96547_, Component.m_237113_(totalStr), cdX + detailW - 8 - f_96547_.m_92895_(totalStr), tY + 4, C_GOLD, true);

            // Buttons
            drawGradientBtn(g, cdX + 4, bBPY, pBw, 20, "Buy", C_BTN_BUY, C_BTN_BUY_BORDER, mouseX, mouseY);
            drawGradientBtn(g, cdX + 95, bBPY, pBw, 20, "Sell", C_BTN_SELL, C_BTN_SELL_BORDER, mouseX, mouseY);
            // The status line sits 2 px under the Buy and Sell buttons and is clipped to the panel
            // width.
            if (!statusMessage.isEmpty()) drawFit(g, statusMessage, cdX + 4, bBPY + 22, detailW - 8, C_GOLD, mouseX, mouseY);
        } else {
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.market.no_selection"), cdX + 24, bodyY + 66, C_MUTED, false);
        }

        // --- BOTTOM LEFT AND RIGHT INFO PANELS (TRANSACTIONS AND CHART) ---
        final int botY = bodyY + bodyH + 4, botH = guiHeight - (botY - topPos) - 4;
        // The bottom row fills what is left of the 298 px panel: botY = topPos + 207, so botH =
        // 298 - 207 - 4 = 87. The transactions table takes the first 276 px.
        final int transW = 276, transX = leftPos + 4;
        
        // 1. TRANSACTIONS TABLE AREA
        g.m_280509_(transX, botY, transX + transW, botY + botH, C_BG_PANEL);
        drawOutline(g, transX, transX + transW, botY, botY + botH, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.title"), transX + 4, botY + 4, C_MUTED, true);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.24h"), transX + transW - 59, botY + 4, C_BODY, false);

        int thY = botY + 14;
        g.m_280509_(transX + 4, thY, transX + transW - 6, thY + 1, C_BORDER_SUBTLE);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.time"), transX + 4, thY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.header.item"), transX + 54, thY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.type"), transX + 150, thY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.price"), transX + 200, thY + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.qty"), transX + 242, thY + 2, C_MUTED, false);

        // This table reads the server ledger, not the five local records kept by onCreditsSynced.
        if (SERVER_TRANSACTIONS.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.transactions.empty"), transX + 8, thY + 22, C_MUTED, false);
        } else {
            java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
            int rowHTable = 14;
            // Shows at most four rows. The list is read from its end, so the last element is
            // treated as the newest and drawn on top.
            int displayLimit = Math.min(4, SERVER_TRANSACTIONS.size());
            for (int i = 0; i < displayLimit; i++) {
                com.elviza.data.TransactionRecord rec = SERVER_TRANSACTIONS.get(SERVER_TRANSACTIONS.size() - 1 - i); // newest on top
                int rY = thY + 14 + i * rowHTable;

                java.time.ZonedDateTime zdt = java.time.Instant.ofEpochMilli(rec.timestamp).atZone(java.time.ZoneId.systemDefault());
                String timeStr = zdt.format(fmt);
                g.m_280614_(f_96547_, Component.m_237113_(timeStr), transX + 4, rY, C_MUTED, false);

                // item name column
                String descCol = rec.description != null ? rec.description : "?";
                drawFit(g, descCol, transX + 54, rY, 92, C_WHITE, mouseX, mouseY);

                // type Column ("BUY" or "SELL")
                boolean isSell = rec.amount >= 0;
                // A non-negative amount is labelled as a sale in green, and a negative one as a
                // purchase in red. A zero amount is therefore shown as a sale.
                int typeCol = isSell ? C_GREEN : C_RED;
                String typeStr = isSell ? Component.m_237115_("gui.monetary.sell").getString() : Component.m_237115_("gui.monetary.buy").getString();
                g.m_280614_(f_96547_, Component.m_237113_(typeStr), transX + 150, rY, typeCol, false);

                // price column
                g.m_280614_(f_96547_, Component.m_237113_((isSell ? "+" : "") + formatCompact(rec.amount) + "C"), transX + 200, rY, C_GOLD, false);
            }
        }

        // 2. DYNAMIC PRICE CHART AREA
        final int chX = transX + transW + 4, chW = leftPos + guiWidth - 4 - chX;
        // The chart fills the width to the right of the table: chX = leftPos + 284 and chW = 248.
        g.m_280509_(chX, botY, chX + chW, botY + botH, C_BG_PANEL);
        drawOutline(g, chX, chX + chW, botY, botY + botH, C_BORDER_ACCENT);

        // With no selection the title falls back to the fixed word "Mercato", clipped to 110 px
        // like an item name.
        String itemLabel = fit(selectedEntry != null ? selectedEntry.name : "Mercato", 110);
        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.chart.history", itemLabel), chX + 8, botY + 4, C_MUTED, true);

        // Pill widths are text width + 8 for spacing, with 3 px gaps, and the group is
        // right-aligned 6 px from the chart edge. handleMarketClick rebuilds the same numbers,
        // while drawPill draws each pill only text + 6 wide.
        int p1w = f_96547_.m_92895_("24H") + 8, p2w = f_96547_.m_92895_("7G") + 8, p3w = f_96547_.m_92895_("30G") + 8;
        int totPillW = p1w + p2w + p3w + 6;
        int pillX = chX + chW - totPillW - 6, p2X = pillX + p1w + 3, p3X = p2X + p2w + 3, pillY = botY + 3;

        drawPill(g, pillX, pillY, "24H", selectedTimeRange == 0, mouseX, mouseY);
        drawPill(g, p2X, pillY, "7G", selectedTimeRange == 1, mouseX, mouseY);
        drawPill(g, p3X, pillY, "30G", selectedTimeRange == 2, mouseX, mouseY);

        // Chart lines rendering
        final int plotX = chX + 28, plotY = botY + 18, plotW = chW - 36, plotH = botH - 30;
        // Axis labels are the buy price scaled by 1.3, 1.0 and 0.7, so a base of 200 gives 260,
        // 200 and 140. With no selection the base is 100.
        long base = selectedEntry != null ? selectedEntry.buyPrice : 100;

        g.m_280614_(f_96547_, Component.m_237113_(formatCompact((long) (base * 1.3))), chX + 3, plotY - 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237113_(formatCompact(base)), chX + 3, plotY + plotH / 2 - 4, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237113_(formatCompact((long) (base * 0.7))), chX + 3, plotY + plotH - 6, C_MUTED, false);

        g.m_280509_(plotX, plotY, plotX + plotW, plotY + 1, C_BORDER_SUBTLE);
        g.m_280509_(plotX, plotY + plotH / 2, plotX + plotW, plotY + plotH / 2 + 1, C_BORDER_SUBTLE);
        g.m_280509_(plotX, plotY + plotH, plotX + plotW, plotY + plotH + 1, C_BORDER_ACCENT);

        /* Load trending percentage to color the chart trend appropriately */
        int pct = selectedEntry != null ? getTrendPercent(selectedEntry.itemId) : 0;
        int lineColor = pct > 0 ? C_GREEN : (pct < 0 ? C_RED : C_CYAN);
        int fillColor = pct > 0 ? 0x224ADE80 : (pct < 0 ? 0x22F87171 : 0x2238BDF8);
        // The seed mixes the item id's hash with the time range, so each item and range gets its
        // own fixed wiggle, stable from frame to frame.
        int seed = selectedEntry != null ? Math.abs(selectedEntry.itemId.hashCode() + selectedTimeRange * 31) : 42;
        
        int[] pts;
        // The curve shape is one of two fixed 11-point tables picked by the trend's sign. Values
        // are y offsets in a 0–32 space, so smaller numbers plot higher.
        if (pct >= 0) {
            /* uptrend curve rising left to right */
            pts = new int[]{26, 24, 25, 20, 22, 16, 18, 12, 14, 8, 4};
        } else {
            /* Downtrend curve falling left to right */
            pts = new int[]{4, 8, 6, 12, 10, 16, 14, 22, 20, 25, 28};
        }

        final int[] yp = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            // Scales each point to the plot height and adds a seed-based offset (−2..2 while the
            // product stays non-negative), then clamps to [2, plotH − 2]. With plotH = 57 and a
            // point of 16, the base is 16 * 57 / 32 = 28.
            yp[i] = Math.max(2, Math.min(plotH - 2, pts[i] * plotH / 32 + (seed * (i + 3) * 17) % 5 - 2));
        }

        // Ten segments share plotW = 212 px, so segW = 21. The last segment stretches to the right
        // edge and becomes 23 px wide.
        int segW = plotW / (yp.length - 1);
        for (int i = 0; i < yp.length - 1; i++) {
            // The last segment ends exactly at plotX + plotW, so the curve and the marker dot meet
            // the right edge despite integer division.
            int xa = plotX + i * segW, y1 = plotY + yp[i], xb = i == yp.length - 2 ? plotX + plotW : plotX + (i + 1) * segW, y2 = plotY + yp[i + 1];
            int stepCount = Math.max(1, xb - xa);
            for (int x = xa; x < xb; x++) {
                int y = (int) (y1 + (float) (x - xa) / stepCount * (y2 - y1));
                // Each pixel column is filled from the curve down to the plot bottom with the
                // translucent colour, then a 2 px line is drawn on top.
                g.m_280509_(x, y, x + 1, plotY + plotH, fillColor);
                g.m_280509_(x, y, x + 1, y + 2, lineColor);
            }
        }

        // Live marker dot
        int lastX = plotX + plotW;
        // The marker sits on the last point at the plot's right edge, with a 4x4 outer square and
        // a white 2x2 centre.
        int lastY = plotY + yp[yp.length - 1];
        g.m_280509_(lastX - 2, lastY - 2, lastX + 2, lastY + 2, lineColor);
        g.m_280509_(lastX - 1, lastY - 1, lastX + 1, lastY + 1, C_WHITE);

        // X axis markers
        String m1 = selectedTimeRange == 0 ? "-24h" : (selectedTimeRange == 1 ? "-7g" : "-30g");
        // Axis labels follow the selected range. The last label reads "Ora" only for 24H and
        // "Oggi" for the day ranges.
        String m2 = selectedTimeRange == 0 ? "-12h" : (selectedTimeRange == 1 ? "-3g" : "-15g");
        String m3 = selectedTimeRange == 0 ? "Ora" : "Oggi";

        g.m_280614_(f_96547_, Component.m_237113_(m1), plotX, plotY + plotH + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237113_(m2), plotX + plotW / 2 - 8, plotY + plotH + 2, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237113_(m3), plotX + plotW - 16, plotY + plotH + 2, lineColor, false);
    }

    /**
     * Missing ids and null ids both count as a 0% trend.
     */
    private static int getTrendPercent(String id) {
        if (id == null) return 0;
        return CLIENT_TRENDS.getOrDefault(id, 0);
    }

    /* -----------------------------------------------------------------------------------------
     * CONTRACTS SECTION RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderContractsSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Contract rows are 24 px tall with 22 px drawn, leaving a 2 px gap. The list starts at
        // topPos + 54 under the search frame.
        final int clientContRowH = 24;
        final int cTop = topPos + 36;
        // The detail panel width is 536 - 260 - 18 = 258 px. The same expression is repeated in
        // handleContractsClick.
        final int cCtLeftX = leftPos + 6, clientContListW = 260, clientCtRightX = cCtLeftX + clientContListW + 6, clientCtDetW = guiWidth - clientContListW - 18;
        
        g.m_280509_(leftPos + 4, cTop - 1, leftPos + guiWidth - 4, cTop + 1, 0xFF9333EA);

        // List Panel
        g.m_280509_(cCtLeftX, cTop, cCtLeftX + clientContListW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cCtLeftX, cCtLeftX + clientContListW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        // Draw Search Box frame
        g.m_280509_(cCtLeftX + 4, topPos + 38, cCtLeftX + clientContListW - 4, topPos + 51, C_BG_RECESSED);
        drawOutline(g, cCtLeftX + 4, cCtLeftX + clientContListW - 4, topPos + 38, topPos + 51, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237113_("\u00a73>"), cCtLeftX + 8, topPos + 40, C_BORDER_HIGHLIGHT, false);
        if (this.searchBox != null && this.searchBox.f_93624_) {
            this.searchBox.m_88315_(g, mouseX, mouseY, partialTick);
            if (this.searchBox.m_94155_().isEmpty() && !this.searchBox.m_93696_()) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.search_contracts"), cCtLeftX + 24, topPos + 40, C_MUTED, false);
            }
        }

        final int cListTop = topPos + 54;
        final int clientListHeight = 234;
        // The viewport is a fixed 234 px, matching the wheel handler. Ten contracts (240 px) allow
        // 6 px of scroll.
        int maxScroll = Math.max(0, filteredContracts.size() * clientContRowH - clientListHeight);
        contractScrollOffs = Math.max(0, Math.min(contractScrollOffs, maxScroll));

        g.m_280588_(cCtLeftX + 1, cListTop, cCtLeftX + clientContListW - 1, topPos + guiHeight - 7);
        for (int i = 0; i < filteredContracts.size(); i++) {
            MonetaryDatabase.Contract c = filteredContracts.get(i);
            int rY = (int) (cListTop + i * clientContRowH - contractScrollOffs);
            // Culls rows fully outside the list area. The bottom limit is the panel edge minus 8.
            if (rY + clientContRowH - 2 < cListTop - 2 || rY > topPos + guiHeight - 8) continue;

            boolean sel = (c == selectedContract);
            // A row's icon, strip colour and badge are chosen in order: completed first, then
            // repeatable, then plain.
            boolean completed = completedContracts.contains(c.id);
            boolean h = mouseX >= cCtLeftX + 2 && mouseX <= cCtLeftX + clientContListW - 2 && mouseY >= rY && mouseY <= rY + clientContRowH - 2;

            if (sel) {
                g.m_280509_(cCtLeftX + 2, rY, cCtLeftX + clientContListW - 2, rY + clientContRowH - 2, C_BG_SELECTED);
                drawOutline(g, cCtLeftX + 2, cCtLeftX + clientContListW - 2, rY, rY + clientContRowH - 2, C_BORDER_HIGHLIGHT);
            } else if (h) {
                g.m_280509_(cCtLeftX + 2, rY, cCtLeftX + clientContListW - 2, rY + clientContRowH - 2, C_BG_HOVER);
            }

            // Side strip
            g.m_280509_(cCtLeftX + 2, rY + 1, cCtLeftX + 4, rY + 21, completed ? C_GREEN : (c.repeat ? C_CYAN : 0xFF9333EA));

            String iconId = completed ? "minecraft:filled_map" : (c.repeat ? "minecraft:written_book" : "minecraft:writable_book");
            com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
            ps.m_85836_(); ps.m_85837_(cCtLeftX + 6, rY + 5, 0); ps.m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(safeItemStack(iconId), 0, 0); ps.m_85849_();

            drawFit(g, (c.name != null ? c.name : "???"), cCtLeftX + 20, rY + 3, 110, completed ? C_GREEN : C_WHITE, mouseX, mouseY);
            // Reward line in the list: for example pay 5000 and rp 20 read "+<compact 5000> Cr
            // +<compact 20> RP", using the compact formatter.
            String compStr = "+" + formatCompact(c.pay) + " Cr  +" + formatCompact(c.rp) + " RP";
            g.m_280614_(f_96547_, Component.m_237113_(compStr), cCtLeftX + 20, rY + 12, C_GOLD, false);

            if (completed) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.contract.completed"), cCtLeftX + clientContListW - 68, rY + 7, C_GREEN, false);
            } else if (c.repeat) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.contract.repeatable"), cCtLeftX + clientContListW - 62, rY + 7, C_CYAN, false);
            }
        }
        g.m_280618_();

        // Detail panel
        g.m_280509_(clientCtRightX, cTop, clientCtRightX + clientCtDetW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, clientCtRightX, clientCtRightX + clientCtDetW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        if (selectedContract != null) {
            com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
            ps.m_85836_(); ps.m_85837_(clientCtRightX + 8, topPos + 42, 0); ps.m_85841_(1.5f, 1.5f, 1f);
            g.m_280480_(safeItemStack("minecraft:written_book"), 0, 0); ps.m_85849_();

            String title = selectedContract.name != null ? selectedContract.name : "???";
            g.m_280614_(f_96547_, Component.m_237113_(fit(title, clientCtDetW - 40)), clientCtRightX + 34, topPos + 42, C_WHITE, true);
            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.contracts.order_code", selectedContract.id), clientCtRightX + 34, topPos + 54, C_MUTED, false);

            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.contracts.materials_required"), clientCtRightX + 8, topPos + 70, C_MUTED, true);

            int rYM = topPos + 84;
            // canDeliver starts true and is cleared by any line the inventory does not cover, or
            // by a list that overflows the panel. It only changes the button's look and label.
            boolean canDeliver = true;
            // With no player present, the inventory is null and every line counts as 0 held.
            Inventory inv = Minecraft.m_91087_().f_91074_ != null ? Minecraft.m_91087_().f_91074_.m_150109_() : null;

            List<MonetaryDatabase.ContractLine> contractLines = selectedContract.lines != null ? selectedContract.lines : new ArrayList<>();
            // Material lines stop at topPos + 214 so the reward box and the button below are not
            // overdrawn.
            int boundaryY = topPos + guiHeight - 84;
            for (MonetaryDatabase.ContractLine line : contractLines) {
                // If lines remain past the boundary, a "more" marker is drawn and delivery shows
                // as blocked, because the hidden lines cannot be checked.
                if (rYM > boundaryY) {
                    g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.contracts.and_more"), clientCtRightX + 12, rYM, C_MUTED, false);
                    canDeliver = false; break;
                }
                // Lines with a null item are skipped and do not block delivery.
                if (line.item == null) continue;
                // countMatchingInv accepts both exact ids and "#tag" ids, so tag-based lines count
                // every matching stack.
                int have = (inv != null) ? countMatchingInv(inv, line.item) : 0;
                boolean met = have >= line.count;
                if (!met) canDeliver = false;

                ItemStack displayStack = safeItemStack(line.item);
                String cName = prettifyItemId(line.item);
                // Uses the same naming rule as the market, but the fallback here is always the
                // prettified id.
                if (!displayStack.m_41619_()) {
                    String stackName = displayStack.m_41786_().getString();
                    if (!stackName.startsWith("item.") && !stackName.startsWith("block.") && !stackName.contains(":")) {
                        cName = stackName;
                    }
                }

                drawFit(g, "- " + cName + " x" + line.count, clientCtRightX + 12, rYM, 140, met ? C_WHITE : C_RED, mouseX, mouseY);
                String countStr = "(" + have + "/" + line.count + ")";
                g.m_280614_(f_96547_, Component.m_237113_(countStr), clientCtRightX + clientCtDetW - 10 - f_96547_.m_92895_(countStr), rYM, met ? C_GREEN : C_RED, false);
                rYM += 12;
            }

            // The reward box follows the last material line, but never starts below topPos + 224,
            // so it stays above the status line and the button.
            int rwY = Math.min(rYM + 4, topPos + guiHeight - 74);
            g.m_280509_(clientCtRightX + 8, rwY, clientCtRightX + clientCtDetW - 8, rwY + 36, C_BG_HOVER);
            drawOutline(g, clientCtRightX + 8, clientCtRightX + clientCtDetW - 8, rwY, rwY + 36, C_BORDER_SUBTLE);
            // RP and reputation rewards are listed only for a first delivery. Once completed, a
            // fixed note replaces them.
            boolean firstDelivery = !completedContracts.contains(selectedContract.id);

            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.contracts.reward_pay", formatCompact(selectedContract.pay)), clientCtRightX + 14, rwY + 4, C_GOLD, false);
            if (firstDelivery) {
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.contracts.reward_rp", formatCompact(selectedContract.rp)), clientCtRightX + 14, rwY + 14, C_CYAN, false);
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.contracts.reward_rep", formatCompact(selectedContract.rep)), clientCtRightX + 14, rwY + 24, C_PURPLE, false);
            } else {
                g.m_280614_(f_96547_, Component.m_237113_("\u00a78RP & Rep: \u00a771° consegna completata"), clientCtRightX + 14, rwY + 16, C_MUTED, false);
            }

            // A completed contract is archived only when it is not repeatable. Repeatable ones
            // keep the deliver and missing states.
            boolean isArchived = completedContracts.contains(selectedContract.id) && !selectedContract.repeat;
            int btnFill = isArchived ? C_BTN_DISABLED : (canDeliver ? C_BTN_BUY : C_BTN_DISABLED);
            int btnBorder = isArchived ? C_BTN_DISABLED_BORDER : (canDeliver ? C_BTN_BUY_BORDER : C_BTN_DISABLED_BORDER);
            String btnTxt = isArchived ? Component.m_237115_("gui.monetary.contracts.btn_archived").getString() : (canDeliver ? Component.m_237115_("gui.monetary.contracts.btn_deliver").getString() : Component.m_237115_("gui.monetary.contracts.btn_missing").getString());
            drawGradientBtn(g, clientCtRightX + 8, topPos + guiHeight - 32, clientCtDetW - 16, 20, btnTxt, btnFill, btnBorder, mouseX, mouseY);
            if (!statusMessage.isEmpty()) drawFit(g, statusMessage, clientCtRightX + 8, topPos + guiHeight - 44, clientCtDetW - 16, C_GOLD, mouseX, mouseY);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * RESEARCH & UNLOCKS SECTION RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderResearchSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Research tab: sorted tech list on the left, detail panel with cost, reputation, an RP
        // progress bar, prerequisites and an unlock button on the right.
        final int cTop = topPos + 36;
        final int cList = leftPos + 6, cListW = 260, cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
        g.m_280509_(leftPos + 4, cTop - 1, leftPos + guiWidth - 4, cTop + 1, 0xFF2563EB);

        // List Panel
        g.m_280509_(cList, cTop, cList + cListW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cList, cList + cListW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.tech.title"), cList + 8, topPos + 40, C_MUTED, true);

        final int lTop = topPos + 54, rH = 234, rowH = 20;
        // Rows are 20 px against a 234 px viewport, the same figures the wheel handler uses.
        int maxS = Math.max(0, techList.size() * rowH - rH);
        techScrollOffs = Math.max(0, Math.min(techScrollOffs, maxS));
        
        g.m_280588_(cList + 1, lTop, cList + cListW - 1, topPos + guiHeight - 7);
        for (int i = 0; i < techList.size(); i++) {
            MonetaryDatabase.Tech t = techList.get(i);
            int rY = (int) (lTop + i * rowH - techScrollOffs);
            if (rY + rowH - 2 < lTop - 2 || rY > topPos + guiHeight - 8) continue;

            boolean sel = t == selectedTech;
            boolean unlocked = unlockedTechs.contains(t.id);
            boolean hov = mouseX >= cList + 2 && mouseX <= cList + cListW - 2 && mouseY >= rY && mouseY <= rY + rowH - 2;

            if (sel) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + rowH - 2, C_BG_SELECTED);
                drawOutline(g, cList + 2, cList + cListW - 2, rY, rY + rowH - 2, C_BORDER_HIGHLIGHT);
            } else if (hov) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + rowH - 2, C_BG_HOVER);
            }

            // getTierIcon clamps the tier to 1–5, so out-of-range tiers still get a badge.
            ItemStack tierIco = safeItemStack(getTierIcon(t.tier));
            com.mojang.blaze3d.vertex.PoseStack pst = g.m_280168_();
            pst.m_85836_(); pst.m_85837_(cList + 4, rY + 1, 0); pst.m_85841_(0.85f, 0.85f, 1f);
            g.m_280480_(tierIco, 0, 0); pst.m_85849_();

            ItemStack permIco = safeItemStack("monetary:permit_" + t.id);
            pst = g.m_280168_();
            pst.m_85836_(); pst.m_85837_(cList + 20, rY + 1, 0);
            g.m_280480_(permIco, 0, 0); pst.m_85849_();

            // Names are clipped to 90 px. The right edge shows [OK] for unlocked techs and [?]
            // otherwise.
            drawFit(g, t.name != null ? t.name : "???", cList + 40, rY + 5, 90, unlocked ? C_GREEN : C_WHITE, mouseX, mouseY);
            if (unlocked) {
                g.m_280614_(f_96547_, Component.m_237113_("[OK]"), cList + cListW - 28, rY + 5, C_GREEN, false);
            } else {
                g.m_280614_(f_96547_, Component.m_237113_("[?]"), cList + cListW - 20, rY + 5, C_RED, false);
            }
        }
        g.m_280618_();

        // Detail Panel
        g.m_280509_(cDet, cTop, cDet + cDetW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cDet, cDet + cDetW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        if (selectedTech != null) {
            com.mojang.blaze3d.vertex.PoseStack icoStc = g.m_280168_();
            icoStc.m_85836_(); icoStc.m_85837_(cDet + 8, topPos + 40, 0); icoStc.m_85841_(1.5f, 1.5f, 1f);
            g.m_280480_(safeItemStack("monetary:permit_" + selectedTech.id), 0, 0); icoStc.m_85849_();
            g.m_280614_(f_96547_, Component.m_237113_(selectedTech.name), cDet + 38, topPos + 40, C_WHITE, true);

            icoStc = g.m_280168_();
            icoStc.m_85836_(); icoStc.m_85837_(cDet + 38, topPos + 52, 0); icoStc.m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(safeItemStack(getTierIcon(selectedTech.tier)), 0, 0); icoStc.m_85849_();
            g.m_280614_(f_96547_, Component.m_237113_("Tier " + selectedTech.tier + " Authorization"), cDet + 54, topPos + 54, C_GOLD, false);

            /* RP cost as listed in the catalog */
            long finalCost = selectedTech.rp;
            // The cost shown is the catalogue rp value as is, with no division discount applied.
            g.m_280509_(cDet + 8, topPos + 68, cDet + cDetW - 8, topPos + 110, C_BG_HOVER);
            drawOutline(g, cDet + 8, cDet + cDetW - 8, topPos + 68, topPos + 110, C_BORDER_SUBTLE);

            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.tech.cost", formatCompact(finalCost)), cDet + 12, topPos + 74, C_CYAN, false);
            
            // REP requirement
            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.tech.rep", formatCompact(selectedTech.rep)), cDet + 12, topPos + 86, C_PURPLE, false);

            // RP progress bar
            int pBX = cDet + 12, pBY = topPos + 98, pBWidth = cDetW - 32, pBH = 6;
            g.m_280509_(pBX, pBY, pBX + pBWidth, pBY + pBH, 0xFF080C11);
            drawOutline(g, pBX, pBX + pBWidth, pBY, pBY + pBH, C_BORDER_ACCENT);
            // Progress is current RP over the cost, capped at 1, with max(1, cost) guarding
            // against a zero cost. With 300 RP toward 1200, prog = 0.25 fills (226 - 2) × 0.25 =
            // 56 px.
            float prog = Math.min(1f, (float) currentRP / Math.max(1, finalCost));
            if (prog > 0) g.m_280509_(pBX + 1, pBY + 1, pBX + 1 + (int) ((pBWidth - 2) * prog), pBY + pBH - 1, 0xFF0D9488);

            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.tech.prereqs"), cDet + 8, topPos + 118, C_MUTED, true);
            List<String> reqs = selectedTech.requires != null ? selectedTech.requires : new ArrayList<>();
            if (reqs.isEmpty()) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.tech.none"), cDet + 12, topPos + 130, C_WHITE, false);
            } else {
                int ry2 = topPos + 130;
                for (String rId : reqs) {
                    boolean unl = unlockedTechs.contains(rId);
                    MonetaryDatabase.Tech rTech = MonetaryDatabase.TECHS.get(rId);
                    String rName = rTech != null && rTech.name != null ? rTech.name : rId;

                    com.mojang.blaze3d.vertex.PoseStack reqIco = g.m_280168_();
                    reqIco.m_85836_(); reqIco.m_85837_(cDet + 10, ry2 - 2, 0); reqIco.m_85841_(0.75f, 0.75f, 1f);
                    g.m_280480_(safeItemStack("monetary:permit_" + rId), 0, 0); reqIco.m_85849_();

                    g.m_280614_(f_96547_, Component.m_237113_(rName + " (" + (unl ? "OK" : "MANCANTE") + ")"), cDet + 26, ry2, unl ? C_GREEN : C_RED, false);
                    ry2 += 14;
                }
            }

            // Unlock Button
            boolean isUnlocked = unlockedTechs.contains(selectedTech.id);
            // Unlocking needs enough RP, enough reputation and every required tech already
            // unlocked. meetsPrereqs combines all three.
            boolean canUnlockByRp = currentRP >= finalCost;
            boolean canUnlockByRep = currentRep >= selectedTech.rep;
            boolean meetsPrereqs = canUnlockByRp && canUnlockByRep;
            // The loop stops at the first missing requirement, since one missing tech is enough to
            // block.
            for (String r : reqs) if (!unlockedTechs.contains(r)) { meetsPrereqs = false; break; }

            // Label priority: already unlocked, then unlockable, then missing requirements. Only
            // the middle state gets the active colours.
            String btn = isUnlocked ? Component.m_237115_("gui.monetary.tech.btn_unlocked").getString() : (meetsPrereqs ? Component.m_237115_("gui.monetary.tech.btn_unlock").getString() : Component.m_237115_("gui.monetary.tech.btn_reqs").getString());
            int btnFill = isUnlocked ? C_BTN_DISABLED : (meetsPrereqs ? 0xFF0284C7 : C_BTN_DISABLED);
            int btnBorder = isUnlocked ? C_BTN_DISABLED_BORDER : (meetsPrereqs ? C_CYAN : C_BTN_DISABLED_BORDER);
            drawGradientBtn(g, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20, btn, btnFill, btnBorder, mouseX, mouseY);
            if (!statusMessage.isEmpty()) drawFit(g, statusMessage, cDet + 8, topPos + guiHeight - 44, cDetW - 16, C_GOLD, mouseX, mouseY);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * DIVISIONS & TIERS SECTION RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderDivisionsSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        final int cTop = topPos + 36;
        // Divisions use a narrower 240 px list, so the detail panel is 536 - 240 - 18 = 278 px
        // wide. handleDivisionsClick repeats these numbers.
        final int cList = leftPos + 6, cListW = 240, cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
        g.m_280509_(leftPos + 4, cTop - 1, leftPos + guiWidth - 4, cTop + 1, 0xFF0D9488);

        // List Panel
        g.m_280509_(cList, cTop, cList + cListW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cList, cList + cListW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.divisions.title"), cList + 8, topPos + 40, C_MUTED, true);

        // Rows are 22 px against the 234 px viewport, consistent with the wheel handler.
        final int lTop = topPos + 54, rH = 234, rowH = 22;
        int maxS = Math.max(0, MonetaryDatabase.DIVISIONS.size() * rowH - rH);
        divisionScrollOffs = Math.max(0, Math.min(divisionScrollOffs, maxS));

        g.m_280588_(cList + 1, lTop, cList + cListW - 1, topPos + guiHeight - 7);
        for (int i = 0; i < MonetaryDatabase.DIVISIONS.size(); i++) {
            String dId = MonetaryDatabase.DIVISIONS.get(i);
            int rY = (int) (lTop + i * rowH - divisionScrollOffs);
            if (rY + rowH - 2 < lTop - 2 || rY > topPos + guiHeight - 8) continue;

            boolean sel = dId.equalsIgnoreCase(selectedDivision);
            // Unknown divisions default to tier 0, which fills none of the five pips and draws no
            // badge.
            int tier = divisionTiers.getOrDefault(dId, 0);
            boolean hov = mouseX >= cList + 2 && mouseX <= cList + cListW - 2 && mouseY >= rY && mouseY <= rY + rowH - 2;

            if (sel) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + rowH - 2, C_BG_SELECTED);
                drawOutline(g, cList + 2, cList + cListW - 2, rY, rY + rowH - 2, C_BORDER_HIGHLIGHT);
            } else if (hov) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + rowH - 2, C_BG_HOVER);
            }

            com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
            ps.m_85836_(); ps.m_85837_(cList + 4, rY + 2, 0); g.m_280480_(safeItemStack(getDivisionIcon(dId)), 0, 0); ps.m_85849_();

            // Division name, truncated to fit the row
            drawFit(g, getDivisionDisplayName(dId), cList + 24, rY + 2, 100, sel ? C_WHITE : C_MUTED, mouseX, mouseY);

            // Five 6x4 pips spaced 8 px; pip p is filled when p < tier, so tier 3 fills the first
            // three.
            for (int p = 0; p < 5; p++) {
                int pX = cList + 24 + p * 8, pY = rY + 12;
                g.m_280509_(pX, pY, pX + 6, pY + 4, p < tier ? 0xFF0D9488 : C_BTN_DISABLED);
            }
            // The badge appears only for tiers 1 through 5. Tier 0, or a tier above 5, draws none.
            if (tier >= 1 && tier <= 5) {
                ItemStack badge = safeItemStack(getTierIcon(tier));
                ps = g.m_280168_();
                ps.m_85836_(); ps.m_85837_(cList + cListW - 18, rY + 2, 0); ps.m_85841_(0.8f, 0.8f, 1f);
                g.m_280480_(badge, 0, 0); ps.m_85849_();
            }
        }
        g.m_280618_();

        // Detail Panel
        g.m_280509_(cDet, cTop, cDet + cDetW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cDet, cDet + cDetW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        if (selectedDivision != null) {
            int currentTier = divisionTiers.getOrDefault(selectedDivision, 0);
            int nextTier = currentTier + 1;
            // Looks up the cost of the tier after the current one. A null result means no further
            // tier, and the panel shows the max-level label instead of a button.
            MonetaryDatabase.DivisionTier dTier = MonetaryDatabase.DIVISION_TIERS.get(nextTier);

            com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
            ps.m_85836_(); ps.m_85837_(cDet + 8, topPos + 42, 0); ps.m_85841_(1.5f, 1.5f, 1f);
            g.m_280480_(safeItemStack(getDivisionIcon(selectedDivision)), 0, 0); ps.m_85849_();

            g.m_280614_(f_96547_, Component.m_237113_(getDivisionDisplayName(selectedDivision)), cDet + 36, topPos + 42, C_WHITE, true);

            // Tier 0 shows a translated "no tier" line instead of a badge.
            if (currentTier >= 1 && currentTier <= 5) {
                ItemStack badge = safeItemStack(getTierIcon(currentTier));
                ps = g.m_280168_();
                ps.m_85836_(); ps.m_85837_(cDet + 36, topPos + 53, 0); ps.m_85841_(0.75f, 0.75f, 1f);
                g.m_280480_(badge, 0, 0); ps.m_85849_();
                g.m_280614_(f_96547_, Component.m_237113_("Tier " + currentTier), cDet + 52, topPos + 55, C_GOLD, false);
            } else {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.divisions.tier_0"), cDet + 36, topPos + 55, C_MUTED, false);
            }

            // Bonus Table
            g.m_280509_(cDet + 8, topPos + 68, cDet + cDetW - 8, topPos + 118, C_BG_HOVER);
            drawOutline(g, cDet + 8, cDet + cDetW - 8, topPos + 68, topPos + 118, C_BORDER_SUBTLE);
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.divisions.benefits"), cDet + 12, topPos + 74, C_MUTED, true);

            // Bonus lines are hard-coded per division id and scale linearly with the current tier.
            // Mining at tier 3 shows +15%. Unknown ids get a generic line.
            if (selectedDivision.equals("mining")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus +" + (currentTier * 5) + "% Vendita Minerali & Grezzi"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Valido su Mercato e Sigilli Export"), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("agriculture")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus +" + (currentTier * 10) + "% Contratti Agricoli/Cibo"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Incremento remunerazione raccolto"), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("manufacturing")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus +" + (currentTier * 5) + "% Export Fluidi & Componenti"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Limite Sigilli Fluidi: +" + (currentTier * 2)), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("energy")) {
                // Grid output is 100,000 plus 100,000 per tier, so tier 2 shows the compact form
                // of 300,000.
                g.m_280614_(f_96547_, Component.m_237113_("- Smart Grid 100%: " + formatCompact(100000L + currentTier * 100000L) + " FE/s"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Limite Nodi Rete: +" + (currentTier * 2)), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("logistics")) {
                // Seal speed is 64 + 16 per tier and the credit bonus is 2% per tier: tier 2 gives
                // 96 items/s and +4%.
                g.m_280614_(f_96547_, Component.m_237113_("- Velocità Sigilli: " + (64 + currentTier * 16) + " item/s (+" + (currentTier * 2) + "% Cr)"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Limite Sigilli Export: +" + (currentTier * 2)), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("construction")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Sconto Corporate Shop -" + (currentTier * 3) + "%"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Risparmio su acquisto infrastrutture"), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("technology")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Sconto R&D Ricerche -" + (currentTier * 5) + "% RP"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus +" + (currentTier * 5) + "% Vendita Prodotti Tech"), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("research")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus +" + (currentTier * 10) + "% RP su Contratti"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Limite Sigilli Procurement: +" + (currentTier * 2)), cDet + 12, topPos + 100, C_MUTED, false);
            } else if (selectedDivision.equals("exploration")) {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus Contratti +" + (currentTier * 10) + "% Cr, +" + (currentTier * 5) + "% Rep"), cDet + 12, topPos + 88, C_WHITE, false);
                g.m_280614_(f_96547_, Component.m_237113_("- Progressione corporativa accelerata"), cDet + 12, topPos + 100, C_MUTED, false);
            } else {
                g.m_280614_(f_96547_, Component.m_237113_("- Bonus operativi standard"), cDet + 12, topPos + 88, C_WHITE, false);
            }

            // The cost lines and the upgrade button appear only while a next tier exists.
            if (dTier != null) {
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.divisions.next_tier", nextTier), cDet + 8, topPos + 128, C_MUTED, true);
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.divisions.upgrade_cost", formatCompact(dTier.cost)), cDet + 12, topPos + 142, C_GOLD, false);
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.divisions.upgrade_rep", formatCompact(dTier.rep)), cDet + 12, topPos + 154, C_PURPLE, false);

                // The button is active only if both credits and reputation cover the next tier's
                // cost. handleDivisionsClick sends the request whenever a next tier exists.
                boolean canAfford = currentCredits >= dTier.cost && currentRep >= dTier.rep;
                String btn = canAfford ? Component.m_237110_("gui.monetary.divisions.btn_upgrade", nextTier).getString() : Component.m_237115_("gui.monetary.divisions.btn_missing").getString();
                int btnFill = canAfford ? 0xFF0D9488 : C_BTN_DISABLED;
                int btnBorder = canAfford ? 0xFF14B8A6 : C_BTN_DISABLED_BORDER;
                drawGradientBtn(g, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20, btn, btnFill, btnBorder, mouseX, mouseY);
            } else {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.divisions.max_level"), cDet + 12, topPos + 142, C_GREEN, true);
            }
            if (!statusMessage.isEmpty()) drawFit(g, statusMessage, cDet + 8, topPos + guiHeight - 44, cDetW - 16, C_GOLD, mouseX, mouseY);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * SUPPLY SHOP SECTION RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderShopSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        final int clientShopRowH = 22;
        final int cTop = topPos + 36;
        // The shop uses the same 260 px list and 258 px detail widths as contracts and research.
        final int cList = leftPos + 6, cListW = 260, cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
        g.m_280509_(leftPos + 4, cTop - 1, leftPos + guiWidth - 4, cTop + 1, C_BTN_BUY);

        // List Panel
        g.m_280509_(cList, cTop, cList + cListW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cList, cList + cListW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        // Draw Search Box frame
        g.m_280509_(cList + 4, topPos + 38, cList + cListW - 4, topPos + 51, C_BG_RECESSED);
        drawOutline(g, cList + 4, cList + cListW - 4, topPos + 38, topPos + 51, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237113_("\u00a73>"), cList + 8, topPos + 40, C_BORDER_HIGHLIGHT, false);
        if (this.searchBox != null && this.searchBox.f_93624_) {
            this.searchBox.m_88315_(g, mouseX, mouseY, partialTick);
            if (this.searchBox.m_94155_().isEmpty() && !this.searchBox.m_93696_()) {
                g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.search_shop"), cList + 24, topPos + 40, C_MUTED, false);
            }
        }

        final int lTop = topPos + 54, rH = 234;
        // Rows are 22 px against the 234 px viewport, matching the wheel handler.
        int maxS = Math.max(0, filteredShopItems.size() * clientShopRowH - rH);
        shopScrollOffs = Math.max(0, Math.min(shopScrollOffs, maxS));

        g.m_280588_(cList + 1, lTop, cList + cListW - 1, topPos + guiHeight - 7);
        for (int i = 0; i < filteredShopItems.size(); i++) {
            MonetaryDatabase.ShopItem s = filteredShopItems.get(i);
            int rY = (int) (lTop + i * clientShopRowH - shopScrollOffs);
            if (rY + clientShopRowH - 2 < lTop - 2 || rY > topPos + guiHeight - 8) continue;

            boolean sel = (s == selectedShopItem);
            boolean hov = mouseX >= cList + 2 && mouseX <= cList + cListW - 2 && mouseY >= rY && mouseY <= rY + clientShopRowH - 2;

            if (sel) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + clientShopRowH - 2, C_BG_SELECTED);
                drawOutline(g, cList + 2, cList + cListW - 2, rY, rY + clientShopRowH - 2, C_BORDER_HIGHLIGHT);
            } else if (hov) {
                g.m_280509_(cList + 2, rY, cList + cListW - 2, rY + clientShopRowH - 2, C_BG_HOVER);
            }

            ItemStack is = safeItemStack(s.item);
            if (!is.m_41619_()) g.m_280480_(is, cList + 4, rY + 2);

            // Starts from the prettified id and swaps in the stack's display name only when that
            // name does not look like a raw key.
            String itemName = prettifyItemId(s.item);
            if (!is.m_41619_()) {
                String stackName = is.m_41786_().getString();
                if (!stackName.startsWith("item.") && !stackName.startsWith("block.") && !stackName.contains(":")) {
                    itemName = stackName;
                }
            }

            drawFit(g, itemName, cList + 24, rY + 2, 100, C_WHITE, mouseX, mouseY);
            g.m_280614_(f_96547_, Component.m_237113_("x" + s.count), cList + 24, rY + 12, C_CYAN, false);

            // An empty or null tech requirement counts as met.
            boolean techMet = s.tech == null || s.tech.isEmpty() || unlockedTechs.contains(s.tech);
            // A row is marked [OK] only when credits cover the price, any positive RP cost is met
            // and the tech is unlocked. Otherwise it shows [!].
            boolean canAfford = currentCredits >= s.price && (s.research <= 0 || currentRP >= s.research) && techMet;
            g.m_280614_(f_96547_, Component.m_237113_(formatCompact(s.price) + " Cr"), cList + cListW - 54, rY + 6, C_GOLD, false);
            if (canAfford) g.m_280614_(f_96547_, Component.m_237113_("[OK]"), cList + cListW - 22, rY + 6, C_GREEN, false);
            else g.m_280614_(f_96547_, Component.m_237113_("[!]"), cList + cListW - 18, rY + 6, C_RED, false);
        }
        g.m_280618_();

        // Detail Panel
        g.m_280509_(cDet, cTop, cDet + cDetW, topPos + guiHeight - 6, C_BG_PANEL);
        drawOutline(g, cDet, cDet + cDetW, cTop, topPos + guiHeight - 6, C_BORDER_ACCENT);

        if (selectedShopItem != null) {
            ItemStack is = safeItemStack(selectedShopItem.item);
            g.m_280509_(cDet + 8, topPos + 40, cDet + 44, topPos + 76, C_BG_RECESSED);
            drawOutline(g, cDet + 8, cDet + 44, topPos + 40, topPos + 76, 0xFF000000);
            if (!is.m_41619_()) {
                com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
                ps.m_85836_(); ps.m_85837_(cDet + 14, topPos + 46, 0); ps.m_85841_(1.75f, 1.75f, 1f);
                g.m_280480_(is, 0, 0); ps.m_85849_();
            }

            String itemName = prettifyItemId(selectedShopItem.item);
            if (!is.m_41619_()) {
                String stackName = is.m_41786_().getString();
                if (!stackName.startsWith("item.") && !stackName.startsWith("block.") && !stackName.contains(":")) {
                    itemName = stackName;
                }
            }

            int textWidth = cDetW - 58;
            // Names wider than the text column are wrapped and at most two lines are drawn.
            // Anything past the second line is dropped.
            if (f_96547_.m_92895_(itemName) > textWidth) {
                List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(itemName), textWidth);
                int tY = topPos + 41;
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g.m_280648_(f_96547_, lines.get(i), cDet + 50, tY, C_WHITE);
                    tY += 10;
                }
            } else {
                g.m_280614_(f_96547_, Component.m_237113_(itemName), cDet + 50, topPos + 42, C_WHITE, true);
            }

            String diversityCatName = "Fornitura corporativa";
            String nameLower = selectedShopItem.item != null ? selectedShopItem.item.toLowerCase() : "";
            // A subtitle picked by the first id substring that matches. "pickaxe", "axe" and
            // "shovel" are checked before "ingot"/"nugget" and then "dust"/"ore", and anything
            // else keeps the generic label.
            if (nameLower.contains("pickaxe") || nameLower.contains("axe") || nameLower.contains("shovel")) diversityCatName = "Strumento estrattivo";
            else if (nameLower.contains("ingot") || nameLower.contains("nugget")) diversityCatName = "Materiale grezzo lavorato";
            else if (nameLower.contains("dust") || nameLower.contains("ore")) diversityCatName = "Minerale industriale";
            g.m_280614_(f_96547_, Component.m_237113_(diversityCatName), cDet + 50, topPos + 54, C_MUTED, false);
            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.shop.supply_qty", selectedShopItem.count), cDet + 50, topPos + 64, C_MUTED, false);

            g.m_280509_(cDet + 8, topPos + 82, cDet + cDetW - 8, topPos + 128, C_BG_HOVER);
            drawOutline(g, cDet + 8, cDet + cDetW - 8, topPos + 82, topPos + 128, C_BORDER_SUBTLE);

            g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.shop.price", formatCompact(selectedShopItem.price)), cDet + 14, topPos + 88, C_GOLD, false);
            if (selectedShopItem.research > 0) g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.shop.rp_cost", formatCompact(selectedShopItem.research)), cDet + 14, topPos + 100, C_CYAN, false);

            /* Required tech, if any */
            if (selectedShopItem.tech != null && !selectedShopItem.tech.isEmpty()) {
                boolean unl = unlockedTechs.contains(selectedShopItem.tech);
                MonetaryDatabase.Tech tech = MonetaryDatabase.TECHS.get(selectedShopItem.tech);
                String techN = tech != null && tech.name != null ? tech.name : selectedShopItem.tech;
                g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.shop.req_tech", techN), cDet + 14, topPos + 112, unl ? C_GREEN : C_RED, false);
            }

            // In the detail panel, affordability and the tech requirement are kept apart so the
            // button can say which one is missing.
            boolean canAfford = currentCredits >= selectedShopItem.price && (selectedShopItem.research <= 0 || currentRP >= selectedShopItem.research);
            boolean techMet = selectedShopItem.tech == null || selectedShopItem.tech.isEmpty() || unlockedTechs.contains(selectedShopItem.tech);
            boolean canBuy = canAfford && techMet;

            // When the tech is met but the purchase is not possible, the credits label is shown,
            // and that also covers a shortfall of RP.
            String btn = canBuy ? Component.m_237115_("gui.monetary.shop.btn_buy").getString() : (techMet ? Component.m_237115_("gui.monetary.shop.btn_credits").getString() : Component.m_237115_("gui.monetary.shop.btn_tech").getString());
            int btnFill = canBuy ? C_BTN_BUY : C_BTN_DISABLED;
            int btnBorder = canBuy ? C_BTN_BUY_BORDER : C_BTN_DISABLED_BORDER;

            drawGradientBtn(g, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20, btn, btnFill, btnBorder, mouseX, mouseY);
            if (!statusMessage.isEmpty()) drawFit(g, statusMessage, cDet + 8, topPos + guiHeight - 44, cDetW - 16, C_GOLD, mouseX, mouseY);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * HQ / CORPORATE HOLDING SECTION OVERVIEW RENDERER
     * ----------------------------------------------------------------------------------------- */
    private void renderHqSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // HQ tab: three summary cards, a holding-status panel on the left and a live income panel
        // on the right.
        final int cTop = topPos + 36;
        g.m_280509_(leftPos + 4, cTop - 1, leftPos + guiWidth - 4, cTop + 1, C_GOLD_DARK);

        // 1. SUMMARY BLOCKS
        final int cW3 = 172;
        // Cards are 172 px wide on a 176 px pitch, so the three span 6 + 172 × 3 + 8 px of the
        // panel.
        drawHqCard(g, leftPos + 6, topPos + 40, cW3, 52, Component.m_237115_("gui.monetary.hq.liquid_capital").getString(), formatCompact(currentCredits) + " Cr", C_GOLD, "monetary:credit");
        drawHqCard(g, leftPos + 6 + cW3 + 4, topPos + 40, cW3, 52, Component.m_237115_("gui.monetary.hq.research_points").getString(), formatCompact(currentRP) + " RP", C_CYAN, "minecraft:book");
        drawHqCard(g, leftPos + 6 + (cW3 + 4) * 2, topPos + 40, cW3, 52, Component.m_237115_("gui.monetary.hq.reputation_rating").getString(), formatCompact(currentRep) + " REP", C_PURPLE, "minecraft:nether_star");

        // 2. DETAILED REPORTS PANEL
        final int repW = 258, repX1 = leftPos + 6, repX2 = leftPos + 6 + repW + 8, repY = topPos + 98, repH = 188;

        // Left Panel (Corporate Status)
        g.m_280509_(repX1, repY, repX1 + repW, repY + repH, C_BG_PANEL);
        drawOutline(g, repX1, repX1 + repW, repY, repY + repH, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.hq.holding_status"), repX1 + 10, repY + 10, C_MUTED, true);

        String hStr = holdingFounded ? Component.m_237115_("gui.monetary.hq.holding_active").getString() : Component.m_237115_("gui.monetary.hq.holding_startup").getString();
        int hCol = holdingFounded ? C_GREEN : C_GOLD;
        g.m_280614_(f_96547_, Component.m_237113_(hStr), repX1 + 10, repY + 24, hCol, true);
        String hStatusText = holdingFounded ? Component.m_237115_("gui.monetary.hq.holding_active_desc").getString() : Component.m_237115_("gui.monetary.hq.holding_startup_desc").getString();
        g.m_280614_(f_96547_, Component.m_237113_(hStatusText), repX1 + 10, repY + 37, C_BODY, false);

        drawOutline(g, repX1 + 8, repX1 + repW - 8, repY + 50, repY + 51, C_BORDER_SUBTLE);

        // One pass over the divisions tallies how many reach tier 3 or higher. That count drives
        // both the report line and the founding requirement.
        int maxTierCurrent = 0;
        int highestTierCounts = 0;
        for (String div : MonetaryDatabase.DIVISIONS) {
            int tL = divisionTiers.getOrDefault(div, 0);
            if (tL > maxTierCurrent) maxTierCurrent = tL;
            if (tL >= 3) highestTierCounts++;
        }

        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.hq.divs_registered", MonetaryDatabase.DIVISIONS.size(), highestTierCounts), repX1 + 10, repY + 58, C_WHITE, false);
        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.hq.tech_active", unlockedTechs.size(), MonetaryDatabase.TECHS.size()), repX1 + 10, repY + 74, C_CYAN, false);
        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.hq.contracts_done", completedContracts.size(), MonetaryDatabase.CONTRACTS.size()), repX1 + 10, repY + 90, C_GREEN, false);

        if (!statusMessage.isEmpty()) {
            drawFit(g, statusMessage, repX1 + 10, repY + 118, repW - 20, C_GOLD, mouseX, mouseY);
        }

        int fBtY = repY + repH - 34;
        if (!holdingFounded) {
            // Founding shows as possible with at least three divisions at tier 3 or more and
            // 1,000,000 credits. handleHqClick sends the request whenever the holding is not
            // founded, and leaves the decision to the server.
            boolean canFound = highestTierCounts >= 3 && currentCredits >= 1000000L;
            drawGradientBtn(g, repX1 + 10, fBtY, repW - 20, 26, canFound ? Component.m_237110_("gui.monetary.hq.found_holding", formatCompact(1000000L)).getString() : Component.m_237115_("gui.monetary.hq.found_holding_reqs").getString(), canFound ? C_GOLD_DARK : C_BTN_DISABLED, canFound ? 0xFFEAB308 : C_BTN_DISABLED_BORDER, mouseX, mouseY);
        } else {
            // Founded-holding badge
            g.m_280509_(repX1 + 10, fBtY, repX1 + 10 + repW - 20, fBtY + 26, 0xFF14532D);
            drawOutline(g, repX1 + 10, repX1 + 10 + repW - 20, fBtY, fBtY + 26, C_BTN_BUY_BORDER);
            String finalS = Component.m_237115_("gui.monetary.hq.holding_ceo").getString();
            int finW = f_96547_.m_92895_(finalS);
            g.m_280614_(f_96547_, Component.m_237113_(finalS), repX1 + 10 + ((repW - 20) - finW) / 2, fBtY + (26-8)/2, C_GREEN, true);
        }

        // Right Panel (Financial Details of flows)
        g.m_280509_(repX2, repY, repX2 + repW, repY + repH, C_BG_PANEL);
        drawOutline(g, repX2, repX2 + repW, repY, repY + repH, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.hq.live_performance"), repX2 + 10, repY + 10, C_MUTED, true);

        // Blinking live indicator
        int dotColor = (System.currentTimeMillis() / 600) % 2 == 0 ? C_GREEN : C_BTN_BUY;
        // Toggles between two greens every 600 ms, using integer division of the wall clock.
        g.m_280509_(repX2 + repW - 74, repY + 9, repX2 + repW - 74 + 6, repY + 15, dotColor);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.hq.live_tag"), repX2 + repW - 64, repY + 9, dotColor, false);

        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.hq.cashflow_desc"), repX2 + 10, repY + 22, C_BODY, false);

        int sRW = repW - 16, sX = repX2 + 8;
        // Each row's tooltip gives the exact value and a per-second rate computed with
        // Locale.ROOT, so 1234 credits read as "246.8" Cr/s whatever the system locale.
        drawStatRow(g, sX, repY + 36, sRW, 26, "Smart Grid (Energia)", (statEnergy > 0 ? "+" : "") + formatCompact(statEnergy) + " Cr / 5s", C_CYAN, "monetary:power_grid_seal", mouseX, mouseY, FORMAT.format(statEnergy) + " Cr generati negli ultimi 5s (" + String.format(Locale.ROOT, "%.1f", statEnergy/5.0) + " Cr/s)");
        drawStatRow(g, sX, repY + 66, sRW, 26, "Contratti Aziendali", (statContracts > 0 ? "+" : "") + formatCompact(statContracts) + " Cr / 5s", C_GREEN, "minecraft:writable_book", mouseX, mouseY, FORMAT.format(statContracts) + " Cr incassati negli ultimi 5s (" + String.format(Locale.ROOT, "%.1f", statContracts/5.0) + " Cr/s)");
        drawStatRow(g, sX, repY + 96, sRW, 26, "Mercato & Sigilli Export", (statMarket > 0 ? "+" : "") + formatCompact(statMarket) + " Cr / 5s", C_GOLD, "monetary:export_seal", mouseX, mouseY, FORMAT.format(statMarket) + " Cr esportati negli ultimi 5s (" + String.format(Locale.ROOT, "%.1f", statMarket/5.0) + " Cr/s)");

        // Total Cashflow Badge
        int netY = repY + 128, nH = 48;
        // Net flow is the sum of the three income figures. Only a strictly positive total gets a
        // leading "+".
        long tFlows = statEnergy + statContracts + statMarket;
        boolean nHov = mouseX >= sX && mouseX <= sX + sRW && mouseY >= netY && mouseY <= netY + nH;
        g.m_280509_(sX, netY, sX + sRW, netY + nH, nHov ? 0xFF192A3D : 0xFF13202E);
        drawOutline(g, sX, sX + sRW, netY, netY + nH, nHov ? C_GOLD : C_BORDER_HIGHLIGHT);
        g.m_280509_(sX + 1, netY + 1, sX + sRW - 1, netY + 2, 0x44FFFFFF);

        ItemStack tIco = safeItemStack("monetary:credit");
        g.m_280480_(tIco, sX + sRW - 24, netY + 16);

        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.hq.live_cashflow"), sX + 10, netY + 8, C_MUTED, true);
        String netStr = (tFlows > 0 ? "+" : "") + formatCompact(tFlows) + " Cr / 5s";
        g.m_280614_(f_96547_, Component.m_237113_(netStr), sX + 10, netY + 24, C_GOLD, true);
        if (nHov) {
            // Drawn at once instead of through pendingTooltip, so it can be overdrawn by anything
            // rendered later in the same frame.
            g.m_280557_(f_96547_, Component.m_237110_("gui.monetary.hq.cashflow_tooltip", FORMAT.format(tFlows), tFlows / 5.0), mouseX, mouseY);
        }
    }

    /**
     * One hoverable income row: icon vertically centred, label above, value below. Its tooltip is
     * drawn immediately on hover, not through pendingTooltip.
     */
    private void drawStatRow(GuiGraphics g, int x, int y, int w, int h, String label, String value, int valueColor, String iconId, int mX, int mY, String tooltip) {
        boolean hov = mX >= x && mX <= x + w && mY >= y && mY <= y + h;
        g.m_280509_(x, y, x + w, y + h, hov ? C_BG_HOVER : C_BG_RECESSED);
        drawOutline(g, x, x + w, y, y + h, hov ? C_BORDER_HIGHLIGHT : C_BORDER_SUBTLE);

        if (iconId != null) {
            ItemStack ist = safeItemStack(iconId);
            g.m_280480_(ist, x + 5, y + (h-16)/2);
        }

        g.m_280614_(f_96547_, Component.m_237113_(label), x + 26, y + 4, C_BODY, false);
        g.m_280614_(f_96547_, Component.m_237113_(value), x + 26, y + 14, valueColor, true);

        // A null tooltip turns off the hover text; the highlight still follows the mouse.
        if (hov && tooltip != null) {
            g.m_280557_(f_96547_, Component.m_237113_(tooltip), mX, mY);
        }
    }

    /**
     * Static summary card with a muted label, a coloured value and an optional icon in the lower
     * right. It has no hover state.
     */
    private void drawHqCard(GuiGraphics g, int x, int y, int w, int h, String label, String value, int vColor, String iconId) {
        g.m_280509_(x, y, x + w, y + h, C_BG_PANEL);
        drawOutline(g, x, x + w, y, y + h, C_BORDER_ACCENT);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, C_BORDER_SUBTLE);

        g.m_280614_(f_96547_, Component.m_237113_(label), x + 8, y + 8, C_MUTED, true);
        g.m_280614_(f_96547_, Component.m_237113_(value), x + 8, y + 26, vColor, true);

        if (iconId != null) {
            g.m_280480_(safeItemStack(iconId), x + w - 20, y + 20);
        }
    }

    /* -----------------------------------------------------------------------------------------
     * HELPERS FOR PIXELS & ELEMENTS
     * ----------------------------------------------------------------------------------------- */
    private void drawOutline(GuiGraphics g, int x1, int x2, int y1, int y2, int color) {
        // The shade keeps the alpha byte and scales each RGB channel by 3/5 in integer maths.
        // 0xFF8B8B95 becomes 0xFF535359, since 139 * 3 / 5 = 83. Top and left edges use the given
        // colour, bottom and right the shade.
        int shade = color & 0xFF << 24 | (((color >> 16) & 0xFF) * 3/5 ) << 16 | (((color >> 8) & 0xFF) * 3/5 ) << 8 | ((color & 0xFF) * 3/5 );
        g.m_280509_(x1, y1, x2, y1 + 1, color); // top
        g.m_280509_(x1, y1, x1 + 1, y2, color); // left
        g.m_280509_(x1, y2 - 1, x2, y2, shade); // bottom
        g.m_280509_(x2 - 1, y1, x2, y2, shade); // right
    }

    private void drawSimpleBtn(GuiGraphics g, int x, int y, int w, int h, String txt, int mX, int mY) {
        boolean hov = mX >= x && mX <= x + w && mY >= y && mY <= y + h;
        g.m_280509_(x, y, x + w, y + h, hov ? C_BG_SELECTED : C_BG_HOVER);
        drawOutline(g, x, x + w, y, y + h, hov ? C_BORDER_HIGHLIGHT : C_BORDER_ACCENT);
        int sW = f_96547_.m_92895_(txt);
        g.m_280614_(f_96547_, Component.m_237113_(txt), x + (w - sW) / 2, y + (h - 8) / 2, C_WHITE, false);
    }

    /**
     * Fills the button with c0 and outlines it with c1, brightening both when hovered. The text is
     * centred and drawn in white.
     */
    private void drawGradientBtn(GuiGraphics g, int x, int y, int w, int h, String txt, int c0, int c1, int mX, int mY) {
        boolean hov = mX >= x && mX <= x + w && mY >= y && mY <= y + h;
        g.m_280509_(x, y, x + w, y + h, hov ? brighten(c0, 0x1E1E1E) : c0);
        drawOutline(g, x, x + w, y, y + h, hov ? brighten(c1, 0x222222) : c1);
        int sW = f_96547_.m_92895_(txt);
        g.m_280614_(f_96547_, Component.m_237113_(txt), x + (w - sW) / 2, y + (h - 8) / 2, C_WHITE, true);
    }

    /**
     * Time-range pill, text width + 6 by 10 px. Active pills are framed, hovered pills get a
     * lighter frame, idle pills are text only.
     */
    private void drawPill(GuiGraphics g, int x, int y, String txt, boolean active, int mX, int mY) {
        int w = f_96547_.m_92895_(txt) + 6, h = 10;
        boolean hov = mX >= x && mX <= x + w && mY >= y && mY <= y + h;
        if (active) {
            g.m_280509_(x, y, x + w, y + h, C_BG_SELECTED);
            drawOutline(g, x, x + w, y, y + h, C_BORDER_HIGHLIGHT);
            g.m_280614_(f_96547_, Component.m_237113_(txt), x + 3, y + 1, C_WHITE, false);
        } else if (hov) {
            g.m_280509_(x, y, x + w, y + h, C_BG_HOVER);
            drawOutline(g, x, x + w, y, y + h, C_BORDER_SUBTLE);
            g.m_280614_(f_96547_, Component.m_237113_(txt), x + 3, y + 1, C_WHITE, false);
        } else {
            g.m_280614_(f_96547_, Component.m_237113_(txt), x + 3, y + 1, C_MUTED, false);
        }
    }

    /**
     * Adds each RGB channel of inc to c, clamps at 255 and keeps c's alpha. 0xFF15803D brightened
     * by 0x1E1E1E gives 0xFF339E5B.
     */
    private static int brighten(int c, int inc) {
        return (c & 0xFF << 24) | (Math.min(255, ((c >> 16) & 0xFF) + ((inc >> 16) & 0xFF)) << 16) | (Math.min(255, ((c >> 8) & 0xFF) + ((inc >> 8) & 0xFF)) << 8) | Math.min(255, (c & 0xFF) + (inc & 0xFF));
    }

    /**
     * Thin wrapper so every compact figure on this screen uses the shared MonetaryFormat style.
     */
    public static String formatCompact(long cr) {
        return com.elviza.util.MonetaryFormat.formatCompact(cr);
    }

    /**
     * Fixed display names for the nine known division ids, compared case-insensitively. Other ids
     * get their first letter uppercased.
     */
    private static String getDivisionDisplayName(String id) {
        if (id == null) return "???";
        return switch (id.toLowerCase()) {
            case "mining" -> "Estrazione Mineraria";
            case "agriculture" -> "Agricoltura";
            case "manufacturing" -> "Manifattura";
            case "energy" -> "Energia";
            case "logistics" -> "Logistica";
            case "construction" -> "Costruzioni";
            case "technology" -> "Tecnologia";
            case "research" -> "Ricerca & Sviluppo";
            case "exploration" -> "Esplorazione";
            default -> id.substring(0, 1).toUpperCase() + id.substring(1);
        };
    }

    /**
     * Pixel offset into the ledger list, reset by switchSection and bounded by the wheel handler
     * to rows × 20 minus 198.
     */
    private double ledgerScrollOffs = 0;

    /**
     * Onboarding tab: a title, a subtitle clipped to the panel width and four step cards laid out
     * by startCardRect. Only cards with a target section get hover styling and an "open" link.
     */
    private void renderStartSection(GuiGraphics g, int mouseX, int mouseY) {
        // Onboarding panel: title, subtitle and four step cards.
        final int px = leftPos + 4, py = topPos + 36, pw = guiWidth - 8, ph = 256;
        g.m_280509_(px, py, px + pw, py + ph, C_BG_PANEL);
        drawOutline(g, px, px + pw, py, py + ph, C_BORDER_ACCENT);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.start.title"), px + 6, py + 6, C_WHITE, true);
        g.m_280614_(f_96547_, Component.m_237113_(fit(Component.m_237115_("gui.monetary.start.subtitle").getString(), pw - 12)),
                px + 6, py + 17, C_MUTED, false);

        for (int i = 0; i < 4; i++) {
            int[] r = startCardRect(i);
            int cx = r[0], cy = r[1], cw = r[2], ch = r[3];
            boolean clickable = START_TARGETS[i] >= 0;
            // Cards that cannot be clicked never highlight, so the look matches the click handler,
            // which ignores them.
            boolean hover = clickable && check(mouseX, mouseY, cx, cy, cw, ch);
            g.m_280509_(cx, cy, cx + cw, cy + ch, hover ? C_BG_HOVER : C_BG_HEADER);
            drawOutline(g, cx, cx + cw, cy, cy + ch, hover ? C_BORDER_HIGHLIGHT : C_BORDER_SUBTLE);
            // numbered badge
            g.m_280509_(cx + 5, cy + 5, cx + 17, cy + 17, 0xFF1C1304);
            drawOutline(g, cx + 5, cx + 17, cy + 5, cy + 17, C_GOLD_DARK);
            g.m_280614_(f_96547_, Component.m_237113_(String.valueOf(i + 1)), cx + 9, cy + 7, C_GOLD, true);
            ItemStack is = safeItemStack(START_ICONS[i]);
            if (!is.m_41619_()) g.m_280480_(is, cx + 21, cy + 3);
            String title = Component.m_237115_("gui.monetary.start.step" + (i + 1) + ".title").getString();
            g.m_280614_(f_96547_, Component.m_237113_(fit(title, cw - 48)), cx + 41, cy + 7, C_WHITE, true);
            g.m_280509_(cx + 5, cy + 21, cx + cw - 5, cy + 22, C_BORDER_SUBTLE);
            // body text, wrapped and clipped to the card
            int ty = cy + 26, maxY = cy + ch - (clickable ? 21 : 9);
            // Body text wraps to the card width minus 14. Lines stop once ty passes maxY, which
            // keeps 21 px free for the link on clickable cards and 9 px on the others.
            for (FormattedCharSequence line : f_96547_.m_92923_(
                    Component.m_237115_("gui.monetary.start.step" + (i + 1) + ".body"), cw - 14)) {
                if (ty > maxY) break;
                g.m_280648_(f_96547_, line, cx + 7, ty, C_BODY);
                ty += 10;
            }
            // The link text names the target tab through getTabLabel, so it stays in step with the
            // header labels.
            if (clickable) {
                String go = Component.m_237110_("gui.monetary.start.open", getTabLabel(START_TARGETS[i])).getString();
                g.m_280614_(f_96547_, Component.m_237113_(go), cx + 7, cy + ch - 12, hover ? C_GOLD : C_GOLD_DARK, false);
            }
        }
    }

    /**
     * Full ledger: income and expense totals in the header, then every server transaction newest
     * first in 20 px scrollable rows.
     */
    private void renderLedgerSection(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        final int pY = topPos + 36, pH = 256, pW = guiWidth - 8, pX = leftPos + 4;
        g.m_280509_(pX, pY, pX + pW, pY + pH, C_BG_PANEL);
        drawOutline(g, pX, pX + pW, pY, pY + pH, C_BORDER_ACCENT);

        // Headers
        final int hH = 32;
        g.m_280509_(pX + 4, pY + 4, pX + pW - 4, pY + hH, C_BG_HEADER);
        drawOutline(g, pX + 4, pX + pW - 4, pY + 4, pY + hH, C_BORDER_SUBTLE);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.title"), pX + 10, pY + 7, C_WHITE, true);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.subtitle"), pX + 10, pY + 19, C_MUTED, false);

        // Positive amounts add to income and negative ones to expense as absolute values. Zero
        // amounts count toward neither.
        long totalIn = 0, totalOut = 0;
        for (com.elviza.data.TransactionRecord rec : SERVER_TRANSACTIONS) {
            if (rec.amount > 0) totalIn += rec.amount;
            else if (rec.amount < 0) totalOut += -rec.amount;
        }
        String totIn = "+ " + formatCompact(totalIn) + " Cr";
        String totOut = "- " + formatCompact(totalOut) + " Cr";
        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.ledger.income", totIn), pX + pW - 220, pY + 12, C_GREEN, true);
        g.m_280614_(f_96547_, Component.m_237110_("gui.monetary.ledger.expense", totOut), pX + pW - 100, pY + 12, C_RED, true);

        // Columns titles
        final int tY = pY + hH + 4;
        g.m_280509_(pX + 4, tY, pX + pW - 4, tY + 14, C_BG_RECESSED);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.time"), pX + 10, tY + 3, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.source"), pX + 70, tY + 3, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.desc"), pX + 150, tY + 3, C_MUTED, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.amount"), pX + pW - 85, tY + 3, C_MUTED, false);

        // The list starts 52 px into the 256 px panel, so lH = 256 - 52 - 6 = 198. The wheel
        // handler hardcodes the same 198.
        final int lY = tY + 16, lH = pH - (lY - pY) - 6;
        g.m_280588_(pX + 4, lY, pX + pW - 4, lY + lH);
        if (SERVER_TRANSACTIONS.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.monetary.ledger.empty"), pX + 20, lY + 20, C_MUTED, false);
        } else {
            java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
            for (int i = 0; i < SERVER_TRANSACTIONS.size(); i++) {
                // Reads from the end of the list so the newest record is drawn first.
                com.elviza.data.TransactionRecord rec = SERVER_TRANSACTIONS.get(SERVER_TRANSACTIONS.size() - 1 - i);
                int rY = (int) (lY - ledgerScrollOffs + i * 20);
                // Skips rows entirely outside the visible list.
                if (rY + 20 < lY || rY > lY + lH) continue;

                boolean hover = mouseX >= pX + 4 && mouseX <= pX + pW - 4 && mouseY >= rY && mouseY <= rY + 18;
                // Alternates background by list index, not screen position, so stripes keep their
                // pairing while scrolling.
                g.m_280509_(pX + 4, rY, pX + pW - 4, rY + 18, hover ? C_BG_HOVER : ((i % 2 == 0) ? C_BG_PANEL : C_BG_RECESSED));

                String timeStr = java.time.Instant.ofEpochMilli(rec.timestamp)
                        .atZone(java.time.ZoneId.systemDefault())
                        .format(fmt);
                g.m_280614_(f_96547_, Component.m_237113_(timeStr), pX + 10, rY + 5, C_MUTED, false);

                // Prefix / Color source
                String prefix;
                int color;
                // Known type codes 0–5 get a bracketed tag and colour; any other code falls back
                // to [OTHER].
                switch (rec.type) {
                    case 0 -> { prefix = "[EXPORT]"; color = C_CYAN; }
                    case 1 -> { prefix = "[GRID]"; color = C_GOLD; }
                    case 2 -> { prefix = "[BUY]"; color = C_RED; }
                    case 3 -> { prefix = "[SELL]"; color = C_GREEN; }
                    case 4 -> { prefix = "[CONTRACT]"; color = C_PURPLE; }
                    case 5 -> { prefix = "[TECH]"; color = C_CYAN; }
                    default -> { prefix = "[OTHER]"; color = C_BODY; }
                }

                g.m_280614_(f_96547_, Component.m_237113_(prefix), pX + 70, rY + 5, color, true);
                // the description is clipped to the space left before the amount column
                drawFit(g, rec.description != null ? rec.description : "", pX + 150, rY + 5,
                        (pW - 85) - 150 - 8, C_WHITE, mouseX, mouseY);

                // The sign comes from the amount and the magnitude from Math.abs. -250 renders as
                // "- " plus the compact 250 in red, and zero shows no sign in muted grey.
                String amtStr = (rec.amount > 0 ? "+ " : (rec.amount < 0 ? "- " : "")) + formatCompact(Math.abs(rec.amount)) + " Cr";
                int amtColor = rec.amount > 0 ? C_GREEN : (rec.amount < 0 ? C_RED : C_MUTED);
                g.m_280614_(f_96547_, Component.m_237113_(amtStr), pX + pW - 85, rY + 5, amtColor, true);
            }
        }
        g.m_280618_();
    }

    /**
     * Counts items identical to the resolved stack's item across every inventory slot. Components
     * and tags are ignored. With no player, or an id that resolves to the fallback stack, it
     * returns 0.
     */
    private int countItemInInventory(String itemId) {
        if (Minecraft.m_91087_().f_91074_ == null) return 0;
        ItemStack targ = safeItemStack(itemId);
        if (targ.m_41619_()) return 0;
        Item item = targ.m_41720_();
        Inventory inv = Minecraft.m_91087_().f_91074_.m_150109_();
        int count = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack is = inv.m_8020_(i);
            if (!is.m_41619_() && is.m_41720_() == item) {
                count += is.m_41613_();
            }
        }
        return count;
    }

    /* Matches item stacks by tag (#namespace:path) or exact item ID. */
    private int countMatchingInv(Inventory inv, String match) {
        // Null or empty patterns match nothing, so a contract line with no item counts as 0 held.
        if (match == null || match.isEmpty()) return 0;
        int total = 0;
        // A single try covers the whole loop, so an exception, such as a malformed tag name, stops
        // the scan and returns the total counted so far.
        try {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack is = inv.m_8020_(i);
                if (is.m_41619_()) continue;
                // A leading "#" marks a tag. "#minecraft:logs" counts every stack carrying that
                // item tag, while a bare "#" matches nothing.
                if (match.startsWith("#")) {
                    String tName = match.substring(1);
                    if (!tName.isEmpty()) {
                        net.minecraft.resources.ResourceLocation rl = new net.minecraft.resources.ResourceLocation(tName);
                        if (is.m_204117_(TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), rl))) {
                            total += is.m_41613_();
                        }
                    }
                } else {
                    // Exact matches compare the full registry key string, so
                    // "minecraft:iron_ingot" matches but "iron_ingot" without a namespace does
                    // not.
                    net.minecraft.resources.ResourceLocation rl = ForgeRegistries.ITEMS.getKey(is.m_41720_());
                    if (rl != null && rl.toString().equals(match)) {
                        total += is.m_41613_();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return total;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Recomputes the render scale from the window size so clicks are tested in the same
        // unscaled coordinates as the layout. The formulas must match m_88315_.
        float scale = 1.0f;
        if (f_96543_ < guiWidth + 20) scale = (float)(f_96543_ - 20) / guiWidth;
        if (f_96544_ < guiHeight + 20) scale = Math.min(scale, (float)(f_96544_ - 20) / guiHeight);
        if (scale < 1.0f) {
            mouseX = (mouseX - (1.0f - scale) * f_96543_ / 2.0) / scale;
            mouseY = (mouseY - (1.0f - scale) * f_96544_ / 2.0) / scale;
        }

        // Top tab switching
        final int hdrY = topPos + 2, tY = hdrY + 6, tYB = hdrY + 26;
        // Tabs are tested first on every tab, so the header works in every section. TAB_ORDER[i]
        // turns the strip position back into a section.
        for (int i = 0; i < TAB_ORDER.length; i++) {
            int tX = getTabX(i);
            int tX2 = tX + getTabWidth(i);
            if (mouseX >= tX && mouseX <= tX2 && mouseY >= tY && mouseY <= tYB) {
                switchSection(TAB_ORDER[i]);
                return true;
            }
        }

        // The start tab only reacts to linked cards and consumes every other click in it.
        if (currentSection == SECTION_START) {
            for (int i = 0; i < 4; i++) {
                int[] r = startCardRect(i);
                if (START_TARGETS[i] >= 0 && check(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                    switchSection(START_TARGETS[i]);
                    return true;
                }
            }
            return true;
        }

        // Each remaining section has its own handler, whose return value decides whether the click
        // counts as handled.
        if (currentSection == SECTION_MARKET) return handleMarketClick(mouseX, mouseY);
        if (currentSection == SECTION_CONTRACTS) return handleContractsClick(mouseX, mouseY);
        if (currentSection == SECTION_RESEARCH) return handleResearchClick(mouseX, mouseY);
        if (currentSection == SECTION_DIVISIONS) return handleDivisionsClick(mouseX, mouseY);
        if (currentSection == SECTION_SHOP) return handleShopClick(mouseX, mouseY);
        if (currentSection == SECTION_HQ) return handleHqClick(mouseX, mouseY);
        if (currentSection == SECTION_LEDGER) return true; // view-only tab

        return super.m_6348_(mouseX, mouseY, button);
    }

    /* CLICK HANDLES */
    private boolean handleMarketClick(double mX, double mY) {
        // bodyY repeats the renderer's cTop + 17, so the hit boxes line up with the drawn sidebar,
        // list and detail panel.
        final int bodyY = topPos + 36 + 17, sbX = leftPos + 4, clX = leftPos + 4 + sidebarW + 4;

        // select sidebar categories
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            int cy = bodyY + 3 + i * 29;
            if (mX >= sbX + 2 && mX <= sbX + sidebarW - 2 && mY >= cy && mY <= cy + 27) {
                selectedCategory = CATEGORY_KEYS[i];
                scrollOffs = 0; updateList(); playClick(); return true;
            }
        }

        // select list items offset
        final int tabHY = bodyY + 19;
        int listTop = tabHY + 13;
        // Rows are accepted only inside the 116 px viewport, the same height the renderer uses.
        if (mX >= clX + 2 && mX <= clX + listW - 6 && mY >= listTop && mY <= listTop + 116) {
            // Converts the cursor to a list row with the scroll added back. For example, mY =
            // listTop + 40 with 18 px of scroll gives (40 + 18) / 18 = 3, the fourth entry.
            int row = (int) ((mY - listTop + scrollOffs) / 18);
            if (row >= 0 && row < filteredEntries.size()) {
                selectedEntry = filteredEntries.get(row);
                selectedQuantity = 1;
                cachedInvCount = countItemInInventory(selectedEntry.itemId);
                statusMessage = "";
                playClick(); return true;
            }
        }

        // quantity and trade buttons, same coordinates as the detail panel
        if (selectedEntry != null) {
            int dtLeftX = clX + listW + 4, dtY = topPos + 36 + 17 + 3;
            int qsY = dtY + 36 + 26 + 11;
            // These rectangles repeat the detail panel's quantity buttons: dtY is the detail
            // header top, +36 is the price row, +26 the quantity label and +11 the button row.
            // Steps clamp the quantity between 1 and 6400.
            if (check(mX, mY, dtLeftX + 4, qsY, 22, 13)) { selectedQuantity = Math.max(1, selectedQuantity - 10); playClick(); return true; }
            if (check(mX, mY, dtLeftX + 29, qsY, 18, 13)) { selectedQuantity = Math.max(1, selectedQuantity - 1); playClick(); return true; }
            if (check(mX, mY, dtLeftX + 103, qsY, 18, 13)) { selectedQuantity = Math.min(6400, selectedQuantity + 1); playClick(); return true; }
            if (check(mX, mY, dtLeftX + 124, qsY, 22, 13)) { selectedQuantity = Math.min(6400, selectedQuantity + 10); playClick(); return true; }
            // MAX takes the cached inventory count when it is positive, otherwise as many as the
            // credits buy, capped at 64 and at least 1. With 1000 credits and a price of 30, that
            // gives 33.
            if (check(mX, mY, dtLeftX + 149, qsY, 33, 13)) { int inStock = cachedInvCount; selectedQuantity = inStock > 0 ? inStock : (int) Math.max(1, Math.min(64, currentCredits / Math.max(1, selectedEntry.buyPrice))); playClick(); return true; }

            int bY = qsY + 17 + 19, bBw = 87;
            // Buy is checked on the client against credits before the packet is sent. A shortfall
            // shows a message for 80 ticks and plays the failure sound.
            if (check(mX, mY, dtLeftX + 4, bY, bBw, 20)) {
                long tot = selectedEntry.buyPrice * selectedQuantity;
                if (currentCredits < tot) { statusMessage = "Crediti insufficienti!"; statusMessageTimer = 80; playSound(net.minecraft.sounds.SoundEvents.f_12507_, 1.0f); return true; }
                PacketHandler.sendToServer(new MarketTradePacket(selectedEntry.itemId, selectedQuantity, true));
                statusMessage = "Ordine inviato..."; statusMessageTimer = 60; playClick(); return true;
            }
            // Sell is checked against the cached inventory count, which may lag by up to 10 ticks.
            // A successful check sends the order and shows a pending message for 60 ticks.
            if (check(mX, mY, dtLeftX + 95, bY, bBw, 20)) {
                int inStock = cachedInvCount;
                if (inStock < selectedQuantity) { statusMessage = "Non possiedi abbastanza!"; statusMessageTimer = 80; playSound(net.minecraft.sounds.SoundEvents.f_12507_, 1.0f); return true; }
                PacketHandler.sendToServer(new MarketTradePacket(selectedEntry.itemId, selectedQuantity, false));
                statusMessage = "Vendita inviata..."; statusMessageTimer = 60; playClick(); return true;
            }
        }

        // chart time-range controls
        final int chX = leftPos + 4 + 276 + 4, chW = leftPos + guiWidth - 4 - chX;
        int p1w = f_96547_.m_92895_("24H") + 8, p2w = f_96547_.m_92895_("7G") + 8, p3w = f_96547_.m_92895_("30G") + 8;
        // Rebuilds the pill layout from the same text widths as the renderer. pY = bodyY + 154 + 3
        // equals the renderer's botY + 3.
        int pX = chX + chW - (p1w + 3 + p2w + 3 + p3w) - 6, p2X = pX + p1w + 3, p3X = p2X + p2w + 3, pY = bodyY + 150 + 4 + 3;
        if (check(mX, mY, pX, pY, p1w, 11)) { selectedTimeRange = 0; playClick(); return true; }
        if (check(mX, mY, p2X, pY, p2w, 11)) { selectedTimeRange = 1; playClick(); return true; }
        if (check(mX, mY, p3X, pY, p3w, 11)) { selectedTimeRange = 2; playClick(); return true; }

        return false;
    }

    private boolean handleContractsClick(double mX, double mY) {
        // The list hit box runs from the list top to 8 px above the panel's bottom. The row uses
        // the contract scroll offset and the 24 px pitch.
        final int cList = leftPos + 6, cListW = 260, cTop = topPos + 54, rowH = 24;
        if (mX >= cList && mX <= cList + cListW && mY >= cTop && mY <= topPos + guiHeight - 8) {
            int row = (int) ((mY - cTop + contractScrollOffs) / rowH);
            if (row >= 0 && row < filteredContracts.size()) {
                selectedContract = filteredContracts.get(row); statusMessage = ""; playClick(); return true;
            }
        }

        if (selectedContract != null) {
            int cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
            // The deliver button sends the contract id for any selected contract. Whether it can
            // be delivered is decided by the server.
            if (check(mX, mY, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20)) {
                PacketHandler.sendToServer(new DatapadActionPacket(DatapadActionPacket.ACTION_DELIVER_CONTRACT, selectedContract.id, 0));
                playClick(); return true;
            }
        }
        return false;
    }

    private boolean handleResearchClick(double mX, double mY) {
        // Uses the research list geometry: 20 px rows from topPos + 54, offset by techScrollOffs.
        final int cList = leftPos + 6, cListW = 260, cTop = topPos + 54, rowH = 20;
        if (mX >= cList && mX <= cList + cListW && mY >= cTop && mY <= topPos + guiHeight - 8) {
            int row = (int) ((mY - cTop + techScrollOffs) / rowH);
            if (row >= 0 && row < techList.size()) {
                selectedTech = techList.get(row); statusMessage = ""; playClick(); return true;
            }
        }

        if (selectedTech != null) {
            int cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
            if (check(mX, mY, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20)) {
                PacketHandler.sendToServer(new DatapadActionPacket(DatapadActionPacket.ACTION_RESEARCH, selectedTech.id, 0));
                playClick(); return true;
            }
        }
        return false;
    }

    private boolean handleDivisionsClick(double mX, double mY) {
        // The division list is 240 px wide with 22 px rows, as in renderDivisionsSection.
        final int cList = leftPos + 6, cListW = 240, cTop = topPos + 54, rowH = 22;
        if (mX >= cList && mX <= cList + cListW && mY >= cTop && mY <= topPos + guiHeight - 8) {
            int row = (int) ((mY - cTop + divisionScrollOffs) / rowH);
            if (row >= 0 && row < MonetaryDatabase.DIVISIONS.size()) {
                selectedDivision = MonetaryDatabase.DIVISIONS.get(row); statusMessage = ""; playClick(); return true;
            }
        }

        int cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
        if (selectedDivision != null) {
            int currentTier = divisionTiers.getOrDefault(selectedDivision, 0);
            // The upgrade button only responds while a next tier exists, mirroring the renderer,
            // which hides it at max level.
            MonetaryDatabase.DivisionTier dTier = MonetaryDatabase.DIVISION_TIERS.get(currentTier + 1);
            if (dTier != null && check(mX, mY, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20)) {
                PacketHandler.sendToServer(new DatapadActionPacket(DatapadActionPacket.ACTION_UPGRADE_DIVISION, selectedDivision, 0));
                playClick(); return true;
            }
        }
        return false;
    }

    private boolean handleShopClick(double mX, double mY) {
        // Shop geometry matches renderShopSection: 260 px list, 22 px rows, offset by
        // shopScrollOffs.
        final int cList = leftPos + 6, cListW = 260, cTop = topPos + 54, rowH = 22;
        if (mX >= cList && mX <= cList + cListW && mY >= cTop && mY <= topPos + guiHeight - 8) {
            int row = (int) ((mY - cTop + shopScrollOffs) / rowH);
            if (row >= 0 && row < filteredShopItems.size()) {
                selectedShopItem = filteredShopItems.get(row); statusMessage = ""; playClick(); return true;
            }
        }

        if (selectedShopItem != null) {
            int cDet = cList + cListW + 6, cDetW = guiWidth - cListW - 18;
            if (check(mX, mY, cDet + 8, topPos + guiHeight - 32, cDetW - 16, 20)) {
                PacketHandler.sendToServer(new DatapadActionPacket(DatapadActionPacket.ACTION_BUY_SHOP, selectedShopItem.item, 0));
                playClick(); return true;
            }
        }
        return false;
    }

    private boolean handleHqClick(double mX, double mY) {
        // Repeats the HQ left-panel geometry so the founding button's hit box matches its drawn
        // position.
        final int repW = 258, repX1 = leftPos + 6, repY = topPos + 98, repH = 188;
        // Only reachable before the holding is founded. The request carries no id, since founding
        // applies to the player as a whole.
        if (!holdingFounded && check(mX, mY, repX1 + 10, repY + repH - 34, repW - 20, 26)) {
            PacketHandler.sendToServer(new DatapadActionPacket(DatapadActionPacket.ACTION_FOUND_HOLDING, "", 0));
            playClick(); return true;
        }
        return false;
    }

    /**
     * Inclusive on all four edges, so a rectangle of width w accepts w + 1 pixel columns. Drawn
     * hover tests use the same convention.
     */
    private boolean check(double mX, double mY, int x, int y, int w, int h) {
        return mX >= x && mX <= x + w && mY >= y && mY <= y + h;
    }

    /* AUDIO EMITTERS CONTROLLERS */
    private void playClick() {
        // Plays the fixed click sound at pitch 1.0. It is used by every handled UI action.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(net.minecraft.sounds.SoundEvents.f_12490_, 1.0f));
    }

    /**
     * Plays any sound event at the given pitch through the client sound manager.
     */
    private void playSound(net.minecraft.sounds.SoundEvent sound, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
    }

    /* MOUSE WHEEL SCROLL TRIGGERS */
    @Override
    public boolean m_6050_(double mX, double mY, double amt) {
        // Each tab scrolls by one row per wheel step and clamps with its own row height and
        // viewport (116, 234 or 198 px), matching its renderer. A positive amount scrolls up,
        // toward offset 0.
        if (currentSection == SECTION_MARKET) { int rowH = 18; int max = Math.max(0, filteredEntries.size() * rowH - 116); scrollOffs = Math.max(0, Math.min(scrollOffs - amt * rowH, max)); }
        else if (currentSection == SECTION_CONTRACTS) { int rowH = 24; int max = Math.max(0, filteredContracts.size() * rowH - 234); contractScrollOffs = Math.max(0, Math.min(contractScrollOffs - amt * rowH, max)); }
        else if (currentSection == SECTION_RESEARCH) { int rowH = 20; int max = Math.max(0, techList.size() * rowH - 234); techScrollOffs = Math.max(0, Math.min(techScrollOffs - amt * rowH, max)); }
        else if (currentSection == SECTION_DIVISIONS) { int rowH = 22; int max = Math.max(0, MonetaryDatabase.DIVISIONS.size() * rowH - 234); divisionScrollOffs = Math.max(0, Math.min(divisionScrollOffs - amt * rowH, max)); }
        else if (currentSection == SECTION_SHOP) { int rowH = 22; int max = Math.max(0, filteredShopItems.size() * rowH - 234); shopScrollOffs = Math.max(0, Math.min(shopScrollOffs - amt * rowH, max)); }
        else if (currentSection == SECTION_LEDGER) { int rowH = 20; int max = Math.max(0, SERVER_TRANSACTIONS.size() * rowH - 198); ledgerScrollOffs = Math.max(0, Math.min(ledgerScrollOffs - amt * rowH, max)); }
        // Wheel events are consumed on every tab, even ones without a scrollable list.
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Maps the nine known division ids to vanilla icons, ignoring case. Null and unknown ids share
     * the fallback icon.
     */
    private static String getDivisionIcon(String id) {
        if (id == null) return "minecraft:barrel";
        return switch (id.toLowerCase()) {
            case "mining" -> "minecraft:iron_pickaxe";
            case "agriculture" -> "minecraft:wheat";
            case "manufacturing" -> "minecraft:piston";
            case "energy" -> "minecraft:redstone_torch";
            case "logistics" -> "minecraft:chest_minecart";
            case "construction" -> "minecraft:bricks";
            case "technology" -> "minecraft:comparator";
            case "research" -> "minecraft:book";
            case "exploration" -> "minecraft:compass";
            default -> "minecraft:barrel";
        };
    }

    /**
     * Clamps to 1–5 before building the id, so tier 0 uses tier_1 and tier 7 uses tier_5.
     */
    private static String getTierIcon(int tier) {
        return "monetary:tier_" + Math.max(1, Math.min(5, tier));
    }

    /**
     * Builds a tech's permit icon id. Null or empty ids get a fixed fallback icon instead.
     */
    private static String getTechIcon(String id) {
        if (id == null || id.isEmpty()) return "minecraft:paper";
        return "monetary:permit_" + id;
    }

    /**
     * Turns an item id into a readable label: "minecraft:raw_iron" becomes "Raw Iron". Only the
     * first letter of each underscore-separated word changes.
     */
    public static String prettifyItemId(String id) {
        if (id == null || id.isEmpty()) return "???";
        // Drops everything up to the first colon. For "fluid:minecraft:water" that leaves
        // "minecraft:water", which is then title-cased as one word.
        String name = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] parts = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) sb.append(p.substring(1));
            }
        }
        // Empty parts from doubled or trailing underscores are skipped. When nothing is left, as
        // with "mod:", the original id is returned.
        return sb.length() > 0 ? sb.toString() : id;
    }
}
