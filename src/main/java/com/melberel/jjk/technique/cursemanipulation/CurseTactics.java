package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Summoning tactics for curse manipulation mobs: a rate limit and a cap on spirits out, choosing
 * which spirit to send by situation, and move weight adjustments.
 */
public final class CurseTactics {

    public static final int CAP = 3; // at most this many spirits out at once

    public static final int GAP = 100; // ticks between summons
    public static final float LOSING = 0.30f; // own health fraction below which the finisher is wanted
    public static final float LOW = 0.40f; // own health fraction below which it counts as an opening
    public static final float FINISH = 0.35f; // target health fraction below which the finisher is wanted

    private CurseTactics() {}

    static final String LAST = "jjk_curse_last";
    /**
     * These static fields are shared by every mob, not kept per mob.
     */
    @Nullable public static SpiritKind lastKind; // the kind most recently chosen
    /** call counter and shortest tick gap between calls (MAX_VALUE until a second call happens) */
    public static int calls, shortestGap = Integer.MAX_VALUE;

    /** spirits out: living stock spirits plus released ones */
    public static int out(Mob m) {
        return GetoStock.alive(m).size() + CurseManipulationTechnique.releasedOut(m).size();
    }

    /** the gap since the last call has passed and the cap isn't reached */
    public static boolean mayCall(Mob m) {
        // default far in the past, halved so the subtraction can't overflow
        return m.level().getGameTime() - m.getPersistentData().getLongOr(LAST, Long.MIN_VALUE / 2)
                >= GAP && out(m) < CAP;
    }

    static void called(Mob m) {
        long now = m.level().getGameTime();
        // Here the full MIN_VALUE marks "never called", so the first call records no gap.
        long last = m.getPersistentData().getLongOr(LAST, Long.MIN_VALUE);
        // The cast to int is safe because the gap is at most the current game time, taken here as
        // well below int overflow.
        if (last != Long.MIN_VALUE) shortestGap = (int) Math.min(shortestGap, now - last);
        m.getPersistentData().putLong(LAST, now);
        calls++;
    }

    /** strong - prize class or special grade and up */
    public static boolean strong(SpiritKind k) {
        return k.isPrized() || k.grade.atLeast(Grade.SPECIAL);
    }

    /** an opening: own health low, or the target below half health or stunned */
    public static boolean opening(Mob m, @Nullable LivingEntity target) {
        return m.getHealth() < m.getMaxHealth() * LOW
                || (target != null && (target.getHealth() < target.getMaxHealth() * 0.5f
                || Stun.isStunned(target)));
    }

    // rank = grade first, then prized over plain
    private static int rank(SpiritKind k) { return k.grade.ordinal() * 2 + (k.isPrized() ? 1 : 0); }

    /** pick one kind for the next summon. In an opening: the highest rank.
     *  Otherwise: the lowest-ranked weak spirit, weak over strong.
     *  Ties keep the later entry. */
    static int choose(Mob m, List<SpiritKind> list, @Nullable LivingEntity target) {
        boolean desperate = opening(m, target);
        // The search starts at the last entry and replaces it only on a strict improvement, so
        // ties keep the later entry; an empty list throws.
        int best = list.size() - 1;
        for (int i = 0; i < list.size(); i++) {
            SpiritKind k = list.get(i), b = list.get(best);
            if (desperate ? rank(k) > rank(b)
                    : (!strong(k) && (strong(b) || rank(k) < rank(b))))
                best = i;
        }
        lastKind = list.get(best);
        return best;
    }

    /**
     * Which stock kind a summon takes: kinds already out are skipped unless all are out; in an
     * opening the highest rank, otherwise the lowest rank, preferring weak ones; ties break at random
     */
    static SpiritKind pickStock(Mob geto, List<SpiritKind> own, List<SpiritKind> outKinds,
                                @Nullable LivingEntity target) {
        List<SpiritKind> free = new ArrayList<>(own);
        free.removeAll(outKinds); // kinds already out are skipped
        // When every owned kind is already out, the summon picks from the whole stock again, so
        // repeats are allowed.
        if (free.isEmpty()) free = new ArrayList<>(own); // all out: fall back to the whole stock
        boolean desperate = opening(geto, target);
        if (!desperate) {
            List<SpiritKind> weak = new ArrayList<>(free);
            weak.removeIf(CurseTactics::strong);
            if (!weak.isEmpty()) free = weak; // no opening: prefer weak ones
        }
        int edge = desperate ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (SpiritKind k : free) edge = desperate ? Math.max(edge, rank(k)) : Math.min(edge, rank(k));
        final int e = edge;
        // Only kinds at the extreme rank remain, and one of them is picked at random; an empty
        // stock throws.
        free.removeIf(k -> rank(k) != e);
        lastKind = free.get(geto.getRandom().nextInt(free.size()));
        return lastKind;
    }

    /** has absorbed spirits, and either an opening or at least one weak spirit to send */
    static boolean worthRelease(Mob m, @Nullable LivingEntity target) {
        List<SpiritKind> list = CurseManipulationTechnique.absorbed(m.getData(ModAttachments.SORCERER));
        if (list.isEmpty()) return false;
        // With no opening, a stock made only of strong spirits is held back.
        return opening(m, target) || list.stream().anyMatch(k -> !strong(k));
    }

    /** a release is allowed: the call limits pass and it's worthwhile */
    public static boolean mayRelease(Mob m, @Nullable LivingEntity target) {
        return mayCall(m) && worthRelease(m, target);
    }

    /** adjusts a move's weight for the current situation */
    public static int weigh(Mob mob, Move m, int w, @Nullable LivingEntity target) {
        return switch (m.id()) {
            case "release" -> mayRelease(mob, target) ? w : 0;
            // uzumaki is a finisher: weighted up only when the target or the user is low
            case "uzumaki" -> target != null &&
                    (target.getHealth() < target.getMaxHealth() * 0.35f
                            || mob.getHealth() < mob.getMaxHealth() * 0.3f) ? w * 4 : 0;
            default -> w;
        };
    }

    /** the kind {@link CurseTactics#choose} would send first */
    public static SpiritKind wouldRelease(Mob m, List<SpiritKind> kinds,
                          @Nullable LivingEntity target) {
        // The list is copied, so choose cannot alter the caller's list.
        return kinds.get(choose(m, new ArrayList<>(kinds), target));
    }

    /** stocks spirits directly */
    public static void absorb(LivingEntity m, SpiritKind... kinds) {
        for (SpiritKind k : kinds) CurseManipulationTechnique.store(m.getData(ModAttachments.SORCERER), k);
    }

    /**
     * Stock spirits below 30% health are dissolved; released spirits below 30% health are
     * recalled.
     */
    public static void tick(Mob m) {
        // At under 30% health a stock spirit is dissolved, but a released one is recalled instead.
        for (CursedSpirit cs : GetoStock.alive(m))
            if (cs.getHealth() < cs.getMaxHealth() * 0.3f) GetoStock.dissolve(cs);
        for (CursedSpirit cs : CurseManipulationTechnique.releasedOut(m))
            if (cs.getHealth() < cs.getMaxHealth() * 0.3f)
                CurseManipulationTechnique.recallOne(m, m.getData(ModAttachments.SORCERER), cs);
    }
}
