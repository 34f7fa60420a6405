// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are shown.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** Normal tooltips (host call). */
    TooltipFlag NORMAL = () -> false;
    /** Advanced tooltips (host call). */
    TooltipFlag ADVANCED = () -> true;

    // isAdvanced
    boolean m_7050_();
}
