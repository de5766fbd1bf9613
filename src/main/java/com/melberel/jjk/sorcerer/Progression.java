package com.melberel.jjk.sorcerer;

import com.melberel.jjk.Config;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.econ.EconHooks;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.vow.Vows;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The tunable pacing + balance knobs, in one place.
 */

public final class Progression
{
    /**
     * Upper bound for levels; costBetween, barEnd and maxLevel all clamp to it, so the config can
     * lower the cap but never raise it.
     */
    public static final int MAX_LEVEL = 500;
    /** Levels in one Special+ display bar. */
    public static final int BAR = 20;
    /**
     * Cost of one notch in the first band; each later band adds one CE, so a band-3 level costs 2
     * + 3 = 5.
     */
    public static final int BASE_COST = 2;
    /**
     * Not read by any method shown in this class.
     */
    public static final int FULL_LEVEL = 40;

    /** CE cost of one train-notch at {@code level}: {@code BASE_COST + bar index}. */
    public static int trainCost(int level)
    {
        return BASE_COST + bar(level);
    }

    /** {@link #trainCost(int)} scaled by {@link Config#LEVEL_COST_PERCENT}, floored at 1 CE
     * (80% before the config loads). */
    public static int levelCost(int level)
    {
        // Config values throw IllegalStateException until the config is loaded, so early callers
        // get the fallback instead of crashing.
        int pct;
        try
        {
            pct = Config.LEVEL_COST_PERCENT.get();
        }
        catch (IllegalStateException notLoaded)
        {
            pct = 80;
        }
        // Float division keeps the percentage exact before rounding: cost 5 at 80% gives 4, and
        // cost 1 at 30% rounds to 0 but is floored at 1.
        return Math.max(1, Math.round(trainCost(level) * pct / 100f));
    }

    /** {@link Config#LEVEL_IN_COLONIES} resolved, defaulting open before the config loads. */
    public static boolean levelsHere(Entity e)
    {
        try
        {
            // When leveling in colonies is allowed, the colony check is skipped entirely.
            if (Config.LEVEL_IN_COLONIES.get())
                return true;
        }
        catch (IllegalStateException notLoaded)
        {
            // Before the config loads, leveling is allowed everywhere rather than blocked.
            return true;
        }
        return !Colony.in(e);
    }

    /** Band index: one band per grade below Special+, then one per {@link #BAR} levels within Special+. */
    public static int bar(int level)
    {
        Grade g = Grade.forLevel(level);
        if (g != Grade.SPECIAL_PLUS)
            return g.ordinal();
        // Within Special+ the band continues past the grade's ordinal, one step per BAR levels; a
        // level BAR+3 past the Special+ start is ordinal + 1.
        return Grade.SPECIAL_PLUS.ordinal() + (level - Grade.SPECIAL_PLUS.minLevel) / BAR;
    }

    /** First level of {@code level}'s band: the grade's start, or the floor of its Special+ interval. */
    public static int barStart(int level)
    {
        Grade g = Grade.forLevel(level);
        if (g != Grade.SPECIAL_PLUS)
            return g.minLevel;
        // Integer division then multiplication rounds down to a multiple of BAR, so every level in
        // a Special+ band shares one start.
        return Grade.SPECIAL_PLUS.minLevel + (level - Grade.SPECIAL_PLUS.minLevel) / BAR * BAR;
    }

    /** First level of the band AFTER {@code level}'s: the next grade, or {@code level}'s Special+
     * interval's end (capped at {@link #MAX_LEVEL}). */
    public static int barEnd(int level)
    {
        Grade g = Grade.forLevel(level);
        if (g != Grade.SPECIAL_PLUS)
            return g.next().minLevel;
        // The last Special+ band may be shorter than BAR because it is cut off at MAX_LEVEL.
        return Math.min(MAX_LEVEL, barStart(level) + BAR);
    }

