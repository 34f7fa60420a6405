/*
 * Keeps a client's copy of the server's catalog up to date without resending it when nothing has
 * changed. computeHash turns the static catalog collections into a digest whose result does not
 * depend on map iteration order. hashOnly and full stamp that digest onto a packet, and encode and
 * decode carry either the digest alone or the digest plus every collection. On the client, handle
 * compares a hash-only packet with lastClientHash and sends a RequestCatalogPacket when they
 * differ. A full packet is installed into MarketDatabase and MonetaryDatabase and its hash
 * remembered, so later matching announcements are ignored.
 */
package com.elviza.network;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MarketDatabase.Entry;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetaryDatabase.Contract;
import com.elviza.data.MonetaryDatabase.ContractLine;
import com.elviza.data.MonetaryDatabase.DivisionTier;
import com.elviza.data.MonetaryDatabase.ShopItem;
import com.elviza.data.MonetaryDatabase.Tech;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import static com.elviza.data.MonetaryDatabase.CONTRACTS;
import static com.elviza.data.MonetaryDatabase.DIVISIONS;
import static com.elviza.data.MonetaryDatabase.DIVISION_TIERS;
import static com.elviza.data.MonetaryDatabase.SHOP_ITEMS;
import static com.elviza.data.MonetaryDatabase.TECHS;

/**
 * The catalog broadcast path, hash-gated: a hash-only packet announces the current
 * catalog; a client whose cached copy already matches skips the payload entirely,
 * and otherwise requests it back.
 *
 * <p>The hash itself is a SHA-256 over a canonical binary serialization of the
 * catalog's content - NOT of the wire bytes. Wire format: {@code String hash,
 * boolean full}; a full payload additionally carries market, techs, contracts,
 * divisions, division tiers and shop items.</p>
 */
public class SyncCatalogPacket {

    /** Hash of the catalog this client last fully installed, to short-circuit resends. */
    private static String lastClientHash = null;

    /** SHA-256 hex digest of the current catalog. */
    public static String computeHash() {
        try {
            // Every write below goes into the digest only; the null output stream throws the bytes
            // away, so nothing is buffered.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), sha))) {

                // The market is hashed without buyPrice, sellPrice and currentTrend, which encode
                // does send, so a change to only those fields leaves the hash, and the client's
                // skip decision, unchanged.
                List<Entry> market = MarketDatabase.getAll();
                out.writeInt(market.size());
                for (Entry e : market) {
                    str(out, e.itemId);
                    str(out, e.name);
                    out.writeLong(e.baseBuyPrice);
                    out.writeLong(e.baseSellPrice);
                    str(out, e.category);
                    out.writeBoolean(e.recipeOutput);
                }

                // Copying into a TreeMap sorts by id, so the digest ignores the source map's
                // iteration order. The lists below are hashed in their own order, so reordering
                // any of them changes the hash.
                Map<String, Tech> techs = new TreeMap<>(TECHS);
                out.writeInt(techs.size());
                for (Tech t : techs.values()) {
                    str(out, t.id);
                    str(out, t.name);
                    out.writeLong(t.rp);
                    out.writeLong(t.rep);
                    out.writeInt(t.tier);
                    // A null requires list and an empty one both write 0 and so hash identically.
                    out.writeInt(t.requires != null ? t.requires.size() : 0);
                    if (t.requires != null) for (String r : t.requires) str(out, r);
                }

                List<Contract> contracts = CONTRACTS;
                out.writeInt(contracts.size());
                for (Contract c : contracts) {
                    str(out, c.id);
                    str(out, c.name);
                    str(out, c.tech);
                    out.writeLong(c.pay);
                    out.writeLong(c.rep);
                    out.writeLong(c.rp);
                    out.writeBoolean(c.repeat);
                    out.writeLong(c.value);
                    out.writeInt(c.lines != null ? c.lines.size() : 0);
                    if (c.lines != null) {
                        for (ContractLine cl : c.lines) {
                            str(out, cl.item);
                            out.writeInt(cl.count);
                        }
                    }
                }

                List<String> divisions = DIVISIONS;
                out.writeInt(divisions.size());
                for (String d : divisions) str(out, d);

                // Sorted by tier number for the same reason as the techs; a null tier hashes as
                // zeros plus an empty string.
                Map<Integer, DivisionTier> tiers = new TreeMap<>(DIVISION_TIERS);
                out.writeInt(tiers.size());
                for (Map.Entry<Integer, DivisionTier> e : tiers.entrySet()) {
                    DivisionTier dt = e.getValue();
                    out.writeInt(e.getKey());
                    out.writeLong(dt != null ? dt.cost : 0L);
                    out.writeLong(dt != null ? dt.rep : 0L);
                    out.writeInt(dt != null ? dt.contracts : 0);
                    str(out, dt != null ? dt.tech : null);
                }

                List<ShopItem> shop = SHOP_ITEMS;
                out.writeInt(shop.size());
                for (ShopItem it : shop) {
                    str(out, it.item);
                    out.writeInt(it.count);
                    out.writeLong(it.price);
                    out.writeLong(it.research);
                    str(out, it.tech);
                }
            }
            // The try block has already closed the stream by this point; the result is 64
            // lowercase hex characters.
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            // An empty hash never matches, so the client asks for the full payload.
            return "";
        }
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes, so "ab" becomes 2 followed by two bytes.
     * The prefix keeps ("ab","c") and ("a","bc") from hashing alike. null is written as the empty
     * string, so the two hash the same.
     */
    private static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Never null after construction; it is empty when the digest could not be computed.
     */
    private final String hash;
    private final boolean full;
    private final List<Entry> marketEntries;
    private final Map<String, Tech> techs;
    private final List<Contract> contracts;
    private final List<String> divisions;
    private final Map<Integer, DivisionTier> divisionTiers;
    private final List<ShopItem> shopItems;

