// Stand-in for Minecraft's GuiGraphics: draws fills, text and item icons onto a Java2D image, honouring the pose stack.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GuiGraphics {
    private static final int[] FORMAT_COLOURS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private static java.awt.Font glyphFont;
    private static boolean noGlyphs;

    private final BufferedImage image;
    private final Graphics2D g2;
    private final AffineTransform base;
    private final int guiWidth, guiHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** Stand-in side: a blank canvas of guiWidth x guiHeight GUI units, each drawn as guiScale pixels. */
    public GuiGraphics(int guiWidth, int guiHeight, int guiScale) {
        System.setProperty("java.awt.headless", "true");
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth * guiScale, guiHeight * guiScale, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        this.base = AffineTransform.getScaleInstance(guiScale, guiScale);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Stand-in side: the canvas size in GUI units. */
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /** Stand-in side: writes the image as a PNG file. */
    public void writePng(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        ImageIO.write(image, "png", file);
    }

    // pose
    public PoseStack m_280168_() { return pose; }

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        prepare();
        g2.setColor(new Color(color, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    // drawString(Font, Component, x, y, color, shadow): returns the x after the text
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        // getString drops the component's own style, such as a colour set on it, whereas the game
        // draws with that style.
        return drawText(font, text.getString(), x, y, color, shadow);
    }

    // drawString(Font, FormattedCharSequence, x, y, color), with shadow
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawText(font, text.getText(), x, y, color, true);
    }

    // renderItem: a plain coloured square with the item's initials
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String id = key != null ? key.m_135815_() : stack.m_41786_().getString();
        Color c = Color.getHSBColor((id.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.75f);
        m_280509_(x, y, x + 16, y + 16, c.darker().darker().getRGB());
        m_280509_(x + 1, y + 1, x + 15, y + 15, c.getRGB());
        String initials = initials(id);
        drawText(null, initials, x + (16 - initials.length() * Font.CHAR_WIDTH) / 2 + 1, y + 4, 0xFFFFFFFF, true);
    }

    // enableScissor: clips later drawing to the rectangle (screen coordinates, not moved by the pose)
    public void m_280588_(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        scissors.push(scissors.isEmpty() ? r : r.intersection(scissors.peek()));
    }

    // disableScissor
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // renderTooltip(Font, List<Component>, Optional<TooltipComponent>, x, y)
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.m_92852_(line));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int tx = x + 12, ty = y - 12;
        if (tx + w + 4 > guiWidth) tx = Math.max(4, x - 16 - w);
        if (ty + h + 6 > guiHeight) ty = guiHeight - h - 6;
        ty = Math.max(4, ty);
        // The frame is three flat fills where the game draws gradient edges, and the image
        // argument is never drawn, whereas the game renders that tooltip component.
        m_280509_(tx - 4, ty - 4, tx + w + 4, ty + h + 4, 0xF0100010);
        m_280509_(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0x505000FF);
        m_280509_(tx - 2, ty - 2, tx + w + 2, ty + h + 2, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            drawText(font, lines.get(i).getString(), tx, ty + (i == 0 ? 0 : 2 + i * 10), 0xFFFFFFFF, true);
        }
    }

    // renderTooltip(Font, Component, x, y)
    public void m_280557_(Font font, Component text, int x, int y) {
        m_280677_(font, List.of(text), Optional.empty(), x, y);
    }

    private void prepare() {
        g2.setTransform(base);
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
        g2.transform(pose.transform());
    }

    private static String initials(String id) {
        String[] words = id.split("[_/\\s]+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) if (!w.isEmpty() && sb.length() < 2) sb.append(Character.toUpperCase(w.charAt(0)));
        if (sb.length() == 1 && words[0].length() > 1) sb.append(words[0].charAt(1));
        return sb.toString();
    }

    /** Draws text with its shadow; section-sign codes change the colour. Returns the x after the text. */
    private int drawText(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        prepare();
        if (shadow) drawGlyphs(text, x + 1, y + 1, color, true);
        int end = drawGlyphs(text, x, y, color, false);
        return shadow ? end + 1 : end;
    }

    private int drawGlyphs(String text, int x, int y, int color, boolean shadow) {
        int alpha = color & 0xFF000000;
        int current = color;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u00a7' && i + 1 < text.length()) {
                // Only the colour codes 0 to f and r take effect here; the game also applies style
                // codes such as bold or italic, which are skipped with no effect here.
                int code = "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code >= 0) current = alpha | FORMAT_COLOURS[code];
                else if (Character.toLowerCase(text.charAt(i)) == 'r') current = color;
                continue;
            }
            int rgb = shadow ? (current & 0xFCFCFC) >> 2 | alpha : current;
            if (!Character.isWhitespace(ch)) drawGlyph(ch, x, y, rgb);
            // Every character, spaces included, advances by the fixed Font.CHAR_WIDTH, whereas the
            // game's font gives each glyph its own width.
            x += Font.CHAR_WIDTH;
        }
        return x;
    }

    private void drawGlyph(char ch, int x, int y, int argb) {
        g2.setColor(new Color(argb, true));
        if (!noGlyphs) {
            try {
                if (glyphFont == null) glyphFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
                g2.setFont(glyphFont);
                g2.drawString(String.valueOf(ch), x, y + 7);
                return;
            } catch (Throwable noFonts) {
                noGlyphs = true; // no usable fonts on this system: draw blocks instead
            }
        }
        g2.fillRect(x, y + 1, Font.CHAR_WIDTH - 2, 6);
    }
}
