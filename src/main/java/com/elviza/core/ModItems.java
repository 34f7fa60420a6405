/*
 * Declares the mod's items as RegistryObject handles, each made by ITEMS.register from a name and
 * a supplier, so the Item itself is built only when Forge runs registration for this register.
 * Most entries are SimpleItem instances whose tooltip text comes from a lambda. The datapad is an
 * anonymous Item subclass that passes its use action to MonetaryAPI.openDatapad on the server.
 * Three private helpers build patents, permits and tier badges that share one tooltip key per
 * family and differ only in the argument fed into it.
 */
package com.elviza.core;

import com.elviza.MonetaryAPI;
import com.elviza.market.MonetaryMarketItem;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    /**
     * Every entry below is registered under the "monetary" namespace, so "credit" becomes
     * monetary:credit, and names must stay unique within this register. It is declared first
     * because static initializers run top to bottom and each later field calls register on it;
     * placed lower, the helper methods would find it still null.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "monetary");

    /**
     * Adds nothing to Item but a tooltip: the constructor keeps a Consumer that is given the
     * tooltip list and appends its own lines to it.
     */
    public static class SimpleItem extends Item {
        /**
         * Null is accepted and means no lines are added. The consumer sees only the list, not the
         * stack or level, so every stack of one item shows the same lines.
         */
        private final Consumer<List<Component>> tooltipBuilder;
        public SimpleItem(Properties properties, Consumer<List<Component>> tooltipBuilder) {
            super(properties);
            this.tooltipBuilder = tooltipBuilder;
        }
        
        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
            // Lines are appended to whatever the caller already put in the list, so they appear
            // after any earlier entries.
            if (this.tooltipBuilder != null) this.tooltipBuilder.accept(list);
        }
    }

    /**
     * A single tooltip line built from the credit_desc key; the same SimpleItem pattern, with
     * different keys, repeats for the seals, bridge and request below.
     */
    public static final RegistryObject<Item> CREDIT = ITEMS.register("credit",
            () -> new SimpleItem(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON),
                    list -> list.add(Component.m_237115_("tooltip.monetary.credit_desc"))));

    /**
     * The constructor reference is the supplier, so BankCheckItem must have a constructor that
     * takes no arguments; the same holds for MonetaryMarketItem further down.
     */
    public static final RegistryObject<Item> BANK_CHECK = ITEMS.register("bank_check", BankCheckItem::new);

    /**
     * Uses an anonymous subclass rather than SimpleItem because it needs a use action as well as a
     * tooltip.
     */
    public static final RegistryObject<Item> DATAPAD = ITEMS.register("datapad",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    // The held stack is read before the side check so that the same stack is
                    // returned whether or not the datapad opens.
                    ItemStack stack = player.m_21120_(hand);
                    // openDatapad runs only when level.m_5776_() is false and the player is a
                    // ServerPlayer; the pattern variable sp supplies the typed reference that
                    // openDatapad takes. In any other case the method goes straight to the return.
                    if (!level.m_5776_() && player instanceof ServerPlayer sp) {
                        MonetaryAPI.openDatapad(sp);
                    }
                    // The result is the held stack wrapped by m_19098_, the same on both branches,
                    // so the stack itself is never changed here.
                    return InteractionResultHolder.m_19098_(stack);
                }

                @Override
                public void m_7373_(ItemStack stack, Level level, List<Component> list, TooltipFlag flag) {
                    // Two fixed lines, description then action, added in this order after any
                    // existing entries.
                    list.add(Component.m_237115_("tooltip.monetary.datapad_desc"));
                    list.add(Component.m_237115_("tooltip.monetary.datapad_action"));
                }
            });

    public static final RegistryObject<Item> MARKET_ME_DRIVE = ITEMS.register("market_me_drive", MonetaryMarketItem::new);

    /**
     * Each seal adds three lines in a fixed order (desc, action, note) whose keys share the seal's
     * name as prefix.
     */
    public static final RegistryObject<Item> EXPORT_SEAL = ITEMS.register("export_seal",
            () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    list -> {
                        list.add(Component.m_237115_("tooltip.monetary.export_seal_desc"));
                        list.add(Component.m_237115_("tooltip.monetary.export_seal_action"));
                        list.add(Component.m_237115_("tooltip.monetary.export_seal_note"));
                    }));

    public static final RegistryObject<Item> POWER_GRID_SEAL = ITEMS.register("power_grid_seal",
            () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    list -> {
                        list.add(Component.m_237115_("tooltip.monetary.power_grid_seal_desc"));
                        list.add(Component.m_237115_("tooltip.monetary.power_grid_seal_action"));
                        list.add(Component.m_237115_("tooltip.monetary.power_grid_seal_note"));
                    }));

    public static final RegistryObject<Item> FLUID_EXPORT_SEAL = ITEMS.register("fluid_export_seal",
            () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    list -> {
                        list.add(Component.m_237115_("tooltip.monetary.fluid_export_seal_desc"));
                        list.add(Component.m_237115_("tooltip.monetary.fluid_export_seal_action"));
                        list.add(Component.m_237115_("tooltip.monetary.fluid_export_seal_note"));
                    }));

    public static final RegistryObject<Item> PROCUREMENT_SEAL = ITEMS.register("procurement_seal",
            () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    list -> {
                        list.add(Component.m_237115_("tooltip.monetary.procurement_seal_desc"));
                        list.add(Component.m_237115_("tooltip.monetary.procurement_seal_action"));
                        list.add(Component.m_237115_("tooltip.monetary.procurement_seal_note"));
                    }));

    /**
     * Unlike the seals, the bridge and the request each add just one description line.
     */
    public static final RegistryObject<Item> ME_MARKET_BRIDGE = ITEMS.register("me_market_bridge",
            () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON),
                    list -> list.add(Component.m_237115_("tooltip.monetary.me_bridge_desc"))));

    public static final RegistryObject<Item> ME_MARKET_REQUEST = ITEMS.register("me_market_request",
            () -> new SimpleItem(new Item.Properties().m_41487_(64),
                    list -> list.add(Component.m_237115_("tooltip.monetary.me_request_desc"))));

    // Generic Patent registry helper
    private static RegistryObject<Item> registerPatent(String name, String mod) {
        // The name and mod arguments are captured by the lambda, so each call makes its own item.
        // m_237110_ takes the key plus an argument, so every patent shares the patent_prefix key
        // and differs only in the label: patent_create passes "Kinetic Engineering".
        return ITEMS.register(name, () -> new SimpleItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON),
                list -> list.add(Component.m_237110_("tooltip.monetary.patent_prefix", mod))));
    }

    /**
     * Each call registers one item during class initialization, in the order written.
     */
    public static final RegistryObject<Item> PATENT_CREATE = registerPatent("patent_create", "Kinetic Engineering");
    public static final RegistryObject<Item> PATENT_IMMERSIVE = registerPatent("patent_immersive", "Heavy Industry");
    public static final RegistryObject<Item> PATENT_THERMAL = registerPatent("patent_thermal", "Thermodynamics");
    public static final RegistryObject<Item> PATENT_ENDERIO = registerPatent("patent_enderio", "Cybernetics");
    public static final RegistryObject<Item> PATENT_MEKANISM = registerPatent("patent_mekanism", "High Technology");
    public static final RegistryObject<Item> PATENT_POWAH = registerPatent("patent_powah", "Nuclear & Solar");
    public static final RegistryObject<Item> PATENT_AE2 = registerPatent("patent_ae2", "Digital Storage");
    public static final RegistryObject<Item> PATENT_RFTOOLS = registerPatent("patent_rftools", "Spatial Engineering");
    public static final RegistryObject<Item> PATENT_MEK_GENERATORS = registerPatent("patent_mek_generators", "Advanced Generators");
    public static final RegistryObject<Item> PATENT_INDUSTRIAL_FG = registerPatent("patent_industrial_fg", "Industrial Automation");

    // Permit badges
    private static RegistryObject<Item> registerPermit(String name, String tierLabel) {
        // Every permit uses the permit_prefix key, and tierLabel already carries its own number,
        // as in "Tier 3: Electrical"; the helper does not work out the tier.
        return ITEMS.register(name, () -> new SimpleItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE),
                list -> list.add(Component.m_237110_("tooltip.monetary.permit_prefix", tierLabel))));
    }

    public static final RegistryObject<Item> PERMIT_MECHANICAL    = registerPermit("permit_mechanical",       "Tier 1: Mechanics");
    public static final RegistryObject<Item> PERMIT_MATERIALS     = registerPermit("permit_materials",        "Tier 2: Materials");
    public static final RegistryObject<Item> PERMIT_ELECTRICAL    = registerPermit("permit_electrical",       "Tier 3: Electrical");
    public static final RegistryObject<Item> PERMIT_INDUSTRIAL    = registerPermit("permit_industrial",       "Tier 4: Industrial");
    public static final RegistryObject<Item> PERMIT_ENERGY        = registerPermit("permit_energy",           "Tier 5: Energy");
    public static final RegistryObject<Item> PERMIT_COMPUTING     = registerPermit("permit_computing",        "Tier 6: Computing");
    public static final RegistryObject<Item> PERMIT_CONTROL       = registerPermit("permit_control",          "Tier 7: Control");
    public static final RegistryObject<Item> PERMIT_ADVANCED_ENERGY = registerPermit("permit_advanced_energy","Tier 8: Advanced Energy");
    public static final RegistryObject<Item> PERMIT_DIMENSIONAL   = registerPermit("permit_dimensional",      "Tier 9: Dimensional");
    public static final RegistryObject<Item> PERMIT_ENDGAME       = registerPermit("permit_endgame",          "Tier 10: Endgame");

    // Tier badges
    private static RegistryObject<Item> registerTierBadge(String name, int tier) {
        // The int tier is passed as the argument of the shared tier_badge key, so tier_4 builds
        // its line from that key with 4.
        return ITEMS.register(name, () -> new SimpleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON),
            list -> list.add(Component.m_237110_("tooltip.monetary.tier_badge", tier))));
    }

    /**
     * Each name and its number are kept in step by hand, so another badge needs both set together,
     * as in registerTierBadge("tier_6", 6).
     */
    public static final RegistryObject<Item> TIER_1 = registerTierBadge("tier_1", 1);
    public static final RegistryObject<Item> TIER_2 = registerTierBadge("tier_2", 2);
    public static final RegistryObject<Item> TIER_3 = registerTierBadge("tier_3", 3);
    public static final RegistryObject<Item> TIER_4 = registerTierBadge("tier_4", 4);
    public static final RegistryObject<Item> TIER_5 = registerTierBadge("tier_5", 5);
}
