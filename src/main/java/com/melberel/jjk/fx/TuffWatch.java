package com.melberel.jjk.fx;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Fires the "tuff" effect when an entity shrugs off heavy hits, stands back up after a big one,
 * or when a special-grade hunter locks onto a low-grade player.
 *
 * Hits are tallied per entity over a short window; each entity has its own cooldown and each
 * level has a coarser one so a crowd can't spam the effect.
 */
public final class TuffWatch {
    private TuffWatch() {}

    private static final int WINDOW = 60;
    private static final int PER_ENTITY_COOLDOWN = 600;
    private static final int PER_LEVEL_COOLDOWN = 240;

    /**
     * One tally per entity serves both the damage window and the cooldowns; resetting the window
     * never clears cooldownUntil or standUpAt.
     */
    private static final class Tally {
        long start;
        float raw; // damage aimed at the entity within the window
        float taken; // health it actually lost within the window
        int hits;
        float biggest;
        long cooldownUntil;
        /** Tick at which a stand-up check is due (-1 when none is pending). */
        long standUpAt = -1L;
    }

    /**
     * Weak keys let an entity's tally go once nothing else holds the entity, so dead or unloaded
     * mobs need no removal step.
     */
    private static final Map<LivingEntity, Tally> TALLY = new WeakHashMap<>();
    private static final Map<ServerLevel, Long> LEVEL_COOLDOWN = new WeakHashMap<>();

    static void init() {
        // LOWEST priority with cancelled events received, so onIncoming sees the final amount and
        // can count hits other listeners blocked.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingIncomingDamageEvent.class, TuffWatch::onIncoming);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDamageEvent.Post.class, TuffWatch::onDamaged);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingChangeTargetEvent.class, TuffWatch::onTarget);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, TuffWatch::onTick);
    }

    /** Who can show the effect: players, Grade 2+ spirits, and sorcerers with a technique, heavenly restriction or Grade 2+. */
    private static boolean worthy(LivingEntity e) {
        if (e instanceof Player) return true;
        if (e instanceof CursedSpirit c) return c.kind().grade.atLeast(Grade.GRADE_2);
        if (e.hasData(ModAttachments.SORCERER)) {
            SorcererData d = e.getData(ModAttachments.SORCERER);
            return d.hasTechnique() || d.heavenly() || d.grade().atLeast(Grade.GRADE_2);
        }
        return false;
    }

    /** Grade of a hunter: spirits by kind, sorcerers only with a technique, heavenly restriction or mob flag. */
    private static @Nullable Grade grade(LivingEntity e) {
        if (e instanceof CursedSpirit c) return c.kind().grade;
        if (e.hasData(ModAttachments.SORCERER)) {
            SorcererData d = e.getData(ModAttachments.SORCERER);
            if (d.hasTechnique() || d.heavenly() || d.mob()) return d.grade();
        }
        return null;
    }

    private static Tally tally(LivingEntity e, long now) {
        Tally t = TALLY.computeIfAbsent(e, k -> new Tally());
        // A window lasts WINDOW ticks from its first hit; a hit 61 or more ticks later starts a
        // fresh window and drops the sums.
        if (now - t.start > WINDOW) {
            t.start = now;
            t.biggest = 0f;
            t.taken = 0f;
            t.raw = 0f;
            t.hits = 0;
        }
        return t;
    }

    /** Damage with neither a causing nor a direct entity doesn't count. */
    private static boolean ignored(DamageSource source) {
        return source.getEntity() == null && source.getDirectEntity() == null;
    }

    /** Counts hits that were cancelled or reduced to almost nothing; landed hits are counted in onDamaged. */
    private static void onIncoming(LivingIncomingDamageEvent event) {
        Guard.accept("TuffWatch.onIncoming", event, ev -> onIncomingBody(ev));
    }

