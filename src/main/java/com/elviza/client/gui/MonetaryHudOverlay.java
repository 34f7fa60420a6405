package com.elviza.client.gui;

import com.elviza.config.MonetaryConfig;
import com.elviza.util.MonetaryFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * A small, anchorable credits/RP HUD rendered below the vanilla chat panel.
 * <p>
 * <b>Anchoring:</b> the panel is placed by screen corner with a pixel offset
 * taken from the client config, so it can be moved to suit any HUD layout.
 * <p>
 * <b>Animation:</b> when a balance changes, a "+N Cr" / "+N RP" delta floats
 * up beside the readout and fades.
 */
public class MonetaryHudOverlay {
    /**
     * Shared client state: update and updateCredits write it, and render reads it every frame.
     */
    public static boolean visible = true;
    public static long credits = 0;
    public static long rp = 0;
    public static long reputation = 0;

    /** Delta animation: how much the last change was, and ticks remaining to show it. */
    public static long deltaCredits = 0;
    public static long deltaRp = 0;
    public static int deltaTimer = 0;
    private static final int DELTA_TICKS = 30;

    // Palette
    private static final int C_BG = 0x70000000;
    private static final int C_EDGE = 0x30FFFFFF;
    private static final int C_GOLD_EDGE = 0xC0E0A030; // accent on the leading edge
    private static final int C_GOLD = 0xFFFFD34D;
    private static final int C_MUTED = 0xFFB8B8B8;
    private static final int C_AQUA = 0x7FD8FF;
    private static final int C_GREEN = 0x7EE07E;
    private static final int C_RED = 0xFF7A7A;

