package com.melberel.jjk.sorcerer;

import com.melberel.jjk.Config;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The once-per-rank trial a sorcerer passes to climb a grade. Three goals, toggleable,
 * scaled as one: exorcise curses, spend CE, and land uses of a target move.
 * <p>
 * This owns both halves: the gaps ({@link #goals}) and the counters ({@code onX}).
 * Progress resets per grade and is judged cumulatively. Counting happens only for
 * awakened, non-mob sorcerers below Special Grade+.
 */
public final class GradeChallenges {
    /**
     * This key holds the per-grade progress compound inside the sorcerer's extra data. The short
     * keys inside are "g", "k", "ce" and "m".
     */
    static final String TAG = "jjk_grade_chal";

    /** Base kill count by current grade, indexed by {@link Grade#ordinal()}. */
    static final int[] KILLS = {3, 5, 8, 10, 12, 15, 20};

    /** Cumulative CE spent, by current grade. Zero means none is asked for. Heavenly
     *  restricted sorcerers are never asked for CE. */
    static final int[] CE = {0, 300, 600, 1000, 1500, 2500, 4000};

    /** Base uses of the target move, by current grade. */
    static final int[] USES = {15, 10, 15, 15, 20, 20, 25};

    public enum Kind {KILLS, CE, MOVE}

    /** One gap to close at the gate. {@code move} is set only for {@link Kind#MOVE}. */
    public record Goal(Kind kind, int have, int need, @Nullable String move) {
        public boolean done() {
            return have >= need;
        }

        public @Nullable String move() {
            return move;
        }
    }

    /** Whether grade gates ask anything at all (the toggle). */
    public static boolean enabled() {
        // A config read before the config has loaded throws, so challenges default to enabled at
        // scale 1.
        try {
            return Config.GRADE_CHALLENGES.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    static float scale() {
        try {
            return (float) (double) Config.GRADE_CHALLENGE_SCALE.get();
        } catch (IllegalStateException notLoaded) {
            return 1F;
        }
    }

    /** True when the next level would raise the grade, so the challenge gates it. */
    public static boolean atGate(SorcererData data) {
        Grade grade = data.grade();
        // Only the level that would cross into a new grade is gated. Every other level passes
        // freely.
        return enabled() && !data.mob() && grade != Grade.SPECIAL_PLUS
                && Grade.forLevel(data.level() + 1) != grade;
    }

    /** Whether every goal of the current grade is met. */
    public static boolean passed(SorcererData data) {
        if (!atGate(data)) {
            return true;
        }
        for (Goal goal : goals(data)) {
            if (!goal.done()) {
                return false;
            }
        }
        return true;
    }

    /** {@link #passed} with a creative bypass on top. Kept out of {@link #passed} itself
     *  so progress is not shown as met for creative players. */
    public static boolean passed(SorcererData data, Player player) {
        return player.isCreative() || passed(data);
    }

    /** The gaps to close for the current grade. Empty when disabled, for mobs, or at
     *  Special Grade+. */
    public static List<Goal> goals(SorcererData data) {
        List<Goal> out = new ArrayList<>();
        Grade grade = data.grade();
        if (!enabled() || data.mob() || grade == Grade.SPECIAL_PLUS) {
            return out;
        }
        CompoundTag tag = progress(data);
        // The seven-entry tables are indexed by current grade. SPECIAL_PLUS was already returned
        // early, so it never indexes them.
        int index = grade.ordinal();
        float scale = scale();
        out.add(new Goal(Kind.KILLS, tag.getIntOr("k", 0), need(KILLS[index], scale), null));
        // Heavenly restricted sorcerers are not asked for CE.
        if (!data.heavenly() && CE[index] > 0) {
            // Spent CE is stored as a float and cut down to an int for display and comparison.
            out.add(new Goal(Kind.CE, (int) tag.getFloatOr("ce", 0F), need(CE[index], scale), null));
        }
        Move move = targetMove(data);
        if (move != null) {
            out.add(new Goal(Kind.MOVE, tag.getIntOr("m", 0), need(USES[index], scale), move.displayName()));
        }
        return out;
    }

    private static int need(int base, float scale) {
        // Any scale, even 0, still asks for at least one. Example: base 3 at scale 0.2 rounds to
        // 1.
        return Math.max(1, Math.round(base * scale));
    }

    /** The usable move with the highest unlock grade among the sorcerer's techniques (the
     *  last one wins on ties). Falls back to the hidden martial technique when none of them
     *  has a usable move; null if that has none either. */
    public static @Nullable Move targetMove(SorcererData data) {
        Move best = null;
        Grade bestGrade = null;
        for (CursedTechnique tech : data.techniques()) {
            for (Move move : tech.moves()) {
                if (!usable(data, move)) {
                    continue;
                }
                Grade gated = data.unlockGrade(move);
                // Using >= means a later move of equal unlock grade replaces the earlier one.
                if (bestGrade == null || gated.ordinal() >= bestGrade.ordinal()) {
                    best = move;
                    bestGrade = gated;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // The fallback is picked by the heavenly flag.
        CursedTechnique home = TechniqueRegistry.hidden(data.heavenly() ? "heavenly" : "taijutsu");
        if (home != null) {
            for (Move move : home.moves()) {
                if (!usable(data, move)) {
                    continue;
                }
                Grade gated = data.unlockGrade(move);
                if (bestGrade == null || gated.ordinal() >= bestGrade.ordinal()) {
                    best = move;
                    bestGrade = gated;
                }
            }
        }
        return best;
    }

    /** An unlocked move that is not a toggle, a domain expansion or reverse cursed technique. */
    private static boolean usable(SorcererData data, Move move) {
        return move.kind() != Move.Kind.TOGGLE && !move.isDomainExpansion()
                && !move.isReverseCursed() && data.unlocked(move);
    }

    /** A curse credited to the player - the kill goal. */
    public static void onExorcise(SorcererData data) {
        if (!counting(data)) {
            return;
        }
        CompoundTag tag = writable(data);
        tag.putInt("k", tag.getIntOr("k", 0) + 1);
        save(data, tag);
    }

    /** CE actually spent. */
    public static void onSpend(SorcererData data, float amount) {
        if (amount <= 0 || !counting(data)) {
            return;
        }
        CompoundTag tag = writable(data);
        tag.putFloat("ce", tag.getFloatOr("ce", 0F) + amount);
        save(data, tag);
    }

    /** A move used - counted only when it is the target move. */
    public static void onMove(SorcererData data, Move move) {
        // The target move is recomputed on every use, so it can change when new moves unlock, and
        // progress follows the new one.
        if (!counting(data) || move != targetMove(data)) {
            return;
        }
        CompoundTag tag = writable(data);
        tag.putInt("m", tag.getIntOr("m", 0) + 1);
        save(data, tag);
    }

    /** Counts only for awakened, non-mob sorcerers with a grade still to earn. */
    private static boolean counting(SorcererData data) {
        return !data.mob() && data.awakened() && data.grade() != Grade.SPECIAL_PLUS;
    }

    /** The progress carried at this grade. A stale grade in the tag means no progress. */
    private static CompoundTag progress(SorcererData data) {
        CompoundTag tag = data.extra().getCompoundOrEmpty(TAG);
        // A grade stamp that does not match is treated as empty, so earlier progress is dropped
        // once the grade changes.
        return tag.getIntOr("g", -1) == data.grade().ordinal() ? tag : new CompoundTag();
    }

    /** A working copy restamped with the current grade - the tag is rebuilt whenever it
     *  is written, so a climb resets the count. */
    private static CompoundTag writable(SorcererData data) {
        // This is copied so the stored tag is only replaced through save(), which also flags extra
        // as changed.
        CompoundTag tag = progress(data).copy();
        tag.putInt("g", data.grade().ordinal());
        return tag;
    }

    private static void save(SorcererData data, CompoundTag tag) {
        data.extra().put(TAG, tag);
        data.markExtraChanged();
    }

    private GradeChallenges() {
    }
}
