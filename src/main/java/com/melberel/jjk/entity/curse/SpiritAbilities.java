/*
 * Runs the active, contact, movement and entrance abilities of cursed spirits, choosing each one
 * by the spirit's kind and its special. use() is the entry point: it checks distance, line of
 * sight and footing, starts a move and returns the cooldown to impose, where 0 means nothing
 * happened. Several moves only set fields on the spirit (dashDir and dashTicks, pendingSlam, the
 * burrow and eruption fields, nextAlt, nextCoffin). dashTick, slamLand, burrowTick and erupt later
 * read those fields to finish the move, so the entity's tick has to keep calling them. Delayed and
 * repeating steps run through Scheduler, and each one checks again that the spirit and target are
 * still alive.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.fingerbearer.RawCursedEnergyTechnique;
import com.melberel.jjk.technique.npconly.PoxBurial;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.TempBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Active-use abilities for {@link SpiritKind#special}. Each returns the
 * cooldown (ticks) to impose, or 0 when nothing was used.
 */
final class SpiritAbilities {

    /**
     * Packed colour values passed to the dust, glyph and projectile effects. GRAVE and ROT colour
     * the coffin and gravestones, ROPE the strangle line, CHANT_GOLD the chant pulse, and FOXFIRE
     * the soul-fire orbs.
     */
    private static final int GRAVE = 0x3A3228;
    private static final int ROT = 0x6A7A4A;
    private static final int ROPE = 0x6A5A40;
    private static final int CHANT_GOLD = 0xE0C070;
    private static final int FOXFIRE = 0x5AB4FF;

    /** Try the special. Returns cooldown ticks, or 0 to retry. */
    static int use(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // Distance and sight are worked out once here and handed to every handler, so all the
        // gates in one call judge the same snapshot.
        double dist = s.distanceTo(target);
        boolean sees = s.getSensing().hasLineOfSight(target);

        // the Smallpox Deity's coffin, on its own timer
        if (s.kind() == SpiritKind.SMALLPOX_DEITY && s.tickCount >= s.nextCoffin
            && dist > 2.5 && dist < 18 && sees) {
            // The coffin has its own timer, separate from the returned cooldown: the next coffin
            // is due 340 to 459 ticks later (nextInt(120) gives 0..119). The timer is set before
            // coffin() runs.
            s.nextCoffin = s.tickCount + 340 + s.getRandom().nextInt(120);
            return coffin(s, target, level);
        }
        // Kind-level abilities come first. A result of 0 from fingerBearer or rainbowDragon falls
        // through to the switch below, so these kinds can still use their special's move.
        if (s.kind() == SpiritKind.FINGER_BEARER) {
            int fb = fingerBearer(s, target, level, dist, sees);
            if (fb > 0) return fb;
        }
        if (s.kind() == SpiritKind.RAINBOW_DRAGON) {
            int rd = SpiritSpecials.rainbowDragon(s, target, level, dist, sees);
            if (rd > 0) return rd;
        }

        // Each case gates on range, sight and sometimes ground contact, and yields 0 when a gate
        // fails so the caller tries again later. Unhandled specials also give 0.
        return switch (s.kind().special) {
            // Bolt settings: orb size 0.35, speed 1.1 blocks per tick, 90% of the kind's damage,
            // and a base cooldown of 40, which becomes 40 to 59 with jitter.
            case BOLT -> dist > 3 && dist < 18 && sees
                ? bolt(s, target, level, 0.35f, 1.1, s.kind().damage * 0.9, 40) : 0;
            // LEAP is the only ranged case that does not need line of sight. It does need the
            // spirit on the ground.
            case LEAP -> dist > 3 && dist < 11 && s.onGround() ? leap(s, target, level) : 0;
            // CHARGE is a 22-tick dash at 0.75 blocks per tick, and LUNGE below is an 8-tick dash
            // at 1.1. Both are driven later by dashTick.
            case CHARGE -> dist > 5 && dist < 20 && sees && s.onGround()
                ? dash(s, target, level, 22, 0.75) : 0;
            case LUNGE -> dist > 3 && dist < 10 && sees ? dash(s, target, level, 8, 1.1) : 0;
            // SPAWNER has no range gate here because spawnFlies limits itself by counting its
            // brood.
            case SPAWNER -> spawnFlies(s, level);
            case SLAM -> dist < 5.5 ? slam(s, level) : 0;
            case THROW -> dist > 5 && dist < 22 && sees ? throwBoulder(s, target, level) : 0;
            case SCUTTLE -> dist > 2.2 && dist < 12 && sees && s.onGround()
                ? scuttle(s, target, level) : 0;
            case STRANGLE -> dist < 8 && sees ? strangle(s, target, level) : 0;
            case VENOM -> dist > 3 && dist < 9 && sees && s.onGround()
                ? venomLunge(s, target, level) : 0;
            // Handlers with more than one mode get dist and sees and do their own gating.
            case CHANT -> chant(s, target, level, dist, sees);
            case CLEAVE -> dist < 11 && sees && s.onGround() ? cleave(s, target, level) : 0;
            case FOXFIRE -> foxfire(s, target, level, dist, sees);
            case SWOOP -> dist > 4 && dist < 26 && sees ? swoop(s, target, level) : 0;
            case TANTRUM -> tantrum(s, target, level, dist, sees);
            // BURROW ignores sight: the spirit digs in whenever it is grounded and not held back
            // by burrowStart's rest rule.
            case BURROW -> burrowStart(s, level, dist);
            case BIND -> SpiritSpecials.bind(s, target, level, dist, sees);
            case BAND -> SpiritSpecials.band(s, target, level, dist, sees);
            case SWALLOW -> SpiritSpecials.swallow(s, target, level, dist, sees);
            case PEEP -> 0; // no active ability
            case MUD -> dist > 3 && dist < 15 && sees ? SpiritKindAbilities.mudBaby(s, target, level) : 0;
            case SANDSTORM -> SpiritKindAbilities.sandBurrow(s, level, dist);
            case EMBERS -> dist < 7.5 && sees ? SpiritKindAbilities.emberBreath(s, target, level) : 0;
            case MAW -> dist > 2.5 && dist < 16 && sees ? SpiritKindAbilities.mawLunge(s, target, level) : 0;
            case DROWN -> dist < 7 && sees ? SpiritKindAbilities.drownGrab(s, target, level) : 0;
            case GLUTTON -> SpiritKindAbilities.glutton(s, target, level, dist, sees);
            case STARE -> SpiritKindAbilities.stare(s, target, level, dist);
            case FROST -> SpiritKindAbilities.frost(s, target, level, dist, sees);
            default -> 0;
        };
    }

