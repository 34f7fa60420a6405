// Stand-in for FML's ModLoadingContext: where the mod being loaded registers its configs.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId;

    public static ModLoadingContext get() { return INSTANCE; }

    /** The mod about to be constructed, whose configs are named after it (host call, as FML sets the active mod). */
    public void setActiveModId(String modId) { activeModId = modId; }

    /**
     * Same-named config files pass here; FML rejects the duplicate.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { configs.add(new ModConfig(type, spec, activeModId)); }

    /** Loads every registered config of the type from its file in the config folder, as FML does at each start (host call). */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig c : configs) if (c.getType() == type) c.getSpec().load(configDir.resolve(c.getFileName()));
    }
}