    /** A hash-only packet: "this is the current catalog - reply with the payload if you need it". */
    public static SyncCatalogPacket hashOnly() {
        // All collections are null here and become empty, so encode writes only the hash and the
        // flag.
        return new SyncCatalogPacket(computeHash(), false, null, null, null, null, null, null);
    }

    /** A full catalog payload. */
    public static SyncCatalogPacket full() {
        // The live static collections are passed by reference. The hash is computed now, but the
        // collections are read later, when encode runs.
        return new SyncCatalogPacket(
            computeHash(), true,
            MarketDatabase.getAll(), TECHS, CONTRACTS,
            DIVISIONS, DIVISION_TIERS, SHOP_ITEMS
        );
    }

    /**
     * Every null argument is swapped for an empty collection, so encode can iterate all fields
     * without null checks.
     */
    private SyncCatalogPacket(String hash, boolean full, List<Entry> marketEntries,
                              Map<String, Tech> techs, List<Contract> contracts,
                              List<String> divisions, Map<Integer, DivisionTier> divisionTiers,
                              List<ShopItem> shopItems) {
        this.hash = hash != null ? hash : "";
        this.full = full;
        this.marketEntries = marketEntries != null ? marketEntries : Collections.emptyList();
        this.techs = techs != null ? techs : Collections.emptyMap();
        this.contracts = contracts != null ? contracts : Collections.emptyList();
        this.divisions = divisions != null ? divisions : Collections.emptyList();
        this.divisionTiers = divisionTiers != null ? divisionTiers : Collections.emptyMap();
        this.shopItems = shopItems != null ? shopItems : Collections.emptyList();
    }

    public static void encode(SyncCatalogPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.hash);
        buf.writeBoolean(pkt.full);
        // Hash-only packets end here, which is why decode returns right after reading the flag
        // when it is false.
        if (!pkt.full) return;

        // The field order in every block must mirror decode exactly, because nothing on the wire
        // marks where a field starts.
        buf.writeInt(pkt.marketEntries.size());
        for (Entry e : pkt.marketEntries) {
            buf.m_130070_(e.itemId != null ? e.itemId : "");
            buf.m_130070_(e.name != null ? e.name : "");
            buf.writeLong(e.baseBuyPrice);
            buf.writeLong(e.baseSellPrice);
            buf.writeLong(e.buyPrice);
            buf.writeLong(e.sellPrice);
            // A null category is sent as "raw", while computeHash treats a null category as an
            // empty string.
            buf.m_130070_(e.category != null ? e.category : "raw");
            buf.writeInt(e.currentTrend);
            buf.writeBoolean(e.recipeOutput);
        }