    /** Total CE to train levels {@code from .. to-1} once each, clamped to {@code 1 .. MAX_LEVEL-1}. */
    public static long costBetween(int from, int to)
    {
        long sum = 0;
        // From and to are clamped, so an empty or reversed range returns 0, and MAX_LEVEL itself
        // is never charged.
        for (int l = Math.max(1, from); l < Math.min(MAX_LEVEL, to); l++)
            sum += trainCost(l);
        return sum;
    }

    /** Piecewise stat curve as {level breakpoint -> power}, linear between breakpoints and
     * +{@link #STAT_PER_NOTCH} per level past the last one. */
    private static final int[] STAT_AT = {1, 5, 10, 15, 20, 25, 40, 59};
    /**
     * Must stay the same length as STAT_AT and pair with it by index; STAT_AT must be strictly
     * increasing or the interpolation divides by zero.
     */
    private static final float[] STAT_IS = {0.6f, 1.0f, 5.0f, 10.0f, 15.0f, 20.0f, 30.0f, 40.0f};
    /** Power gained per level past the last {@code STAT_AT} breakpoint. */
    public static final float STAT_PER_NOTCH = 0.05f;

    /** Pre-curve minimum levels, by grade from Grade 4. */
    private static final int[] LEGACY_MIN = {1, 5, 10, 15, 20, 30, 41};

    /** Fraction of the computed CE pool a sorcerer actually holds. */
    public static final float CE_POOL = 0.8f;
    /** Flat multiplier on every cast's cost. */
    public static final float COST_UP = 1.1f;
    /** Limitless cost multiplier without Six Eyes. */
    public static final float LIMITLESS_BLIND = 2.0f;
    /** Limitless sustain multiplier with Six Eyes. */
    public static final float SUSTAIN_SIX_EYES = 0.5f;
    public static final String POWER_MULT = "jjk_power_mult";

    /** Power for a stat level. The only place the table is read. */
    public static float statLevel(int level)
    {
        if (level <= STAT_AT[0])
            return STAT_IS[0];
        for (int i = 1; i < STAT_AT.length; i++)
        {
            if (level <= STAT_AT[i])
            {
                // Float cast before dividing; integer division would snap every level to the lower
                // breakpoint. Level 7 gives t = 2/5, power 1.0 + 4.0*0.4 = 2.6.
                float t = (float)(level - STAT_AT[i - 1]) / (STAT_AT[i] - STAT_AT[i - 1]);
                return STAT_IS[i - 1] + (STAT_IS[i] - STAT_IS[i - 1]) * t;
            }
        }
        // Past level 59 growth is linear: level 79 gives 40 + 20*0.05 = 41.
        return STAT_IS[STAT_IS.length - 1] + (level - STAT_AT[STAT_AT.length - 1]) * STAT_PER_NOTCH;
    }

    /**
     * Maps a level from the legacy scale onto the current grade curve, keeping its relative place
     * within its grade and never passing the grade's last level.
     */
    public static int fromLegacy(int old)
    {
        // Inputs are clamped to 1 through the last legacy minimum minus one, so the final legacy
        // entry is only an upper bound and never a grade start.
        old = Math.max(1, Math.min(LEGACY_MIN[LEGACY_MIN.length - 1] - 1, old));
        for (int i = LEGACY_MIN.length - 2; i >= 0; i--)
        {
            if (old < LEGACY_MIN[i])
                continue;
            // Assumes the Grade enum lists grades in order, starting at GRADE_4, matching
            // LEGACY_MIN.
            Grade g = Grade.values()[Grade.GRADE_4.ordinal() + i];
            int newLen = g.next().minLevel - g.minLevel;
            int oldLen = LEGACY_MIN[i + 1] - LEGACY_MIN[i];
            // Rounds up so a level past a legacy grade's start never maps back onto the new
            // grade's first level.
            int at = g.minLevel + (int)Math.ceil((double)((old - LEGACY_MIN[i]) * newLen) / oldLen);
            // A rounded-up position stays inside its grade.
            return Math.min(g.next().minLevel - 1, at);
        }
        return Grade.GRADE_4.minLevel;
    }

