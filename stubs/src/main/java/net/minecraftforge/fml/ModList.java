// Stand-in for FML's ModList: which mods are loaded (the host says which others are present; none by default).
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> ALWAYS = Set.of("minecraft", "forge");
    private volatile Set<String> others = Set.of();

    public static ModList get() { return INSTANCE; }

    // host: the ids of the other mods present in this game (replaces the previous set)
    public static void setLoaded(String... modIds) { INSTANCE.others = Set.of(modIds); }

    public boolean isLoaded(String modId) { return ALWAYS.contains(modId) || others.contains(modId); }
}
