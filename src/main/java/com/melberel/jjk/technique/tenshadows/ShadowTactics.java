package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.technique.Move;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * How a sorcerer NPC paces its shikigami: a cap on how many are out, a gap between summons,
 * situational weights per move, and calling back shikigami that are losing.
 */
public final class ShadowTactics {

    /** Field cap -- at most two different moves out at once */
    public static final int CAP = 2;
    /** Minimum ticks between summons */
    public static final int GAP = 120;
    /** After this many ticks without a summon, the next one counts as an opener */
    static final int FRESH = GAP * 10;
    /** Below this health fraction a summoned shikigami is called back */
    public static final float LOSING = 0.3F;
    /** Target health fraction below which finishers are favored */
    public static final float FINISH = 0.35F;
    /** Own health fraction below which the rabbit escape is used */
    public static final float ESCAPE = 0.35F;
    /** Own health fraction below which Mahoraga is considered -- the last resort */
    public static final float LAST_RESORT = 0.2F;

    // Persistent-data key holding the game time of the last summon
    static final String LAST = "jjk_shadow_last";

    /** Diagnostic -- total summons recorded */
    public static int calls;
    /** Diagnostic -- the shortest gap seen between two summons by one summoner */
    public static int shortestGap = Integer.MAX_VALUE;

    private ShadowTactics() {}

    /** How many distinct moves the owner has out in the world */
    public static int out(LivingEntity owner) {
        // This counts distinct moves, not entities, so two shikigami from one move count as one
        // toward CAP.
        return outMoves(owner).size();
    }

    /**
     * The moves the owner currently has out, keyed by move rather than instance: two Divine Dogs
     * count as one. Shikigami without a move are keyed by their kind.
     */
    static Set<String> outMoves(LivingEntity owner) {
        Set<String> moves = new HashSet<>();
        for (Shikigami s : TenShadowsTechnique.live(owner, ShikigamiKind.values())) {
            // Carriers are skipped, so they never use up the field cap.
            if (s.isCarrier()) continue;  // carriers don't count
            String m = TenShadowsTechnique.moveOf(s);
            moves.add(m != null ? m : s.kind().name());
        }
        return moves;
    }

    /** Records a summon by a sorcerer NPC: updates the diagnostics and the last-summon time */
    static void summoned(LivingEntity c) {
        // Only sorcerer NPCs are tracked; every other summoner is ignored.
        if (!(c instanceof SorcererNpc)) return;
        long now = c.level().getGameTime();
        // Long.MIN_VALUE marks "never summoned", so the first summon does not produce a huge gap.
        long last = c.getPersistentData().getLongOr(LAST, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE) shortestGap = (int) Math.min(shortestGap, now - last);
        c.getPersistentData().putLong(LAST, now);
        calls++;
    }

    /**
     * Adjusts a move's weight for a sorcerer NPC choosing among Ten Shadows moves, given its own
     * health, the target's state and distance, and what it already has out.
     */
    public static int weigh(Mob mob, Move m, int w, @Nullable LivingEntity target, double dist, int restraint) {
        // Non-NPCs, a missing target and domain expansions keep their base weight unchanged.
        if (!(mob instanceof SorcererNpc) || target == null || m.isDomainExpansion()) return w;
        float mine = mob.getHealth() / mob.getMaxHealth();
        float theirs = target.getHealth() / target.getMaxHealth();
        // Restraint 0 means unrestrained; any other value keeps Mahoraga and the heavy openers
        // out.
        boolean worthy = (restraint == 0);
        // Mahoraga only when badly hurt and unrestrained
        if (m.id().equals("mahoraga")) return mine < LAST_RESORT && worthy ? w * 6 : 0;
        long now = mob.level().getGameTime();
        // Default far in the past, but not so far that now - last overflows
        long last = mob.getPersistentData().getLongOr(LAST, Long.MIN_VALUE / 2);
        // The rabbit escape is for when the summoner is hurt
        if (m.id().equals("rabbit_escape")) {
            // Escape needs only half the summon gap, 60 ticks, and it also ignores the field cap.
            boolean fresh = now - last >= GAP / 2;
            return mine < ESCAPE && fresh ? w * 4 : 0;
        }
        Set<String> out = outMoves(mob);
        // Respect the gap, the field cap, and never summon a move already out
        if (now - last < GAP || out.size() >= CAP || out.contains(m.id())) return 0;
        // More than FRESH (1200) ticks since the last summon. With no record at all, last is
        // MIN_VALUE/2, which also counts as an opener.
        boolean opener = now - last > FRESH;  // nothing summoned for a long while
        boolean finisher = theirs < FINISH;   // target nearly down
        boolean airborne = !target.onGround() && !target.isInWater()
                && target.getY() > mob.getY() + 1.5;
        return switch (m.id()) {
            // The dogs can't reach an airborne target; favored at range or as an opener
            case "divine_dogs" -> { if (airborne) yield 0; yield dist > 5 || opener ? w * 3 : w; }
            // Nue answers airborne or distant targets
            case "nue" -> airborne || dist > 10 ? w * 4 : w / 3;
            // The heavy summons open an unrestrained fight or finish a weakened target
            case "great_serpent", "max_elephant" -> opener && worthy || finisher ? w * 4 : 0;
            // The toad works on grounded targets at mid range
            case "toad" -> !airborne && dist >= 4 && dist <= 14 ? w * 3 : 0;
            // Totality only once Divine Dogs is on a long cooldown
            case "totality" -> dogDown(mob) ? w * 3 : 0;
            // Any other move keeps its base weight, still subject to the gap and cap checks above.
            default -> w;
        };
    }

    /** Whether Divine Dogs is on a long cooldown */
    static boolean dogDown(LivingEntity c) {
        // The threshold is 400 cooldown ticks on the ten_shadows/divine_dogs entry.
        return c.getData(ModAttachments.SORCERER).cooldown("ten_shadows/divine_dogs") > 400;
    }

    /** Calls back summoned shikigami that have dropped below {@link #LOSING} health */
    public static void tick(Mob mob) {
        // Melting needs a server level, so nothing happens on the client side.
        if (!(mob.level() instanceof ServerLevel level)) return;
        for (Shikigami s : TenShadowsTechnique.live(mob, ShikigamiKind.values())) {
            if (s.isCarrier() || TenShadowsTechnique.moveOf(s) == null) continue;  // carriers and move-less shikigami stay
            // Health is compared as a fraction of max health: a shikigami with 40 max health is
            // called back below 12.
            if (s.getHealth() < s.getMaxHealth() * LOSING) {
                TenShadowsTechnique.melt(level, s);
                JJK.devLog("[ShadowTactics] {} calls back his losing {}", mob.getName().getString(), s.kind().displayName);
            }
        }
    }
}
