// Stand-in for Minecraft's TranslatableContents: a lang key plus arguments, resolved through Language when read.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern SPEC = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?)([a-zA-Z%])");
    private final String key;
    private final Object[] args;

    /** A key with its arguments (stand-in side). */
    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    // getKey
    public String m_237508_() { return key; }

    /** The arguments, Components kept as such (stand-in side). */
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        String template = Language.translate(key);
        return template == null ? key : format(template, args);
    }

    // fills %s / %1$s (and other String.format specs) with the arguments, Components read as strings
    private static String format(String template, Object[] args) {
        Matcher m = SPEC.matcher(template);
        StringBuilder sb = new StringBuilder();
        int last = 0, next = 0;
        while (m.find()) {
            sb.append(template, last, m.start());
            last = m.end();
            char conv = m.group(3).charAt(0);
            if (conv == '%') { sb.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) { sb.append(m.group()); continue; }
            Object arg = args[index] instanceof Component c ? c.getString() : args[index];
            if (conv == 's' && m.group(2).isEmpty()) { sb.append(arg); continue; }
            try {
                // Specs other than plain %s, such as %d or %-5s, are filled through String.format
                // here; Minecraft's TranslatableContents accepts only %s, %n$s and %%, and treats
                // any other spec as a format error.
                sb.append(String.format(Locale.ROOT, "%" + m.group(2) + conv, arg));
            } catch (IllegalFormatException e) {
                sb.append(arg);
            }
        }
        return sb.append(template, last, template.length()).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
