package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Limitless barrier. Blocked damage drains a per-caster <b>meter</b> and
 * costs cursed energy; when the meter empties the barrier shatters for
 * {@link #BREAK_TICKS}, then regrows and comes back at {@link #REFORM_AT} of
 * capacity. It switches off below {@link #CE_OFF} cursed energy and returns at
 * {@link #CE_ON} (hysteresis), and is nullified inside a domain that suppresses
 * it. Out of combat the meter refills after {@link #REGEN_DELAY} ticks over
 * {@link #REFILL_TICKS} ticks; Six Eyes refills faster, enlarges the meter and
 * pays less cursed energy per blocked point. The strain colours and crack
 * effects of the barrier are drawn here as well.
 */
public final class InfinityShield {
    public static final float CE_OFF = 40f;                                // switches off below this (hysteresis off)
    public static final float CE_ON = 48f;                                 // re-forms at this (hysteresis on) — gap to CE_OFF = 8
    public static final int BREAK_TICKS = 60;                              // 3 s off after a meter break, then regrows
    static final float REFORM_AT = 0.4F;                                   // share of capacity at which a broken barrier re-forms
    static final int REGEN_DELAY = 40;                                       // ticks without a hit before the meter refills
    static final int REGEN_DELAY_SIX_EYES = 40;                              // same delay with Six Eyes
    static final int REFILL_TICKS = 80;                                    // ticks to refill from empty
    static final int REFILL_TICKS_SIX_EYES = 50;                           // Six Eyes refills faster
    public static final float STURDIER = 1.2F;                             // mob capacity multiplier
    static final float MAX_HIT_SHARE = 0.5F;                               // no single hit drains more than half the pool
    static final float CE_COST_CAP = 6f;                                   // cap on the base CE cost of one absorb
    /** Strain colours used by {@link #strainColor}. */
    static final int STRAIN_MID = 0xB48CFF;                                // colour at 0.7 strain
    static final int STRAIN_HOT = 0xFF3A4E;                                // colour at 0.95 strain and above

    static final Sfx.Cue INF_CRACK = Sfx.cue("limitless_infinity_crack",
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_HIT, 0.90f, 0.7f),
            Sfx.layer(SoundEvents.GLASS_HIT, 0.70f, 0.6f),
            Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35f, 1.4f, 1));
    static final Sfx.Cue INF_SHATTER = Sfx.cue("limitless_infinity_shatter",
            Sfx.layer(SoundEvents.GLASS_BREAK, 1.20f, 0.75f),
            Sfx.layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.00f, 0.60f),
            Sfx.layer(SoundEvents.GLASS_BREAK, 0.80f, 1.3f, 2),
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.80f, 0.5f, 3),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.25f, 1.8f));
    static final Sfx.Cue INF_STRAIN = Sfx.cue("limitless_infinity_strain",
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_CHIME, 0.50f, 0.5f),
            Sfx.layer(SoundEvents.GLASS_HIT, 0.25f, 0.5f));

    // Per-caster meter state.
    private static final class State {
        float meter = -1f;                                                 // absorb pool; -1 = not yet initialised
        long lastHit = Long.MIN_VALUE / 2;                                 // time of the last absorbed hit, for the regen delay
        long brokenUntil;                                                  // meter-broken window (no regen during it)
        boolean regrowing;                                                 // broken window ended; re-forms at REFORM_AT
        boolean lowCe;                                                     // CE starved; re-forms at CE_ON
        long lastCreak;                                                    // strain creak gate
        boolean nullified;                                                 // an enemy domain is suppressing individual powers
    }
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private static final Map<LivingEntity, Object[]> BURST = new WeakHashMap<>(); // caster -> {expireTime, source entity}
    public static final int BURST_TICKS = 30;
    /** A {@link #braceBurst} brace only forms while the shield is at least this full. */
    public static final float BURST_FULL = 0.9f;

    public static final float PLAYER_STURDIER = 1.3F;   // player capacity multiplier
    public static final float BAR_GROWTH = 0.08F;        // capacity growth per progression bar past the first

    private InfinityShield() {}

    /**
     * Braces the shield for {@link #BURST_TICKS} against damage from {@code by},
     * if Infinity is up and the meter is at least {@link #BURST_FULL} full.
     */
    public static void braceBurst(LivingEntity user, @Nullable Entity by) {
        if (by == null || !user.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = user.getData(ModAttachments.SORCERER);
        if (!LimitlessTechnique.infinityUp(user, d)) return;               // Infinity must be up
        // fraction reports 1 before the meter is initialised, so a caster not yet ticked can still
        // brace.
        if (fraction(user, d) < BURST_FULL) return;                        // only a nearly full shield braces
        BURST.put(user, new Object[] {user.level().getGameTime() + BURST_TICKS, by});
        Passive.trace(user, "infinity braces for a burst from " + by.getType().toShortString());
    }

    /** Is this exact source currently braced against? Expired braces are dropped. */
    public static boolean braced(LivingEntity user, DamageSource source) {
        if (BURST.isEmpty()) return false;
        Object[] b = BURST.get(user);
        if (b == null) return false;
        // Braces expire lazily here rather than on a tick, so an unused brace stays in the map
        // until queried or its caster is collected.
        if (user.level().getGameTime() > (long) b[0]) { BURST.remove(user); return false; }
        // Only the exact entity named in braceBurst is braced against, and damage that bypasses
        // invulnerability is never braced.
        return source.getEntity() == b[1] && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private static State state(LivingEntity user) {
        return STATES.computeIfAbsent(user, k -> new State());
    }

    /** Meter capacity: grows with stat level and, for players, with the progression
     *  bar; Six Eyes enlarges it. */
    public static float capacity(SorcererData d) {
        // Example: stat level 5 gives 150 + 7 * 4 = 178 before the multipliers; levels at or below
        // 1 stay at 150.
        float c = 150f + 7f * Math.max(0f, d.statLevel() - 1f);            // gentle per-level growth
        if (d.hasTechnique("six_eyes")) c *= 1.5f;                          // a bigger barrier
        if (d.mob()) return c * STURDIER * 1.05f;
        // Example: a player at bar 3 without Six Eyes gets 150 * 1.3 * 1.16 = 226.2; bar 1 or
        // lower adds no growth.
        return c * PLAYER_STURDIER * (1f + BAR_GROWTH * Math.max(0, Progression.bar(d.notch()) - 1));
    }

    /** Cursed-energy draw whenever the meter absorbs damage. Six Eyes is cheaper
     *  than the ordinary barrier for every struck point. */
    public static float ceCost(SorcererData d, float blocked) {
        float m = d.hasTechnique("six_eyes") ? 0.6f : 2f;
        // The base cost is capped at 6 from blocked 55 upward, so an ordinary caster pays at most
        // 12 CE per hit and a Six Eyes caster 3.6.
        return Math.min(CE_COST_CAP, 0.5f + 0.1f * blocked) * m;
    }

    /**
     * Blocked damage -> meter drain. About 1:1 for a normal hit; Black Flash drains
     * heavily and blows past 30 damage drain more than they deal.
     */
    public static float meterDamage(DamageSource source, float blocked) {
        // Black Flash skips every other multiplier: a 10-damage Black Flash drains 80, though
        // absorb still caps it at half capacity.
        if (isBlackFlash(source)) return Math.max(1f, blocked * 4f + 40f);
        float m = 1f;
        // techniques and explosions strain it more, fire less
        if (source.is(ModDamage.TECHNIQUE) || source.is(DamageTypeTags.IS_EXPLOSION)) m = 1.25f;
        // Fire is checked after techniques and explosions, so a fiery explosion drains at 0.4, not
        // 1.25.
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.HOT_FLOOR)) m = 0.4f;
        // a melee blow from a heavenly-restricted attacker drains double
        Entity attacker = source.getEntity();
        // A heavenly-restricted melee blow overrides any earlier multiplier with 2.
        if (attacker instanceof LivingEntity la && la.hasData(ModAttachments.SORCERER)
                && la.getData(ModAttachments.SORCERER).heavenly() && Aim.isMelee(source)) m = 2f;
        // blows past 30 damage drain up to twice as much
        if (blocked > 30f) m *= Math.min(2f, 1f + (blocked - 30f) / 120f);
        // Every absorbed hit drains at least 0.5, so tiny repeated hits still wear the meter down.
        return Math.max(0.5f, blocked * m);
    }

    /** A Black Flash hit: by damage type, or because the attacker has just landed one. */
    static boolean isBlackFlash(DamageSource source) {
        return source.is(ModDamage.BLACK_FLASH)
                || (source.getEntity() instanceof LivingEntity la && BlackFlash.landedNow(la));
    }

    /** Estimated damage of an incoming projectile, from its type and speed. */
    static float projectileDamage(Entity e, Vec3 velocity) {
        double speed = velocity.length();
        // A technique projectile without set damage is estimated from its size, and either way
        // counts 1.5 times.
        if (e instanceof TechniqueProjectile tp) return (tp.damage > 0f ? tp.damage : 6f + tp.size() * 8f) * 1.5f;
        if (e instanceof AbstractArrow) return (float) Math.max(2.0, 2.0 * speed * 1.2);
        if (e instanceof LargeFireball) return 9f;
        if (e instanceof AbstractHurtingProjectile) return 5f;
        if (e instanceof FallingBlockEntity) return 6f;
        return 1.5f;                                                            // anything else
    }

    /** Is the barrier down — CE starved, nullified, broken or still regrowing? */
    public static boolean isDown(LivingEntity user) {
        State s = STATES.get(user);
        return s != null && (s.lowCe || s.nullified || s.regrowing || s.brokenUntil > user.level().getGameTime());
    }

    /** Is the barrier broken or still regrowing? Low CE does not count. */
    public static boolean isShattered(LivingEntity user) {
        State s = STATES.get(user);
        return s != null && (s.regrowing || s.brokenUntil > user.level().getGameTime());
    }

    /** Is the barrier off for low CE or inside a nullifying domain? */
    public static boolean isLowCe(LivingEntity user) {
        State s = STATES.get(user);
        return s != null && (s.lowCe || s.nullified);
    }

    /** Current meter as a capacity fraction, 0-1; 1 before the meter is set. */
    public static float fraction(LivingEntity user, SorcererData d) {
        State s = STATES.get(user);
        if (s == null || s.meter < 0f) return 1f;
        return Math.max(0f, Math.min(1f, s.meter / capacity(d)));
    }

    /** Re-form progress after a meter break, 0-1. Low CE leaves the meter intact and
     *  therefore has no reform bar; this is the shatter wound's own bar. */
    public static float reformProgress(LivingEntity user) {
        State s = STATES.get(user);
        // Anything not shattered, including a CE-starved barrier, reports full progress.
        if (s == null || !isShattered(user)) return 1f;
        // During the break window before regrowth begins the bar shows 0.
        if (!s.regrowing || !user.hasData(ModAttachments.SORCERER)) return 0f;
        float cap = capacity(user.getData(ModAttachments.SORCERER));
        // The bar fills toward the re-form point, not full capacity.
        return Math.min(1f, Math.max(0f, s.meter) / (cap * REFORM_AT));
    }

    /** Current meter value, for read-out. */
    public static float meter(LivingEntity user, SorcererData d) {
        State s = STATES.get(user);
        // Before the first tick the read-out shows a full meter, matching the start-full rule in
        // tick.
        return s == null || s.meter < 0f ? capacity(d) : s.meter;
    }

    static void clear(LivingEntity user) { STATES.remove(user); }

    /** Sets the meter value directly; the rest of the state is left as is. */
    public static void setMeter(LivingEntity user, float value) { state(user).meter = value; }

    // =====================================================================
    //  Upkeep
    // =====================================================================

    /**
     * Once per tick, server only. Handles domain nullification, regrowth after a
     * break, the low-CE hysteresis, refilling and the strain shimmer — returns
     * {@code true} if the barrier is up this tick.
     */
    static boolean tick(LivingEntity user, SorcererData d, ServerLevel level) {
        State s = state(user);
        long now = level.getGameTime();
        float cap = capacity(d);
        // The meter starts full on the first tick rather than at zero, which -1 marks.
        if (s.meter < 0f) s.meter = cap;                                    // first tick: start full

        boolean six = d.hasTechnique("six_eyes");
        boolean nul = DomainManager.nullifiesInfinity(user);
        if (nul != s.nullified) {
            s.nullified = nul;
            if (nul) fizzle(user, level);                              // the barrier vanishes inside an enemy domain
            else if (!s.lowCe && s.brokenUntil == 0L) reform(user, level, true);           // an intact barrier comes back
            Passive.trace(user, nul ? "infinity nullified inside a domain"
                    : "infinity back: out of the domain");
        }
        // While nullified the break timer, regrowth, CE checks and refill all pause, so a shatter
        // window can outlast its BREAK_TICKS inside a domain.
        if (nul) return false;                                              // no regen, no draw

        if (s.brokenUntil > 0L) {
            // During the break window the meter stays at 0 and nothing regrows.
            if (now < s.brokenUntil) return false;
            s.regrowing = true;
            // Regrowth uses the same per-tick rate as a normal refill: 150 capacity over 80 ticks
            // adds 1.875 per tick, so reaching REFORM_AT takes 32 ticks after the window.
            s.meter = Math.min(cap, Math.max(0f, s.meter) + cap / (six ? REFILL_TICKS_SIX_EYES : REFILL_TICKS));
            // Until the meter reaches REFORM_AT the barrier stays down and regrowing keeps absorb
            // from taking hits.
            if (s.meter < cap * REFORM_AT) return false;              // comes back at REFORM_AT of capacity
            s.brokenUntil = 0L;
            s.regrowing = false;
            // If CE ran out during the break, the barrier stays off and the low-CE path below
            // plays the re-form when CE returns.
            if (!s.lowCe) reform(user, level, false);
        }

        // Mobs, infinite-CE casters and an owner inside their own domain never trip the low-CE
        // switch, and a starved barrier comes straight back when one of these starts to hold.
        boolean fed = d.mob() || d.infiniteCe() || DomainManager.ownerInside(user);
        // CE_OFF and CE_ON differ by 8 so CE hovering near one threshold does not flicker the
        // barrier on and off every tick.
        if (!s.lowCe && !fed && d.ce() < CE_OFF) {
            s.lowCe = true;  fizzle(user, level);
            Passive.trace(user, String.format("infinity switches off: CE %.1f < %.0f", d.ce(), CE_OFF));
        } else if (s.lowCe && (fed || d.ce() >= CE_ON)) {
            s.lowCe = false;  reform(user, level, true);
            Passive.trace(user, String.format("infinity back on: CE %.1f >= %.0f", d.ce(), CE_ON));
        }
        if (s.lowCe) return false;                                          // off: nothing absorbs

        // Capacity depends on stat level, techniques and progression, so it can shrink between
        // ticks; the meter is clamped so fraction never exceeds 1.
        if (s.meter > cap) s.meter = cap;                                   // capacity may have dropped
        // Any absorbed hit resets lastHit, so the refill waits REGEN_DELAY ticks after the latest
        // blow; lastHit starts far in the past so a fresh caster refills at once.
        if (s.meter < cap && now - s.lastHit >= (six ? REGEN_DELAY_SIX_EYES : REGEN_DELAY)) {
            s.meter = Math.min(cap, s.meter + cap / (six ? REFILL_TICKS_SIX_EYES : REFILL_TICKS));
            if (s.meter >= cap) Passive.trace(user, String.format("infinity meter refilled to %.1f", cap));
        }
        shimmer(user, level, s, cap, now);
        return true;
    }

    // =====================================================================
    //  Absorb + the cast cost
    // =====================================================================

    /**
     * Absorbs a blocked hit into the meter.
     *
     * @return the share of the damage that passes through (0 = fully absorbed, 1 = untouched)
     */
    static float absorbHit(LivingEntity user, SorcererData d, DamageSource source,
                           float blocked, Vec3 at, Vec3 normal) {
        return absorb(user, d, blocked, meterDamage(source, blocked), at, normal,
                isBlackFlash(source) ? "black flash" : "hit");
    }

    /**
     * Absorbs a projectile, estimating its damage from type and speed.
     * Returns {@code true} if the barrier stopped it entirely.
     */
    static boolean absorbProjectile(LivingEntity user, SorcererData d, Entity e, Vec3 at, Vec3 velocity) {
        // The estimate feeds both the CE cost and, after scaling below, the meter drain, so arrows
        // hurt the meter more the faster they fly: at speed 3 an arrow counts as 2 * 3 * 1.2 = 7.2
        // damage.
        float dmg = projectileDamage(e, velocity);
        // A motionless projectile has no direction to normalise, so the ripple falls back to
        // pointing straight up instead of dividing by a zero length.
        Vec3 n = velocity.lengthSqr() > 1e-6 ? velocity.normalize() : new Vec3(0, 1, 0);
        // drain in meter points: heavy projectiles drain more;
        // dmg stays the base for the CE cost
        float drain = dmg > 30f ? dmg * Math.min(2f, 1f + (dmg - 30f) / 120f) : dmg;
        // Only a fully absorbed projectile returns true; any pass-through share, even the 0.05
        // floor after a shatter, lets it continue.
        return absorb(user, d, dmg, drain, at, n, e.getType().toShortString()) <= 0f;
    }

    private static float absorb(LivingEntity user, SorcererData d, float blocked, float drain,
                                Vec3 at, Vec3 normal, String what) {
        // On the client nothing is tracked and the hit counts as fully absorbed; the server
        // decides the real outcome.
        if (!(user.level() instanceof ServerLevel level)) return 0f;
        State s = state(user);
        long now = level.getGameTime();
        // While broken, regrowing or CE starved, the whole hit passes and the meter, lastHit and
        // CE are left untouched, so regrowth is not reset by further blows.
        if (s.lowCe || s.regrowing || s.brokenUntil > now) return 1f;       // nothing standing: the blow punches straight through
        float cap = capacity(d);
        if (s.meter < 0f) s.meter = cap;
        s.lastHit = now;                                                    // the regen delay starts fresh
        // Capping the drain at half the pool means a full meter always survives its first hit;
        // only a second heavy blow before regen can shatter it.
        drain = Math.min(drain, cap * MAX_HIT_SHARE);
        // blocking draws the caster's cursed energy too, except for mobs or inside the owner's own domain
        if (!d.mob() && !DomainManager.ownerInside(user)) {
            float cost = ceCost(d, blocked);
            // If the caster cannot pay, CE drops to zero and the hit is still absorbed; the next
            // tick then sees CE below CE_OFF and switches the barrier off.
            if (!d.trySpend(cost)) d.setCe(0f);                             // blocking can't over-spend: drain to empty
        }
        // The meter before the hit is kept so the overflow can be measured once the meter goes
        // negative.
        float left = s.meter;                                               // meter before this hit
        s.meter -= drain;
        Passive.trace(user, String.format("infinity meter -%.1f (%s, %.1f dmg) -> %.1f/%.1f, CE %.1f",
                drain, what, blocked, Math.max(0f, s.meter), cap, d.ce()));
        if (s.meter <= 0f) {
            shatter(user, d, level, s, at);
            // Return the share of the drain that overflowed the meter, at least 0.05.
            return drain <= 0f ? 1f : Math.max(0.05f, Math.min(1f, (drain - Math.max(0f, left)) / drain));
        }
        strainedRipple(level, at, normal, blocked, 1f - s.meter / cap, user.getRandom());
        return 0f;
    }

    /** Strain 0-1 (1 minus the meter fraction) -> the shield's colour: pale blue,
     *  then {@link #STRAIN_MID} at 0.7, then {@link #STRAIN_HOT} at 0.95. */
    static int strainColor(float strain) {
        if (strain < 0.35f)  return 0x9FE3FF;                              // ambient
        if (strain < 0.70f)  return mix(0x9FE3FF, STRAIN_MID, (strain - 0.35f) / 0.35f);
        // Past 0.95 strain the blend is clamped, so the colour stays at STRAIN_HOT.
        return mix(STRAIN_MID, STRAIN_HOT, Math.min(1f, (strain - 0.7f) / 0.25f));
    }

    // Linear blend of two RGB colours, t clamped to 0-1.
    static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Ripple where a hit landed: rings and a glint, then cracks with a crack sound
     * past 0.3 strain and flying chips past 0.6.
     */
    static void strainedRipple(ServerLevel level, Vec3 at, Vec3 normal,
                               float strength, float strain, RandomSource r) {
        int c = strainColor(strain);
        int dim = mix(0x3E6F8C, c, strain * 0.6f);
        float rad = 0.5f + Math.min(0.6f, strength * 0.03f);               // a heavy hit settles a wider ring
        LimitlessFx.ringOut(level, at, normal, 0xFFFFFF, c, 0.05f, rad, 10);
        Scheduler.later(2, () -> LimitlessFx.ringOut(level, at, normal, c, dim, 0.10f, rad * 1.7f, 12));
        LimitlessFx.glint(level, at, c, 0.25f + strain * 0.2f, 6);         // the barrier's light at the point

        if (strain > 0.3f) {                                                // cracks turn on as the shield gets hurt
            int cracks = 2 + Math.round(strain * 4f);
            for (int i = 0; i < cracks; i++)
                crack(level, at, normal, c, 0.25f + strain * 0.45f + r.nextFloat() * 0.2f,
                        6 + Math.round(strain * 8f), r);
            Sfx.play(level, at, INF_CRACK, 0.35f + strain * 0.5f, 1.3f - strain * 0.5f);
        }
        if (strain > 0.6f) {                                                // chips fly off
            FxOptions chip = Fx.particle(FxKind.SHARD)
                    .color(0xFFFFFF).to(c).size(0.07f, 0.02f).life(16)
                    .gravity(0.3f).drag(0.94f).randomRoll().glowing().build();
            Fx.spawn(level, chip, at, 3 + Math.round(strain * 5f), 0.15, 0.12);
        }
    }

    /** One crack line in the barrier, laid in the plane across the normal. */
    private static void crack(ServerLevel level, Vec3 at, Vec3 normal, int color,
                              float len, int life, RandomSource r) {
        Vec3 dir = tangent(normal, r);
        Vec3 mid = at.add(dir.scale(len * 0.5));
        // Only the exact ambient colour counts as cool; any blended colour from 0.35 strain upward
        // draws the dark underlay.
        float heat = color == 0x9FE3FF ? 0f : 1f;
        // once the colour has heated, a dark bolt underlays the bright one
        if (heat > 0f) Fx.one(level, Fx.particle(FxKind.BOLT)
                .color(mix(color, 0x0A0008, 0.8f)).size(len * 0.5f, len * 0.45f)
                .life(life).along(dir).dark().flicker().build(), mid, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.BOLT)
                .color(mix(0xFFFFFF, color, 0.35f + 0.6f * heat)).to(color)
                .size(len * 0.54f, len * 0.48f).life(life).along(dir).flicker().build(), mid, Vec3.ZERO);
    }

    /** A unit vector inside the plane whose normal is {@code normal}. */
    private static Vec3 tangent(Vec3 normal, RandomSource r) {
        Vec3 n = normal.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : normal.normalize();
        Vec3 d = LimitlessFx.randomDir(r);
        // Removing the component along the normal keeps the crack in the shell's surface; a random
        // direction nearly parallel to the normal falls back to the x axis.
        Vec3 t = d.subtract(n.scale(d.dot(n)));
        return t.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : t.normalize();
    }

    /**
     * Ambient strain on the whole shell, more often the higher the strain: flares
     * from 0.25, cracks past 0.45, glows past 0.65 and a creak sound past 0.8.
     */
    private static void shimmer(LivingEntity user, ServerLevel level, State s, float cap, long now) {
        float strain = 1f - s.meter / cap;
        if (strain < 0.25f) return;                                         // stable up high: the ring itself is enough
        int period = strain > 0.8f ? 2 : strain > 0.6f ? 3 : strain > 0.4f ? 5 : 8;
        // Ambient effects only fire on ticks divisible by the period, from every 8th tick under
        // light strain to every 2nd near breaking.
        if (now % period != 0) return;

        RandomSource r = user.getRandom();
        int c = strainColor(strain);
        Vec3 p = shellPoint(user, r);
        Vec3 out = p.subtract(LimitlessTechnique.mid(user));
        Vec3 n = out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize();

        Fx.one(level, Fx.particle(FxKind.FLARE)
                .color(0xFFFFFF).to(c).size(0.06f, 0.14f + strain * 0.12f)
                .life(5 + r.nextInt(4)).flicker().spin(0.1f).build(), p, Vec3.ZERO);
        if (strain > 0.45f) crack(level, p, n, c, 0.2f + strain * 0.35f, 4 + r.nextInt(4), r);
        if (strain > 0.65f && r.nextInt(3) == 0)
            Fx.one(level, Fx.particle(FxKind.GLOW)
                    .color(c).to(0x3E6F8C).size(0.25f, 0.5f).life(6).flicker()
                    .build(), p, n.scale(0.01));

        // The creak waits at least 30 ticks between plays and then fires on one tick in six on
        // average, so it does not drone.
        if (strain > 0.8f && now - s.lastCreak > 30 && r.nextInt(6) == 0) {
            s.lastCreak = now;
            Sfx.play(level, p, INF_STRAIN, 0.5f, 0.9f + r.nextFloat() * 0.3f);
        }
    }

    /** A random point on the barrier shell, 0.7 outside the body's half-width. */
    private static Vec3 shellPoint(LivingEntity user, RandomSource r) {
        double rad = user.getBbWidth() * 0.5 + 0.7;
        double a = r.nextDouble() * Math.PI * 2.0;
        double y = user.getY() + 0.15 + r.nextDouble() * (user.getBbHeight() - 0.1);
        return new Vec3(user.getX() + Math.cos(a) * rad, y, user.getZ() + Math.sin(a) * rad);
    }

    /**
     * The meter emptied: the barrier shatters, stays off for {@link #BREAK_TICKS},
     * then regrows. Effects play at the hit and around the body; a player caster
     * gets chroma, kick and shake, nearby players a kick.
     */
    private static void shatter(LivingEntity user, SorcererData d, ServerLevel level,
                                State s, Vec3 at) {
        long now = level.getGameTime();
        // Setting meter to 0 here also lets regrowth start from empty whatever overflow the hit
        // had.
        s.brokenUntil = now + BREAK_TICKS;
        s.regrowing = false;
        s.meter = 0f;                                                      // broken: no bar until it re-forms
        Passive.trace(user, String.format("infinity SHATTERS - regrows after %d ticks", BREAK_TICKS));
        Vec3 c = LimitlessTechnique.mid(user);
        RandomSource r = user.getRandom();
        Fx.flash(level, at, STRAIN_HOT, 0.7f, 5);                          // the hit itself
        Fx.flash(level, c, 0x9FE3FF, 0.9f, 6);
        for (int i = 0; i < 10; i++) {                                     // cracks all over the shell
            Vec3 p = shellPoint(user, r);
            Vec3 n = p.subtract(c);
            crack(level, p, n, i % 2 == 0 ? STRAIN_HOT : 0x9FE3FF,
                    0.4f + r.nextFloat() * 0.4f, 8, r);
        }
        // falling shards, pale and red
        FxOptions shard = Fx.particle(FxKind.SHARD).color(0xFFFFFF)
                .to(0x9FE3FF).size(0.13f, 0.03f).life(28).gravity(0.25f)
                .drag(0.93f).randomRoll().glowing().build();
        Fx.sphere(level, shard, c, 0.9, 34, 0.35f);
        FxOptions redShard = Fx.particle(FxKind.SHARD).color(0xFFD0D8)
                .to(STRAIN_HOT).size(0.10f, 0.02f).life(22).gravity(0.30f)
                .drag(0.93f).randomRoll().glowing().build();
        Fx.sphere(level, redShard, c, 0.8, 14, 0.28f);
        LimitlessFx.ringOut(level, c, null, 0xFFFFFF, 0x9FE3FF,
                0.4f, 2.4f, 10);
        Fx.shockwave(level, user.position().add(0, 0.05, 0), Fx.UP,
                     0x9FE3FF, 2.6, 12);
        Fx.sparks(level, c, Vec3.ZERO, 0x9FE3FF, 20, 0.5f, 1.0f);
        Sfx.play(level, c, LimitlessTechnique.INF_BREAK, 1.2f);
        Sfx.play(level, c, INF_SHATTER, 1.1f);
        if (user instanceof ServerPlayer sp) { Fx.chroma(sp, 10, 60); Fx.kick(sp, 40); Fx.shake(sp, 8, 0.5f); }
        // players within 8 blocks feel it too
        for (ServerPlayer p : level.players())
            if (p != user && p.distanceToSqr(user) < 64.0) Fx.kick(p, 30);
    }

    /** The barrier comes back: after regrowing, or once CE or a domain no longer holds it down. */
    private static void reform(LivingEntity user, ServerLevel level, boolean fromLowCe) {
        Vec3 c = LimitlessTechnique.mid(user);
        Sfx.play(level, c, LimitlessTechnique.INF_ON, fromLowCe ? 0.4f : 0.6f);
        LimitlessFx.ringOut(level, c, null, 0xFFFFFF, 0x9FE3FF, 0.4f, 1.4f, 12);
        Passive.trace(user, fromLowCe ? "infinity re-forms (cursed energy)" : "infinity re-forms (meter full)");
    }

    /** The barrier switching off. */
    private static void fizzle(LivingEntity user, ServerLevel level) {
        Vec3 c = LimitlessTechnique.mid(user);
        Sfx.play(level, c, LimitlessTechnique.INF_OFF, 0.6f);
        Fx.one(level, Fx.particle(FxKind.GLOW)
                .color(0x9FE3FF).to(0x3E6F8C).size(1.4f, 0.4f).life(14)
                .easeIn().build(), c, Vec3.ZERO);
        Fx.sparks(level, c, Vec3.ZERO, 0x3E6F8C, 8, 0.12f, 1.0f);
    }

    /** Whether the owner's domain sure-hit applies to this user. */
    static boolean sureHitFrom(@Nullable Entity owner, LivingEntity user) {
        return owner != null && DomainManager.sureHit(owner, user);
    }
}
