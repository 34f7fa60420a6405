// Stand-in for Forge's ForgeRegistries: the item, block, fluid, particle type and recipe type registries.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.List;

public class ForgeRegistries {
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block", AIR, "net.minecraft.world.level.block.Blocks");
    public static final IForgeRegistry<Fluid> FLUIDS = new ForgeRegistry<>("fluid", new ResourceLocation("minecraft", "empty"), "net.minecraft.world.level.material.Fluids");
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item", AIR, "net.minecraft.world.item.Items");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>("particle_type", null, "net.minecraft.core.particles.ParticleTypes");
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>("recipe_type", null, "net.minecraft.world.item.crafting.RecipeType");

    // host: fire registration on the mod bus, one RegisterEvent per registry (blocks before items, as the game does)
    public static void fireRegistration(IEventBus modBus) {
        for (IForgeRegistry<?> r : List.of(BLOCKS, FLUIDS, ITEMS, PARTICLE_TYPES, RECIPE_TYPES)) modBus.post(new RegisterEvent(r));
    }
}