        buf.writeInt(pkt.techs.size());
        // Iterates in the map's own order; decode rebuilds the map keyed by id, so the order on
        // the wire has no effect.
        for (Tech t : pkt.techs.values()) {
            buf.m_130070_(t.id != null ? t.id : "");
            buf.m_130070_(t.name != null ? t.name : "");
            buf.writeLong(t.rp);
            buf.writeLong(t.rep);
            buf.writeInt(t.tier);
            buf.writeInt(t.requires != null ? t.requires.size() : 0);
            if (t.requires != null) for (String r : t.requires) buf.m_130070_(r != null ? r : "");
        }

        buf.writeInt(pkt.contracts.size());
        for (Contract c : pkt.contracts) {
            buf.m_130070_(c.id != null ? c.id : "");
            buf.m_130070_(c.name != null ? c.name : "");
            buf.m_130070_(c.tech != null ? c.tech : "");
            buf.writeLong(c.pay);
            buf.writeLong(c.rep);
            buf.writeLong(c.rp);
            buf.writeBoolean(c.repeat);
            buf.writeLong(c.value);
            buf.writeInt(c.lines != null ? c.lines.size() : 0);
            if (c.lines != null) {
                for (ContractLine cl : c.lines) {
                    buf.m_130070_(cl.item != null ? cl.item : "");
                    buf.writeInt(cl.count);
                }
            }
        }

        buf.writeInt(pkt.divisions.size());
        for (String d : pkt.divisions) buf.m_130070_(d != null ? d : "");

        buf.writeInt(pkt.divisionTiers.size());
        for (Map.Entry<Integer, DivisionTier> e : pkt.divisionTiers.entrySet()) {
            buf.writeInt(e.getKey());
            DivisionTier dt = e.getValue();
            buf.writeLong(dt != null ? dt.cost : 0L);
            buf.writeLong(dt != null ? dt.rep : 0L);
            buf.writeInt(dt != null ? dt.contracts : 0);
            buf.m_130070_(dt != null && dt.tech != null ? dt.tech : "");
        }

