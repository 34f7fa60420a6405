// Stand-in for Minecraft's Items: creates and registers the vanilla items the mod's code and data name, plus common ones.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only the listed vanilla ids, unlike Minecraft, which registers every item, so any
 * other id is missing from the item registry here. Display names are built by capitalising each
 * word of the id, which differs from the game's English names for some items: ender_eye gives
 * Ender Eye rather than Eye of Ender, and beef gives Beef rather than Raw Beef.
 */
public class Items {
    // AIR
    public static final Item f_41852_ = register("air", new Item.Properties());
    // the mod compares registry lookups and fluid buckets against it as "no item": air
    public static final Item f_41853_ = f_41852_;
    // BUCKET
    public static final Item f_42446_ = register("bucket", new Item.Properties().m_41487_(16));

    private static final String[] COMMON = {
        "stone", "cobblestone", "granite", "diorite", "andesite", "deepslate", "cobbled_deepslate", "dirt", "grass_block",
        "gravel", "sand", "red_sand", "clay_ball", "clay", "glass", "glass_pane", "obsidian", "netherrack", "end_stone",
        "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "oak_planks", "spruce_planks",
        "birch_planks", "stick", "chest", "crafting_table", "furnace", "hopper", "torch", "ladder",
        "coal", "charcoal", "raw_iron", "raw_gold", "raw_copper", "iron_ore", "gold_ore", "copper_ore", "coal_ore",
        "diamond_ore", "redstone_ore", "lapis_ore", "emerald_ore", "iron_ingot", "gold_ingot", "copper_ingot",
        "netherite_ingot", "netherite_scrap", "iron_nugget", "gold_nugget", "iron_block", "gold_block", "copper_block",
        "diamond_block", "emerald_block", "redstone_block", "coal_block", "lapis_block", "diamond", "emerald",
        "lapis_lazuli", "quartz", "amethyst_shard", "redstone", "glowstone_dust", "gunpowder", "flint", "brick",
        "repeater", "comparator", "observer", "piston", "sticky_piston", "dispenser", "dropper", "lever", "redstone_torch",
        "rail", "powered_rail", "minecart", "wheat", "wheat_seeds", "bread", "apple", "carrot", "potato", "beetroot",
        "sugar_cane", "sugar", "pumpkin", "melon_slice", "cocoa_beans", "beef", "porkchop", "mutton", "chicken",
        "cooked_beef", "leather", "white_wool", "feather", "string", "bone", "bone_meal", "slime_ball", "blaze_rod",
        "ender_eye", "paper", "book", "glass_bottle", "honeycomb", "kelp", "ink_sac", "prismarine_shard", "nether_star",
        "netherite_upgrade_smithing_template", "barrel", "bricks", "compass", "filled_map"
    };
    private static final String[] STACKS_OF_16 = { "egg", "ender_pearl", "snowball", "oak_sign", "honey_bottle", "written_book" };

    static {
        for (String id : COMMON) register(id, new Item.Properties());
        for (String id : STACKS_OF_16) register(id, new Item.Properties().m_41487_(16));
        for (String id : new String[] { "writable_book", "chest_minecart" }) register(id, new Item.Properties().m_41487_(1));
        for (String id : new String[] { "water_bucket", "lava_bucket", "milk_bucket" })
            register(id, new Item.Properties().m_41487_(1).craftRemainder(f_42446_));
        String[][] tools = { { "iron_pickaxe", "250" }, { "diamond_pickaxe", "1561" }, { "netherite_pickaxe", "2031" },
                { "iron_sword", "250" }, { "diamond_sword", "1561" }, { "netherite_sword", "2031" }, { "shears", "238" },
                { "iron_chestplate", "240" }, { "diamond_chestplate", "528" }, { "fishing_rod", "64" } };
        for (String[] t : tools) register(t[0], new Item.Properties().durability(Integer.parseInt(t[1])));
    }

    private static Item register(String id, Item.Properties properties) {
        Item item = new Item(properties);
        item.fallbackName = englishName(id);
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    // "iron_ingot" -> "Iron Ingot": the vanilla names, since the game's lang file is not shipped here
    private static String englishName(String id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