    /** Contact effects per special — applied inside the normal melee hit. */
    static void onMeleeHit(CursedSpirit s, LivingEntity target, ServerLevel level) {
        switch (s.kind().special) {
            case VENOM -> {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
                Fx.spawn(level, Fx.dust(0x6A8A2A, 0.9f),
                    target.position().add(0, target.getBbHeight() * 0.5, 0), 8, 0.25, 0.02);
            }
            // These specials keep their contact effects in SpiritKindAbilities.
            case MUD, SANDSTORM, EMBERS, MAW, DROWN, GLUTTON, STARE, FROST ->
                SpiritKindAbilities.onMeleeHit(s, target, level);
            case PEEP -> SpiritKindAbilities.onMeleeHit(s, target, level);
            case SCUTTLE -> Fx.sound(level, target.position(),
                SoundEvents.DECORATED_POT_HIT, 0.8f, 1.5f);
            case POISON -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
            case LIFESTEAL -> {
                // Heals 60% of the kind's damage per hit. For example, a damage of 10 gives 6
                // health.
                s.heal((float) s.kind().damage * 0.6f);
                Fx.burst(level, Fx.blood(1.2f),
                    target.position().add(0, target.getBbHeight() * 0.6, 0), 12, 0.25f);
            }
            case GRAB -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 2));
            case CLIMB -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            default -> {}
        }
    }

    // --- finger bearer ---

    /** Persistent flag: the innate domain has already been used. */
    static final String FB_DOMAIN = "jjk_fb_domain";

    /**
     * The domain check comes first, so a spirit under half health within 14 blocks uses it before
     * any orb. Otherwise there is a one-in-three chance per call of an orb when 4 to 18 blocks
     * away and in sight.
     */
    private static int fingerBearer(CursedSpirit s, LivingEntity target, ServerLevel level,
                                    double dist, boolean sees) {
        // below half health: innate domain, once
        if (!s.getPersistentData().getBooleanOr(FB_DOMAIN, false)
            && s.getHealth() < s.getMaxHealth() * 0.5f && dist < 14) {
            // The flag is written before the domain starts, so the domain happens at most once for
            // this entity.
            s.getPersistentData().putBoolean(FB_DOMAIN, true);
            innateDomain(s, level);
            return 60;
        }
        // On a failed roll or out of range this returns 0, and use() falls through to the kind's
        // special.
        if (dist > 4 && dist < 18 && sees && s.getRandom().nextInt(3) == 0) {
            Fx.sound(level, s.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 0.7f);
            return RawCursedEnergyTechnique.npcOrb(s, target, level);
        }
        return 0;
    }

    /** A 12-tick-radius aura for 240 ticks: the spirit gains strength, nearby
     *  non-spirit enemies are slowed, weakened and darkened. */
    private static void innateDomain(CursedSpirit s, ServerLevel level) {
        // The aura centres on the spirit's current position each pulse, so it moves with the
        // spirit.
        s.triggerAnim("action", "special");
        Vec3 c = s.position();
        Fx.sound(level, c, SoundEvents.WARDEN_EMERGE, 1.4f, 0.6f);
        Fx.sound(level, c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.5f);
        Fx.shakeNear(level, c, 20.0, 14);
        // Strength lasts 240 ticks, the same length as the repeating aura below.
        s.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 240, 1));
        // The callback receives the step index i. It returns false once the spirit is dead, so the
        // aura ends with it.
        Scheduler.repeat(240, i -> {
            if (!s.isAlive()) return false;
            Vec3 at = s.position();
            // Pulses every 10 ticks. The debuffs last 25 ticks (40 for Darkness), longer than the
            // gap, so anyone who stays inside stays affected and is freed about 25 ticks after
            // leaving.
            if (i % 10 == 0) {
                Fx.ring(level, Fx.dust(0x3A2A3A, 1.6f), at.add(0, 0.2, 0),
                    Fx.UP, 12, 60, 0f);
                Fx.ring(level, Fx.dust(0x6A1A2A, 1.2f), at.add(0, 6, 0),
                    Fx.UP, 10, 40, 0f);
                for (LivingEntity e : Aim.around(level, at, 12, s)) {
                    if (s.isFriend(e) || e instanceof CursedSpirit) continue; // spares other spirits
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 1));
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 25, 0));
                    e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0));
                }
            }
            return true;
        });
    }

    // --- shared patterns ---

    private static int bolt(CursedSpirit s, LivingEntity target, ServerLevel level,
                            float size, double speed, double damage, int cooldown) {
        // Shared straight shot for BOLT and the chant fallback. The direction is fixed at launch,
        // from eye to eye.
        s.triggerAnim("action", "special");
        Vec3 from = s.getEyePosition();
        // A normalized direction times speed gives the launch velocity, for example 1.1 blocks per
        // tick for BOLT.
        Vec3 dir = target.getEyePosition().subtract(from).normalize();
        TechniqueProjectile p = TechniqueProjectile.spawn(s, TechniqueProjectile.Visual.ORB,
            s.kind().color, size, from, dir.scale(speed), 50, new TechniqueProjectile.Behavior() {
                @Override
                public boolean onHitEntity(TechniqueProjectile proj, ServerLevel lvl,
                                           LivingEntity hit) {
                    // Hits go through Aim.technique with the damage captured at cast time.
                    Aim.technique(s, hit, (float) damage);
                    return true;
                }
                @Override
                public void onExpire(TechniqueProjectile proj, ServerLevel lvl) {
                    Fx.burst(lvl, Fx.dust(s.kind().color, 1.2f), proj.position(), 12, 0.25f);
                    Fx.spawn(lvl, ParticleTypes.SQUID_INK, proj.position(), 6, 0.2, 0.05);
                }
            });
        // The damage is also stored on the projectile, alongside the copy captured by the
        // behaviour.
        p.damage = (float) damage;
        Fx.sound(level, from, SoundEvents.BLAZE_SHOOT, 0.8f, 1.4f);
        // Adds 0 to 19 ticks of random jitter so spirits of one kind don't fire in step.
        return cooldown + s.getRandom().nextInt(20);
    }

    private static int leap(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        Vec3 to = target.position().subtract(s.position());
        // Horizontal speed is 18% of the offset and lift is 0.55 plus 2% of the full distance. A
        // target 8 blocks away on flat ground gives 1.44 horizontal and 0.71 up.
        Aim.push(s, new Vec3(to.x * 0.18, 0.55 + to.length() * 0.02, to.z * 0.18));
        Fx.burst(level, ParticleTypes.POOF, s.position(), 6, 0.1f);
        Fx.sound(level, s.position(), SoundEvents.GOAT_LONG_JUMP, 1.0f, 1.3f);
        return 50;
    }

    private static int dash(CursedSpirit s, LivingEntity target, ServerLevel level,
                            int ticks, double speed) {
        s.triggerAnim("action", "special");
        Vec3 d = target.position().subtract(s.position());
        // Vertical offset is dropped so the dash stays level. Callers require a distance over 3,
        // so the flat vector is not zero.
        s.dashDir = new Vec3(d.x, 0, d.z).normalize().scale(speed);
        // dashTicks is the dash's remaining length. dashTick sets it to 0 to end the dash early on
        // a hit or a collision.
        s.dashTicks = ticks;
        Fx.sound(level, s.position(),
            s.kind().special == SpiritKind.Special.CHARGE ? SoundEvents.RAVAGER_ROAR
                : SoundEvents.RAVAGER_STEP, 1.2f, 1.1f);
        // CHARGE costs 100 ticks and every other dash 60. venomLunge discards this value and
        // returns its own.
        return s.kind().special == SpiritKind.Special.CHARGE ? 100 : 60;
    }

    /** Custom movement for dashes/swoops — overrides ground steering while active. */
    static void dashTick(CursedSpirit s, ServerLevel level) {
        // Called once per tick while a dash, swoop or maw lunge is running. It overwrites the
        // spirit's velocity with dashDir.
        var special = s.kind().special;
        boolean swoop = special == SpiritKind.Special.SWOOP;
        boolean maw = special == SpiritKind.Special.MAW;
        // Swoops and maw lunges follow the full 3D direction. Ground dashes keep their current
        // vertical speed so gravity still acts on them.
        if (swoop || maw) {
            s.setDeltaMovement(s.dashDir);
        } else {
            s.setDeltaMovement(s.dashDir.x, s.getDeltaMovement().y, s.dashDir.z);
        }
        if (maw) {
            // Trail particles appear every other tick: portal for maw, clouds otherwise, with a
            // wider puff for swoops.
            if (s.tickCount % 2 == 0) Fx.spawn(level, ParticleTypes.PORTAL,
                s.position().add(0, s.getBbHeight() * 0.5, 0), 5, 0.3, 0.15);
        } else if (s.tickCount % 2 == 0) {
            Fx.spawn(level, ParticleTypes.CLOUD, s.position(), swoop ? 6 : 2,
                swoop ? s.getBbWidth() * 0.4 : 0.3, 0.02);
        }
        // Contact test: anything in the spirit's box grown by 0.4, except itself and its friends.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            s.getBoundingBox().inflate(0.4), e -> e != s && !s.isFriend(e))) {
            // Skips targets with more than 10 ticks of hurt immunity left, and the spirit's own
            // riders, so one pass doesn't re-hit a fresh victim.
            if (e.getInvulnerableTime() > 10 || s.hasPassenger(e)) continue;
            if (maw) { // bite instead of the ram, and end the dash
                SpiritKindAbilities.mawBite(s, e, level);
                s.dashTicks = 0;
                continue;
            }
            // A ram deals 1.4 times the kind's damage. Knockback strength is 2.4 for CHARGE, 1.8
            // for a swoop and 1.0 otherwise, with lift 0.8 for a swoop and 0.6 for the rest.
            Aim.hurt(e, s.damageSources().mobAttack(s), (float) s.kind().damage * 1.4f);
            Aim.knockFrom(e, s.position(),
                special == SpiritKind.Special.CHARGE ? 2.4 : (swoop ? 1.8 : 1.0),
                swoop ? 0.8 : 0.6);
            if (special == SpiritKind.Special.VENOM) {
                e.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
            }
            s.triggerAnim("action", "attack");
            Fx.sound(level, e.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.7f);
            // Setting the counter to 0 ends the dash after this tick. The loop still finishes, so
            // everyone touched on the same tick is hit.
            s.dashTicks = 0;
        }
        if (s.horizontalCollision || ((swoop || maw) && s.verticalCollision))
            s.dashTicks = 0; // hit a wall / landed — stop
        if (swoop && s.dashTicks == 0) { // pull out of the dive upward
            Aim.push(s, new Vec3(s.dashDir.x * 0.3, 0.55, s.dashDir.z * 0.3));
        }
    }

    private static int spawnFlies(CursedSpirit s, ServerLevel level) {
        // Kurourushi breeds roaches and every other spawner breeds fly heads.
        SpiritKind brood = s.kind() == SpiritKind.KUROURUSHI
            ? SpiritKind.KUROURUSHI_ROACH : SpiritKind.FLY_HEAD;
        // Counts living brood of that kind within 16 blocks. At 6 or more nothing spawns, but a
        // 60-tick cooldown is still returned so the spirit does not retry every tick.
        int nearby = level.getEntitiesOfClass(CursedSpirit.class,
            s.getBoundingBox().inflate(16), e -> e.kind() == brood).size();
        if (nearby >= 6) return 60;
        s.triggerAnim("action", "special");
        // Each use adds two, so a count of 5 passes the cap and ends at 7.
        for (int i = 0; i < 2; i++) {
            CursedSpirit fly = ModEntities.spirit(brood)
                .create(level, EntitySpawnReason.MOB_SUMMONED);
            // A failed create skips only that one spawn.
            if (fly == null) continue;
            // Each spawn appears at 80% of the spirit's height, with a random Gaussian sideways
            // scatter of about a block.
            Vec3 at = s.position().add(s.getRandom().nextGaussian(), s.getBbHeight() * 0.8,
                s.getRandom().nextGaussian());
            fly.snapTo(at.x, at.y, at.z, s.getRandom().nextFloat() * 360f, 0f);
            // The brood takes over the parent's current target, which may be null.
            fly.setTarget(s.getTarget());
            // spawns of an owned spirit share its owner and expire after 600 ticks
            if (s.ownerEntity() != null) { fly.setOwner(s.ownerEntity()); fly.setLifetime(600); }
            level.addFreshEntity(fly);
            Fx.spawn(level, ParticleTypes.SQUID_INK, at, 10, 0.3, 0.05);
        }
        Fx.sound(level, s.position(), SoundEvents.SLIME_SQUISH, 1.5f, 0.5f);
        return 200;
    }

    // --- the earth itself ---

    /** Arms a ground slam: {@link #slamLand} resolves it once the pending
     *  timer runs out. */
    private static int slam(CursedSpirit s, ServerLevel level) {
        // The damage comes later in slamLand. This call only arms pendingSlam at 12 and returns
        // the 90-tick cooldown.
        s.triggerAnim("action", "special");
        s.pendingSlam = 12;
        Fx.sound(level, s.position(), SoundEvents.RAVAGER_ROAR, 1.2f, 0.6f);
        return 90;
    }

    static void slamLand(CursedSpirit s, ServerLevel level) {
        Vec3 c = s.position();
        // Radius grows with size: 3 plus 0.9 times the height, so a spirit 3 blocks tall reaches
        // 5.7 blocks.
        double r = 3.0 + s.getBbHeight() * 0.9;
        BlockState below = level.getBlockState(s.blockPosition().below());
        // Block-coloured cracks and chips are drawn only when there is a block under the spirit.
        if (!below.isAir()) {
            Fx.cracks(level, Fx.block(below), c.add(0, 0.1, 0), r, 10);
            Fx.spawn(level, Fx.block(below), c, 80, r * 0.4, 0.2);
        }
        Fx.ring(level, ParticleTypes.CLOUD, c.add(0, 0.2, 0), new Vec3(0, 1, 0), 0.5, 40, 0.7f);
        Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.6f);
        Fx.sound(level, c, SoundEvents.RAVAGER_ROAR, 1.2f, 0.5f);
        // Screen shake reaches 16 plus twice the radius, for example 27.4 blocks at r = 5.7.
        Fx.shakeNear(level, c, 16 + r * 2, 12);
        // Only spirits at least 2.6 tall damage terrain. At height 3 that means a crater of radius
        // 0.6r and depth 1.9, and (int)(4 + 6) = 10 debris pieces.
        if (s.getBbHeight() >= 2.6) {
            Destruction.crater(level, c.add(0, -0.5, 0), r * 0.6, 1.0 + s.getBbHeight() * 0.3);
            Destruction.debris(level, c, r, (int) (4 + s.getBbHeight() * 2), 0.6, 0.7);
        }
        for (LivingEntity e : Aim.around(level, c, r, s)) {
            if (s.isFriend(e)) continue;
            Aim.hurt(e, s.damageSources().mobAttack(s), (float) s.kind().damage * 1.2f);
            // Adds 0.9 upward to each victim's current motion rather than replacing it.
            Aim.push(e, e.getDeltaMovement().add(0, 0.9, 0));
        }
    }

    /** A boulder thrown after a short wind-up. Not a homing bolt — it flies
     *  where it's first aimed, falling as it goes. */
    private static int throwBoulder(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        // Released 10 ticks after the wind-up and aimed at that moment. If either side has died by
        // then the throw is dropped, but the 70-tick cooldown has already been returned.
        Scheduler.later(10, () -> {
            if (!s.isAlive() || !target.isAlive()) return;
            Vec3 from = s.position().add(0, s.getBbHeight() + 0.5, 0);
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 v = to.subtract(from).normalize().scale(1.3).add(0, 0.12, 0); // gravity arc
            TechniqueProjectile p = TechniqueProjectile.spawn(s, TechniqueProjectile.Visual.ORB,
                0x6A6A70, 0.9f, from, v, 50, new TechniqueProjectile.Behavior() {
                    @Override
                    public void onTick(TechniqueProjectile proj, ServerLevel lvl) {
                        // Each tick takes 0.03 off the vertical speed, starting from the 0.12 lift
                        // given at launch, so the boulder arcs down.
                        proj.setDeltaMovement(proj.getDeltaMovement().add(0, -0.03, 0)); // real arc
                        Fx.spawn(lvl, Fx.block(Blocks.COBBLESTONE.defaultBlockState()),
                            proj.position(), 3, 0.3, 0);
                    }
                    @Override
                    public boolean onHitEntity(TechniqueProjectile proj, ServerLevel lvl,
                                               LivingEntity hit) {
                        Aim.hurt(hit, s.damageSources().mobAttack(s),
                            (float) s.kind().damage * 1.3f);
                        Aim.knockFrom(hit, proj.position(), 1.2, 0.5);
                        return true;
                    }
                    @Override
                    public void onExpire(TechniqueProjectile proj, ServerLevel lvl) {
                        Fx.spawn(lvl, Fx.block(Blocks.COBBLESTONE.defaultBlockState()),
                            proj.position(), 40, 0.6, 0.2);
                        Fx.sound(lvl, proj.position(), SoundEvents.STONE_BREAK, 1.5f, 0.6f);
                        // The expiry blast has radius 1.8 around wherever the boulder ends.
                        Destruction.explode(s, proj.position(), 1.8f, false);
                    }
                });
            // The stored projectile damage is 1.0 times the kind's damage, while a direct hit in
            // onHitEntity deals 1.3 times.
            p.damage = (float) s.kind().damage;
            Fx.sound(level, from, SoundEvents.RAVAGER_ATTACK, 1.0f, 0.8f);
        });
        return 70;
    }

    /** The Smallpox Deity's coffin: the ground under the victim cracks,
     *  gravestones rise in a ring around them, then the pox burial starts. */
    private static int coffin(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // Everything is placed around the target's block at cast time. A target that walks away
        // leaves the ring behind, but the burial still looks the target up directly.
        s.triggerAnim("action", "special");
        BlockPos feet = target.blockPosition();
        Vec3 c = Vec3.atBottomCenterOf(feet);
        // the crater opens and rot wells from it
        Fx.cracks(level, Fx.dust(GRAVE, 1.3f), c.add(0, 0.05, 0), 3.5, 10);
        Fx.spawn(level, Fx.dust(ROT, 1.0f), c.add(0, 0.3, 0), 20, 1.2, 0.01);
        Fx.sound(level, c, SoundEvents.BELL_BLOCK, 2.0f, 0.5f);
        Fx.sound(level, s.position(), SoundEvents.WARDEN_AMBIENT, 1.5f, 0.6f);
        // A second, slightly lower bell sounds 8 ticks after the first.
        Scheduler.later(8, () -> Fx.sound(level, c, SoundEvents.BELL_BLOCK, 2.0f, 0.45f));
        // tombstones rise in a ring around the target, one after another
        int graves = 7;
        // Seven gravestones spread evenly, 2π/7 apart, on a 4.5-block circle from a random
        // starting angle. They rise every other tick from tick 2 to tick 14.
        double baseAlpha = s.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < graves; i++) {
            double a = baseAlpha + Math.PI * 2 * i / graves;
            BlockPos at = BlockPos.containing(c.x + Math.cos(a) * 4.5, c.y,
                c.z + Math.sin(a) * 4.5);
            Scheduler.later(2 + i * 2, () -> gravestone(level, at));
        }
        // the pox in the coffin
        Scheduler.later(16, () -> {
            // The burial starts at tick 16, after the last grave. It is cancelled if either side
            // is dead, the target has changed level, or it is more than 32 blocks away. Damage is
            // the kind's damage plus 35% of the target's max health: 8 + 20 × 0.35 = 15.
            if (!s.isAlive() || !target.isAlive() || target.level() != level
                || target.distanceTo(s) > 32f) return;
            PoxBurial.start(level, s, target, null, null,
                (float) (s.kind().damage + target.getMaxHealth() * 0.35f));
        });
        return 60;
    }

    /** A temporary mossy gravestone (200 ticks) on open ground near the spot. */
    private static void gravestone(ServerLevel level, BlockPos near) {
        // find open ground near the spot — air above a sturdy top face
        BlockPos ground = null;
        // Scans from 3 above the spot down to 4 below and takes the highest air block that stands
        // on a sturdy top face. A spot with no such block gets no gravestone.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos p = near.above(dy);
            if (level.getBlockState(p).isAir()
                && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                ground = p;
                break;
            }
        }
        if (ground == null) return;
        // The floor's block state is read before placing, so the dust matches the ground the stone
        // rises from.
        BlockState below = level.getBlockState(ground.below());
        // The wall cap is placed only if the base block was placed. Both are temporary and last
        // 200 ticks.
        if (!TempBlocks.place(level, ground, Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), 200)) return;
        TempBlocks.place(level, ground.above(),
            Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState(), 200);
        Vec3 v = Vec3.atBottomCenterOf(ground);
        Fx.spawn(level, Fx.block(below), v.add(0, 0.2, 0), 24, 0.4, 0.15);
        Fx.spawn(level, Fx.dust(GRAVE, 1.2f), v.add(0, 1.0, 0), 8, 0.3, 0.02);
        Fx.sound(level, v, SoundEvents.GRAVEL_BREAK, 1.2f, 0.5f);
        Fx.sound(level, v, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.6f);
    }

    // --- the rest of the bestiary ---

    /** A quick skittering shuffle — three short hops toward the target with
     *  alternating sidesteps between them. */
    private static int scuttle(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        // Hops go off at 0, 5 and 10 ticks. n copies the loop index because the lambda needs an
        // effectively final value.
        for (int i = 0; i < 3; i++) {
            int n = i;
            Scheduler.later(i * 5, () -> {
                if (!s.isAlive() || !target.isAlive()) return;
                Vec3 d = target.position().subtract(s.position());
                Vec3 f = new Vec3(d.x, 0, d.z);
                // Skips a hop when the target is straight above or below, where the flat direction
                // cannot be normalized.
                if (f.lengthSqr() < 0.0001) return;
                f = f.normalize();
                // The sidestep is perpendicular to the forward direction with magnitude 0.28. Hops
                // 0 and 2 go one way and hop 1 goes the other, which makes the zigzag.
                Vec3 side = new Vec3(-f.z, 0, f.x).scale((n % 2 == 0 ? 1 : -1) * 0.28);
                Aim.push(s, f.scale(0.42).add(side).add(0, 0.26, 0)); // the scuttle hop
                Fx.sound(level, s.position(), SoundEvents.DECORATED_POT_HIT,
                    0.6f, 1.6f + n * 0.12f); // little clicks, not one sweep
                Fx.spawn(level, ParticleTypes.POOF, s.position(), 2, 0.1, 0.01);
            });
        }
        // One time in three an extra vex sound plays.
        if (s.getRandom().nextInt(3) == 0)
            Fx.sound(level, s.position(), SoundEvents.VEX_AMBIENT, 0.8f, 0.6f);
        // 45 to 64 ticks of cooldown.
        return 45 + s.getRandom().nextInt(20);
    }

    /** A rope at the neck: lifts and slows the target, drags it toward the
     *  spirit and chokes it while in range. */
    private static int strangle(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // use() starts this within 8 blocks, but the hold continues out to 12.
        s.triggerAnim("action", "special");
        Fx.sound(level, target.position(), SoundEvents.LEAD_TIED, 1.4f, 0.6f);
        Fx.sound(level, s.position(), SoundEvents.DROWNED_AMBIENT, 1.2f, 0.5f);
        int ticks = 40;
        // Levitation (30 ticks) ends before Slowness (40 ticks) and the choke, so the target drops
        // back down during the last 10 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0, false, true)); // lifted
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 2, false, true));
        // Ends early if either side dies, the target changes level or it gets more than 12 blocks
        // away.
        Scheduler.repeat(ticks, i -> {
            if (!s.isAlive() || !target.isAlive() || target.level() != level
                || s.distanceTo(target) > 12f) return false;
            Vec3 neck = target.position().add(0, target.getBbHeight() * 0.85, 0);
            // The rope is drawn every other tick as a line from the neck to 5 blocks above it.
            if (i % 2 == 0) Fx.line(level, Fx.dust(ROPE, 0.55f), neck, neck.add(0, 5, 0), 3, 0f);
            if (i % 5 == 0) { // drag them toward the spirit
                Vec3 pull = s.position().subtract(target.position());
                pull = new Vec3(pull.x, 0, pull.z);
                // The pull is applied only while the target is more than 2 blocks away
                // horizontally (squared length over 4), adding 0.12 every 5 ticks.
                if (pull.lengthSqr() > 4) Aim.addPush(target, pull.normalize().scale(0.12));
            }
            // Chokes land at i = 9, 19, 29 and 39. Four hits at 45% each add up to 1.8 times the
            // kind's damage over the full hold.
            if (i % 10 == 9) {
                Aim.hurt(target, s.damageSources().mobAttack(s),
                    (float) s.kind().damage * 0.45f);
                Fx.sound(level, neck, SoundEvents.PLAYER_HURT_DROWN, 0.8f, 0.7f);
            }
            return true;
        });
        return 130 + s.getRandom().nextInt(40);
    }

    /** A short poisoned lunge. */
    private static int venomLunge(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // The lunge reuses dash with 8 ticks at 1.15. Because the special is VENOM, dashTick
        // poisons whatever the lunge rams.
        Fx.sound(level, s.position(), SoundEvents.SPIDER_AMBIENT, 1.0f, 1.3f);
        // dash's own cooldown is ignored in favour of 55 to 74 ticks.
        dash(s, target, level, 8, 1.15);
        return 55 + s.getRandom().nextInt(20);
    }

    // --- more specials ---

    /** Chant: stand and build a 30-tick chant that ends in a pulse that weakens,
     *  slows and hurts everyone in sight; the bolt is the fallback between chants. */
    private static int chant(CursedSpirit s, LivingEntity target, ServerLevel level,
                             double dist, boolean sees) {
        // The chant runs on nextAlt, 220 to 299 ticks apart. In between, the bolt below is used.
        if (s.tickCount >= s.nextAlt && dist < 14 && sees) {
            s.nextAlt = s.tickCount + 220 + s.getRandom().nextInt(80);
            s.triggerAnim("action", "special");
            Vec3 c = s.position().add(0, s.getBbHeight() * 0.6, 0);
            Fx.sound(level, c, SoundEvents.EVOKER_PREPARE_WOLOLO, 1.4f, 0.5f);
            Fx.sound(level, c, SoundEvents.BELL_BLOCK, 1.2f, 0.5f);
            // Over 30 ticks the enchant ring grows by 0.05 per tick and is drawn every 4 ticks.
            // The pulse fires on the last step, i == 29, and never fires if the spirit dies first.
            Scheduler.repeat(30, i -> {
                if (!s.isAlive()) return false;
                Vec3 at = s.position().add(0, s.getBbHeight() * 0.6, 0);
                if (i % 4 == 0) Fx.ring(level, ParticleTypes.ENCHANT, at,
                    Fx.UP, 1.2 + i * 0.05, 12, 0.02f);
                if (i % 10 == 5) Fx.sound(level, at, SoundEvents.EVOKER_AMBIENT,
                    1.0f, 0.45f + i * 0.004f);
                if (i == 29) chantPulse(s, level);
                return true;
            });
            // The 40-tick cooldown covers the 30-tick chant.
            return 40;
        }
        // The fallback bolt is weaker than BOLT's: size 0.3, speed 0.9, 70% damage and 45 to 64
        // ticks of cooldown.
        return dist > 3 && dist < 18 && sees ? bolt(s, target, level, 0.3f, 0.9,
            s.kind().damage * 0.7, 45) : 0;
    }

    private static void chantPulse(CursedSpirit s, ServerLevel level) {
        // Centred at mid-height with radius 14.
        Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
        double r = 14;
        Fx.glyphs(level, c, CHANT_GOLD, 2.5, 16, 30);
        Fx.shockwave(level, s.position().add(0, 0.2, 0), Fx.UP, CHANT_GOLD, r, 16);
        Fx.sound(level, c, SoundEvents.BELL_BLOCK, 2.0f, 0.4f);
        Fx.sound(level, c, SoundEvents.EVOKER_CAST_SPELL, 1.5f, 0.5f);
        for (LivingEntity e : Aim.around(level, c, r, s)) {
            // Friends are skipped, and so is anything the spirit has no line of sight to. Walls
            // therefore block the pulse.
            if (s.isFriend(e) || !s.hasLineOfSight(e)) continue;
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1));
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1));
            e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 160, 1));
            // Everyone else takes Weakness II and Mining Fatigue II for 160 ticks, Slowness II for
            // 120 ticks, and half the kind's damage as a technique hit.
            Aim.technique(s, e, (float) s.kind().damage * 0.5f);
            Fx.spawn(level, ParticleTypes.ENCHANT, e.position().add(0, e.getBbHeight(), 0),
                12, 0.3, 0.5);
        }
    }

    /** Deferred cleave: a telegraphed wind-up, then a forward cone strike and a
     *  line of torn ground running ahead. */
    private static int cleave(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        // Navigation is stopped so the 14-tick wind-up happens in place.
        s.getNavigation().stop();
        Fx.sound(level, s.position(), SoundEvents.PIGLIN_BRUTE_ANGRY, 1.5f, 0.5f);
        Fx.sound(level, s.position(), SoundEvents.GRINDSTONE_USE, 1.0f, 0.5f);
        Scheduler.later(14, () -> {
            if (!s.isAlive()) return;
            Vec3 c = s.position();
            // Aims at where the target is when the blow falls. A dead target gives the spirit's
            // facing instead.
            Vec3 d = target.isAlive() ? target.position().subtract(c) : s.getForward();
            Vec3 fwd = new Vec3(d.x, 0, d.z);
            // A zero flat vector falls back to +Z so normalize has something to work on.
            if (fwd.lengthSqr() < 0.0001) fwd = new Vec3(0, 0, 1);
            fwd = fwd.normalize();
            float dmg = (float) s.kind().damage;
            // Entity ids struck by the cone go into this set, and the ground line uses the same
            // set, so nobody is hit by both.
            Set<Integer> hit = new HashSet<>();
            Fx.slash(level, c.add(0, 1.4, 0).add(fwd.scale(1.6)), fwd, 80f, 0xC8C0B0, 4f, 6);
            for (LivingEntity e : Aim.around(level, c, 5.0, s)) {
                if (s.isFriend(e)) continue;
                Vec3 to = e.position().subtract(c);
                to = new Vec3(to.x, 0, to.z);
                // The cone keeps anything whose flat direction has a dot product of at least 0.3
                // with forward, about 72° either side. Anything within about 0.7 blocks (squared
                // length up to 0.5) is always hit.
                if (to.lengthSqr() > 0.5 && to.normalize().dot(fwd) < 0.3) continue; // the cone
                hit.add(e.getId());
                Aim.hurt(e, s.damageSources().mobAttack(s), dmg * 1.5f);
                Aim.knockFrom(e, c, 1.4, 0.4);
            }
            Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
            Fx.sound(level, c, SoundEvents.ANVIL_LAND, 1.2f, 0.5f); // weapon meeting earth
            Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE, 1.0f, 0.6f); // the ground taking it
            Fx.shakeNear(level, c, 20, 10);
            // the ground takes it — a torn line down the path, surface top by top
            Vec3 dir = fwd;
            // The tear runs 10 steps, one per tick, at 2.0 + 1.1i blocks: 2.0 at step 0 and 11.9
            // at step 9. dir is a copy of fwd because fwd is reassigned and the lambda cannot
            // capture it.
            Scheduler.repeat(10, i -> {
                if (!s.isAlive()) return false;
                Vec3 p = c.add(dir.scale(2.0 + i * 1.1));
                // Looks for the surface from 2 blocks above the point, within 4 blocks. A gap with
                // no surface ends the line there.
                BlockPos top = Destruction.surface(level,
                    BlockPos.containing(p.x, p.y + 2, p.z), 4);
                if (top == null) return false;
                Vec3 g = new Vec3(p.x, top.getY() + 1.05, p.z);
                BlockState st = level.getBlockState(top);
                Fx.spawn(level, Fx.block(st), g, 14, 0.35, 0.15);
                Fx.cracks(level, Fx.block(st), g, 1.4, 4);
                if (i % 2 == 0) Fx.sound(level, g, st.getSoundType().getBreakSound(), 1.2f, 0.6f);
                for (LivingEntity e : Aim.around(level, g, 1.6, s))
                    if (!s.isFriend(e) && hit.add(e.getId())) {
                        Aim.hurt(e, s.damageSources().mobAttack(s), dmg * 0.9f);
                        Aim.push(e, e.getDeltaMovement().add(0, 0.7, 0));
                    }
                return true;
            });
        });
        return 100 + s.getRandom().nextInt(30);
    }

    /** Tamamo: blink away when crowded or out of sight, otherwise soul-fire orbs. */
    private static int foxfire(CursedSpirit s, LivingEntity target, ServerLevel level,
                               double dist, boolean sees) {
        // A blink is allowed once nextAlt has passed and the target is within 3.5 blocks, hidden
        // within 30 blocks, or on a one-in-five roll. The 80-tick timer is reset even if the blink
        // fails, and a failed blink falls through to the orbs.
        if (s.tickCount >= s.nextAlt
            && (dist < 3.5 || (!sees && dist < 30) || s.getRandom().nextInt(5) == 0)) {
            s.nextAlt = s.tickCount + 80;
            // A successful blink costs only 20 ticks.
            if (blink(s, target, level)) return 20;
        }
        return dist < 24 && sees ? foxfireOrbs(s, target, level) : 0;
    }

    private static boolean blink(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // Picks a random point 7 to 11 blocks from the target in any direction and asks SmartAi
        // for a usable spot within 3 blocks of it.
        double a = s.getRandom().nextDouble() * Math.PI * 2;
        double r = 7 + s.getRandom().nextDouble() * 4;
        Vec3 want = target.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
        BlockPos spot = SmartAi.safeSpotNear(level, s, BlockPos.containing(want), 3);
        if (spot == null) return false;
        Vec3 from = s.position();
        foxfireBurst(level, from, s.getBbHeight());
        Fx.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.6f);
        s.getNavigation().stop();
        // The departure burst and sound have already played at this point. If FastRun refuses the
        // move, blink reports false and foxfire goes on to its orbs.
        if (!FastRun.run(s, new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5),
            () -> foxfireBurst(level, s.position(), s.getBbHeight()))) return false;
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.SOUL_ESCAPE, 1.4f, 0.7f);
        Fx.sound(level, s.position(), SoundEvents.FIRECHARGE_USE, 0.6f, 0.6f);
        return true;
    }

    private static void foxfireBurst(ServerLevel level, Vec3 at, double h) {
        Fx.spawn(level, ParticleTypes.SOUL_FIRE_FLAME, at.add(0, h * 0.5, 0),
            30, 0.4, 0.06);
        Fx.helix(level, ParticleTypes.SOUL_FIRE_FLAME, at, 0.7, h, 18);
        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at.add(0, h * 0.5, 0), 6, 0.3, 0.02);
    }

    /** Three slow soul-fire orbs, gently homing. */
    private static int foxfireOrbs(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.FOX_SCREECH, 1.0f, 0.55f);
        float dmg = (float) s.kind().damage * 0.75f;
        for (int i = 0; i < 3; i++) {
            // k is -1, 0 and 1. The three orbs leave 4, 8 and 12 ticks after the cast.
            int k = i - 1;
            Scheduler.later(4 + i * 4, () -> {
                if (!s.isAlive() || !target.isAlive()) return;
                Vec3 eye = s.getEyePosition();
                Vec3 dir = target.getEyePosition().subtract(eye).normalize();
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                // The side vector is zero when the target is straight above or below. It is
                // normalized only when there is length to keep.
                if (side.lengthSqr() > 0.0001) side = side.normalize();
                Vec3 from = eye.add(side.scale(k * 0.7)).add(0, 0.3, 0);
                // Orbs start 0.7k blocks apart and drift sideways by 0.25k, so they fan out before
                // the homing pulls them back in.
                Vec3 v = dir.scale(0.6).add(side.scale(k * 0.25)).add(0, 0.1, 0);
                TechniqueProjectile p = TechniqueProjectile.spawn(s,
                    TechniqueProjectile.Visual.ORB, FOXFIRE, 0.3f, from, v, 70,
                    new TechniqueProjectile.Behavior() {
                        @Override
                        public void onTick(TechniqueProjectile proj, ServerLevel lvl) {
                            if (target.isAlive()) { // gentle homing
                                Vec3 want = target.getEyePosition()
                                    .subtract(proj.position()).normalize().scale(0.75);
                                // Each tick the velocity moves 8% of the way toward a speed of
                                // 0.75 aimed at the target's eyes. For an orb fired at 0.6, that
                                // is a slow turn rather than a snap.
                                proj.setDeltaMovement(
                                    proj.getDeltaMovement().lerp(want, 0.08));
                            }
                            if (proj.tickCount % 2 == 0)
                                Fx.spawn(lvl, ParticleTypes.SOUL_FIRE_FLAME, proj.position(),
                                    1, 0.05, 0.01);
                        }
                        @Override
                        public boolean onHitEntity(TechniqueProjectile proj, ServerLevel lvl,
                                                   LivingEntity hit) {
                            // Friends take no damage or fire. Others take 75% of the kind's damage
                            // and burn for 3 seconds.
                            if (s.isFriend(hit)) return false;
                            Aim.technique(s, hit, dmg);
                            hit.igniteForSeconds(3f);
                            return true;
                        }
                        @Override
                        public void onExpire(TechniqueProjectile proj, ServerLevel lvl) {
                            Fx.spawn(lvl, ParticleTypes.SOUL_FIRE_FLAME, proj.position(),
                                14, 0.25, 0.05);
                            Fx.sound(lvl, proj.position(), SoundEvents.FIRE_EXTINGUISH,
                                0.6f, 0.7f);
                        }
                    });
                p.damage = dmg;
                Fx.sound(level, from, SoundEvents.FIRECHARGE_USE, 0.7f, 1.3f);
            });
        }
        return 55 + s.getRandom().nextInt(20);
    }

    /** A straight dive at the target's middle; {@link #dashTick} drives it. */
    private static int swoop(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "special");
        // Aims from the spirit's middle to the target's middle, with the vertical part kept, at
        // 1.05 blocks per tick for 22 ticks.
        Vec3 d = target.position().add(0, target.getBbHeight() * 0.5, 0)
            .subtract(s.position().add(0, s.getBbHeight() * 0.5, 0));
        s.dashDir = d.normalize().scale(1.05);
        s.dashTicks = 22;
        Fx.sound(level, s.position(), SoundEvents.PHANTOM_SWOOP, 2.0f, 0.55f);
        Fx.sound(level, s.position(), SoundEvents.PHANTOM_FLAP, 1.5f, 0.5f);
        return 90 + s.getRandom().nextInt(30);
    }

    /** Tantrum: a shriek on its own timer; otherwise grab and slam up close. */
    private static int tantrum(CursedSpirit s, LivingEntity target, ServerLevel level,
                               double dist, boolean sees) {
        // The shriek has its own timer of 260 to 359 ticks and needs no sight. Otherwise grabSlam
        // is used within 5.5 blocks.
        if (s.tickCount >= s.nextAlt && dist < 14) {
            s.nextAlt = s.tickCount + 260 + s.getRandom().nextInt(100);
            return shriek(s, level);
        }
        return dist < 5.5 && sees ? grabSlam(s, target, level) : 0;
    }

    /** The shriek: loud, shockwave, slowing and weakening everyone nearby. */
    static int shriek(CursedSpirit s, ServerLevel level) {
        // Also used by the Giant Infant's entrance, where the shriek's cooldown is not used.
        s.triggerAnim("action", "special");
        s.getNavigation().stop();
        Vec3 head = s.position().add(0, s.getBbHeight() * 0.8, 0);
        Fx.sound(level, head, SoundEvents.GHAST_SCREAM, 2.5f, 0.5f);
        Fx.sound(level, head, SoundEvents.SCULK_SHRIEKER_SHRIEK, 2.5f, 0.6f);
        // The head position is captured, so the lower scream 6 ticks later plays where the first
        // one did.
        Scheduler.later(6, // a second, lower scream
            () -> Fx.sound(level, head, SoundEvents.GHAST_SCREAM, 2.0f, 0.42f));
        Fx.shockwave(level, s.position().add(0, 0.3, 0), Fx.UP, 0xD8D0D8, 16, 18);
        Fx.ring(level, ParticleTypes.SCULK_SOUL, head, Fx.UP, 2.5, 24, 0.15f);
        Fx.shakeNear(level, head, 28, 14);
        // Everyone who is not a friend within 16 blocks gets Slowness III for 120 ticks, Weakness
        // for 120 ticks, Mining Fatigue for 100 ticks and a light shove outward.
        for (LivingEntity e : Aim.around(level, s.position(), 16, s)) {
            if (s.isFriend(e)) continue;
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 2));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0));
            e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 100, 0));
            Aim.knockFrom(e, s.position(), 0.9, 0.25);
        }
        return 40;
    }

    /** Lift the target, then slam it into the ground once. Falls back to a
     *  plain slam when the target is too big or mounted. */
    private static int grabSlam(CursedSpirit s, LivingEntity target, ServerLevel level) {
        // Targets taller than 3 blocks, riding something or carrying a rider get the plain ground
        // slam instead.
        if (target.getBbHeight() > 3.0f || target.isPassenger() || target.isVehicle())
            return slam(s, level);
        s.triggerAnim("action", "special");
        s.getNavigation().stop();
        Fx.sound(level, s.position(), SoundEvents.GHAST_AMBIENT, 1.6f, 0.5f);
        // Timeline: steps 0 to 17 hold the target up, step 18 throws it down, steps 19 and 20 let
        // it fall, and step 21 is the impact. Returning false there ends the repeat.
        Scheduler.repeat(22, i -> { // ~1.1s total
            if (!s.isAlive() || !target.isAlive() || target.level() != level) return false;
            if (i < 18) { // held up at arm's length, dangling
                Vec3 f = s.getForward();
                f = new Vec3(f.x, 0, f.z);
                f = f.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : f.normalize();
                // The hand is 60% of the spirit's width in front and rises 1 + 0.3i blocks: 1 at i
                // = 0, 4.9 at i = 13, and capped at 5 from i = 14.
                Vec3 hand = s.position().add(f.scale(s.getBbWidth() * 0.6))
                    .add(0, Math.min(5.0, 1.0 + i * 0.3), 0); // climb with the hand
                target.teleportTo(hand.x, hand.y, hand.z);
                // Velocity is cleared every held tick so the target hangs instead of drifting.
                Aim.push(target, Vec3.ZERO);
                // Fall distance is cleared while held, so the lift itself does not build up any.
                target.resetFallDistance();
                if (i % 6 == 0) Fx.sound(level, hand, SoundEvents.GHAST_WARN, 0.8f, 0.5f);
                return true;
            }
            if (i == 18) { // down, hard
                Aim.push(target, new Vec3(0, -2.2, 0));
                Fx.sound(level, target.position(), SoundEvents.RAVAGER_ATTACK, 1.5f, 0.6f);
                return true;
            }
            if (i == 21) { // the impact
                Vec3 at = target.position();
                // clear invulnerability frames so the impact always lands
                Hits.noFrames(target);
                Aim.hurt(target, s.damageSources().mobAttack(s),
                    (float) s.kind().damage * 1.6f);
                // The debris uses the block the target landed on, if there is one.
                BlockState below = level.getBlockState(target.blockPosition().below());
                if (!below.isAir()) {
                    Fx.cracks(level, Fx.block(below), at.add(0, 0.1, 0), 3.0, 8);
                    Fx.spawn(level, Fx.block(below), at, 40, 0.8, 0.2);
                }
                Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE, 1.2f, 0.6f);
                Fx.shakeNear(level, at, 18, 10);
                return false;
            }
            return true;
        });
        return 110 + s.getRandom().nextInt(40);
    }

    // --- burrowing ---

    /** Sink underground when on the ground, unless the target is already close
     *  and the spirit surfaced recently. */
    private static int burrowStart(CursedSpirit s, ServerLevel level, double dist) {
        // Already underground, or airborne, means no burrow this call.
        if (s.isBurrowed() || !s.onGround()) return 0;
        // restless is true once more than 180 ticks have passed since the last eruption.
        boolean restless = s.tickCount - s.surfacedAt > 180;
        // A target within 5 blocks keeps a recently surfaced spirit above ground. After 180 ticks
        // it digs in regardless.
        if (dist < 5 && !restless) return 0;
        submerge(s, level);
        return 80;
    }

    /**
     * True for every kind whose special is not BURROW. Those kinds use the lighter sand-style
     * burrow and erupt through SpiritKindAbilities.
     */
    private static boolean small(CursedSpirit s) {
        // Kinds whose special is not BURROW still reach the burrow code, for example through
        // SpiritKindAbilities.sandBurrow, and get the lighter version.
        return s.kind().special != SpiritKind.Special.BURROW;
    }

    /** Dig in below the current spot and start the underground pursuit. */
    static void submerge(CursedSpirit s, ServerLevel level) {
        // Block particles and sounds come first, while the spirit is still at the surface.
        s.triggerAnim("action", "special");
        Vec3 c = s.position();
        BlockState below = level.getBlockState(s.blockPosition().below());
        boolean small = small(s);
        if (!below.isAir())
            Fx.spawn(level, Fx.block(below), c.add(0, 0.5, 0), small ? 24 : 60, s.getBbWidth() * 0.5, 0.2);
        if (small) {
            Fx.spawn(level, Fx.block(Blocks.SAND.defaultBlockState()), c.add(0, 0.3, 0), 16, 0.5, 0.1);
            Fx.sound(level, c, SoundEvents.SAND_BREAK, 1.4f, 0.7f);
            Fx.sound(level, c, SoundEvents.HUSK_AMBIENT, 1.0f, 0.6f); // thin squeaking
        } else {
            Fx.dustWave(level, c, 4.0, 10);
            Fx.sound(level, c, SoundEvents.WARDEN_DIG, 2.0f, 0.7f);
            Fx.sound(level, c, SoundEvents.ROOTED_DIRT_BREAK, 1.5f, 0.5f); // deep rumble, not a hiss
        }
        s.setBurrowed(true);
        // Sinks the spirit by its full height plus 0.4, so its whole box ends up below where its
        // feet were.
        s.setPos(c.x, c.y - s.getBbHeight() - 0.4, c.z);
        // The tunnelling budget is 45 ticks for light burrowers and 70 for the BURROW kind.
        s.burrowTicks = small ? 45 : 70;
        // eruptIn of -1 marks the tunnelling phase. A value of 0 or more means an eruption is
        // winding up.
        s.eruptIn = -1;
    }

    /** Underground pursuit: steer beneath them, tremors above; erupt in the open. */
    static void burrowTick(CursedSpirit s, ServerLevel level) {
        // The spirit is moved only by setPos in this tick, so navigation and velocity are cleared
        // each time.
        var t = s.getTarget();
        s.getNavigation().stop();
        s.setDeltaMovement(Vec3.ZERO);
        if (s.eruptIn >= 0) { // building the eruption: telegraph on the ground above
            Vec3 g = s.eruptAt;
            BlockState st = level.getBlockState(BlockPos.containing(g).below());
            if (s.eruptIn % 3 == 0 && !st.isAir()) {
                Fx.cracks(level, Fx.block(st), g.add(0, 0.05, 0), 2.5, 6);
                Fx.spawn(level, Fx.block(st), g.add(0, 0.2, 0), 10, 1.2, 0.1);
            }
            if (s.eruptIn % 6 == 0) Fx.sound(level, g, SoundEvents.ROOTED_DIRT_BREAK, 1.5f, 0.5f);
            // Counts down and erupts once it passes 0. A warning of 12 gives 13 ticks of
            // telegraph, from 12 down to 0.
            if (--s.eruptIn < 0) erupt(s, level, g);
            return;
        }
        Vec3 pos = s.position();
        // With no live target the goal is the spirit's own spot, so the next check surfaces it at
        // once.
        Vec3 goal = t != null && t.isAlive() ? t.position() : pos;
        Vec3 flat = new Vec3(goal.x - pos.x, 0, goal.z - pos.z);
        double d = flat.length();
        // The spirit surfaces when its budget runs out, when it is within 1.2 blocks horizontally
        // of the target, or when the target is lost.
        if (--s.burrowTicks <= 0 || d < 1.2 || t == null || !t.isAlive()) {
            // arrival: surface under them
            BlockPos top = Destruction.surface(level,
                BlockPos.containing(goal.x, goal.y + 3, goal.z), 8);
            // Looks for ground from 3 above the goal, down to 8 blocks. If there is none, the goal
            // point itself is used.
            s.eruptAt = top == null ? goal : new Vec3(goal.x, top.getY() + 1, goal.z);
            // With a live target the warning lasts 10 ticks for light burrowers and 12 for BURROW.
            // Without a target it is only 2.
            s.eruptIn = t != null && t.isAlive() ? (small(s) ? 10 : 12) : 2;
            Fx.sound(level, s.eruptAt, small(s) ? SoundEvents.SAND_IDLE : SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.6f);
            return;
        }
        // Moves at most 0.4 blocks per tick for light burrowers and 0.55 for BURROW, never past
        // the target: min(step, d) / d scales the flat vector.
        Vec3 next = pos.add(flat.scale(Math.min(small(s) ? 0.4 : 0.55, d) / d));
        BlockPos top = Destruction.surface(level,
            BlockPos.containing(next.x, pos.y + s.getBbHeight() + 8, next.z), 14);
        // Keeps the top of the box 0.4 blocks below the surface found. With no surface the height
        // does not change, since the flat step has no vertical part.
        double y = top == null ? next.y : top.getY() + 1 - s.getBbHeight() - 0.4;
        s.setPos(next.x, y, next.z);
        if (top != null && s.tickCount % 2 == 0) { // the tunnel on the surface
            BlockState st = level.getBlockState(top);
            Vec3 g = new Vec3(next.x, top.getY() + 1.05, next.z);
            Fx.spawn(level, Fx.block(st), g, 8, 0.6, 0.08);
            if (s.tickCount % 8 == 0) Fx.sound(level, g, st.getSoundType().getBreakSound(), 1.2f, 0.5f);
        }
    }

    /** The eruption: earth out, spirit up, anyone standing on the spot gets thrown. */
    static void erupt(CursedSpirit s, ServerLevel level, Vec3 at) {
        // Small kinds hand the whole eruption to SpiritKindAbilities.sandErupt and skip the state
        // reset below.
        if (small(s)) { SpiritKindAbilities.sandErupt(s, level, at); return; }
        // The full eruption clears the burrow state and stamps surfacedAt, which burrowStart's
        // rest check reads.
        s.setBurrowed(false);
        s.eruptIn = -1;
        s.surfacedAt = s.tickCount;
        s.setPos(at.x, at.y, at.z);
        Aim.push(s, new Vec3(0, 0.9, 0));
        s.triggerAnim("action", "special");
        BlockState st = level.getBlockState(BlockPos.containing(at).below());
        if (!st.isAir()) {
            Fx.spawn(level, Fx.block(st), at.add(0, 0.5, 0), 90, 1.4, 0.35);
            Fx.cracks(level, Fx.block(st), at.add(0, 0.05, 0), 4.5, 12);
        }
        Fx.dustWave(level, at, 5.0, 14);
        Destruction.debris(level, at, 3.5, 8, 0.5, 0.9);
        Fx.sound(level, at, SoundEvents.WARDEN_EMERGE, 2.5f, 0.8f);
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE, 1.4f, 0.55f);
        Fx.sound(level, at, SoundEvents.RAVAGER_ROAR, 1.5f, 0.45f);
        Fx.shakeNear(level, at, 28, 16);
        // Hits everyone who is not a friend within 3.8 blocks of a point 1 block above the exit.
        // Hurt immunity is cleared first so the hit lands, then they take 1.6 times the damage and
        // 1.15 of added lift.
        for (LivingEntity e : Aim.around(level, at.add(0, 1, 0), 3.8, s)) {
            if (s.isFriend(e)) continue;
            Hits.noFrames(e);
            Aim.hurt(e, s.damageSources().mobAttack(s), (float) s.kind().damage * 1.6f);
            Aim.push(e, e.getDeltaMovement().add(0, 1.15, 0));
        }
    }

    // --- entrances ---

    /** Per-kind entrance flourish; kinds not handled here go to SpiritKindAbilities. */
    static void entrance(CursedSpirit s, ServerLevel level, @Nullable LivingEntity target) {
        // Called with a target that may be null. Only the kinds listed here ignore it, and the
        // rest pass it on.
        Vec3 c = s.position();
        switch (s.kind()) {
            case GIANT_INFANT -> {
                shriek(s, level);
                // Pushes the tantrum timer 300 ticks ahead, so the entrance shriek is not followed
                // straight away by a second one.
                s.nextAlt = s.tickCount + 300;
            }
            case TAMAMO -> {
                foxfireBurst(level, c, s.getBbHeight());
                Fx.sound(level, c, SoundEvents.FOX_SCREECH, 1.4f, 0.5f);
                Fx.sound(level, c, SoundEvents.SOUL_ESCAPE, 1.2f, 0.6f);
            }
            case MANTA -> {
                Aim.push(s, new Vec3(0, 0.6, 0));
                Fx.ring(level, ParticleTypes.CLOUD, c.add(0, 0.5, 0), Fx.UP, 3, 30, 0.2f);
                Fx.sound(level, c, SoundEvents.PHANTOM_FLAP, 2.0f, 0.5f);
                Fx.sound(level, c, SoundEvents.PHANTOM_AMBIENT, 1.5f, 0.45f);
            }
            case HANNYA -> {
                var below = level.getBlockState(s.blockPosition().below());
                if (!below.isAir()) Fx.cracks(level, Fx.block(below), c.add(0, 0.05, 0), 3, 8);
                Fx.sound(level, c, SoundEvents.PIGLIN_BRUTE_ANGRY, 1.5f, 0.5f);
                Fx.shakeNear(level, c, 14, 6);
            }
            case HOLLOW_MONK -> {
                Fx.ring(level, ParticleTypes.ENCHANT, c.add(0, 1.2, 0), Fx.UP, 1.5, 20, 0.05f);
                Fx.sound(level, c, SoundEvents.BELL_BLOCK, 1.5f, 0.5f);
            }
            default -> SpiritKindAbilities.entrance(s, level, target);
        }
    }

    /** A crowd's gaze, approximated: is the watcher looking in the thing's
     *  cone AND can see it (no wall breaks the stare). */
    static boolean watchedBy(net.minecraft.world.entity.LivingEntity watcher,
                             Entity thing, double cos) {
        Vec3 eye = watcher.getEyePosition();
        // Aims at 60% of the thing's height, measured from the watcher's eyes.
        Vec3 to = thing.position().add(0, thing.getBbHeight() * 0.6, 0).subtract(eye);
        double d = to.length();
        // A thing at the watcher's eyes counts as watched, which also avoids dividing by zero.
        if (d < 0.001) return true;
        // Compares the view vector with the unit direction. For example, cos = 0.9 accepts about
        // 26° off-centre.
        if (watcher.getViewVector(1).dot(to.scale(1 / d)) < cos) return false;
        return watcher.hasLineOfSight(thing);
    }

    /** Reaction when a peeping spirit is caught being watched. */
    static void peepSpotted(CursedSpirit s, ServerLevel level) {
        // Plays the caught reaction and records a "peep_spotted" trace through
        // SpiritKindAbilities.
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.CREAKING_FREEZE, 0.7f, 1.2f);
        SpiritKindAbilities.trace(s, "peep_spotted");
    }

    // --- hooks into the entity's AI tick ---

    /** Passive per-tick state — delegates. */
    static void passiveTick(CursedSpirit s, ServerLevel level) {
        SpiritKindAbilities.passiveTick(s, level);
    }

    /** Reactions on being struck — delegates. */
    static void onHurt(CursedSpirit s, ServerLevel level, DamageSource source) {
        SpiritKindAbilities.onHurt(s, level, source);
    }

    /**
     * A static-only holder, so it has no instances.
     */
    private SpiritAbilities() {}
}
