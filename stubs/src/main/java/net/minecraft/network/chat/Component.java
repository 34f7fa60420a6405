// Stand-in for Minecraft's Component: chat text, literal or translatable; getString() resolves keys through the lang files.
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Builds literal and translatable components and round-trips them as JSON, keeping only text,
 * translation keys and arguments, color and appended siblings.
 */
public interface Component extends FormattedText {
    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    // translatable
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    // translatable with arguments
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    // empty
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    // getContents
    ComponentContents m_214077_();

    /** The style (stand-in side). */
    Style getStyle();

    /** The appended components (stand-in side). */
    List<Component> getSiblings();

    /** The whole text: own contents then siblings, translations resolved, no styling. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().resolve());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    /** JSON form of components, used to send them over the network (stand-in side). */
    final class Serializer {
        private Serializer() {}

        public static String toJson(Component c) {
            return toTree(c).toString();
        }

        public static MutableComponent fromJson(String json) {
            return fromTree(JsonParser.parseString(json));
        }

        /**
         * Of the style, only the color is written, as a lower-case formatting name. Minecraft's
         * serializer writes the full style.
         */
        private static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) with.add(toTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.m_214077_().resolve());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().name().toLowerCase());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromTree(JsonElement e) {
            // Any non-object element, including a JSON array, is read as plain text through
            // getAsString. Minecraft's serializer turns an array into its first component with the
            // rest appended.
            if (!e.isJsonObject()) return m_237113_(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = argument(with.get(i));
                }
                c = m_237110_(o.get("translate").getAsString(), args);
            } else {
                c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            if (o.has("color")) c.m_130940_(ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase()));
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromTree(x));
            return c;
        }

        /**
         * Numbers come back as Long or Double and booleans as Boolean. Minecraft's serializer
         * reads such primitive arguments back as text.
         */
        private static Object argument(JsonElement e) {
            if (e.isJsonObject()) return fromTree(e);
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                String s = p.getAsString();
                try { return Long.parseLong(s); } catch (NumberFormatException ex) { return p.getAsDouble(); }
            }
            return p.getAsString();
        }
    }
}
