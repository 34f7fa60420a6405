// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are shown.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** Normal tooltips (host call). */
    TooltipFlag NORMAL = () -> false;

    // isAdvanced
    boolean m_7050_();
}