    /** Max stored CE. */
    public static float maxCe(SorcererData d)
    {
        // Heavenly is checked before mob, so a heavenly mob also gets no pool.
        if (d.heavenly())
            return 0f; // Heavenly Restriction: no CE of their own, no pool at all
        if (d.mob())
            return 9999f; // mobs get an effectively unlimited pool
        // 100 CE at stat level 1 plus 14 per stat level after that, before the trait, bonus and
        // pool multipliers.
        float base = 100f + 14f * (d.statLevel() - 1f);
        if (d.has(Trait.VAST_CURSED_ENERGY))
            base *= 1.5f;
        if (d.has(Trait.SUKUNAS_VESSEL))
            base = base * 1.15f + 8 * Math.min(20, d.fingers()); // 8 per finger, up to 20 fingers
        base *= 1.0f + EconHooks.maxCeBonus(d);
        base *= 1.0f + JJKArmor.maxCeBonus(d);
        base *= Vows.maxCeMult(d);
        return base * CE_POOL;
    }

    /** Effective config cap, never above {@link #MAX_LEVEL}. */
    public static int maxLevel()
    {
        // The config can lower the cap, but a larger configured value is still clamped down to
        // MAX_LEVEL.
        return Math.min(MAX_LEVEL, Config.get(Config.MAX_LEVEL, MAX_LEVEL));
    }

    /** Passive CE regen. */
    public static float ceRegen(SorcererData d)
    {
        float r = 0.35f + 0.03f * d.statLevel();
        if (d.has(Trait.VAST_CURSED_ENERGY))
            r *= 1.25f; // big pool refills a touch easier
        if (d.has(Trait.QUICK_RECOVERY))
            r *= 1.25f;
        if (d.domainActive())
            r *= 2.0f; // faster recovery inside your own domain
        // The server-side player lever; mobs keep their fixed rate.
        if (!d.mob())
            r *= (float)(double) Config.get(Config.CE_REGEN_MULTIPLIER, 1.0);
        return r * Vows.regenMult(d);
    }

    /** Cost multiplier for casting a move of {@code t}: vows, Rika, the flat {@link #COST_UP} tax,
     * the player config multiplier, and the Limitless / Six Eyes factors. */
    public static float costMultiplier(SorcererData d, CursedTechnique t)
    {
        boolean limitless = t != null && t.id().equals("limitless");
        float vow = Vows.costMult(d);
        vow *= RikaTechnique.costMult(d);
        // Same value as COST_UP, written out as a literal.
        vow *= 1.1f;
        // The server-side per-cast tax, real players only.
        if (!d.mob())
            vow *= playerCostMult();
        // Six Eyes discounts every cast, Limitless most of all.
        if (!d.hasTechnique("six_eyes"))
            return (limitless ? LIMITLESS_BLIND : 1f) * vow;
        // Six Eyes takes Limitless to 0.35 and every other technique to 0.75.
        return (limitless ? 0.35f : 0.75f) * vow;
    }

    static float playerCostMult()
    {
        try
        {
            // Falls back to no tax before the config loads.
            return ((Double)Config.CE_COST_MULTIPLIER.get()).floatValue();
        }
        catch (IllegalStateException notLoaded)
        {
            return 1f;
        }
    }

    /** Maintained (sustain) costs: Limitless pays double without Six Eyes; Six Eyes discounts. */
    public static float sustainMultiplier(SorcererData d, CursedTechnique t)
    {
        boolean limitless = t != null && t.id().equals("limitless");
        if (!d.hasTechnique("six_eyes"))
            return limitless ? LIMITLESS_BLIND : 1f;
        return limitless ? SUSTAIN_SIX_EYES : 0.75f;
    }

