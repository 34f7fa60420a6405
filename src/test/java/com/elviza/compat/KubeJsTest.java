package com.elviza.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elviza.MonetaryAPI;
import com.elviza.compat.kubejs.MonetaryContractsEventJS;
import com.elviza.compat.kubejs.MonetaryKubeJSPlugin;
import com.elviza.compat.kubejs.MonetaryMarketEventJS;
import com.elviza.compat.kubejs.MonetaryTradeEventJS;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;
import com.elviza.network.MarketTradePacket;
import com.elviza.network.PacketHandler;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.KubeJSPlugins;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.ClassFilter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M4: KubeJS present; it loads the plugin from kubejs.plugins.txt and runs the scripts' handlers. */
class KubeJsTest {
    static final BindingsEvent BINDINGS = new BindingsEvent();
    static final ClassFilter FILTER = new ClassFilter();
    static List<KubeJSPlugin> plugins;

    @TempDir Path dir;
    ExampleHost host;

    @BeforeAll
    static void kubeJsLoadsItsPlugins() throws Exception {
        ModList.setLoaded("kubejs");
        // Events are registered before bindings and classes, which is the same order for every
        // plugin.
        plugins = KubeJSPlugins.load();
        for (KubeJSPlugin plugin : plugins) {
            plugin.registerEvents();
            plugin.registerBindings(BINDINGS);
            // Only server script classes are registered, and FILTER is checked against that.
            plugin.registerClasses(ScriptType.SERVER, FILTER);
        }
    }

    @AfterEach
    void stop() {
        // The listeners are global to the event group, so they are cleared after each test;
        // otherwise one test's market handler would run at the next test's reload.
        for (String e : List.of("market", "contracts", "trade")) event(e).clearListeners();
        host.stop();
    }

    /** MonetaryEvents.<name> as a server script reaches it. */
    private static EventHandler event(String name) {
        // This is the same group and handler name a script writes as MonetaryEvents.<name>.
        return EventGroup.get("MonetaryEvents").handler(name);
    }

    @Test
    void thePluginBindsMonetaryAndScriptsHearEveryTrade() throws Exception {
        assertTrue(plugins.stream().anyMatch(p -> p instanceof MonetaryKubeJSPlugin));
        assertEquals(MonetaryAPI.class, BINDINGS.getBindings().get("Monetary"));
        assertTrue(FILTER.isAllowed(MonetaryAPI.class.getName()));

        List<String> trades = new ArrayList<>();
        // The listener is registered before the host starts, so no trade can go unheard.
        event("trade").listen(e -> { MonetaryTradeEventJS t = (MonetaryTradeEventJS) e;
            trades.add(t.getPlayer().m_7755_().getString() + " " + (t.isBuy() ? "bought " : "sold ") + t.getCount() + " " + t.getItemId() + " for " + t.getPrice()); });
        host = ExampleHost.start(dir);

        PacketHandler.sendToServer(new MarketTradePacket("minecraft:diamond", 1, true));
        // A diamond costs 600, so the starting 1000 leaves 400.
        assertEquals(List.of("Player bought 1 minecraft:diamond for 600"), trades);
        assertEquals(400, MonetarySavedData.get(host.server.m_129783_()).getCredits(host.player.m_20148_()));
    }

    @Test
    void scriptHandlersAddAndRemoveContractsAndMarketEntriesAtReload() throws Exception {
        host = ExampleHost.start(dir);
        // Diamond and iron_delivery must exist before the reload for their removal to show.
        assertTrue(MarketDatabase.get("minecraft:diamond") != null && has("iron_delivery"));
        // MonetaryEvents.market(e => { e.add('minecraft:emerald', 'Emerald', 50, 25, 'gems'); e.remove('minecraft:diamond') })
        event("market").listen(e -> { MonetaryMarketEventJS m = (MonetaryMarketEventJS) e;
            m.add("minecraft:emerald", "Emerald", 50, 25, "gems"); m.remove("minecraft:diamond"); });
        // MonetaryEvents.contracts(e => { e.addSimple('emerald_order', 'Emerald Order', 150, 2, 10, 'minecraft:emerald', 4); e.remove('iron_delivery') })
        event("contracts").listen(e -> { MonetaryContractsEventJS c = (MonetaryContractsEventJS) e;
            c.addSimple("emerald_order", "Emerald Order", 150, 2, 10, "minecraft:emerald", 4); c.remove("iron_delivery"); });

        // The handlers run only at reload; registering them after start changes nothing until this
        // line.
        host.line("/monetary reload");
        assertEquals(50, MarketDatabase.get("minecraft:emerald").buyPrice);
        assertNull(MarketDatabase.get("minecraft:diamond"));
        assertTrue(has("emerald_order"));
        assertFalse(has("iron_delivery"));
    }

    private static boolean has(String contractId) {
        return MonetaryDatabase.CONTRACTS.stream().anyMatch(c -> c.id.equals(contractId));
    }
}
