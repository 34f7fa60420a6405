// Stand-in for Minecraft's ToastComponent: prints each toast and keeps the list of those shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<String> shown = new ArrayList<>();

    /** Stand-in side: shows (prints) a toast. */
    public void show(String title, String body) {
        String line = body == null || body.isEmpty() ? title : title + " - " + body;
        shown.add(line);
        System.out.println("[toast] " + line);
    }

    /** Stand-in side: every toast shown so far, as "title - body". */
    public List<String> shown() { return shown; }
}