    /** Stat-derived power multiplier. */
    public static float power(SorcererData d)
    {
        // Only mobs read the stored POWER_MULT extra; for players that factor is always 1.
        return (1f + (d.statLevel() - 1f) * 0.045f) * Disclosure.powerMult(d)
               * (d.mob() ? d.extra().getFloatOr(POWER_MULT, 1f) : 1f);
    }

    /** Bare-hand melee multiplier: +180% at stat level 10. */
    public static float meleeBonus(SorcererData d)
    {
        // Heavenly bodies get 0 here, not 1, so callers must handle a zero multiplier.
        return d.heavenly() ? 0f : 1f + d.statLevel() * 0.18f;
    }

    /** Server XP multiplier: the config rate, the Heavenly Talent bonus and vows. */
    public static float xpMultiplier(SorcererData d)
    {
        // Not guarded against an unloaded config, unlike levelCost and rctGrade, so this throws if
        // called too early.
        float m = ((Double)Config.XP_MULTIPLIER.get()).floatValue();
        if (d.has(Trait.HEAVENLY_TALENT))
            m *= 1.5f; // born fast to learn
        return m * Vows.xpMult(d);
    }

    // The gating grades:
    public static final Grade RCT_GRADE = Grade.SPECIAL;      // switching RCT on
    public static final Grade FLIGHT_GRADE = Grade.SEMI_GRADE_1; // taking flight
    public static final Grade DOMAIN_GRADE = Grade.GRADE_2;   // opening a domain

    /** The grade that unlocks flight. */
    public static Grade flightGrade(SorcererData d)
    {
        // Same grade for every body; the parameter is ignored.
        return FLIGHT_GRADE;
    }

    /** Whether this body may fly. Heavenly Restriction never; an override or insect wings always;
     * otherwise only lore flyers, once they reach the flight grade (or have everything unlocked). */
    public static boolean canFly(SorcererData d)
    {
        if (d.heavenly())
            return false;
        // An override or insect wings grant flight regardless of grade.
        if (d.flightUnlockedOverride() || CursedFlight.insectWings(d))
            return true;
        return CursedFlight.loreFlyer(d) && (d.allUnlocked() || d.grade().atLeast(flightGrade(d)));
    }

    /** Whether this body has flight at all, regardless of grade. */
    public static boolean hasFlight(SorcererData d)
    {
        return !d.heavenly() && (d.flightUnlockedOverride() || CursedFlight.loreFlyer(d));
    }

    /** Whether this body can use reverse cursed technique: any RCT technique, or a vessel set. */
    public static boolean hasRct(SorcererData d)
    {
        if (d.heavenly())
            return false;
        for (String id : d.techniqueIds())
            if (CursedTechnique.RCT_TECHNIQUES.contains(id))
                return true;
        return d.vesselSet() != null;
    }

    /** The RCT gate grade from the config, or {@link #RCT_GRADE} before it loads. */
    public static Grade rctGrade(SorcererData d)
    {
        try
        {
            return Config.RCT_GRADE.get();
        }
        catch (IllegalStateException notLoaded)
        {
            return RCT_GRADE;
        }
    }

    /** A grade's name and the level it starts at. */
    public static String gradeText(Grade g)
    {
        return g.displayName + " (level " + g.minLevel + ")";
    }

    /** Slow-learned techniques: each move below Special moves up one grade. */
    public static final Set<String> SLOW_TECHNIQUES =
        Set.of("limitless", "shrine", "ten_shadows", "copy", "curse_manipulation",
            "idle_transfiguration", "star_rage", "projection_sorcery");

    /** Weak techniques: each move above Grade 4 moves down one grade. */
    public static final Set<String> WEAK_TECHNIQUES =
        Set.of("straw_doll", "miracles", "g_warstaff", "contract_repossession", "daido_sword",
            "love_rendezvous");

