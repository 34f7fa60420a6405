/*
 * Computes buy and sell quotes for items made by recipes, starting only from market-anchored buy
 * prices and free fluids. compute normalizes and sorts the recipes, then runs a worklist fixed
 * point that gives each primary output the cheapest per-unit cost any recipe offers. A pass limit
 * marks still-falling prices as cycle-unstable, and the remaining costs become derived quotes. A
 * second equilibrium pass then lowers a "potential" value per output until no active recipe's
 * outputs are worth more than its inputs cost, and that potential caps both derived and anchor
 * sell prices. fingerprint hashes the same normalized recipe keys plus sorted anchors and the
 * canonical config, so equal inputs in any list order give the same digest.
 */
package com.elviza.economy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Quotazione dalle ricette (PURA: nessuna dipendenza da Minecraft,
 * unit-testabile).
 *
 * <p>Calcola buy/sell per gli item prodotti da ricette usando SOLO le
 * ancore (item quotati in mercato) come semi. Determinismo: ordinamento
 * canonico, guardia sui cicli, costi limitati a {@link #SAT}, fingerprint
 * SHA-256 degli input. Il sell dei derivati si ricava dal buy tramite
 * {@code EconomyGuards.clampSell}.</p>
 */
public final class RecipePricer {

    /** Cap assoluto anti-overflow (2^61). */
    public static final double SAT = 2.305843009213694E18;
    /**
     * Relative margin: a new cost must undercut the current one by more than this fraction to
     * count as a change, so float noise cannot keep the worklist alive; it also shaves sell caps
     * slightly downward.
     */
    static final double EPS = 1.0e-9;
    /**
     * Relative tolerance for the equilibrium test lhs <= cost * (1 + TOL), so rounding alone does
     * not count as profit.
     */
    static final double TOL = 1.0e-12;
    private static final double INF = Double.POSITIVE_INFINITY;
    /**
     * Prefix marking fluid ids: fluidKey adds it to free-fluid names, and ids carrying it are
     * never listed as derived prices.
     */
    public static final String FLUID = "fluid:";

    private RecipePricer() {}

    // ---------------------------------------------------------------- DTO

    /** Ingrediente: opzioni alternative (1 elemento = slot fisso) + quantità. */
    public static final class PInput {
        /**
         * Alternatives for one slot; costIn prices the slot with its cheapest option that has a
         * known cost.
         */
        public final List<String> options;
        /**
         * normalize drops the whole input unless this is finite and strictly positive.
         */
        public final double amount;

        public PInput(List<String> options, double amount) {
            // Null becomes an empty list; otherwise the list is copied into an unmodifiable one,
            // so later caller edits do not leak in.
            this.options = options == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(options));
            this.amount = amount;
        }
    }

    /** Output: id, quantità e probabilità. */
    public static final class POutput {
        public final String id;
        public final double amount;
        /**
         * normalize counts a chance above 1 as 1, so expected amount = amount * min(1, chance); a
         * chance of 0 or less drops the output.
         */
        public final double chance;

        public POutput(String id, double amount, double chance) {
            this.id = id;
            this.amount = amount;
            this.chance = chance;
        }
    }

    /** Vista piatta e pura di una ricetta. */
    public static final class PRecipe {
        public final String id;
        public final String type;
        public final List<PInput> inputs;
        public final List<POutput> outputs;
        /**
         * Merged with outputs into the expected-output list, but a remainder is never chosen as
         * primary.
         */
        public final List<POutput> remainders;

        public PRecipe(String id, String type, List<PInput> inputs, List<POutput> outputs, List<POutput> remainders) {
            this.id = id;
            // A null type becomes "", so the recipeTypes filter and the canonical key never see
            // null.
            this.type = type == null ? "" : type;
            this.inputs = inputs == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(inputs));
            this.outputs = outputs == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(outputs));
            this.remainders = remainders == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(remainders));
        }
    }

    /** Ancora = item quotato in mercato (semi; mai scritti dal pricer). */
    public static final class Anchor {
        /**
         * Seeds the cost map only when positive; compute never writes this object back, and a
         * clamped sell is reported separately in Snapshot.anchorSell.
         */
        public final long buy;
        public final long sell;

        public Anchor(long buy, long sell) {
            this.buy = buy;
            this.sell = sell;
        }
    }

    /** Configurazione con default sicuri. */
    public static final class Config {
        /**
         * compute clamps this to at least 0 before applying it.
         */
        public double markup = 0.15;
        /**
         * compute clamps this into [0, 1].
         */
        public double sellRatio = 0.5;
        /**
         * compute clamps this into [0, 0.99] before deriving sell caps.
         */
        public double trendHeadroom = 0.10;
        public boolean clampAnchors = true;
        public Set<String> freeFluids = new TreeSet<>(List.of("minecraft:water"));
        /**
         * Empty means every recipe type is accepted; otherwise only listed types pass.
         */
        public Set<String> recipeTypes = new TreeSet<>();
        /**
         * Matched against recipe ids in normalizeAll and against item ids when choosing derived
         * prices.
         */
        public Set<String> blacklist = new TreeSet<>();
        /**
         * Bounds both the propagation loop and the equilibrium loop, but compute lowers it to the
         * number of known ids plus one, and never below 1.
         */
        public int maxPasses = 64;
        /**
         * A negative value is treated as 0, which drops every derived price.
         */
        public int maxDerived = 3000;

        public static Config defaults() {
            return new Config();
        }

        /** Forma canonica per il fingerprint. */
        String canonical() {
            // Sets are re-sorted into TreeSets, so a config holding hash-ordered sets still yields
            // a stable string and fingerprint.
            return "markup=" + markup + ";sellRatio=" + sellRatio + ";h=" + trendHeadroom
                    + ";clamp=" + clampAnchors + ";free=" + new TreeSet<>(freeFluids)
                    + ";types=" + new TreeSet<>(recipeTypes) + ";black=" + new TreeSet<>(blacklist)
                    + ";passes=" + maxPasses + ";maxDerived=" + maxDerived;
        }
    }

    /** Prezzo latente di un item. */
    public static final class Price {
        public final long buy;
        public final long sell;
        /**
         * Unmarked per-unit cost from propagation, before markup and rounding.
         */
        public final double cost;
        /**
         * Id of the recipe that last set this item's cost during propagation.
         */
        public final String recipe;

        Price(long buy, long sell, double cost, String recipe) {
            this.buy = buy;
            this.sell = sell;
            this.cost = cost;
            this.recipe = recipe;
        }
    }

    /**
     * Fotografia del pricer: mappe e insiemi non modificabili.
     */
    public static final class Snapshot {
        /**
         * Every finite cost left after cycle removal: seeded anchors, free fluids and stable
         * derived items.
         */
        public final Map<String, Double> craftCost;
        /**
         * Upper-bound value per item after the equilibrium step; unstable and non-converging items
         * hold 0.
         */
        public final Map<String, Double> potential;
        public final Map<String, Price> derived;
        /**
         * Only anchors whose sell exceeded their cap and were clamped appear here.
         */
        public final Map<String, Long> anchorSell;
        public final Map<String, Long> sellCap;
        public final Set<String> unstable;
        public final Set<String> recipeOutputs;
        public final List<String> warnings;
        public final List<String> anchorClamps;
        public final int recipesIn;
        public final int recipesPriced;
        public final int derivedDropped;
        public final long millis;

        Snapshot(Map<String, Double> craftCost, Map<String, Double> potential,
                 Map<String, Price> derived, Map<String, Long> anchorSell, Map<String, Long> sellCap,
                 Set<String> unstable, Set<String> recipeOutputs, List<String> warnings,
                 List<String> anchorClamps, int recipesIn, int recipesPriced,
                 int derivedDropped, long millis) {
            // Wraps instead of copying, so the maps passed in must not be changed afterwards;
            // compute passes fresh collections.
            this.craftCost = Collections.unmodifiableMap(craftCost);
            this.potential = Collections.unmodifiableMap(potential);
            this.derived = Collections.unmodifiableMap(derived);
            this.anchorSell = Collections.unmodifiableMap(anchorSell);
            this.sellCap = Collections.unmodifiableMap(sellCap);
            this.unstable = Collections.unmodifiableSet(unstable);
            this.recipeOutputs = Collections.unmodifiableSet(recipeOutputs);
            this.warnings = Collections.unmodifiableList(warnings);
            this.anchorClamps = Collections.unmodifiableList(anchorClamps);
            this.recipesIn = recipesIn;
            this.recipesPriced = recipesPriced;
            this.derivedDropped = derivedDropped;
            this.millis = millis;
        }

        public static Snapshot empty() {
            return new Snapshot(new TreeMap<>(), new TreeMap<>(), new TreeMap<>(), new TreeMap<>(),
                    new TreeMap<>(), new TreeSet<>(), new TreeSet<>(), new ArrayList<>(),
                    new ArrayList<>(), 0, 0, 0, 0L);
        }
    }

    // ----------------------------------------------------- normalizzazione

    private static final class NormalizedRecipe {
        String id;
        /**
         * Canonical text of the recipe; used as the sort tie-breaker, as the worklist dedup key
         * and as one fingerprint line.
         */
        String key; // chiave canonica
        String[][] opts; // opzioni ordinate, una per input
        double[] amt; // amount per input
        String primary; // primo output
        /**
         * Expected amount of the primary output from outputs alone; outE can be larger for the
         * same id if a remainder shares it.
         */
        double primaryE;
        String[] outIds; // output e remainder (quantità attese sommate)
        double[] outE;
    }

    /**
     * Rejects zero, negatives, NaN and both infinities.
     */
    private static boolean finitePos(double v) {
        return v > 0.0 && !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /** Canonicalizza una ricetta o null se scartata. */
    private static NormalizedRecipe normalize(PRecipe r) {
        // A null recipe or id makes the recipe invalid, which normalizeAll counts in its warning.
        if (r == null || r.id == null) return null;
        List<String[]> opts = new ArrayList<>();
        List<Double> amts = new ArrayList<>();
        for (PInput in : r.inputs) {
            // Skipped inputs simply vanish from the recipe; the TreeSet below dedups and sorts
            // options so their listed order cannot change the key.
            if (in == null || !finitePos(in.amount)) continue;
            TreeSet<String> o = new TreeSet<>();
            for (String id : in.options) if (id != null && !id.isEmpty()) o.add(id);
            if (o.isEmpty()) continue;
            opts.add(o.toArray(new String[0]));
            amts.add(in.amount);
        }
        LinkedHashMap<String, Double> primaryAcc = new LinkedHashMap<>();
        for (POutput o : r.outputs) {
            if (o == null || o.id == null || o.id.isEmpty() || !finitePos(o.amount) || !finitePos(o.chance)) continue;
            // Repeated output ids are summed: amount 2 with chance 0.5 adds 1.0, and chance 3
            // counts as 1.
            primaryAcc.merge(o.id, o.amount * Math.min(1.0, o.chance), Double::sum);
        }
        // A recipe with no usable input or no usable output cannot be priced and is discarded.
        if (opts.isEmpty() || primaryAcc.isEmpty()) return null;
        NormalizedRecipe n = new NormalizedRecipe();
        n.id = r.id;
        // The first valid output in listed order becomes the primary, the only item this recipe
        // can price.
        n.primary = primaryAcc.keySet().iterator().next(); // primo output (LinkedHashMap: ordine d'inserimento)
        n.primaryE = primaryAcc.get(n.primary);
        // Remainders add onto a copy: output A*1 plus remainder A*1 gives primaryE 1 but outE[A]
        // 2.
        LinkedHashMap<String, Double> outAcc = new LinkedHashMap<>(primaryAcc);
        for (POutput o : r.remainders) {
            if (o == null || o.id == null || o.id.isEmpty() || !finitePos(o.amount) || !finitePos(o.chance)) continue;
            outAcc.merge(o.id, o.amount * Math.min(1.0, o.chance), Double::sum);
        }
        n.opts = opts.toArray(new String[0][]);
        n.amt = new double[amts.size()];
        for (int i = 0; i < n.amt.length; i++) n.amt[i] = amts.get(i);
        n.outIds = outAcc.keySet().toArray(new String[0]);
        n.outE = new double[n.outIds.length];
        for (int i = 0; i < n.outIds.length; i++) n.outE[i] = outAcc.get(n.outIds[i]);
        // chiave canonica (id, tipo, opzioni ordinate, amount, output).
        StringBuilder key = new StringBuilder(r.id).append('|').append(r.type).append('|');
        for (int i = 0; i < n.opts.length; i++) {
            // Example key: recipe r of type t with one input {b, a} amount 2 making x*1 gives
            // "r|t|a,b*2.0;->x|x*1.0;".
            key.append(String.join(",", n.opts[i])).append('*').append(n.amt[i]).append(';');
        }
        key.append("->").append(n.primary).append('|');
        for (int i = 0; i < n.outIds.length; i++) {
            key.append(n.outIds[i]).append('*').append(n.outE[i]).append(';');
        }
        n.key = key.toString();
        return n;
    }

    /** Normalizza/filtra l'intera lista (drop segnalati) e ordina per id/key. */
    private static List<NormalizedRecipe> normalizeAll(List<PRecipe> recipes, Config cfg, List<String> warnings) {
        List<NormalizedRecipe> out = new ArrayList<>();
        int invalid = 0;
        int filtered = 0;
        if (recipes != null) {
            for (PRecipe r : recipes) {
                // Filtering happens before normalization, so blacklisted or wrong-type recipes
                // count as filtered, not invalid; a null recipe passes both checks and is counted
                // invalid.
                if (r != null && r.id != null && cfg.blacklist.contains(r.id)) { filtered++; continue; }
                if (r != null && !cfg.recipeTypes.isEmpty() && !cfg.recipeTypes.contains(r.type)) {
                    filtered++;
                    continue;
                }
                NormalizedRecipe n = normalize(r);
                if (n == null) { invalid++; continue; }
                out.add(n);
            }
        }
        // Sorting by id, then key, fixes the order of the first propagation pass and therefore
        // which recipe wins cost ties.
        out.sort((a, b) -> { int c = a.id.compareTo(b.id); return c != 0 ? c : a.key.compareTo(b.key); });
        if (invalid > 0) warnings.add("ricette scartate (input/output vuoti o non validi): " + invalid);
        if (filtered > 0) warnings.add("ricette escluse da blacklist/recipeTypes: " + filtered);
        return out;
    }

    // ------------------------------------------------------------- prezzi

    private static String fluidKey(String f) {
        // Idempotent: names already carrying the prefix are returned unchanged.
        return f.startsWith(FLUID) ? f : FLUID + f;
    }

    /** Quota dell'opzione materiale più cheap presente nel mapping, o +∞. */
    private static double minOpt(String[] o, Map<String, Double> prices) {
        // Ids without an entry are ignored; with {a=5, b=3} and options [a, b, c] the result is 3,
        // and with none priced it stays +∞.
        double m = INF;
        for (String id : o) {
            Double d = prices.get(id);
            if (d != null && d < m) m = d;
        }
        return m;
    }

    /** Σ_j amt_j · min_i. +∞ se un input non è coperto (overflow-safe: clamp a SAT). */
    private static double costIn(NormalizedRecipe n, Map<String, Double> prices) {
        double s = 0.0;
        for (int j = 0; j < n.opts.length; j++) {
            double m = minOpt(n.opts[j], prices);
            // One slot with no priced option makes the whole recipe unpriceable.
            if (m == INF) return INF;
            // Clamping after each addition keeps the sum finite; amounts 2 and 3 with cheapest
            // prices 5 and 1 give 13.
            s = Math.min(SAT, s + n.amt[j] * m);
        }
        return s;
    }

    /** Σ_k W_ik · potential(id_k). */
    private static double lhs(NormalizedRecipe n, Map<String, Double> pot) {
        double s = 0.0;
        // Assumes every output id has a potential entry; compute's fill loop adds one for each
        // output of every recipe whose inputs are covered, which is exactly the active set.
        for (int k = 0; k < n.outIds.length; k++) s += pot.get(n.outIds[k]) * n.outE[k];
        return s;
    }

    /**
     * Compute puro del pricer: snapshot con sole ancore come semi.
     * Determinismo: scheduler fisso single-thread, tie-break per id, cap costi
     * a SAT.
     */
    public static Snapshot compute(Map<String, Anchor> anchors, List<PRecipe> recipes, Config cfg) {
        // Start time for Snapshot.millis.
        long t0 = System.nanoTime();
        if (cfg == null) cfg = Config.defaults();
        if (anchors == null) anchors = Map.of();
        List<String> warnings = new ArrayList<>();
        List<NormalizedRecipe> recs = normalizeAll(recipes, cfg, warnings);

        // ---- indici consumatori + outputs ----
        Map<String, List<NormalizedRecipe>> consumers = new HashMap<>();
        // Every id seen as anchor, input option or output; used only to bound the number of
        // passes.
        Set<String> outputs = new TreeSet<>(anchors.keySet());
        for (NormalizedRecipe n : recs) {
            for (String[] o : n.opts) {
                for (String id : o) {
                    // A recipe is listed under each of its option ids, so it can appear more than
                    // once; the key-sorted TreeMap below removes repeats.
                    consumers.computeIfAbsent(id, k -> new ArrayList<>()).add(n);
                    outputs.add(id);
                }
            }
            Collections.addAll(outputs, n.outIds);
        }

        // ---- semi (buy delle ancore → costo) + fluidi gratuiti ----
        Map<String, Double> cost = new HashMap<>();
        Map<String, String> producer = new HashMap<>();
        for (Map.Entry<String, Anchor> e : anchors.entrySet()) {
            // Null anchors and anchors with buy of 0 or less do not seed any cost.
            if (e.getValue() != null && e.getValue().buy > 0) {
                cost.put(e.getKey(), Math.min(SAT, e.getValue().buy));
            }
        }
        for (String f : cfg.freeFluids) {
            // Free fluids cost 0 under their prefixed key, overriding an anchor with the same key.
            if (f != null && !f.isEmpty()) cost.put(fluidKey(f), 0.0);
        }

        // ---- propagazione a punto fisso (worklist) ----
        int maxP = Math.max(1, Math.min(cfg.maxPasses, outputs.size() + 1));
        // The first pass visits every recipe in id/key order.
        List<NormalizedRecipe> wl = recs; // già ordinato per id
        int p = 0;
        Set<String> changedLast = new TreeSet<>();
        while (p < maxP && !wl.isEmpty()) {
            Set<String> changed = new TreeSet<>();
            for (NormalizedRecipe n : wl) {
                double ci = costIn(n, cost);
                if (ci == INF) continue; // input non ancora quotabile
                // Per-unit cost of the primary: input cost 12 over expected amount 4 gives 3.
                double cand = Math.min(SAT, ci / n.primaryE);
                // An item with no cost yet reads as +∞, so any finite candidate replaces it.
                double cur = cost.getOrDefault(n.primary, INF);
                // Only a strict relative improvement replaces a cost, so on ties the earlier
                // recipe in sort order keeps the producer slot.
                if (cand < cur * (1.0 - EPS)) { // miglioramento stretto
                    cost.put(n.primary, cand);
                    producer.put(n.primary, n.id);
                    changed.add(n.primary);
                }
            }
            changedLast = changed;
            // The next pass revisits only recipes consuming an item that just got cheaper, ordered
            // by key.
            TreeMap<String, NormalizedRecipe> next = new TreeMap<>();
            for (String id : changed) {
                for (NormalizedRecipe n : consumers.getOrDefault(id, List.of())) {
                    next.put(n.key, n);
                }
            }
            wl = new ArrayList<>(next.values());
            p++;
        }

        // ---- ciclo-guardia (chiusura transitiva dei changedLast ancora pendenti) ----
        Set<String> unstable = new TreeSet<>();
        // A non-empty worklist after the last pass means costs were still falling; everything
        // downstream of the last changes is treated as a cycle.
        if (!wl.isEmpty()) {
            closure(changedLast, consumers, unstable);
            warnings.add("ciclo di guadagno: prezzi instabili per " + unstable);
        }
        // Unstable ids, anchors included, lose their cost, so they cannot become derived prices or
        // seed potential.
        for (String id : unstable) cost.remove(id); // cycle-safe: nessun prezzo instabile
        // prezzi finiti (anchor + derivati stabili)
        Map<String, Double> finite = new TreeMap<>();
        for (Map.Entry<String, Double> e : cost.entrySet()) {
            // Drops any +∞ entries, leaving only finite costs, sorted by id.
            if (e.getValue() < INF) finite.put(e.getKey(), e.getValue());
        }

        // ---- derivati quotabili + maxDerived (tieni i più economici, tie-break id) ----
        List<String> derivedIds = new ArrayList<>();
        for (String id : finite.keySet()) {
            if (anchors.containsKey(id)) continue;
            if (id.startsWith(FLUID)) continue; // i fluidi non sono prezzi derivati
            if (cfg.blacklist.contains(id)) continue;
            // Only items whose cost was set by a recipe qualify; anchors, fluids and blacklisted
            // ids were excluded above.
            if (!producer.containsKey(id)) continue; // solo derivati con ricetta
            derivedIds.add(id);
        }
        // Cheapest first with id as tie-break, so truncation keeps the cheapest maxDerived items
        // deterministically.
        derivedIds.sort((a, b) -> {
            int c = Double.compare(finite.get(a), finite.get(b));
            return c != 0 ? c : a.compareTo(b);
        });
        // Keeps the first maxDerived entries; a negative limit counts as 0.
        int dropped = Math.max(0, derivedIds.size() - Math.max(0, cfg.maxDerived));
        if (dropped > 0) {
            derivedIds = derivedIds.subList(0, derivedIds.size() - dropped);
            warnings.add("maxDerived: scartati " + dropped + " prezzi derivati");
        }

        // ---- quote buy/sell (sell limitato da clampSell) ----
        double markup = Math.max(0.0, cfg.markup);
        double sellRatio = Math.max(0.0, Math.min(1.0, cfg.sellRatio));
        Map<String, long[]> quotes = new TreeMap<>(); // id → {buy, sell}
        for (String id : derivedIds) {
            // Buy = ceil(cost * (1 + markup)), at least 1: cost 8 with markup 0.15 gives ceil(9.2)
            // = 10.
            long buy = (long) Math.min(SAT, Math.max(1.0, Math.ceil(finite.get(id) * (1.0 + markup))));
            // The floor of buy * sellRatio (10 * 0.5 = 5) is then passed through
            // EconomyGuards.clampSell together with buy.
            long sell = EconomyGuards.clampSell(buy, (long) Math.floor(buy * sellRatio));
            quotes.put(id, new long[]{buy, sell});
        }

        // ---- potential (limite superiore) ----
        Map<String, Double> pot = new HashMap<>(finite);
        for (String id : unstable) pot.put(id, 0.0); // instabili: nessuna quota
        boolean ch = true;
        // Adding entries can make more recipes coverable, so this repeats until nothing is added;
        // it ends because entries are only ever added.
        while (ch) { // output raggiungibili senza prezzo: potential iniziale 0
            ch = false;
            for (NormalizedRecipe n : recs) {
                if (costIn(n, pot) == INF) continue;
                for (String id : n.outIds) {
                    if (pot.putIfAbsent(id, 0.0) == null) ch = true;
                }
            }
        }
        // Vincolo di equilibrio: per ogni ricetta attiva il valore potential
        // degli output non deve superare il costo degli input. Il primario
        // viene abbassato fino all'equilibrio; se non basta, il primario va
        // a 0 e gli altri output scalano in proporzione.
        List<NormalizedRecipe> activeRecipes = new ArrayList<>();
        Set<String> recipeOutputs = new TreeSet<>();
        // Active recipes are those whose inputs all have potential; recipeOutputs collects their
        // outputs for sell caps.
        for (NormalizedRecipe n : recs) {
            if (costIn(n, pot) == INF) continue;
            activeRecipes.add(n);
            Collections.addAll(recipeOutputs, n.outIds);
        }
        Set<String> nonConverging = new TreeSet<>();
        Map<String, String> potentialFrom = new HashMap<>();
        for (int pass = 0; pass < maxP; pass++) {
            boolean any = false;
            for (NormalizedRecipe n : activeRecipes) {
                double ci = costIn(n, pot);
                double lv = lhs(n, pot);
                if (lv <= ci * (1.0 + TOL)) continue; // equilibrio o in perdita
                any = true;
                double primaryPot = pot.get(n.primary);
                // Weight from outE, so a remainder sharing the primary's id adds to it.
                double wp = 0.0; // peso del primario
                for (int k = 0; k < n.outIds.length; k++) {
                    if (n.outIds[k].equals(n.primary)) wp = n.outE[k];
                }
                double lOther = lv - primaryPot * wp; // valore degli altri output
                // Example: input cost 10, primary potential 8 at weight 1, other outputs worth 4:
                // lv 12 > 10, so the primary drops to min(8, (10 - 4) / 1) = 6.
                if (lOther <= ci) {
                    // il primario può scendere fino a entrate == costo
                    pot.put(n.primary, Math.max(0.0, Math.min(primaryPot, (ci - lOther) / wp)));
                    potentialFrom.put(n.primary, n.id);
                } else {
                    // Example: input cost 10 and other outputs worth 15: the primary drops to 0
                    // and each positive other output is scaled by 10/15.
                    pot.put(n.primary, 0.0);
                    potentialFrom.put(n.primary, n.id);
                    // gli altri output scalano per rientrare nel costo degli input
                    double scale = lOther > 0.0 ? ci / lOther : 0.0;
                    for (String id : n.outIds) {
                        if (id.equals(n.primary)) continue;
                        double q = pot.get(id);
                        if (q > 0.0) {
                            pot.put(id, q * scale);
                            potentialFrom.put(id, n.id);
                        }
                    }
                }
            }
            // Stops early once a whole pass finds no recipe above equilibrium.
            if (!any) break;
        }
        // residuo non convergente: output ancora in guadagno e loro chiusura
        // a valle → potential 0.
        while (true) {
            Set<String> stillProfitable = new TreeSet<>();
            for (NormalizedRecipe n : activeRecipes) {
                if (lhs(n, pot) > costIn(n, pot) * (1.0 + TOL)) {
                    for (String id : n.outIds) if (pot.get(id) > 0.0) stillProfitable.add(id);
                }
            }
            if (stillProfitable.isEmpty()) break;
            Set<String> closed = new TreeSet<>();
            closure(stillProfitable, consumers, closed);
            for (String id : closed) {
                // The closure can reach ids with no potential entry; only existing entries are
                // zeroed.
                if (pot.containsKey(id)) {
                    pot.put(id, 0.0);
                    nonConverging.add(id);
                }
            }
        }
        if (!nonConverging.isEmpty()) {
            warnings.add("vincolo non convergente: sell azzerato per " + nonConverging);
        }

        // ---- tetto sell dal potential, con margine per trend e headroom ----
        double h = 1.0 - Math.max(0.0, Math.min(0.99, cfg.trendHeadroom));
        double trendMul = 1.4; // crescita massima da trend
        double capConservatism = 0.95; // < 1: margine prudenziale
        double capMul = capConservatism * h / trendMul;
        Map<String, Long> sellCap = new TreeMap<>();
        for (String id : recipeOutputs) {
            double c = unstable.contains(id) ? 0.0 : pot.get(id);
            // Cap = floor(potential * capMul, shaved by EPS): potential 100 with the multiplier
            // above gives 61.
            sellCap.put(id, Math.max(0L, (long) Math.floor(Math.min(SAT, c * capMul * (1.0 - EPS)))));
        }
        for (String id : nonConverging) {
            // Gives a zero cap to non-converging ids that are not recipe outputs; recipe outputs
            // already have a cap from their zeroed potential.
            sellCap.putIfAbsent(id, 0L); // non convergenti: non vendibili
        }
        // Unstable ids get a zero cap even when they are not outputs of an active recipe.
        for (String id : unstable) sellCap.put(id, 0L); // ciclo-guardia: nessuna quota

        // ---- prezzi derivati; sell limitato dal tetto ----
        Map<String, Price> derived = new TreeMap<>();
        // Only sell is lowered to the cap, and only when a cap exists; buy, cost and producer are
        // kept.
        for (Map.Entry<String, long[]> q : quotes.entrySet()) {
            long sell = q.getValue()[1];
            Long cap = sellCap.get(q.getKey());
            if (cap != null && sell > cap) sell = cap;
            derived.put(q.getKey(), new Price(q.getValue()[0], sell,
                    finite.get(q.getKey()), producer.get(q.getKey())));
        }

        // ---- protezione ancore: sell limitato al tetto ----
        Map<String, Long> anchorSell = new TreeMap<>();
        List<String> anchorClamps = new ArrayList<>();
        // Sorted iteration keeps the order of clamp entries and warnings deterministic.
        Map<String, Anchor> sortedAnchors = new TreeMap<>(anchors);
        for (Map.Entry<String, Anchor> e : sortedAnchors.entrySet()) {
            String id = e.getKey();
            Long cap = sellCap.get(id);
            // Only anchors with a cap whose sell is above it are handled.
            if (cap == null || e.getValue() == null || e.getValue().sell <= cap) continue;
            // The report names the recipe that last lowered the potential, else the cost producer,
            // else "?".
            String r = potentialFrom.getOrDefault(id, producer.getOrDefault(id, "?"));
            String entryTxt = "anchor clamp: " + id + " sell " + e.getValue().sell + " → "
                    + cap + " (recipe " + r + ")";
            // Unstable anchors are clamped even when clampAnchors is off; otherwise only a warning
            // is added and anchorSell leaves the id out.
            if (cfg.clampAnchors || unstable.contains(id)) {
                anchorSell.put(id, cap); // sell dell'ancora ridotto al tetto
                anchorClamps.add(entryTxt);
            } else {
                warnings.add("I2 violata (clampAnchors=false): " + entryTxt);
            }
        }

        long millis = (System.nanoTime() - t0) / 1_000_000L;
        // recipesIn counts the raw list, dropped recipes included; recipesPriced counts the active
        // recipes only.
        return new Snapshot(finite, new TreeMap<>(pot), derived, anchorSell, sellCap,
                unstable, recipeOutputs, warnings, anchorClamps,
                recipes == null ? 0 : recipes.size(), activeRecipes.size(), dropped, millis);
    }

    /** Chiusura transitiva verso valle, iterativa. */
    private static void closure(Set<String> seed, Map<String, List<NormalizedRecipe>> consumers, Set<String> out) {
        // Iterative depth-first walk over consumers; the seeds themselves are added, and ids
        // already in out are skipped, so cycles terminate.
        List<String> stack = new ArrayList<>(seed);
        while (!stack.isEmpty()) {
            String id = stack.remove(stack.size() - 1);
            if (!out.add(id)) continue;
            for (NormalizedRecipe n : consumers.getOrDefault(id, List.of())) {
                // Moves from an item to every output of any recipe that consumes it.
                for (String o : n.outIds) if (!out.contains(o)) stack.add(o);
            }
        }
    }

    // -------------------------------------------------------- fingerprint

    /**
     * Fingerprint SHA-256: forma canonica delle ricette + ancore + config.
     */
    public static String fingerprint(Map<String, Anchor> anchors, List<PRecipe> recipes, Config cfg) {
        // Uses the same normalization and filtering as compute, so input order, blacklisted
        // recipes and invalid recipes do not change the hash; the warnings are discarded.
        if (cfg == null) cfg = Config.defaults();
        List<String> warnings = new ArrayList<>();
        List<NormalizedRecipe> recs = normalizeAll(recipes, cfg, warnings);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (NormalizedRecipe n : recs) {
                md.update((n.key + "\n").getBytes(StandardCharsets.UTF_8));
            }
            md.update("#anchors\n".getBytes(StandardCharsets.UTF_8));
            if (anchors != null) {
                // Anchors are hashed in sorted id order as "id=buy/sell", and a null anchor is
                // written as "null".
                for (Map.Entry<String, Anchor> e : new TreeMap<>(anchors).entrySet()) {
                    Anchor a = e.getValue();
                    md.update((e.getKey() + "=" + (a == null ? "null" : a.buy + "/" + a.sell) + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            md.update(("#config\n" + cfg.canonical()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Lowercase two-digit hex per byte with Locale.ROOT gives 64 characters regardless of
            // the default locale.
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException nse) {
            // An unavailable SHA-256 digest is rethrown as an unchecked exception.
            throw new IllegalStateException(nse);
        }
    }
}