        buf.writeInt(pkt.shopItems.size());
        for (ShopItem item : pkt.shopItems) {
            buf.m_130070_(item.item != null ? item.item : "");
            buf.writeInt(item.count);
            buf.writeLong(item.price);
            buf.writeLong(item.research);
            buf.m_130070_(item.tech != null ? item.tech : "");
        }
    }

    public static SyncCatalogPacket decode(FriendlyByteBuf buf) {
        String hash = buf.m_130277_();
        boolean full = buf.readBoolean();
        if (!full) return new SyncCatalogPacket(hash, false, null, null, null, null, null, null);

        int marketSize = buf.readInt();
        List<Entry> items = new ArrayList<>(marketSize);
        for (int i = 0; i < marketSize; i++) {
            String id = buf.m_130277_();
            String name = buf.m_130277_();
            long baseBuy = buf.readLong();
            long baseSell = buf.readLong();
            long buyPrice = buf.readLong();
            long sellPrice = buf.readLong();
            String category = buf.m_130277_();
            int trend = buf.readInt();
            // The eight-argument constructor does not take recipeOutput, so it is set afterwards
            // from the entry's last field.
            Entry e = new Entry(id, name, baseBuy, baseSell, buyPrice, sellPrice, category, trend);
            e.recipeOutput = buf.readBoolean();
            items.add(e);
        }

        int techSize = buf.readInt();
        Map<String, Tech> techs = new HashMap<>(techSize);
        for (int i = 0; i < techSize; i++) {
            Tech t = new Tech();
            t.id = buf.m_130277_();
            t.name = buf.m_130277_();
            t.rp = buf.readLong();
            t.rep = buf.readLong();
            t.tier = buf.readInt();
            int reqSize = buf.readInt();
            t.requires = new ArrayList<>(reqSize);
            for (int j = 0; j < reqSize; j++) {
                t.requires.add(buf.m_130277_());
            }
            // A tech sent with a null id arrives as an empty string and is dropped here; if two
            // techs share an id, only the later one is kept.
            if (t.id != null && !t.id.isEmpty()) {
                techs.put(t.id, t);
            }
        }

        int contractSize = buf.readInt();
        List<Contract> contracts = new ArrayList<>(contractSize);
        for (int i = 0; i < contractSize; i++) {
            Contract c = new Contract();
            c.id = buf.m_130277_();
            c.name = buf.m_130277_();
            c.tech = buf.m_130277_();
            c.pay = buf.readLong();
            c.rep = buf.readLong();
            c.rp = buf.readLong();
            c.repeat = buf.readBoolean();
            c.value = buf.readLong();
            int lineSize = buf.readInt();
            c.lines = new ArrayList<>(lineSize);
            for (int j = 0; j < lineSize; j++) {
                ContractLine cl = new ContractLine();
                cl.item = buf.m_130277_();
                cl.count = buf.readInt();
                c.lines.add(cl);
            }
            contracts.add(c);
        }

        int divSize = buf.readInt();
        List<String> divisions = new ArrayList<>(divSize);
        for (int i = 0; i < divSize; i++) divisions.add(buf.m_130277_());

        int tierSize = buf.readInt();
        Map<Integer, DivisionTier> tiers = new HashMap<>(tierSize);
        for (int i = 0; i < tierSize; i++) {
            int idx = buf.readInt();
            DivisionTier dt = new DivisionTier();
            dt.cost = buf.readLong();
            dt.rep = buf.readLong();
            dt.contracts = buf.readInt();
            dt.tech = buf.m_130277_();
            // A repeated tier index overwrites the earlier tier.
            tiers.put(idx, dt);
        }

        int shopSize = buf.readInt();
        List<ShopItem> shopItems = new ArrayList<>(shopSize);
        for (int i = 0; i < shopSize; i++) {
            ShopItem item = new ShopItem();
            item.item = buf.m_130277_();
            item.count = buf.readInt();
            item.price = buf.readLong();
            item.research = buf.readLong();
            item.tech = buf.m_130277_();
            shopItems.add(item);
        }

        return new SyncCatalogPacket(hash, true, items, techs, contracts, divisions, tiers, shopItems);
    }

    public static void handle(SyncCatalogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Client state is only touched inside the queued task, not directly in the handler.
        ctx.get().enqueueWork(() -> {
            // The catalog is only installed when no server runs in this JVM; the open
            // screen is refreshed either way.
            if (ServerLifecycleHooks.getCurrentServer() == null) {
                // With no server in this JVM, the static catalog collections belong to the client
                // alone, so replacing them leaves no server data touched.
                if (!pkt.full) {
                    // Already running this exact catalog? Nothing to do. Otherwise ask
                    // the server for the full payload once.
                    if (!pkt.hash.isEmpty() && pkt.hash.equals(lastClientHash)) {
                        return;
                    }
                    PacketHandler.sendToServer(new RequestCatalogPacket());
                    return;
                }
                // A full packet skips the hash comparison and is always installed.
                MarketDatabase.applyClientSync(pkt.marketEntries);
                MonetaryDatabase.applyClientSync(pkt.techs, pkt.contracts, pkt.divisions, pkt.divisionTiers,
                        pkt.shopItems);
                // Recorded only after both databases are updated, so later announcements carrying
                // this hash are skipped.
                lastClientHash = pkt.hash;
            }
            // When no server runs, hash-only packets have already returned above, so only full
            // packets reach this refresh; when a server is present, every packet does.
            if (Minecraft.m_91087_().f_91080_ instanceof DatapadScreen dp) {
                dp.refreshCatalogData();
            }
        });
        // Marked handled at once; the queued task runs later.
        ctx.get().setPacketHandled(true);
    }
}
