/*
 * Client-side settings panel for one grid block at a fixed position. It shows stored energy
 * against capacity as a bar, and lets the player pick a buffer percentage and an export-rate
 * preset, toggle an active flag, or disconnect. The drawing method and the click method each
 * rebuild the same layout from the screen size, so their offsets must stay in step. A click
 * changes one of the three editable fields locally, then the whole state is sent in one
 * SmartGridConfigPacket. The energy figures passed to the constructor are never refreshed while
 * the panel is open.
 */
package com.elviza.client.gui;

import com.elviza.network.PacketHandler;
import com.elviza.network.SmartGridConfigPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Configuration screen for a smart grid block.
 *
 * <p>Layout (240 x 186):</p>
 * <pre>
 *  +-------------------------------------------+
 *  |  [icon] SMART GRID REGULATOR          [X] |
 *  |         Station: x, y, z                  |
 *  |===========================================|
 *  |  Storage Level:                           |
 *  |  [####################--------]           |
 *  |  Safety Buffer Threshold: 25%             |
 *  |  [ 0 ] [25*] [50] [75] [90]               |
 *  |  Export Limit: 200k FE/s                  |
 *  |  [50k] [200k*] [1M] [10M] [MAX]           |
 *  |  [ ACTIVE (SELLING) ]  [ Disconnect ]     |
 *  |  tariff                                   |
 *  +-------------------------------------------+
 * </pre>
 *
 * <p>Every change is sent to the server through {@link SmartGridConfigPacket}.</p>
 */
public class SmartGridScreen extends Screen {

    /**
     * Identifies the block; it is shown in the header and included in every packet.
     */
    private final BlockPos pos;
    /**
     * bufferPercent, transferLimit and active are the only mutable state. A click overwrites one
     * of them before sendUpdate, so the next draw already shows the new choice.
     */
    private int bufferPercent;
    private int transferLimit;
    private boolean active;
    /**
     * Energy snapshot taken at construction; it is only drawn, never sent.
     */
    private final int currentFE;
    private final int maxFE;

    private static final int GUI_W = 240;
    private static final int GUI_H = 186;

    /**
     * Button i is drawn and hit-tested at startX + i * 44 (40 wide plus a 4 gap), so five entries
     * span 216 of the 220 inner pixels. A sixth would reach 260 and run past the panel.
     */
    private static final int[] BUFFER_OPTIONS = {0, 25, 50, 75, 90};
    /** Flow-rate presets; the last one (2,000,000,000) is shown as "MAX". */
    private static final int[] LIMIT_OPTIONS = {50_000, 200_000, 1_000_000, 10_000_000, 2_000_000_000};
    /**
     * Must keep the same length and order as LIMIT_OPTIONS, because the draw loop indexes both
     * arrays with the same i.
     */
    private static final String[] LIMIT_LABELS = {"50k", "200k", "1M", "10M", "MAX"};

    // Palette
    private static final int C_BG_OUTER = 0xFF0B1117;
    private static final int C_BG_PANEL = 0xFF0D1720;
    private static final int C_BG_RECESSED = 0xFF080C11;
    private static final int C_BORDER = 0xFF1E3347;
    private static final int C_BORDER_HIGHLIGHT = 0xFF38BDF8;
    private static final int C_GOLD = 0xFFFACC15;
    private static final int C_CYAN = 0xFF38BDF8;
    private static final int C_GREEN = 0xFF4ADE80;
    private static final int C_RED = 0xFFF87171;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF6B8DA8;

    public SmartGridScreen(BlockPos pos, int bufferPercent, int transferLimit, boolean active, int currentFE, int maxFE) {
        super(Component.m_237115_("gui.monetary.grid.title"));
        this.pos = pos;
        this.bufferPercent = bufferPercent;
        this.transferLimit = transferLimit;
        this.active = active;
        this.currentFE = currentFE;
        // Clamping capacity to at least 1 keeps the fill calculation from dividing by zero; a
        // reported maxFE of 0 or below is displayed as 1.
        this.maxFE = Math.max(1, maxFE);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Centers the 240 x 186 panel using f_96543_ and f_96544_. The click method repeats this
        // exact calculation, so both agree on where every element sits.
        int left = (this.f_96543_ - GUI_W) / 2;
        int top = (this.f_96544_ - GUI_H) / 2;
        Font font = this.f_96547_;

        // Panel + border
        graphics.m_280509_(left, top, left + GUI_W, top + GUI_H, C_BG_PANEL);
        // Four one-pixel strips are drawn outside the panel; the top and bottom strips extend one
        // pixel further on each side to fill the corners.
        graphics.m_280509_(left - 1, top - 1, left + GUI_W + 1, top, C_BORDER);
        graphics.m_280509_(left - 1, top + GUI_H, left + GUI_W + 1, top + GUI_H + 1, C_BORDER);
        graphics.m_280509_(left - 1, top, left, top + GUI_H, C_BORDER);
        graphics.m_280509_(left + GUI_W, top, left + GUI_W + 1, top + GUI_H, C_BORDER);

        // Header
        graphics.m_280509_(left, top, left + GUI_W, top + 26, 0xFF0F1A24);
        graphics.m_280509_(left, top + 26, left + GUI_W, top + 27, C_BORDER);

        // Header icon
        ItemStack headerIcon = DatapadScreen.safeItemStack("monetary:power_grid_seal");
        if (!headerIcon.m_41619_()) {
            graphics.m_280480_(headerIcon, left + 6, top + 5);
        }

        graphics.m_280614_(font, Component.m_237113_("SMART GRID REGULATOR"), left + 26, top + 6, C_GOLD, true);
        graphics.m_280614_(font, Component.m_237113_("Station: " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), left + 26, top + 16, C_MUTED, false);

        // The close hit box spans x left+222..left+234 and y top+6..top+18 inclusive, matching the
        // check in the click method; here it only picks the glyph color.
        boolean closeHovered = mouseX >= left + GUI_W - 18 && mouseX <= left + GUI_W - 6
                && mouseY >= top + 6 && mouseY <= top + 18;
        graphics.m_280614_(font, Component.m_237113_("✕"), left + GUI_W - 16, top + 8, closeHovered ? C_RED : C_MUTED, false);

        int innerPad = 10;
        int currentY = top + 36;

        // ── Battery Bar ─────────────────────────────────────────────────
        int barX = left + innerPad;
        int barY = currentY;
        // barW = 240 - 2 * 10 = 220, which is also the scale that maps 0..100 percent onto the
        // buffer marker.
        int barW = GUI_W - innerPad * 2;
        int barH = 16;

        graphics.m_280614_(font, Component.m_237113_("Storage Level:"), barX, barY - 8, C_MUTED, false);
        graphics.m_280509_(barX, barY, barX + barW, barY + barH, C_BG_RECESSED);
        graphics.m_280509_(barX - 1, barY - 1, barX + barW + 1, barY, C_BORDER);
        graphics.m_280509_(barX - 1, barY + barH, barX + barW + 1, barY + barH + 1, C_BORDER);
        graphics.m_280509_(barX - 1, barY, barX, barY + barH, C_BORDER);
        graphics.m_280509_(barX + barW, barY, barX + barW + 1, barY + barH, C_BORDER);

        // Multiplying in long avoids int overflow when currentFE is large, and the result is
        // clamped to 0..barW. Example: 50,000 of 200,000 gives 50,000 * 220 / 200,000 = 55 pixels.
        // A negative amount draws nothing, and an amount above capacity fills all 220.
        int fillW = (int) Math.min(barW, Math.max(0L, (long) currentFE * barW / maxFE));
        if (fillW > 0) {
            graphics.m_280509_(barX, barY, barX + fillW, barY + barH, 0xFF0284C7);
            graphics.m_280509_(barX, barY, barX + fillW, barY + 2, C_CYAN);
        }

        // Buffer marker
        int markerX = barX + (barW * bufferPercent / 100);
        if (markerX >= barX && markerX <= barX + barW) {
            graphics.m_280509_(markerX - 1, barY - 2, markerX + 1, barY + barH + 2, C_GOLD);
        }

        // Overlay text
        String fillText = formatCompact(currentFE) + " / " + formatCompact(maxFE) + " FE";
        int ftw = font.m_92895_(fillText);
        graphics.m_280614_(font, Component.m_237113_(fillText), barX + (barW - ftw) / 2, barY + 4, C_WHITE, true);

        // Rows advance by 28, 11, 25, 11, then 37. That puts the buffer buttons at top+75, the
        // limit buttons at top+111 and the action buttons at top+148; the click method hard-codes
        // the same sums.
        currentY += 28;

        // ── Buffer Config ───────────────────────────────────────────────
        graphics.m_280614_(font, Component.m_237113_("Safety Buffer Threshold: §e" + bufferPercent + "%"), left + innerPad, currentY, C_WHITE, false);
        currentY += 11;

        int btnW = 40;
        int btnH = 16;
        int btnGap = 4;
        int startX = left + innerPad;

        for (int i = 0; i < BUFFER_OPTIONS.length; i++) {
            int val = BUFFER_OPTIONS[i];
            int bx = startX + i * (btnW + btnGap);
            int by = currentY;
            // Only an exact match with a preset is highlighted, so a stored value that is not in
            // the list leaves every button unselected.
            boolean isSelected = val == bufferPercent;
            // Edges are inclusive, so each hit area is 41 x 17 pixels; the 4-pixel gap still keeps
            // neighbouring buttons from overlapping.
            boolean isHovered = mouseX >= bx && mouseX <= bx + btnW && mouseY >= by && mouseY <= by + btnH;

            int bgColor = isSelected ? 0xFF1E3A8A : (isHovered ? 0xFF1E293B : 0xFF0F172A);
            int borderColor = isSelected ? C_GOLD : (isHovered ? C_CYAN : C_BORDER);

            drawOutlinedBox(graphics, bx, by, btnW, btnH, bgColor, borderColor);
            String btnLabel = val + "%";
            int tw = font.m_92895_(btnLabel);
            graphics.m_280614_(font, Component.m_237113_(btnLabel), bx + (btnW - tw) / 2, by + 4, isSelected ? C_GOLD : C_WHITE, false);
        }

        currentY += btnH + 9;

        // ── Transfer Limit Config ───────────────────────────────────────
        String limitText = transferLimit >= 2_000_000_000 ? "§bMAX (Illimitato)" : "§b" + formatCompact(transferLimit) + " FE/s";
        graphics.m_280614_(font, Component.m_237113_("Export Limit: " + limitText), left + innerPad, currentY, C_WHITE, false);
        currentY += 11;

        int lbtnW = 40;
        for (int i = 0; i < LIMIT_OPTIONS.length; i++) {
            int val = LIMIT_OPTIONS[i];
            int bx = startX + i * (lbtnW + btnGap);
            int by = currentY;
            boolean isSelected = val == transferLimit;
            boolean isHovered = mouseX >= bx && mouseX <= bx + lbtnW && mouseY >= by && mouseY <= by + btnH;

            int bgColor = isSelected ? 0xFF065F46 : (isHovered ? 0xFF1E293B : 0xFF0F172A);
            int borderColor = isSelected ? C_GREEN : (isHovered ? C_CYAN : C_BORDER);

            drawOutlinedBox(graphics, bx, by, lbtnW, btnH, bgColor, borderColor);
            String btnLabel = LIMIT_LABELS[i];
            int tw = font.m_92895_(btnLabel);
            graphics.m_280614_(font, Component.m_237113_(btnLabel), bx + (lbtnW - tw) / 2, by + 4, isSelected ? C_GREEN : C_WHITE, false);
        }

        currentY += btnH + 21;

        // ── Action Buttons ──────────────────────────────────────────────
        int actionBtnY = currentY;
        int toggleW = 110;
        int toggleH = 22;
        boolean toggleHovered = mouseX >= left + innerPad && mouseX <= left + innerPad + toggleW
                && mouseY >= actionBtnY && mouseY <= actionBtnY + toggleH;

        // Green shades mean active and red shades mean paused, each a little brighter under the
        // mouse.
        int toggleBg = active ? (toggleHovered ? 0xFF16A34A : 0xFF15803D) : (toggleHovered ? 0xFFDC2626 : 0xFF991B1B);
        int toggleBorder = active ? C_GREEN : C_RED;

        drawOutlinedBox(graphics, left + innerPad, actionBtnY, toggleW, toggleH, toggleBg, toggleBorder);
        String toggleText = active ? "● ACTIVE (SELLING)" : "■ PAUSED";
        int toggleTw = font.m_92895_(toggleText);
        graphics.m_280614_(font, Component.m_237113_(toggleText), left + innerPad + (toggleW - toggleTw) / 2, actionBtnY + 7, C_WHITE, true);

        int discBtnX = left + innerPad + toggleW + 6;
        // The disconnect button takes the remaining width: 240 - 20 - 110 - 6 = 104 pixels,
        // starting at left+126. Its right edge therefore lines up with the inner padding at
        // left+230.
        int discBtnW = GUI_W - innerPad * 2 - toggleW - 6;
        int discBtnH = 22;
        boolean discHovered = mouseX >= discBtnX && mouseX <= discBtnX + discBtnW
                && mouseY >= actionBtnY && mouseY <= actionBtnY + discBtnH;

        int discBg = discHovered ? 0xFF450A0A : 0xFF1F2937;
        int discBorder = discHovered ? C_RED : C_BORDER;
        drawOutlinedBox(graphics, discBtnX, actionBtnY, discBtnW, discBtnH, discBg, discBorder);
        String discText = "Disconnect";
        int discTw = font.m_92895_(discText);
        graphics.m_280614_(font, Component.m_237113_(discText), discBtnX + (discBtnW - discTw) / 2, actionBtnY + 7, discHovered ? C_RED : C_MUTED, false);

        // The footer text sits 12 pixels above the panel bottom, at top+174.
        graphics.m_280614_(font, Component.m_237115_("gui.monetary.grid.tariff"), left + 10, top + GUI_H - 12, C_MUTED, false);
    }

    /**
     * Fills w x h, then draws a one-pixel frame outside it, so the box actually covers (w+2) x
     * (h+2) starting at (x-1, y-1).
     */
    private void drawOutlinedBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.m_280509_(x, y, x + w, y + h, fill);
        g.m_280509_(x - 1, y - 1, x + w + 1, y, border);
        g.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, border);
        g.m_280509_(x - 1, y, x, y + h, border);
        g.m_280509_(x + w, y, x + w + 1, y + h, border);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int left = (this.f_96543_ - GUI_W) / 2;
        int top = (this.f_96544_ - GUI_H) / 2;

        // Checked first, with the same inclusive box the draw method uses for the close glyph. A
        // hit plays the click sound and calls m_7379_.
        if (mouseX >= left + GUI_W - 18 && mouseX <= left + GUI_W - 6
                && mouseY >= top + 6 && mouseY <= top + 18) {
            playClick();
            this.m_7379_();
            return true;
        }

        int innerPad = 10;
        // top + 75 comes from the bar at 36, plus 28 to the buffer label, plus 11 to its buttons,
        // matching the draw method.
        int currentY = top + 36 + 28 + 11;

        // Buffer Options
        int btnW = 40;
        int btnH = 16;
        int btnGap = 4;
        int startX = left + innerPad;

        for (int i = 0; i < BUFFER_OPTIONS.length; i++) {
            int val = BUFFER_OPTIONS[i];
            int bx = startX + i * (btnW + btnGap);
            int by = currentY;

            // The first matching button wins and returns true, so at most one setting changes per
            // click. sendUpdate(false) transmits all current values, not just this one.
            if (mouseX >= bx && mouseX <= bx + btnW && mouseY >= by && mouseY <= by + btnH) {
                playClick();
                bufferPercent = val;
                sendUpdate(false);
                return true;
            }
        }

        // Adds 36 (16 + 9 + 11), which the draw method spreads over two steps, to reach the limit
        // row at top+111.
        currentY += btnH + 9 + 11;

        // Transfer Limit Options
        for (int i = 0; i < LIMIT_OPTIONS.length; i++) {
            int val = LIMIT_OPTIONS[i];
            int lbtnW = 40;
            int bx = startX + i * (lbtnW + btnGap);
            int by = currentY;

            if (mouseX >= bx && mouseX <= bx + lbtnW && mouseY >= by && mouseY <= by + btnH) {
                playClick();
                transferLimit = val;
                sendUpdate(false);
                return true;
            }
        }

        // Adding 37 gives the action row at top+148.
        currentY += btnH + 21;

        // Action Buttons
        int toggleW = 110;
        int toggleH = 22;
        // The hit box uses toggleH (22) for both action buttons, the same height the draw method
        // gives each of them.
        if (mouseX >= left + innerPad && mouseX <= left + innerPad + toggleW
                && mouseY >= currentY && mouseY <= currentY + toggleH) {
            playClick();
            active = !active;
            sendUpdate(false);
            return true;
        }

        int discBtnX = left + innerPad + toggleW + 6;
        int discBtnW = GUI_W - innerPad * 2 - toggleW - 6;
        if (mouseX >= discBtnX && mouseX <= discBtnX + discBtnW
                && mouseY >= currentY && mouseY <= currentY + toggleH) {
            playClick();
            // The disconnect packet carries the current settings with the flag set, and it is sent
            // before m_7379_ is called.
            sendUpdate(true);
            this.m_7379_();
            return true;
        }

        // Clicks outside every control are passed to the superclass.
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    private void sendUpdate(boolean disconnect) {
        // Packs the full current state, so the server receives buffer, limit and active together
        // on every change.
        PacketHandler.sendToServer(new SmartGridConfigPacket(pos, bufferPercent, transferLimit, active, disconnect));
    }

    /**
     * Picks the largest unit the value reaches and prints one decimal using Locale.US, so the
     * separator is always a dot. Examples: 200,000 gives 200.0K, 1,500,000 gives 1.5M, and 999 or
     * any negative value comes back as plain digits.
     */
    public static String formatCompact(long val) {
        if (val >= 1_000_000_000L) return String.format(Locale.US, "%.1fB", val / 1_000_000_000.0);
        if (val >= 1_000_000L) return String.format(Locale.US, "%.1fM", val / 1_000_000.0);
        if (val >= 1_000L) return String.format(Locale.US, "%.1fK", val / 1_000.0);
        return String.valueOf(val);
    }
}
