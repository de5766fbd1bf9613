package com.melberel.jjk.entity.ai;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Fight Mode: when a mob is targeting an opponent and blows have been exchanged within the
 * hit-window, the mob's follow range is scaled by the configurable multiplier, and it refuses
 * to switch to a new, unrelated target beyond its normal range.
 *
 * Detection is keyed on {@code LivingDamageEvent.Post} — every hit records a strike.
 * A strike counts while it is within {@link #WINDOW} ticks.
 *
 * Reach scaling touches the {@code FOLLOW_RANGE} attribute (which also drives the A* node
 * budget), restored when the fight ends.
 *
 * The "no re-acquire when out of reach" rule is implemented by vetoing
 * {@code LivingChangeTargetEvent} whose new target exceeds the mob's normal reach.
 *
 * Per-tick work only scans watched mobs, every 10 ticks; old strike history is pruned
 * every 200 ticks.
 */
public final class FightMode {
    /** Hit-window — strikes older than this many ticks no longer count. */
    public static final int WINDOW = 200;

    /** Absolute ceiling on the boosted follow range. */
    public static final double CAP = 320.0;

    /**
     * Modifier id shared by begin, end and normalRange. normalRange subtracts only this modifier's
     * amount, so any other range bonus still counts as normal reach.
     */
    private static final Identifier ID = JJK.id("fight_mode_range");

    /** attacker → victims it struck: victim UUID → server tick of the hit. */
    private static final Map<LivingEntity, Map<UUID, Long>> BLOWS = new WeakHashMap<>();
    /** Mobs that struck or were struck recently — the only ones worth examining. */
    private static final Set<Mob> WATCH = Collections.newSetFromMap(new WeakHashMap<>());
    /** Mobs currently in fight mode → their opponent's UUID. */
    private static final Map<Mob, UUID> BOOSTED = new WeakHashMap<>();

    private FightMode() {
    }

    /**
     * Falls back to 5.0 when reading the config throws IllegalStateException, so early ticks still
     * get a usable multiplier.
     */
    public static double multiplier() {
        try {
            return Config.FIGHT_RANGE_MULTIPLIER.get();
        } catch (IllegalStateException e) {
            return 5.0; // config not loaded yet
        }
    }

    /** Whether this mob currently has its boosted range applied. */
    public static boolean active(@Nullable Entity e) {
        return e instanceof Mob m && BOOSTED.containsKey(m);
    }

    /** A base range scaled for this mob's fight state: ×multiplier mid-fight, unchanged otherwise. */
    public static double scale(Mob mob, double distance) {
        // The ceiling here is 480, not CAP. With a 96-block base and a multiplier of 5 this gives
        // 480 rather than 320.
        return active(mob) ? Math.min(480.0, distance * multiplier()) : distance;
    }

    /** Did {@code a} strike {@code b} within the window? */
    public static boolean hit(LivingEntity a, LivingEntity b) {
        Map<UUID, Long> m = BLOWS.get(a);
        if (m == null) {
            return false;
        }
        Long t = m.get(b.getUUID());
        // Ticks come from now(), so a strike and the check against it must use the same clock. A
        // hit at tick 1000 still counts at tick 1200 and no longer at 1201.
        return t != null && now(a) - t <= WINDOW;
    }

    /**
     * True only when a is a Mob targeting b, both are alive in the same level, b is not a creative
     * or spectator player, and at least one of them struck the other within WINDOW.
     */
    public static boolean fighting(LivingEntity a, LivingEntity b) {
        if (a == b || !a.isAlive() || !b.isAlive() || a.level() != b.level()) {
            return false;
        }
        if (b instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        // a must be a mob currently targeting b.
        if (!(a instanceof Mob ma) || ma.getTarget() != b) {
            return false;
        }
        boolean aHit = hit(a, b);
        boolean bHit = hit(b, a);
        if (!aHit && !bHit) {
            return false;
        }
        // Unless b struck back, b must be a mob targeting a, so a one-sided hit
        // doesn't turn into a persistent fight.
        return !(!bHit && !(b instanceof Mob mb && mb.getTarget() == a));
    }

    // ── hooks ───────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamaged(LivingDamageEvent.Post e) {
        Guard.accept("FightMode.onDamaged", e, FightMode::onDamagedBody);
    }

    /**
     * Records only hits that took health on the server and came from a living entity other than
     * the victim. The victim's UUID maps to the hit tick, and a later hit on the same victim
     * overwrites it.
     */
    private static void onDamagedBody(LivingDamageEvent.Post e) {
        LivingEntity victim = e.getEntity();
        if (victim.level().isClientSide() || e.getHealthDamage() <= 0F) {
            return;
        }
        if (!(e.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        BLOWS.computeIfAbsent(attacker, k -> new HashMap<>()).put(victim.getUUID(), now(victim));
        if (attacker instanceof Mob m) {
            WATCH.add(m);
        }
        if (victim instanceof Mob vm) {
            WATCH.add(vm);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        Guard.accept("FightMode.onServerTick", e, FightMode::onServerTickBody);
    }

    private static void onServerTickBody(ServerTickEvent.Post e) {
        var server = e.getServer();
        // All fight-mode work runs on every 10th server tick. Boosts can therefore start or stop
        // up to 9 ticks late.
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        if (WATCH.isEmpty() && BOOSTED.isEmpty()) {
            return;
        }
        double mult = multiplier();

        // Iterates over a copy because end() and WATCH.remove change the collections during the
        // loop.
        for (Mob m : new ArrayList<>(WATCH)) {
            if (m.isRemoved() || !m.isAlive() || !(m.level() instanceof ServerLevel)) {
                end(m, "gone");
                WATCH.remove(m);
                BLOWS.remove(m);
                continue;
            }
            LivingEntity t = m.getTarget();
            // A multiplier at or below about 1 never turns fight mode on. This avoids adding a
            // modifier that would do nothing.
            boolean on = mult > 1.001 && t != null && fighting(m, t);
            UUID was = BOOSTED.get(m);
            // begin also runs when the opponent changes, so the stored UUID and the modifier
            // follow the new target.
            if (on && (was == null || !was.equals(t.getUUID()))) {
                begin(m, t, mult);
            } else if (!on && was != null) {
                end(m, t == null ? "no target" : "cooled down");
            }
            // A mob stays watched while it is boosted, has a strike of its own within WINDOW, or
            // was hurt by a mob within WINDOW.
            if (!on && !recentlyInvolved(m)) {
                WATCH.remove(m);
            }
        }

        // Prunes strike history every 200 ticks, which equals WINDOW. An entry is dropped once all
        // its strikes are stale or its attacker is removed.
        if (e.getServer().getTickCount() % 200 == 0) {
            for (var entry : new ArrayList<>(BLOWS.entrySet())) {
                long now = now(entry.getKey());
                entry.getValue().values().removeIf(t -> now - t > WINDOW);
                if (entry.getValue().isEmpty() || entry.getKey().isRemoved()) {
                    BLOWS.remove(entry.getKey());
                }
            }
        }
    }

    /** Don't let a mob in fight mode switch to an unrelated target beyond its normal reach. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        if (!BOOSTED.containsKey(mob)) {
            return; // only fight mode locks targets
        }
        LivingEntity next = e.getNewAboutToBeSetTarget();
        // Target changes are never vetoed when clearing the target, when re-picking the stored
        // opponent, or when either side struck the other within WINDOW.
        if (next == null || next.getUUID().equals(BOOSTED.get(mob)) || hit(next, mob) || hit(mob, next)) {
            return; // clearing the target, same opponent, or an existing strike — all fine
        }
        // Compares against the reach without the fight boost, so distant bystanders are refused
        // while the boost is active.
        if (mob.distanceTo(next) > normalRange(mob)) {
            e.setCanceled(true);
            JJK.devLog("[FightMode] {} refused new target {} at {} blocks (beyond its normal range {})",
                    name(mob), name(next), (int) mob.distanceTo(next), (int) normalRange(mob));
        }
    }

    // ── apply / restore ─────────────────────────────────────────────────────

    private static void begin(Mob mob, LivingEntity opponent, double mult) {
        var range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range == null) {
            return;
        }
        // Read before the modifiers are stripped, so the log shows the range as it was, tether
        // bonus included.
        double before = range.getValue();
        // Strip our own and the tether's range modifiers so the math is of the true base.
        range.removeModifier(ID);
        // The tether bonus is removed here and only restored by end(). A boosted mob therefore
        // never stacks both bonuses.
        range.removeModifier(FightTether.RANGE);
        double normal = range.getValue();
        // Example: a normal range of 16 with ×5 gives 80. A range of 100 with ×5 is capped at 320.
        double want = Math.min(CAP, normal * mult);
        if (want > normal) {
            range.addOrUpdateTransientModifier(
                    new AttributeModifier(ID, want - normal, AttributeModifier.Operation.ADD_VALUE));
        }
        // The A* visit budget grows with follow range — scale it back so a boosted range
        // doesn't multiply the pathfinding cost.
        mob.getNavigation().setMaxVisitedNodesMultiplier((float) Math.min(1.0, 2.0 * normal / Math.max(1.0, want)));
        mob.getNavigation().updatePathfinderMaxVisitedNodes();
        // Checked before put, so the ON log appears once per fight and not on each opponent
        // switch.
        boolean fresh = !BOOSTED.containsKey(mob);
        BOOSTED.put(mob, opponent.getUUID());
        if (fresh) {
            JJK.devLog("[FightMode] ON  {} vs {}: follow range {} -> {} (x{})",
                    name(mob), name(opponent), (int) before, (int) range.getValue(), mult);
        }
    }

    private static void end(Mob mob, String why) {
        // Returns early unless the mob was boosted, which makes repeated calls harmless.
        if (BOOSTED.remove(mob) == null) {
            return;
        }
        var range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        double before = range == null ? 0 : range.getValue();
        if (range != null) {
            range.removeModifier(ID);
        }
        mob.getNavigation().resetMaxVisitedNodesMultiplier();
        // Put the tether's range modifier back now that fight mode releases FOLLOW_RANGE.
        FightTether.restoreRange(mob);
        mob.getNavigation().updatePathfinderMaxVisitedNodes();
        JJK.devLog("[FightMode] OFF {} ({}): follow range {} -> {}",
                name(mob), why, (int) before, range == null ? 0 : (int) range.getValue());
    }

    /** The mob's follow range without our boost. */
    private static double normalRange(Mob mob) {
        var range = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (range == null) {
            return 16.0;
        }
        AttributeModifier m = range.getModifier(ID);
        // Subtracts only the fight modifier. A mob with no FOLLOW_RANGE attribute is treated as
        // having 16.
        return range.getValue() - (m == null ? 0.0 : m.amount());
    }

    private static boolean recentlyInvolved(Mob mob) {
        if (BOOSTED.containsKey(mob)) {
            return true;
        }
        Map<UUID, Long> mine = BLOWS.get(mob);
        long now = now(mob);
        if (mine != null) {
            for (long t : mine.values()) {
                if (now - t <= WINDOW) {
                    return true;
                }
            }
        }
        // Uses the mob's own tickCount, not the server clock, because the last-hurt timestamp is
        // recorded in that counter.
        return mob.tickCount - mob.getLastHurtByMobTimestamp() <= WINDOW
                && mob.getLastHurtByMob() != null;
    }

    private static long now(Entity e) {
        MinecraftServer server = e.level().getServer();
        // Prefers the server tick so the same clock is used across all levels. Level game time is
        // the fallback when no server is present.
        return server != null ? server.getTickCount() : e.level().getGameTime();
    }

    private static String name(Entity e) {
        return e.getName().getString();
    }
}