    /** Moves ({@code technique/move}) that count as offensive despite dealing no direct damage. */
    private static final Set<String> OFFENSIVE_NO_DAMAGE = Set.of(
        "curse_manipulation/release",
        "paralyzing_gaze/paralyzing_gaze",
        "solo_forbidden_area/solo_forbidden_area");

    /** Every paced move's unlock grade, filled lazily per technique. */
    private static final Map<Move, Grade> PACED = new IdentityHashMap<>();
    /**
     * Technique ids already paced, so each technique is processed at most once.
     */
    private static final Set<String> PACED_TECHNIQUES = new HashSet<>();

    /** A move is offensive if it deals damage or is listed in {@link #OFFENSIVE_NO_DAMAGE}. */
    public static boolean offensive(CursedTechnique t, Move m)
    {
        return m.damage() > 0 || OFFENSIVE_NO_DAMAGE.contains(t.id() + "/" + m.id());
    }

    /** A move's unlock grade from the {@link #PACED} table, falling back to its own unlock grade
     * for moves not in any registered technique. */
    public static synchronized Grade unlockGrade(Move m)
    {
        // PACED is keyed by identity, so only the exact Move instance from a registered technique
        // hits.
        Grade g = PACED.get(m);
        if (g != null)
            return g;
        // On a miss, every technique not yet paced is paced. Moves from no technique miss every
        // time and repeat this scan.
        for (CursedTechnique t : TechniqueRegistry.all())
            pace(t);
        // The hidden martial techniques are paced too.
        pace(TechniqueRegistry.hidden("taijutsu"));
        // Hidden techniques may be absent; pace ignores null.
        pace(TechniqueRegistry.hidden("heavenly"));
        g = PACED.get(m);
        // Moves outside any paced technique keep their own declared grade.
        return g != null ? g : m.unlock();
    }

    private static void pace(@Nullable CursedTechnique t)
    {
        // add returns false for an id already seen, which also guards against a cycle on re-entry.
        if (t == null || !PACED_TECHNIQUES.add(t.id()))
            return;
        String id = t.id();
        boolean martial = id.equals("taijutsu") || id.equals("heavenly");
        Map<Move, Grade> out = new IdentityHashMap<>();
        Move first = null;
        for (Move m : t.moves())
        {
            Grade g = m.unlock();
            // Fixed moves keep their grade and never take part in the starter choice or the Grade
            // 3 push.
            if (fixed(m))
            {
                out.put(m, g);
                continue;
            }
            if (martial)
            {
                // Martial moves at Grade 4 become ungraded; the rest keep their grade.
                out.put(m, g == Grade.GRADE_4 ? Grade.UNGRADED : g);
                continue;
            }
            if (SLOW_TECHNIQUES.contains(id) && g.ordinal() < Grade.SPECIAL.ordinal())
                g = g.next();
            else if (WEAK_TECHNIQUES.contains(id) && g.ordinal() > Grade.GRADE_4.ordinal())
                g = g.previous();
            out.put(m, g);
            // Ties keep the earlier move, so the first lowest-graded offensive move in list order
            // wins.
            if (offensive(t, m) && (first == null || g.ordinal() < out.get(first).ordinal()))
                first = m;
        }
        // The lowest-graded offensive move becomes the Grade 4 starter...
        if (first != null)
            out.put(first, Grade.GRADE_4);
        // ...and any other non-offensive Grade 4 move waits for Grade 3.
        if (!martial)
            for (Move m : t.moves())
                if (!fixed(m) && out.get(m) == Grade.GRADE_4 && !offensive(t, m))
                    out.put(m, Grade.GRADE_3);
        // Published only once the whole technique is computed, so unlockGrade never sees a partial
        // table for it.
        PACED.putAll(out);
    }

    /** Domain expansions and reverse cursed moves always keep their own unlock grade. */
    private static boolean fixed(Move m)
    {
        return m.isDomainExpansion() || m.isReverseCursed();
    }

    /**
     * Holder of static values and methods only.
     */
    private Progression() {}
}
