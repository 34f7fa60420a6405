package com.elviza.economy;

/**
 * Invarianti matematiche pure dell'economia, senza dipendenze Minecraft, cosi testabili.
 */
public final class EconomyGuards {

    /** Moltiplicatore massimo combinato di tutti i buff di vendita. */
    public static final double MAX_SELL_BONUS = 1.4;

    /** Margine di vendita applicato da clampSell(). */
    public static final double SELL_MARGIN = 0.95;

    /** Tetto giornaliero delle quest ripetibili quando "repeat_max_per_day" vale zero. */
    public static final int DEFAULT_REPEAT_MAX_PER_DAY = 32;

    /** Durata di un giorno Minecraft in tick. */
    public static final long TICKS_PER_DAY = 24000L;

    private EconomyGuards() {}

    /**
     * Controlla un pagamento di contratto: {@code pay} limitato a 9/10 di {@code cap}.
     * Un {@code cap} zero o negativo salta il controllo.
     * Usa la divisione intera per evitare overflow su {@code cap * 9}.
     */
    public static long clampContractPay(long pay, long cap) {
        if (cap <= 0) return pay;
        return Math.min(pay, cap / 10 * 9 + (cap % 10) * 9 / 10);
    }

    /**
     * Controlla un pagamento di vendita: {@code value} limitato a {@code base * SELL_MARGIN / MAX_SELL_BONUS}
     * e mai sotto zero. Un {@code base} zero o negativo lascia passare {@code value} cosi com e.
     */
    public static long clampSell(long base, long value) {
        if (base <= 0) return value;
        long ceiling = (long) Math.floor((base * SELL_MARGIN) / MAX_SELL_BONUS);
        return Math.max(0, Math.min(value, ceiling));
    }

    /**
     * Applica il fattore di buff delle vendite ad {@code amount} senza passare per un double:
     * il fattore viene limitato a [1, MAX_SELL_BONUS] e arrotondato a passi di 1/10000, il
     * prodotto e calcolato in aritmetica intera arrotondando il resto per eccesso.
     * In caso di overflow il risultato satura a Long.MAX_VALUE; un {@code amount} non
     * positivo restituisce 0.
     */
    public static long applySellBonus(long amount, double factor) {
        if (amount <= 0) return Math.max(0, amount);
        long scaled = Math.round(Math.max(1.0, Math.min(MAX_SELL_BONUS, factor)) * 10000.0);
        try {
            return Math.addExact(
                    Math.multiplyExact(amount / 10000, scaled),
                    (amount % 10000 * scaled + 9999) / 10000);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Limite inferiore del prezzo dello store: il risultato non scende mai sotto {@code fallback}.
     */
    public static long shopFloor(long value, long fallback) {
        return Math.max(value, fallback);
    }

    /**
     * Match conservativo tra un tag e l'id di un item, basato sulle parole del path del tag.
     *
     * @param tag resourcelocation del tag (con o senza {@code '#'})
     * @param id  resourcelocation dell'item
     */
    public static boolean tagFallbackMatch(String tag, String id) {
        if (tag == null || id == null) return false;
        String path = tag.startsWith("#") ? tag.substring(1) : tag;
        int namespaceEnd = path.indexOf(':');
        if (namespaceEnd >= 0) path = path.substring(namespaceEnd + 1);
        int itemNamespaceEnd = id.indexOf(':');
        String itemPath = itemNamespaceEnd >= 0 ? id.substring(itemNamespaceEnd + 1) : id;
        String[] tagParts = path.split("/");
        String last = singular(tagParts[tagParts.length - 1]);
        if (last.isEmpty()) return false;
        if (itemPath.equals(last)) return true;
        String[] idTokens = itemPath.split("_");
        if (tagParts.length == 2) {
            String head = singular(tagParts[0]);
            return anyEndsWith(idTokens, last) && anyEndsWith(idTokens, head);
        }
        if (tagParts.length == 1) {
            return idTokens[idTokens.length - 1].endsWith(last);
        }
        // Tre o piu parti: nessun match.
        return false;
    }

    /**
     * De pluralizer minimo per i plurali inglesi regolari
     * ("planks"->"plank", "iron_boots"->"iron_boot"), conservativo e idempotente.
     */
    private static String singular(String word) {
        if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
            return word.substring(0, word.length() - 1);
        }
        return word;
    }

    private static boolean anyEndsWith(String[] tokens, String suffix) {
        for (String token : tokens) {
            if (token.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * Tetto giornaliero effettivo delle quest ripetibili: -1 (illimitato) se disabilitato o
     * se {@code configured} e negativo, il default se zero, altrimenti {@code configured}.
     */
    public static int effectiveMaxPerDay(boolean enabled, int configured) {
        if (!enabled || configured < 0) return -1;
        return configured == 0 ? DEFAULT_REPEAT_MAX_PER_DAY : configured;
    }

    /**
     * Gate di cooldown + tetto giornaliero di una quest ripetibile. {@code state} e la
     * tupla {@code [lastDeliveryTime, day, countToday]}.
     */
    public static boolean canDeliver(long[] state, long time, int cooldownTicks, int maxPerDay) {
        if (state == null || state.length < 3) return true;
        if (time < state[0]) return true; // tempo tornato indietro
        if (cooldownTicks > 0 && time - state[0] < cooldownTicks) return false;
        if (maxPerDay >= 0 && time / TICKS_PER_DAY == state[1] && state[2] >= maxPerDay) return false;
        return true;
    }

    /**
     * Tupla aggiornata {@code [lastDeliveryTime, day, countToday]} dopo una consegna a
     * {@code time}. Il contatore riparte da 1 in un nuovo giorno o se il tempo torna indietro.
     */
    public static long[] recordDelivery(long[] state, long time) {
        long day = time / TICKS_PER_DAY;
        long count = state != null && state.length >= 3 && state[1] == day && time >= state[0]
                ? state[2] + 1 : 1;
        return new long[] {time, day, count};
    }
}
