// Stand-in for FML's FMLEnvironment: the running dist (the host sets it; a dedicated server by default).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
