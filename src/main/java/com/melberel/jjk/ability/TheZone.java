package com.melberel.jjk.ability;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Reactions;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * THE ZONE — a temporary heightened state. An awakened sorcerer or a special-grade curse that is
 * knocked below {@link #THRESHOLD} of its health by a strong enemy has a {@link #CHANCE} to enter it.
 * While in it: halved cooldowns on entry, full intensity, faster CE regen, {@link #RESIST} of each hit
 * shed, and a {@link #DODGE} chance to sidestep a hit ({@link #flashStep}).
 */
@EventBusSubscriber(modid = "jjk")
public final class TheZone {
    private TheZone() {}

    /** How long the Zone lasts, in ticks. */
    public static final int DURATION = 600;
    /** Cooldown before it can trip again on the same body, in ticks. */
    public static final int REST = 18_000;
    /** Triggers once health is at/below this fraction of max. */
    public static final float THRESHOLD = 0.4f;
    /** The chance on any qualifying hit. */
    public static final float CHANCE = 0.12f;
    /** The fraction of each hit SHED in the Zone. */
    public static final float RESIST = 0.5f;
    /** In-Zone dodge chance on a dodgeable hit. */
    public static final float DODGE = 0.25f;
    public static final int REGEN = 5;
    /** An enemy counts as strong if its power is no more than this below the victim's... */
    public static final double STRONG_GAP = 4.0;
    /** ... and at least this outright power. */
    public static final double MIN_ENEMY = 6.0;
    /** A hit at least this fraction of max health can't be dodged. */
    public static final float HUGE = 0.6f;

    public static final String REST_KEY = "jjk_zone_rest";
    /** Test hooks: next eligible hit enters; next dodgeable hit dodges. One-shot. */
    public static boolean forceEntry;
    public static boolean forceDodge;

    /**
     * Weak keys let an entity that is no longer referenced drop out of the map without a call to
     * leave.
     */
    private static final Map<LivingEntity, Long> UNTIL = new WeakHashMap<>();
    /**
     * Holds the last game tick of each entity's post-dodge window. Entries are never removed
     * except by reset, and a stale tick simply stops matching.
     */
    private static final Map<LivingEntity, Long> STEPPED = new WeakHashMap<>();

    public static final Sfx.Cue SURGE = Sfx.cue("zone_surge", Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.55f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.9f, 1.3f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9f, 0.6f, 1),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.25f, 1.9f, 2),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.1f, 0.6f, 9));

    /** Test hook: every onlooker remarks instead of half of them. */
    public static boolean forceEntrySpeech;

    static void init() {}

    /** True while this entity is inside the Zone. */
    public static boolean in(LivingEntity e) {
        Long until = UNTIL.get(e);
        return until != null && e.level().getGameTime() <= until;
    }

    /**
     * Who can light it: special-grade curses that aren't puppets, awakened players outside creative
     * and spectator, and awakened sorcerer NPCs.
     */
    public static boolean canEnter(LivingEntity e) {
        if (e instanceof CursedSpirit cs) return cs.kind().grade == Grade.SPECIAL && !cs.isPuppet();
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator() && awakened(e);
        return e instanceof SorcererNpc && awakened(e);
    }

    private static boolean awakened(LivingEntity e) {
        return e.hasData(ModAttachments.SORCERER) && e.getData(ModAttachments.SORCERER).awakened();
    }

    /** An entity's power: a curse's grade level (plus a boss bonus), a sorcerer's level, else a quarter of max health. */
    public static double power(LivingEntity e) {
        // A boss adds 15 on top of the grade's minimum level.
        if (e instanceof CursedSpirit cs) return cs.kind().grade.minLevel + (cs.isBoss() ? 15 : 0);
        if (awakened(e)) return e.getData(ModAttachments.SORCERER).level();
        return e.getMaxHealth() / 4.0;
    }

    /** Is {@code enemy} strong enough to be the one who makes this hit a Zone? */
    public static boolean strongEnemy(LivingEntity victim, @Nullable LivingEntity enemy) {
        if (enemy == null || enemy == victim || !enemy.isAlive()) return false;
        double p = power(enemy);
        // Both tests must pass. Against a victim of power 20 the enemy needs at least 16; against
        // a victim of power 5 it still needs MIN_ENEMY, which is 6.
        return p >= MIN_ENEMY && p >= power(victim) - STRONG_GAP;
    }

    /** Is this hit one that could open the Zone? */
    public static boolean eligible(LivingEntity victim, @Nullable LivingEntity enemy, float before) {
        if (in(victim) || !victim.isAlive() || !canEnter(victim)) return false;
        float line = victim.getMaxHealth() * THRESHOLD;
        float now = victim.getHealth();
        // Only the hit that crosses the line counts. With max 20 the line is 8, so a hit from 10
        // to 7 qualifies but a later hit from 7 to 5 does not. Zero or less means the hit was
        // lethal.
        if (now <= 0 || now > line || before <= line) return false;   // this hit must cross the line
        long rested = victim.level().getGameTime()
                - victim.getPersistentData().getLongOr(REST_KEY, -REST);
        return rested >= REST && strongEnemy(victim, enemy);
    }

    /** The trigger: a chance to enter on a qualifying hit. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        Guard.accept("TheZone.onDamaged", event, damageEvent -> {
            LivingEntity v = damageEvent.getEntity();
            if (v.level().isClientSide()) return;
            var enemy = NpcRelations.principal(damageEvent.getSource().getEntity());
            // This rebuilds the health before the hit from the health after it plus the damage
            // that landed.
            if (!eligible(v, enemy, v.getHealth() + damageEvent.getHealthDamage())) return;
            // The flag is cleared only when it is actually used, so it stays armed through hits
            // that fail eligibility.
            if (!forceEntry && v.getRandom().nextFloat() >= CHANCE) return;
            forceEntry = false;
            enter(v);
        });
    }

    /** A curse's kind color; a sorcerer's flaunt color; otherwise a default blue. */
    private static int color(LivingEntity e) {
        if (e instanceof CursedSpirit cs) return cs.kind().color;
        return awakened(e) ? Flaunt.color(e.getData(ModAttachments.SORCERER)) : 0x5DB4F0;
    }

    /**
     * Puts the entity in the Zone for {@link #DURATION} ticks: heals it up to half health, halves its
     * cooldowns, maxes its intensity, and plays the entry sound, light, shockwaves and flames.
     */
    public static void enter(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // in() compares with <=, so the state holds through tick now + DURATION inclusive.
        UNTIL.put(e, now + DURATION);
        // The rest stamp lives in persistent data, so the cooldown survives a save. The UNTIL
        // entry does not, and reset does not clear the stamp.
        e.getPersistentData().putLong(REST_KEY, now);
        // This only raises health and never lowers it.
        if (e.getHealth() < e.getMaxHealth() * 0.5f) e.setHealth(e.getMaxHealth() * 0.5f);
        SorcererData d = awakened(e) ? e.getData(ModAttachments.SORCERER) : null;
        if (d != null) {
            d.scaleCooldowns(0.5f);                                   // "Cooldowns halved"
            d.setIntensity(1f);                                       // full intensity
            // This holds intensity for the whole Zone. tick() keeps re-raising it to at least 40
            // so it cannot lapse early.
            d.intensityHold = DURATION;
        }
        int c = color(e);
        Vec3 feet = e.position();
        Vec3 chest = feet.add(0, e.getBbHeight() * 0.55, 0);
        Sfx.play(level, chest, SURGE, 1.6f);
        // The moment itself: flares, shockwaves and a dust wave out from the feet.
        Fx.flare(level, chest, 0xFFFFFF, 3.2f, 10);
        Fx.flare(level, chest, c, 2.4f, 14);
        Fx.shockwave(level, feet.add(0, 0.15, 0), new Vec3(0, 1, 0), c, 5.0, 14);
        Fx.shockwave(level, chest, new Vec3(0, 1, 0), 0xFFFFFF, 3.0, 8);
        Fx.dustWave(level, feet.add(0, 0.1, 0), 3.5, 12);
        // The ambient: particles over the body and at the hands.
        Fx.sphere(level, Fx.glowDust(c, 1.4f), chest, 1.6, 60, 0.18f);
        Fx.embers(level, chest, c, 30, 0.8);
        Fx.flattenGrass(level, feet, 3.0);
        Fx.aura(e, c, 60, 2.0f);
        Fx.handFlames(e, c, DURATION, 1.2f);
        if (e instanceof ServerPlayer sp) {
            Fx.vignette(sp, c, 0.35f, 30);
            Fx.shake(sp, 8, 0.35f);
            Fx.hitStop(sp, 3, 40);
        }
        for (ServerPlayer p : level.players()) {
            // 24 * 24 compares against the squared distance, so this is a 24-block radius.
            if (p != e && p.distanceToSqr(e) < 24 * 24) Fx.shake(p, 6, 0.2f);
        }
        onlookers(e);
        log("{} enters the Zone (health {}/{})", e.getName().getString(), fmt(e.getHealth()),
                fmt(e.getMaxHealth()));
    }

    public static void leave(LivingEntity e) {
        // A body not in the Zone is a no-op here, which makes repeated calls harmless.
        if (UNTIL.remove(e) == null) return;
        // Exit effects only for a body that is still alive.
        if (e.level() instanceof ServerLevel level && e.isAlive()) {
            Fx.sound(level, e.position(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.6f);
            Fx.spawn(level, ParticleTypes.WHITE_SMOKE, e.position().add(0, 1, 0), 10, 0.3, 0.02);
            log("{} leaves the Zone", e.getName().getString());
        }
    }

    // -------------------------------------------------------------------------------------------------
    // What it DOES while it lasts
    // -------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This is a cheap early exit, since the handler runs every server tick.
        if (UNTIL.isEmpty()) return;
        Guard.run("TheZone.tick", () -> {
            // leave() removes from UNTIL, so this iterates over a copy to avoid modifying the map
            // while looping over it.
            for (LivingEntity e : new ArrayList<>(UNTIL.keySet())) {
                if (e.isRemoved() || !e.isAlive() || !in(e)) leave(e);
                else tick(e);
            }
        });
    }

    private static void tick(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        int c = color(e);
        long t = level.getGameTime();
        RandomSource r = e.getRandom();
        // The body ignites: embers on the body, sparks and a ring at the feet.
        double w = e.getBbWidth() * 0.7;
        double h = e.getBbHeight();
        for (int i = 0; i < 3; i++) {                                 // a light coat of sparkles over the whole body
            Vec3 at = e.position().add((r.nextDouble() - .5) * 2 * w, r.nextDouble() * h, (r.nextDouble() - .5) * 2 * w);
            Fx.one(level, Fx.glowDust(c, 0.9f + r.nextFloat() * 0.6f), at, new Vec3(0, 0.05 + r.nextDouble() * 0.06, 0));
        }
        // Game-time modulos stagger the heavier effects. Embers come every 2 ticks, sparks every
        // 5, the ring every 20 and the aura every 40.
        if (t % 2 == 0) Fx.embers(level, e.position().add(0, h * 0.5, 0), c, 2, w);
        if (t % 5 == 0) Fx.spawn(level, ParticleTypes.ELECTRIC_SPARK, e.position().add(0, h * 0.6, 0), 1, w, 0.05);
        if (t % 20 == 0) Fx.ring(level, Fx.glowDust(c, 1.0f), e.position().add(0, 0.1, 0), new Vec3(0, 1, 0), 1.2, 16, 0.08f);
        if (t % 40 == 0) Fx.aura(e, c, 50, 2.0f);              // refresh the aura
        if (!awakened(e)) return;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        d.setIntensity(1f);
        // Max keeps a longer hold set elsewhere instead of cutting it down to 40.
        d.intensityHold = Math.max(d.intensityHold, 40);
        d.hurryCooldowns();
        // Extra CE regen, unless something else already governs the pool.
        boolean busy = d.infiniteCe() || d.heavenly() || d.rctActive() || !d.sustaining().isEmpty()
                || d.held != null;
        // When another system governs the CE pool, the Zone adds no regen on top of it.
        if (busy) return;
        if (e instanceof ServerPlayer sp && FlightDrain.pausesRegen(sp, d)) return;
        boolean player = e instanceof ServerPlayer;
        float max = player ? d.maxCe() : MobSorcery.mobPool(d);
        float regen = player
                ? Progression.ceRegen(d) * CursedArmor.regenMultiplier((ServerPlayer) e)
                : MobSorcery.mobRegen(d);
        // Each tick adds four times the normal regen, capped at the pool maximum.
        if (d.ce() < max) d.setCe(Math.min(max, d.ce() + 4.0f * regen));
    }

    // -------------------------------------------------------------------------------------------------
    // Reflexes
    // -------------------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // HIGHEST priority makes the dodge roll run before other handlers see the hit.
        if (UNTIL.isEmpty()) return;
        LivingEntity v = event.getEntity();
        if (v.level().isClientSide() || !in(v)) return;
        var src = event.getSource();
        // Damage that bypasses invulnerability is never dodged here, and onIncomingLate never
        // reduces it either.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Just stepped: attributed hits during the step window miss.
        Long stepped = STEPPED.get(v);
        // For 4 ticks after a sidestep, every hit with an attacker is cancelled outright, with no
        // roll. This covers follow-up hits of the same attack. Unattributed damage still lands.
        if (stepped != null && v.level().getGameTime() <= stepped && src.getEntity() != null) {
            event.setCanceled(true);
            return;
        }
        if (!dodgeable(src, event.getAmount(), v)) return;
        // Sorcerer NPCs only sidestep when heavenly, and never a player's hit.
        if (v instanceof SorcererNpc zn
                && (!zn.kind().heavenly || src.getEntity() instanceof Player)) return;
        // As with forceEntry, the flag is consumed only when the roll is actually reached.
        if (!forceDodge && v.getRandom().nextFloat() >= DODGE) return;
        forceDodge = false;
        // Only on an attack with a known origin.
        Vec3 from = src.getSourcePosition() != null ? src.getSourcePosition()
                : src.getEntity() != null ? src.getEntity().position() : null;
        // If all three step directions are blocked, the hit lands normally and no step window is
        // set.
        if (from != null && sidestep(v, from)) {
            event.setCanceled(true);
            STEPPED.put(v, v.level().getGameTime() + 4);
            log("{} steps out of {} ({})", v.getName().getString(), src.getMsgId(),
                    fmt(event.getAmount()));
        }
    }

    /** Hits that can be sidestepped: ones with a source, not explosions, domain or world-slash damage,
     *  and smaller than {@link #HUGE} of max health. */
    public static boolean dodgeable(DamageSource src, float amount,
                                    LivingEntity v) {
        // Damage with neither an attacker nor a direct entity, such as falls or fire, is never
        // dodgeable.
        if (src.getEntity() == null && src.getDirectEntity() == null) return false;   // no source → not a move
        if (src.is(DamageTypeTags.IS_EXPLOSION) || src.is(ModDamage.DOMAIN)
                || src.is(ModDamage.WORLD_SLASH)) return false;
        // For example, with max health 20 a hit of 12 or more cannot be dodged.
        return amount < v.getMaxHealth() * 0.6f;
    }

    /**
     * The Zone SMOOTHES HITS: a share of the damage never lands ({@link #RESIST}). LOW priority, so
     * handlers before it read the raw amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingLate(LivingIncomingDamageEvent event) {
        if (UNTIL.isEmpty()) return;
        LivingEntity v = event.getEntity();
        if (v.level().isClientSide() || !in(v) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return;
        // RESIST 0.5 turns a 10-damage hit into 5. LOW priority lets earlier handlers read and
        // change the raw amount first.
        event.setAmount(event.getAmount() * (1f - RESIST));
    }

    /** Flash-steps perpendicular to the attack's line on a random side, then the other side, falling
     *  back to straight away from it ({@link #flashStep}). */
    static boolean sidestep(LivingEntity v, Vec3 from) {
        Vec3 away = v.position().subtract(from).horizontal();
        // If the attack origin sits on the victim, this falls back to stepping against the facing
        // direction.
        if (away.lengthSqr() < 1e-4) away = v.getLookAngle().horizontal().scale(-1);
        // A last fallback for a vertical look, where the horizontal part is zero.
        if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
        away = away.normalize();
        // Perpendicular, random side.
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(v.getRandom().nextBoolean() ? 1 : -1);
        // The 0.3 share of the away vector angles the step slightly back from the attacker.
        Vec3 out = side.add(away.scale(0.3));
        // The tries run in order: the chosen side, the opposite side, then straight away with a
        // shorter 2.2 distance. The first that moves far enough wins.
        return flashStep(v, out, 2.6)
                || flashStep(v, side.scale(-1).add(away.scale(0.3)), 2.6)
                || flashStep(v, away, 2.2);
    }

    /**
     * One flash: sweep the path ({@link HeavenlyAbilities#sweep}) and move {@code who} as far as it
     * allows — {@link FastRun} for the blur, smoke and cloud puffs at both ends. Refused while casting
     * a domain or when the way is too short.
     */
    public static boolean flashStep(LivingEntity who, Vec3 dir, double dist) {
        if (!(who.level() instanceof ServerLevel level) || DomainManager.isCasting(who))
            return false;
        // On the ground, any direction that is not clearly upward is flattened so the step does
        // not dig into the floor.
        if (who.onGround() && dir.y < 0.2) dir = dir.horizontal();
        if (dir.lengthSqr() < 1e-4) return false;
        dir = dir.normalize();
        double moved = HeavenlyAbilities.sweep(level, who, dir, dist);
        // This value is read immediately after sweep, because it reports the lift of that same
        // sweep call.
        double lift = HeavenlyAbilities.lastLift;
        // A step shorter than 0.75 blocks is refused so a cramped spot does not count as a dodge.
        if (moved < 0.75) return false;                       // not enough room
        Vec3 from = who.position();
        Vec3 to = from.add(dir.scale(moved)).add(0, lift, 0);
        // The heights are given for a 1.8-tall body and scaled to this entity's height.
        for (double hgt : new double[]{0.25, 0.8, 1.35})       // the smoke of the burst
            Fx.spawn(level, ParticleTypes.WHITE_SMOKE, from.add(0, hgt * who.getBbHeight() / 1.8, 0), 2, 0.08, 0);
        Fx.line(level, ParticleTypes.CLOUD, from.add(0, 0.9, 0), to.add(0, 0.9, 0), 1, 0.0f);
        FastRun.run(who, to);                                // visible blur
        if (who instanceof ServerPlayer sp) Fx.speedLines(sp, 0xFFFFFF, 0.3f, 6);
        Fx.spawn(level, ParticleTypes.POOF, to.add(0, 0.15, 0), 3, 0.25, 0.02);
        // Effects are spawned at the old position before the move, and at the new one after.
        JitterPayload.send(who);
        // Heavenly bodies, Toji and awakened Maki move silently.
        boolean silent = (who.hasData(ModAttachments.SORCERER)
                        && who.getData(ModAttachments.SORCERER).heavenly())
                || (who instanceof SorcererNpc n
                        && (n.kind() == NpcKind.TOJI
                        || n.kind() == NpcKind.MAKI_AWAKENED));
        if (!silent) {
            Fx.sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 2.0f);
            Fx.sound(level, to, SoundEvents.BREEZE_JUMP, 0.35f, 1.7f);
        }
        return true;
    }

    /** The pronoun onlookers use for this entity. */
    public static String pronoun(LivingEntity e) {
        if (e instanceof SorcererNpc n) {
            // Generic kinds are checked before the switch, so the switch only sees named kinds.
            if (n.kind().isGeneric()) return "they";                  // generic NPCs
            return switch (n.kind()) {
                case NOBARA, MAKI, MAKI_AWAKENED, YUKI, HANA, URO, MIWA, MEI_MEI, RIKO, KIRARA,
                        UTAHIME -> "she";
                case URAUME -> "they";
                case KOGANE -> "it";
                default -> "he";
            };
        }
        if (e instanceof CursedSpirit cs) {
            var k = cs.kind();
            if (k == SpiritKind.SUKUNA
                    || k == SpiritKind.MAHITO
                    || k == SpiritKind.JOGO) return "he";
            return "it";
        }
        return "they";
    }

    /** "Is he high?" — the onlookers' line, with the right pronoun. */
    public static String remark(LivingEntity e) {
        String p = pronoun(e);
        // "they" takes a plural verb, so it gets its own sentence rather than "Is they high?".
        return p.equals("they") ? "Are they high?" : "Is " + p + " high?";
    }

    /** Bystanders react: a moment after entry, up to two nearby non-player entities that have a voice
     *  each get a 50% chance to say the {@link #remark}, one after another. */
    private static void onlookers(LivingEntity holder) {
        String line = remark(holder);
        // The 25-tick delay runs after the entry effects. The holder is rechecked because it may
        // have died or changed level in the meantime.
        Scheduler.later(25, () -> {   // ~1.25s in: the moment passes, THEN the world asks
            if (!holder.isAlive() || !(holder.level() instanceof ServerLevel level)) return;
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    holder.getBoundingBox().inflate(20),
                    e -> e != holder && !(e instanceof Player) && Reactions.voices(e) != null);
            // The shuffle is seeded from the entity's random, so the chosen onlookers vary between
            // entries.
            Collections.shuffle(near, new Random(holder.getRandom().nextLong()));
            int said = 0;
            for (LivingEntity e : near) {
                if (said >= 2) break;                                  // two at most
                // Each candidate rolls 50%, so zero, one or two may speak even when many are near.
                if (!forceEntrySpeech && holder.getRandom().nextFloat() >= 0.5f) continue;
                // The first speaker answers at once and the second 20 ticks later.
                int delay = said++ * 20;                               // they answer in turn, not all at once
                Scheduler.later(delay, () -> {
                    if (e.isAlive()) Speech.say(e, line);
                });
            }
        });
    }

    /**
     * This clears only the in-memory state. Rest stamps in persistent data remain.
     */
    public static void reset() {
        UNTIL.clear();
        STEPPED.clear();
    }

    private static String fmt(double v) {
        return String.format("%.1f", v);
    }

    /** Traces Zone entries, exits and dodges when {@link #LOG} is on. */
    private static void log(String msg, Object... args) {
        if (LOG) JJK.LOGGER.info("[Zone] " + msg, args);
    }

    // On only when the jjk.autotest system property is set.
    private static final boolean LOG = Boolean.getBoolean("jjk.autotest");
}
