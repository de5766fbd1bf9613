package com.melberel.jjk.sorcerer;

import com.melberel.jjk.Config;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Weighted awakening roll for cursed techniques.
 */
public final class TechniqueRoll {

    private TechniqueRoll() {}

    /** Techniques that awaken on the curse side. */
    public static final Set<String> CURSE_TECHNIQUES = Set.of(
            "disaster_flames", "disaster_plants", "disaster_tides",
            "idle_transfiguration", "shrine", "blood_manipulation",
            "ice_formation", "raw_cursed_energy", "cursed_cockroaches",
            "rot_technique");

    /** Six Eyes awakens independently of the normal pool (own chance). */
    public static final String SIX_EYES = "six_eyes";
    /** Default Six Eyes chance; a config still holding the old default (0.33) adopts it. */
    public static final float SIX_EYES_CHANCE = 0.2f;

    /** Six Eyes chance — read from config at roll time; the old default migrates to the new. */
    public static float sixEyesChance() {
        try {
            // Config values throw IllegalStateException before the config loads; every getter here
            // falls back to its built-in default.
            double c = Config.SIX_EYES_CHANCE.get();
            // A stored 0.33 is treated as the old default and replaced by 0.2; any other value, 0
            // included, is used as configured.
            return Math.abs(c - OLD_SIX_EYES_DEFAULT) < 1e-6 ? SIX_EYES_CHANCE : (float) c;
        } catch (IllegalStateException e) { return SIX_EYES_CHANCE; }
    }
    static final double OLD_SIX_EYES_DEFAULT = 0.33;
    /** Fixed base weights; techniques not listed use weight/2. Six Eyes weight 0 keeps it
     *  out of the normal pool. */
    public static final Map<String, Float> WEIGHTS = new LinkedHashMap<>();
    static {
        // Common techniques.
        for (String id : List.of("divergent_fist", "straw_doll", "cursed_speech", "boogie_woogie",
                "ratio", "blood_manipulation", "projection_sorcery", "disaster_plants",
                "disaster_tides", "disaster_flames", "ten_shadows", "idle_transfiguration",
                "curse_manipulation", "ice_formation", "copy", "idle_death_gamble",
                "mythical_beast_amber", "sky_manipulation", "star_rage", "deadly_sentencing",
                "construction", "photo_manipulation", "raw_cursed_energy", "explosive_flesh",
                "trail_shikigami", "cursed_cockroaches", "steam_sorcery",
                "puppet_manipulation", "black_bird_manipulation", "granite_blast",
                "love_rendezvous")) {
            // Each list entry is put in order, so a later put for the same id replaces this 10.
            WEIGHTS.put(id, 10f);
        }
        // Less common.
        WEIGHTS.put("shrine", 7.5f);
        WEIGHTS.put("limitless", 7.5f);
        WEIGHTS.put("jacobs_ladder", 7.5f);
        // The Six Eyes is rolled separately on its own chance.
        WEIGHTS.put(SIX_EYES, 0f);
    }
    /** Chance to re-roll a main technique that one of the others already has. */
    public static final float OTHERS_AVOID = 0.75f;

    /** Serial re-rolling defaults: the initial block and the step added per re-roll. */
    public static final int BLOCK_START = 100;

    public static final int BLOCK_STEP = 10;
    /** Migration shim: configs with the old default step adopt the new. */
    static final int OLD_BLOCK_STEP_DEFAULT = 20;
    /** Migration shim: configs with the old default pair chance adopt the new. */
    static final double OLD_PAIR_DEFAULT = 0.01;
    public static final float PAIR_CHANCE = 0.005f;

    /** Pair chance — read from config; the old default migrates to the new. */
    public static float pairChance() {
        try {
            double c = Config.PAIR_CHANCE.get();
            return Math.abs(c - OLD_PAIR_DEFAULT) < 1e-9 ? PAIR_CHANCE : (float) c;
        } catch (IllegalStateException e) { return PAIR_CHANCE; }
    }

    public static int blockStart() {
        try { return Config.REROLL_BLOCK_START.get(); }
        catch (IllegalStateException e) { return BLOCK_START; }
    }

