package com.melberel.jjk.technique.divergentfist;

import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared Divergent Fist effects: hit flashes, ground dust, skid trails, stagger and flinch
 * reactions, charge-break, windup, explosions and terrain damage.
 */
public final class Oomph {
    private Oomph() {}

    public static void init() {}

    public static final Sfx.Cue HIT_LIGHT = Sfx.cue("r4a_hit_light",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 1.05f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.5f, 1.15f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.45f, 1.2f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.14f, 1.9f));
    public static final Sfx.Cue HIT_SOLID = Sfx.cue("r4a_hit_solid",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.85f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 0.9f),
        Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 0.6f, 0.95f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.28f, 1.55f),
        Sfx.layer(SoundEvents.ANVIL_LAND, 0.1f, 0.6f, 1));
    public static final Sfx.Cue HIT_HEAVY = Sfx.cue("r4a_hit_heavy",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.7f),
        Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.7f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.75f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.42f, 1.05f),
        Sfx.layer(SoundEvents.ANVIL_LAND, 0.2f, 0.5f),
        Sfx.layer(SoundEvents.MACE_SMASH_GROUND, 0.45f, 0.9f, 1),
        Sfx.layer(SoundEvents.STONE_BREAK, 0.5f, 0.6f, 2));
    public static final Sfx.Cue SCUFF = Sfx.cue("r4a_scuff",
        Sfx.layer(SoundEvents.GRAVEL_BREAK, 0.45f, 0.75f),
        Sfx.layer(SoundEvents.ROOTED_DIRT_BREAK, 0.35f, 0.8f, 1));
    public static final Sfx.Cue THUD = Sfx.cue("r4a_thud",
        Sfx.layer(SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.8f),
        Sfx.layer(SoundEvents.ANVIL_LAND, 0.16f, 0.5f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.3f, 0.9f),
        Sfx.layer(SoundEvents.GRAVEL_BREAK, 0.7f, 0.6f, 1),
        Sfx.layer(SoundEvents.STONE_BREAK, 0.4f, 0.55f, 2));

    /** Played by {@link #windup}; volume and pitch scale with the windup strength. */
    public static final Sfx.Cue WINDUP = Sfx.cue("r4a_windup",
        Sfx.layer(SoundEvents.BREEZE_INHALE, 0.28f, 1.6f),
        Sfx.layer(SoundEvents.ARMOR_EQUIP_GENERIC, 0.55f, 0.8f),
        Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.18f, 0.6f));

    public static final Sfx.Cue SWING = Sfx.cue("r4a_swing",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 0.75f),
        Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.35f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5f, 0.8f));

    /** Played at the head of a flinching entity. */
    public static final Sfx.Cue FLINCH = Sfx.cue("r4a_flinch",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.7f, 1.4f),
        Sfx.layer(SoundEvents.ARMOR_EQUIP_GENERIC, 0.6f, 1.3f),
        Sfx.layer(SoundEvents.BREEZE_INHALE, 0.22f, 1.9f));

    /** Played when a charge is broken. */
    public static final Sfx.Cue BREAK = Sfx.cue("r4a_charge_break",
        Sfx.layer(SoundEvents.SHIELD_BREAK, 0.55f, 1.5f),
        Sfx.layer(SoundEvents.GLASS_BREAK, 0.35f, 1.3f),
        Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.4f, 1));

    public static final double TERRAIN = 0.75;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int DUST = 0xCFC4B0;

    /** First visible, non-fluid block at or up to three blocks below {@code at}, or null. */
    @Nullable
    public static BlockPos groundPos(ServerLevel level, Vec3 at) {
        // The small downward offset makes a point resting exactly on a block top sample the block
        // underneath rather than the air above it.
        BlockPos p = BlockPos.containing(at.x, at.y - 0.05, at.z);
        // Checks the start block and three below it, four in all, so a target up to about three
        // blocks above ground still finds it.
        for (int i = 0; i < 4; i++) {
            BlockState s = level.getBlockState(p);
            // Air, invisible blocks and anything holding fluid are passed over, since they have no
            // surface to throw dust from.
            if (!s.isAir() && s.getRenderShape() != RenderShape.INVISIBLE && s.getFluidState().isEmpty()) return p;
            p = p.below();
        }
        return null;
    }

    /**
     * Dust ring, block fragments and a glow at ground level under {@code feet}, made from the
     * ground block itself and scaled with impact weight.
     */
    public static void groundKick(ServerLevel level, Vec3 feet, int color, float w) {
        BlockPos gp = groundPos(level, feet);
        if (gp == null) return;
        BlockState s = level.getBlockState(gp);
        // Effects sit on the top face of the found block, while the horizontal position stays at
        // the feet.
        Vec3 g = new Vec3(feet.x, gp.getY() + 1.0, feet.z);
        // Weight is clamped to 0.3..3 so tiny hits still show and huge ones don't flood particles;
        // e.g. w 5 acts as 3.
        float k = Math.max(0.3f, Math.min(3.0f, w));
        Fx.ring(level, new BlockParticleOption(ParticleTypes.DUST_PILLAR, s), g.add(0, 0.1, 0), UP,
            0.25 + 0.15 * k, (int) (5 + 5 * k), 0.10f + 0.06f * k);
        Fx.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, s), g.add(0, 0.25, 0), (int) (3 + 4 * k), 0.22f + 0.1f * k);
        Fx.ring(level, ParticleTypes.POOF, g.add(0, 0.15, 0), UP, 0.3 + 0.1 * k, (int) (3 + 3 * k), 0.05f + 0.04f * k);
        Fx.chunkBurst(level, g.add(0, 0.1, 0), UP, (int) (1 + 2 * k), 0.18f + 0.08f * k);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(DUST).to(color).size(0.1f, 0.5f * (0.7f + 1.1f * k)).life(7 + (int) (2 * k)).easeOut().flash().build(), g.add(0, 0.06, 0), Vec3.ZERO);
        // Pitch drops with weight but stops at k 2, so it never falls below 0.9.
        Sfx.play(level, g, SCUFF, 0.5f + 0.25f * k, 1.1f - 0.1f * Math.min(2.0f, k));
    }

    /**
     * Settling dust after a blow: a low dust disc and slowly rising smoke.
     * {@link #hit} schedules it a few ticks after heavier impacts.
     */
    public static void settle(ServerLevel level, Vec3 feet, float w) {
        BlockPos gp = groundPos(level, feet);
        if (gp == null) return;
        BlockState s = level.getBlockState(gp);
        Vec3 g = new Vec3(feet.x, gp.getY() + 1.0, feet.z);
        // Same clamp as groundKick, so particle counts stay bounded.
        float k = Math.max(0.3f, Math.min(3.0f, w));
        Fx.disc(level, new BlockParticleOption(ParticleTypes.DUST_PILLAR, s), g.add(0, 0.05, 0),
            0.4 + 0.5 * k, (int) (2 + 3 * k), 0.10f);
        Fx.disc(level, Fx.particle(FxKind.SMOKE).color(DUST).to(0x8A8070).size(0.25f * k, 0.55f * k).life(22 + (int) (6 * k)).gravity(-0.01f).drag(0.9f).easeOut().lit().build(),
            g.add(0, 0.2, 0), 0.3 + 0.4 * k, (int) (2 + 2 * k), 0.08f);
    }

    /**
     * Dust scuffs behind the entity while it slides along the ground, sampled every other
     * tick for {@code ticks} ticks or until it dies.
     */
    public static void skid(LivingEntity e, int ticks) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // Returning false ends the repeat early, so a dead entity stops leaving scuffs.
        Scheduler.repeat(ticks, t -> {
            if (!e.isAlive()) return false;
            // Every other tick and only while grounded, which halves the particle count and skips
            // airborne frames.
            if (t % 2 == 0 && e.onGround()) {
                Vec3 vel = e.getDeltaMovement();
                // Squared horizontal speed above 0.01, i.e. faster than 0.1 per tick, counts as
                // sliding.
                if (vel.horizontalDistanceSqr() > 0.01) {
                    BlockPos gp = groundPos(level, e.position());
                    if (gp != null) {
                        BlockState s = level.getBlockState(gp);
                        Vec3 g = new Vec3(e.getX(), gp.getY() + 1.1, e.getZ());
                        Vec3 v = e.getDeltaMovement();
                        // Dust is aimed against the motion so it trails behind the entity.
                        Fx.cone(level, new BlockParticleOption(ParticleTypes.DUST_PILLAR, s), g, new Vec3(-v.x, 0.4, -v.z), 0.5f, 3, 0.15f);
                        Fx.one(level, ParticleTypes.POOF, g, new Vec3(-v.x * 0.2, 0.03, -v.z * 0.2));
                    }
                }
            }
            return true;
        });
    }

    /** Chest height of the entity. */
    private static Vec3 chest(LivingEntity e) { return e.position().add(0, e.getBbHeight() * 0.55, 0); }

    /**
     * Impact on {@code target}: flash, flare and sparks at the chest, a puff behind it, the
     * hit sound when {@code sound} is set, ground dust, stagger, camera kicks for the players
     * involved and, for heavier hits, settling dust afterwards.
     */
    public static void hit(@Nullable LivingEntity attacker, LivingEntity target, Vec3 dir, int color, float w, boolean sound) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Vec3 at = chest(target);
        // A near-zero direction would normalize to NaN, so straight up is used instead.
        Vec3 d = dir.lengthSqr() < 1.0e-4 ? UP : dir.normalize();
        Fx.one(level, Fx.particle(FxKind.CORE).color(0xFFFFFF).to(color).size(0.12f * w + 0.08f, 0.4f * w + 0.15f).life(3).easeOut().flash().build(), at, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(color).size(0.35f + 0.3f * w, 0.1f).life(4).flash().randomRoll().build(), at, Vec3.ZERO);
        Fx.cone(level, ParticleTypes.CRIT, at, d, 0.55f, (int) (4 + 5 * w), 0.5f + 0.25f * w);
        // The puff sits just past the far side of the target along the hit direction.
        Vec3 back = at.add(d.scale(target.getBbWidth() * 0.5 + 0.25));
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color).size(0.05f, 0.5f * (0.5f + 0.8f * w)).life(6).easeOut().flash().build(), back, Vec3.ZERO);
        // Gust only from weight 0.9; the large gust from 1.6.
        if (w >= 0.9f) Fx.one(level, w >= 1.6f ? ParticleTypes.GUST : ParticleTypes.SMALL_GUST, back, Vec3.ZERO);
        // Sound tiers: below 0.8 light, 0.8 up to 1.4 solid, 1.4 and above heavy.
        if (sound) Sfx.play(level, at, w >= 1.4f ? HIT_HEAVY : w >= 0.8f ? HIT_SOLID : HIT_LIGHT,
            0.7f + 0.35f * w, 1.05f - 0.06f * Math.min(2.0f, w));
        // Ground dust also shows when the target is slightly airborne but ground lies within four
        // blocks below.
        if (target.onGround() || groundPos(level, target.position()) != null) groundKick(level, target.position(), color, w * 0.8f);
        stagger(target, w);
        if (attacker instanceof ServerPlayer sp) {
            // Heavy hits give the attacker a hit-stop instead of a kick, capped at 70; e.g. w 2
            // gives 64.
            if (w >= 1.4f) Fx.hitStop(sp, 2, (int) Math.min(70, 20 + 22 * w));
            else Fx.kick(sp, (int) (10 + 16 * w));
        }
        if (target instanceof ServerPlayer tp) {
            // Kick is capped at 90, which is reached from w 2.5 up.
            Fx.kick(tp, (int) Math.min(90, 18 + 28 * w));
            if (w >= 1.2f) Fx.shake(tp, (int) (4 + 3 * w), 0.15f + 0.1f * w);
        }
        if (w >= 0.8f) {
            // The feet position is captured now, so settling dust lands where the hit happened
            // even if the target is knocked away.
            Vec3 feet = target.position();
            Scheduler.later(4, () -> settle(level, feet, w * 0.7f));
        }
    }

    /**
     * Impact reaction: a short slowness scaled with weight; mobs also stop navigating and get
     * their heading jolted, idle players hit hard enough play the stagger pose.
     */
    public static void stagger(LivingEntity e, float w) {
        if (!(e.level() instanceof ServerLevel level) || !e.isAlive()) return;
        // Weight is capped at 2.5, so slowness lasts 3 to 15 ticks; e.g. w 1 gives 8.
        int ticks = (int) (3 + 5 * Math.min(2.5f, w));
        // Amplifier 5 from weight 1.2, otherwise 3; the effect has no particles and no icon.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, w >= 1.2f ? 5 : 3, false, false, false));
        if (e instanceof Mob mob) {
            // Stopping navigation keeps the mob from walking straight through the reaction.
            mob.getNavigation().stop();
            // The random sign turns the mob left or right; magnitude is 8 to 28 degrees.
            float jolt = (e.getRandom().nextBoolean() ? 1 : -1) * (8 + 10 * Math.min(2.0f, w));
            mob.setYHeadRot(mob.getYHeadRot() + jolt);
            // The body turns only 60% as far as the head.
            mob.setYBodyRot(mob.yBodyRot + jolt * 0.6f);
        }
        // The pose is skipped while the player is charging or holding something, so it doesn't
        // override that animation.
        if (e instanceof ServerPlayer sp && w >= 1.2f) {
            if (idle(sp)) Anim.play(sp, "r4a_stagger");
        }
    }

    /** Plays the hurt tilt animation for the entity and everyone tracking it. */
    public static void jolt(LivingEntity e) {
        if (e.level() instanceof ServerLevel level) level.getChunkSource().sendToTrackingPlayersAndSelf(e, new ClientboundHurtAnimationPacket(e));
    }

    private static boolean idle(ServerPlayer sp) {
        // A player without sorcerer data counts as idle.
        if (!sp.hasData(ModAttachments.SORCERER)) return true;
        var d = sp.getData(ModAttachments.SORCERER);
        return d.charging().isEmpty() && d.held == null;
    }

    /**
     * Flinch away from {@code from}: hurt tilt, a small push away, a flash at the head and a
     * brief slowness; mobs stop and snap their heading, players play the stagger pose.
     */
    public static void flinch(LivingEntity e, Vec3 from, int color) {
        if (!(e.level() instanceof ServerLevel level) || !e.isAlive()) return;
        jolt(e);
        Vec3 away = e.position().subtract(from);
        away = new Vec3(away.x, 0, away.z);
        // Only the horizontal direction is used; if the entity stands on from there is no sideways
        // push.
        away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
        // A grounded entity gets a small hop; an airborne one barely rises.
        Aim.addPush(e, new Vec3(away.x * 0.22, e.onGround() ? 0.26 : 0.05, away.z * 0.22));
        // Flash, flare and crit sparks at head height, sized to the entity's width.
        Vec3 head = e.position().add(0, e.getBbHeight() * 0.9, 0);
        float r = (float) (e.getBbWidth() * 0.5 + 0.35);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color).size(0.5f * (r * 1.9f / 0.8f), 0.5f * (r / 0.8f)).life(6).easeIn().flash().build(), head, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(color).size(0.45f, 0.1f).life(5).flash().build(), head.add(0, 0.35, 0), Vec3.ZERO);
        Fx.burst(level, ParticleTypes.CRIT, head, 6, 0.35f);
        Sfx.play(level, head, FLINCH, 0.9f, 0.95f + e.getRandom().nextFloat() * 0.15f);
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 4, false, false, false));
        if (e instanceof Mob mob) {
            mob.getNavigation().stop();
            float jolt = (e.getRandom().nextBoolean() ? 1 : -1) * 25;
            mob.setYHeadRot(mob.getYHeadRot() + jolt);
            mob.setYBodyRot(mob.yBodyRot + jolt * 0.6f);
        }
        if (e instanceof ServerPlayer sp) {
            // Unlike stagger, flinch plays the pose without checking whether the player is idle.
            Anim.play(sp, "r4a_stagger");
            Fx.kick(sp, 45);
        }
    }

    /** A broken charge: flash, shards and smoke at the entity's hand. */
    public static void chargeBroken(LivingEntity e, int color) {
        if (!(e.level() instanceof ServerLevel level)) return;
        Vec3 hand = Aim.hand(e, true);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color).size(0.05f, 0.55f).life(6).easeOut().flash().build(), hand, Vec3.ZERO);
        Fx.spawn(level, Fx.particle(FxKind.SHARD).color(0xFFFFFF).to(color).size(0.06f, 0.02f).life(14).gravity(0.3f).drag(0.94f).randomRoll().glowing().build(), hand, 8, 0.15, 0.12);
        Fx.burst(level, ParticleTypes.SMOKE, hand, 5, 0.06f);
        Sfx.play(level, hand, BREAK, 0.8f);
    }

    /** Gathering particles and a growing glow at {@code at} over {@code ticks}, scaled by {@code s}. */
    public static void windup(ServerLevel level, Vec3 at, Vec3 facing, int color, int ticks, float s) {
        // Duration is at least 2 ticks, even for zero or negative ticks.
        Fx.gather(level, at, color, 0.7 + 0.6 * s, (int) (4 + 4 * s), Math.max(2, ticks));
        Fx.one(level, Fx.particle(FxKind.GLOW).color(color).to(0xFFFFFF).size(0.5f * ((0.5f + 0.4f * s) / 0.8f), 0.04f).life(Math.max(2, ticks)).easeIn().build(), at, Vec3.ZERO);
        Sfx.play(level, at, WINDUP, 0.6f + 0.3f * s, 1.1f - 0.1f * s);
    }

    /**
     * Technique explosion that spares the caster's allies; it only breaks blocks when
     * griefing is allowed.
     */
    public static void explode(Entity caster, Vec3 at, float power, boolean fire) {
        // The cast assumes the caster is on the server; a client-side caster would throw here.
        ServerLevel level = (ServerLevel) caster.level();
        // With NONE the blast still hurts entities but leaves blocks alone; MOB is used only when
        // griefing is allowed.
        Level.ExplosionInteraction mode = Aim.canGrief(level) ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE;
        level.explode(caster, ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster), new Sturdy(caster), at, power, fire, mode);
        // Callers without the sorcerer attachment get a fixed fallback colour.
        int color = caster.hasData(ModAttachments.SORCERER) ? caster.getData(ModAttachments.SORCERER).color() : 0xFFB060;
        Fx.explosionVisual(level, at, color, power);
        // Volume grows with power but is capped at 4, e.g. power 4 gives 0.7 + 1.2 = 1.9.
        Sfx.play(level, at, power >= 6.0f ? Sfx.EXPLOSION_HUGE : Sfx.EXPLOSION_UNDERLAY, Math.min(4.0f, 0.7f + power * 0.3f));
        // Punch strength is power / 8 capped at 1, so power 8 and above all punch at full
        // strength.
        Fx.punchNear(level, at, 10.0f + power * 4.0f, Math.min(1.0f, power / 8.0f));
    }

    /** {@code count} explosions spread evenly from {@code from} to {@code to}, one every {@code ticksBetween} ticks. */
    public static void explosionTrail(Entity caster, Vec3 from, Vec3 to, float power, int count, int ticksBetween, boolean fire) {
        for (int i = 0; i < count; i++) {
            // A single explosion lands at to, not from; with count above 1 the first is at from
            // and the last at to, e.g. count 3 puts them at fractions 0, 0.5 and 1. The count == 1
            // case also avoids dividing by zero.
            Vec3 at = from.lerp(to, count == 1 ? 1.0 : (double) i / (count - 1));
            // Delays start at 1, so even the first explosion runs on a later tick; i is
            // effectively final per iteration, so each task keeps its own position.
            Scheduler.later(1 + i * ticksBetween, () -> explode(caster, at, power, fire));
        }
    }

    public static void crater(ServerLevel level, Vec3 center, double radius, double depth) {
        // Terrain damage here is scaled to 75% of the requested size.
        Destruction.crater(level, center, radius * 0.75, depth * 0.75);
    }

    public static void debris(ServerLevel level, Vec3 center, double radius, int count, double speed, double lift) {
        // Count is scaled to 75% and rounded, e.g. 10 becomes 8.
        Destruction.debris(level, center, radius * 0.75, (int) Math.round(count * 0.75), speed, lift);
    }

    public static void eraseTube(ServerLevel level, Vec3 from, Vec3 to, double radius) {
        // The erased tube uses 85% of the requested radius.
        Destruction.eraseTube(level, from, to, radius * 0.85);
    }

    /** Leaves the caster's allies unharmed and unmoved and makes non-air blocks a bit tougher. */
    static final class Sturdy extends ExplosionDamageCalculator {
        private final Entity caster;

        Sturdy(Entity caster) { this.caster = caster; }

        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            // Allies are excluded before the default check, so they take no damage even when
            // inside the blast.
            return !Aim.isAlly(entity, caster) && super.shouldDamageEntity(explosion, entity);
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            // Allies get zero knockback as well as no damage.
            return Aim.isAlly(entity, caster) ? 0.0f : super.getKnockbackMultiplier(entity);
        }

        @Override
        public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
            return super.getBlockExplosionResistance(explosion, level, pos, state, fluid)
                .map(r -> state.isAir() ? r : r + 1.5f);
        }
    }

    /**
     * Shock at {@code at} along {@code axis}: a near-vertical axis gives a ground burst, dust
     * wave and glow; any other axis gives a glow, sparks both ways along it and a flare.
     */
    public static void shock3d(ServerLevel level, Vec3 at, Vec3 axis, int color, double radius, int life) {
        // A near-zero axis falls back to vertical, which takes the ground-burst branch.
        Vec3 n = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
        float r = (float) radius;
        // Axes within roughly 32 degrees of vertical, pointing up or down, count as ground shocks.
        if (Math.abs(n.y) > 0.85) {
            Fx.chunkBurst(level, at, UP, (int) Math.min(10, 2 + r * 1.2f), 0.2f + Math.min(0.5f, r * 0.06f));
            Fx.dustWave(level, at, Math.min(8.0f, r), (int) Math.min(18, 4 + r * 2));
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color).size(0.2f, r * 0.35f).life(Math.max(4, life / 2)).easeOut().flash().build(), at.add(0, 0.2, 0), Vec3.ZERO);
            return;
        }
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color).size(0.15f, r * 0.45f).life(Math.max(4, life / 2)).easeOut().flash().build(), at, Vec3.ZERO);
        Fx.sparks(level, at, n, color, (int) Math.min(24, 5 + r * 3), 0.25f + r * 0.08f, 1.6f);
        // The backward sparks are fewer and weaker than the forward ones.
        Fx.sparks(level, at, n.scale(-1.0), color, (int) Math.min(12, 2 + r * 1.5f), 0.2f + r * 0.05f, 1.6f);
        Fx.flare(level, at, color, Math.min(1.5f, 0.3f + r * 0.2f), 5);
    }
}