    public static void register(IEventBus modBus) {
        modBus.addListener(MonetaryHudOverlay::onRegisterOverlays);
    }

    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerBelow(VanillaGuiOverlay.CHAT_PANEL.id(), "monetary_hud", MonetaryHudOverlay::render);
    }

    /** Update balances; record a delta if anything changed so it animates. */
    public static void update(long newCredits, long newRp, long newRep, long deltaCr, long deltaRp) {
        credits = newCredits;
        rp = newRp;
        reputation = newRep;
        // All-zero deltas leave a running animation alone, so a sync with no change does not cut a
        // chip short.
        if (deltaCr != 0 || deltaRp != 0) {
            deltaCredits = deltaCr;
            MonetaryHudOverlay.deltaRp = deltaRp;
            deltaTimer = DELTA_TICKS;
        }
    }

    /** Quick credit-only update. */
    public static void updateCredits(long newCredits) {
        // No delta is recorded, so this change never animates.
        credits = newCredits;
    }

    public static void toggle() {
        visible = !visible;
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_213846_(
                    Component.m_237115_(visible ? "message.monetary.hud.enabled" : "message.monetary.hud.disabled"));
        }
    }

    /** Set the anchor corner live (also persisted to the config). */
    public static void setAnchor(MonetaryConfig.HudAnchor a) {
        // A failed config write is ignored. Render reads the anchor from the config each frame, so
        // the panel stays where it was.
        try { MonetaryConfig.CLIENT.hudAnchor.set(a); } catch (RuntimeException ignored) {}
    }

    /** Set the pixel offset from the anchored corner (also persisted). */
    public static void setOffset(int x, int y) {
        try {
            MonetaryConfig.CLIENT.hudOffsetX.set(x);
            MonetaryConfig.CLIENT.hudOffsetY.set(y);
        } catch (RuntimeException ignored) {}
    }

    /** Tick the delta animation down once per client tick. */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase makes the timer drop exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Deltas are cleared only on the step that reaches zero, and the timer never goes below
        // zero.
        if (deltaTimer > 0 && --deltaTimer == 0) {
            deltaCredits = 0;
            deltaRp = 0;
        }
    }

    public static void render(ForgeGui gui,
                              GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        if (!visible) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        // Only show in the world itself or over the chat screen, so it stays visible while typing.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return;
        if (mc.f_91074_ == null) return;

        Font font = mc.f_91062_;

        String creditStr = MonetaryFormat.formatCompact(credits) + " Cr";
        Component subtitle = Component.m_237110_("hud.monetary.rp_rep",
                MonetaryFormat.formatCompact(rp), MonetaryFormat.formatCompact(reputation));

        int padX = 4, padY = 3;
        int subtitleWidth = font.m_92852_(subtitle);
        // Width is at least 60. The credit row adds 17 px for the icon and gap. Example: credit
        // text 40 px and subtitle 50 px give max(57, 50) + 8 = 65.
        int w = Math.max(60, Math.max(font.m_92895_(creditStr) + 17, subtitleWidth) + padX * 2);
        int h = 23; // credits row + subtitle

        // --- Anchor placement ---------------------------------------------------
        MonetaryConfig.HudAnchor anchor = MonetaryConfig.getHudAnchor();
        int ox = MonetaryConfig.getHudOffsetX();
        int oy = MonetaryConfig.getHudOffsetY();
        boolean right = anchor == MonetaryConfig.HudAnchor.TOP_RIGHT
                || anchor == MonetaryConfig.HudAnchor.BOTTOM_RIGHT;
        boolean bottom = anchor == MonetaryConfig.HudAnchor.BOTTOM_LEFT
                || anchor == MonetaryConfig.HudAnchor.BOTTOM_RIGHT;

        // Right and bottom offsets are measured inward from that edge and clamped at 0, so a wide
        // panel never starts off screen. Example: width 320, w 65, ox 10 gives x 245.
        int panelX = right ? Math.max(0, screenWidth - w - ox) : ox;
        int panelY = bottom ? Math.max(0, screenHeight - h - oy) : oy;

        // Step clear of the vanilla UI when sharing its corner: a top-right anchor steps
        // below the effect icons, a bottom anchor steps above the hotbar.
        if (right && !bottom) {
            // effectRows is only ever 0 or 1. Effects failing the first check are skipped, and the
            // second check sends the rest to the first row or flags the harmful row.
            int effectRows = 0;
            boolean hasHarmful = false;
            for (MobEffectInstance effect : mc.f_91074_.m_21220_()) {
                if (!effect.m_19575_()) continue;
                if (effect.m_19544_().m_19486_()) effectRows = 1;
                else hasHarmful = true;
            }
            // Math.max only pushes the panel down; an offset already below the icons is kept.
            if (hasHarmful) panelY = Math.max(panelY, 52);
            else if (effectRows > 0) panelY = Math.max(panelY, 27);
        }
        if (bottom) {
            // The hotbar is taken as 240 px centred. Example: width 320 gives 40 to 280.
            int hotbarLeft = screenWidth / 2 - 120;
            boolean overlapsHotbar = panelX < screenWidth / 2 + 120 && panelX + w > hotbarLeft;
            if (overlapsHotbar) {
                // The panel is lifted to at least 60 px above the bottom only when it overlaps
                // that span horizontally.
                panelY = Math.min(panelY, screenHeight - 60 - h);
            }
        }

        // --- Panel: translucent body + edge accents ---
        g.m_280509_(panelX, panelY, panelX + w, panelY + h, C_BG);
        g.m_280509_(panelX, panelY, panelX + w, panelY + 1, C_EDGE);
        // Vertical accent on the side facing the screen edge.
        int accentX = right ? panelX + w - 1 : panelX;
        g.m_280509_(accentX, panelY, accentX + 1, panelY + h, C_GOLD_EDGE);

        int baseX = panelX + (right ? 4 : 5);
        int baseY = panelY + padY;

        // Credit icon + balance
        ItemStack creditIcon = DatapadScreen.safeItemStack("monetary:credit");
        if (!creditIcon.m_41619_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(baseX - 1, baseY - 1, 0);
            // Scaling by 0.625 draws the 16 px item at 10 px, just left of the text at baseX + 11.
            g.m_280168_().m_85841_(0.625f, 0.625f, 1.0f);
            g.m_280480_(creditIcon, 0, 0);
            g.m_280168_().m_85849_();
        }
        g.m_280614_(font, Component.m_237113_(creditStr), baseX + 11, baseY, C_GOLD, true);
        g.m_280614_(font, subtitle, baseX, baseY + 10, C_MUTED, true);

        // --- Delta chips: float + fade on each change -------------------------------
        if (deltaTimer > 0) {
            // progress 0 -> 1 over the animation.
            float p = Math.min(1f, (DELTA_TICKS - deltaTimer + partialTick) / DELTA_TICKS);
            // The font renderer draws very low alpha values as opaque, so the floor of 8 keeps the
            // last frames faint rather than flashing solid.
            int alpha = Math.max(8, (int) (255 * (1f - p * p))); // accelerating fade
            int lift = (int) (p * 8); // rise a few px as it fades
            boolean pillOnRight = right;

            if (deltaCredits != 0) {
                drawDelta(g, font, deltaCredits, " Cr",
                        deltaCredits > 0 ? C_GREEN : C_RED,
                        panelX, w, panelY + padY - lift, pillOnRight, alpha);
            }
            if (deltaRp != 0) {
                drawDelta(g, font, deltaRp, " RP",
                        deltaRp > 0 ? C_AQUA : C_RED,
                        panelX, w, panelY + padY + 10 - lift, pillOnRight, alpha);
            }
        }
    }

    /** Draw a fading "+N Cr" / "+N RP" chip just outside the panel. */
    private static void drawDelta(GuiGraphics g, Font font, long delta, String suffix, int baseColor,
                                  int panelX, int panelW, int y, boolean rightAnchored, int alpha) {
        // A plus sign is added only for positive deltas.
        String text = (delta > 0 ? "+" : "") + MonetaryFormat.formatCompact(delta) + suffix;
        // OR-ing the alpha in works because the chip colours carry no alpha byte of their own.
        int color = (alpha << 24) | baseColor;
        int x = rightAnchored
                ? panelX - font.m_92895_(text) - 3   // chip to the left of a right-anchored panel
                : panelX + panelW + 3;               // chip to the right of a left-anchored panel
        // Clamping y stops a lifted chip from rising above the top of the screen.
        g.m_280614_(font, Component.m_237113_(text), x, Math.max(0, y), color, true);
    }
}