    public static int blockStep() {
        try {
            int s = Config.REROLL_BLOCK_STEP.get();
            // A stored step of 20 is read as the old default and becomes 10.
            return s == OLD_BLOCK_STEP_DEFAULT ? BLOCK_STEP : s;
        } catch (IllegalStateException e) { return BLOCK_STEP; }
    }

    /** Max techniques (config). Default 3. */
    public static int cap() {
        try { return Config.TECHNIQUE_CAP.get(); }
        catch (IllegalStateException e) { return 3; }
    }

    /** Techniques the cap counts — everything except the free Six Eyes slot. */
    public static int counted(Collection<String> ids) {
        int n = 0;
        // Six Eyes never counts toward the technique cap.
        for (String id : ids) if (!id.equals(SIX_EYES)) n++;
        return n;
    }

    /** Which side a technique awakens on. */
    public static Side sideOf(String techniqueId) {
        return CURSE_TECHNIQUES.contains(techniqueId) ? Side.CURSE : Side.SORCERER;
    }

    /** Techniques players never roll unless whitelisted. */
    public static final List<String> NPC_ONLY = List.of(
            "smallpox_deity",
            "comedian",
            "g_warstaff",
            "daido_sword",
            "miracles",
            "paralyzing_gaze",
            "solo_forbidden_area",
            "helicopter_hair",
            "airplane_hair",
            "rot_technique");
    /** Techniques that are rollable now even if an old blocked list still names them. */
    static final List<String> NOW_ROLLED = List.of(
            "mythical_beast_amber", "sky_manipulation", "star_rage", "jacobs_ladder", "granite_blast",
            "contract_repossession", "puppet_manipulation", "black_bird_manipulation", "love_rendezvous");
    /** Entries that identify an old default blocked list. */
    static final List<String> STALE_MARK = List.of("smallpox_deity", "comedian");

    public static List<String> defaultBlocked() {
        return NPC_ONLY;
    }

    /** Whether a technique may be rolled under the blocked and allowed lists. */
    public static boolean allowed(String id) {
        // A blocked id is refused, unless it is in NOW_ROLLED and the blocked list still
        // carries the old default entries (STALE_MARK).
        try {
            List<? extends String> blocked = Config.BLOCKED_TECHNIQUES.get();
            // A blocked id gets through only if it is in NOW_ROLLED and the blocked list still
            // holds both STALE_MARK entries.
            if (blocked.contains(id) && (!NOW_ROLLED.contains(id) || !blocked.containsAll(STALE_MARK)))
                return false;
            List<? extends String> only = Config.ALLOWED_TECHNIQUES.get();
            // NPC-only techniques need an explicit whitelist entry.
            if (NPC_ONLY.contains(id)) return only.contains(id);
            // An empty whitelist allows everything; Six Eyes is always allowed here.
            return only.isEmpty() || only.contains(id) || id.equals(SIX_EYES);
        } catch (IllegalStateException notLoaded) { return !NPC_ONLY.contains(id); }
    }

    /** Per-technique roll weight: base weight × config multiplier. */
    public static float weight(CursedTechnique t) {
        Float w = WEIGHTS.get(t.id());
        // Fixed weight if listed, otherwise half the technique's own weight.
        float base = w != null ? w : Math.max(0, t.weight()) / 2f;
        return base * odds(t.id());
    }

    /** Config {@code technique-odds}: "technique_id=multiplier" entries; default 1. */
    public static float odds(String id) {
        for (String e : Config.get(Config.TECHNIQUE_ODDS, List.of())) {
            int eq = e.indexOf('=');
            if (eq > 0 && e.substring(0, eq).trim().equals(id)) {
                try {
                    // Negative multipliers clamp to 0; a malformed number skips that entry, and
                    // the first well-formed match wins.
                    return Math.max(0f, Float.parseFloat(e.substring(eq + 1).trim()));
                } catch (NumberFormatException ignored) {}
            }
        }
        return 1f;
    }

    /** Effective odds table, blocked techniques excluded. */
    public static Map<String, Float> table() {
        Map<String, Float> out = new LinkedHashMap<>();
        for (CursedTechnique t : TechniqueRegistry.all()) {
            if (weight(t) <= 0 || !allowed(t.id())) continue;
            out.put(t.id(), weight(t));
        }
        return out;
    }