    private static void onIncomingBody(LivingIncomingDamageEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level) || ignored(event.getSource()) || !worthy(e)) {
            return;
        }
        // Only cancelled hits or ones at or below 0.05 are counted here; the rest are counted
        // once, in onDamaged, so a landed hit is never tallied twice.
        if (!event.isCanceled() && event.getAmount() > 0.05f) {
            return; // this hit will land and be counted in onDamaged
        }
        long now = level.getGameTime();
        Tally t = tally(e, now);
        // The original amount counts as aimed damage even when nothing landed, and taken stays 0,
        // which is what makes a blocked hit look tough.
        float raw = Math.max(event.getOriginalAmount(), 0f);
        t.raw += raw;
        t.hits++;
        t.biggest = Math.max(t.biggest, raw);
        check(level, e, t, now);
    }

    /** Counts hits that landed, with the health they actually took. */
    private static void onDamaged(LivingDamageEvent.Post event) {
        Guard.accept("TuffWatch.onDamaged", event, ev -> onDamagedBody(ev));
    }

    private static void onDamagedBody(LivingDamageEvent.Post event) {
        LivingEntity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level) || ignored(event.getSource()) || !worthy(e)) {
            return;
        }
        long now = level.getGameTime();
        Tally t = tally(e, now);
        // The larger of original and inflicted damage, so reductions applied before the health
        // loss still show as heavy hits.
        float raw = Math.max(event.getOriginalDamage(), event.getInflictedDamage());
        t.raw += raw;
        t.taken += event.getHealthDamage();
        t.hits++;
        t.biggest = Math.max(t.biggest, raw);
        // check may reset the sums via fire, but the stand-up test below uses the event, not the
        // tally.
        check(level, e, t, now);
        // A single hit taking 40%+ of max health that the entity survives above 12% schedules a stand-up.
        if (e.isAlive() && event.getHealthDamage() >= e.getMaxHealth() * 0.4f && e.getHealth() > e.getMaxHealth() * 0.12f) {
            // The stand-up fires 30 ticks later in onTick, and only if the entity then still has
            // more than 10% health.
            t.standUpAt = now + 30;
        }
    }

    /** Fires when the window held heavy damage of which the entity lost at most 12%. */
    private static void check(ServerLevel level, LivingEntity e, Tally t, long now) {
        if (now < t.cooldownUntil) {
            return;
        }
        // Heavy: one big hit, or several hits adding up.
        boolean heavy = t.biggest >= 9f || t.raw >= 18f && t.hits >= 3;
        if (!heavy) {
            return;
        }
        // The floor stops division by zero. For example, raw 20 and taken 2 gives 0.10, which
        // passes; taken 3 gives 0.15, which does not.
        float ratio = t.taken / Math.max(0.001f, t.raw);
        if (ratio > 0.12f) {
            return;
        }
        // Scales with aimed damage, capped at 1.6. For example, raw 18 gives 0.6 + 0.45 = 1.05;
        // raw 40 or more gives 1.6.
        float intensity = Math.min(1.6f, 0.6f + t.raw / 40f);
        fire(level, e, t, now, intensity);
    }

    /** Runs the pending stand-up checks that are due. */
    private static void onTick(ServerTickEvent.Post event) {
        Guard.accept("TuffWatch.onTick", event, ev -> onTickBody(ev));
    }

    private static void onTickBody(ServerTickEvent.Post event) {
        if (TALLY.isEmpty()) {
            return;
        }
        for (Map.Entry<LivingEntity, Tally> entry : TALLY.entrySet()) {
            Tally t = entry.getValue();
            if (t.standUpAt < 0) {
                continue;
            }
            LivingEntity e = entry.getKey();
            if (!(e.level() instanceof ServerLevel level)) {
                continue;
            }
            long now = level.getGameTime();
            if (now < t.standUpAt) {
                continue;
            }
            // Cleared before firing so a pending check runs at most once, even when the level
            // cooldown blocks fire.
            t.standUpAt = -1;
            // Goes straight to fire, skipping the heaviness test.
            if (e.isAlive() && e.getHealth() > e.getMaxHealth() * 0.10f && now >= t.cooldownUntil) {
                fire(level, e, t, now, 0.9f);
            }
        }
    }

    /** A special-grade hunter targeting a player below Grade 1 fires the effect on the hunter. */
    private static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity hunter = event.getEntity();
        LivingEntity prey = event.getNewAboutToBeSetTarget();
        // A cancelled target change, or a target that is not a player, fires nothing.
        if (!(prey instanceof Player player) || !(hunter.level() instanceof ServerLevel level) || event.isCanceled()) {
            return;
        }
        Grade g = grade(hunter);
        if (g == null || !g.atLeast(Grade.SPECIAL)) {
            return;
        }
        // Owned spirits don't count.
        if (hunter instanceof CursedSpirit mine && mine.isOwned()) {
            return;
        }
        // A player without sorcerer data counts as Grade 4, so the effect can fire.
        Grade pg = player.hasData(ModAttachments.SORCERER)
                ? player.getData(ModAttachments.SORCERER).grade() : Grade.GRADE_4;
        if (pg.atLeast(Grade.GRADE_1)) {
            return;
        }
        long now = level.getGameTime();
        Tally t = TALLY.computeIfAbsent(hunter, k -> new Tally());
        if (now < t.cooldownUntil) {
            return;
        }
        fire(level, hunter, t, now, 0.8f);
        // Longer per-hunter cooldown for the targeting case.
        t.cooldownUntil = now + 1800;
    }

    private static void fire(ServerLevel level, LivingEntity e, Tally t, long now, float intensity) {
        Long lc = LEVEL_COOLDOWN.get(level);
        if (lc != null && now < lc) {
            return;
        }
        // Claimed before firing. The level cooldown of 240 ticks throttles all entities in the
        // level, while each entity waits 600 ticks.
        LEVEL_COOLDOWN.put(level, now + PER_LEVEL_COOLDOWN);
        t.cooldownUntil = now + PER_ENTITY_COOLDOWN;
        // Clearing the sums means the hits that just fired cannot count toward the next trigger.
        t.biggest = 0f;
        t.taken = 0f;
        t.raw = 0f;
        t.hits = 0;
        Fx.tuff(e, intensity);
    }

    // Rate limit per entity: at most one send every 100 ticks.
    private static final Map<LivingEntity, Long> LAST_SENT = new WeakHashMap<>();

    static boolean allow(LivingEntity e) {
        long now = e.level().getGameTime();
        Long last = LAST_SENT.get(e);
        // Within 100 ticks of the last accepted send, the call is refused and does not move the
        // timestamp.
        if (last != null && now - last < 100) {
            return false;
        }
        // Recorded on success only, so the next allowed call is 100 ticks after this one.
        LAST_SENT.put(e, now);
        return true;
    }
}