    /** Rolls one technique; {@code previousId}, if given, is fully blocked. */
    @Nullable
    public static CursedTechnique roll(RandomSource random, @Nullable String previousId) {
        return roll(random, previousId == null ? Map.of() : Map.of(previousId, 100));
    }

    /** Rolls one technique; each block (0–100) reduces that technique's weight by that
     *  percentage. If everything is blocked, rolls again without blocks. */
    @Nullable
    public static CursedTechnique roll(RandomSource random, Map<String, Integer> blocks) {
        List<CursedTechnique> pool = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float total = 0;
        for (CursedTechnique t : TechniqueRegistry.all()) {
            // A block of 30 on a weight-10 technique leaves 7; blocks clamp to 0–100, so 100 or
            // more removes it.
            float w = weight(t) * (1f - Math.clamp(blocks.getOrDefault(t.id(), 0), 0, 100) / 100f);
            if (w <= 0 || !allowed(t.id())) continue;
            pool.add(t);
            weights.add(w);
            total += w;
        }
        // With everything blocked it rolls once more without blocks; null only when no technique
        // is rollable at all.
        if (pool.isEmpty()) return blocks.isEmpty() ? null : roll(random, Map.of());
        // Cumulative pick: weights 10 and 5 give total 15, and a pick of 12 becomes -3 on the
        // second entry.
        float pick = random.nextFloat() * total;
        for (int i = 0; i < pool.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) return pool.get(i);
        }
        // Reached only if float rounding keeps pick at or above 0 after the last subtraction.
        return pool.getLast();
    }

    /** Returns the techniques an awakening draws; {@code previousMain}, if given, is fully blocked. */
    public static List<String> rollTechniques(RandomSource random, float pairChance,
                                              @Nullable String previousMain) {
        return rollTechniques(random, pairChance,
                previousMain == null ? Map.of() : Map.of(previousMain, 100), Set.of());
    }

    /** One weighted main roll, with a chance of a paired second technique and of Six Eyes. */
    public static List<String> rollTechniques(RandomSource random, float pairChance,
                                              Map<String, Integer> blocks, Set<String> others) {
        List<String> ids = new ArrayList<>();
        CursedTechnique main = roll(random, blocks);

        // Usually re-roll away from a main technique that others already have.
        if (main != null && others.contains(main.id()) && random.nextFloat() < OTHERS_AVOID) {
            Map<String, Integer> more = new HashMap<>(blocks);
            for (String o : others) {
                more.put(o, 100);
            }
            CursedTechnique again = roll(random, more);
            // A null re-roll keeps the original main.
            if (again != null) main = again;
        }
        if (main == null) return ids;
        ids.add(main.id());

        if (random.nextFloat() < pairChance) {
            // Prefer a registered partner of the main technique; otherwise roll any other.
            List<String> partners = new ArrayList<>();
            for (String[] pair : TechniqueRegistry.pairs()) {
                // Pairs are matched in either order, and Six Eyes, disallowed or unregistered
                // partners are skipped.
                String other = pair[0].equals(main.id()) ? pair[1] : pair[1].equals(main.id()) ? pair[0] : null;
                if (other != null && !other.equals(SIX_EYES) && allowed(other) && TechniqueRegistry.get(other) != null) {
                    partners.add(other);
                }
            }
            if (!partners.isEmpty()) {
                ids.add(partners.get(random.nextInt(partners.size())));
            } else {
                Map<String, Integer> second = new HashMap<>(blocks);
                second.put(main.id(), 100);
                second.put(SIX_EYES, 100);
                CursedTechnique other = roll(random, second);
                // Checked again because the fallback unblocked roll can return main or Six Eyes.
                if (other != null && !other.id().equals(main.id()) && !other.id().equals(SIX_EYES)) {
                    ids.add(other.id());
                }
            }
        }

        if (random.nextFloat() < sixEyesChance() && TechniqueRegistry.get(SIX_EYES) != null && allowed(SIX_EYES)
                && !Config.BLOCKED_TECHNIQUES.get().contains(SIX_EYES)) {
            ids.add(SIX_EYES);
        }
        return ids;
    }
}
