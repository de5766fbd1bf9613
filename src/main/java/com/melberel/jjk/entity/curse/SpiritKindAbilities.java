/*
 * Gives each cursed-spirit kind its own behaviour: riders on melee hits, per-tick passives, a
 * reaction to being hurt, kind-specific attacks and entrance effects. Each attack method plays its
 * animation and sounds at once and then hands delayed or repeating work to Scheduler. Those
 * closures check again whether the spirit and target are alive, because either can die before the
 * work runs. Two tick stamps on the spirit carry state between calls: nextPassive gates the cinder
 * patch and the void blink, and nextAlt gates the alternate attacks (swallow, stare, whiteout). A
 * blink can pull nextAlt earlier. An attack's return value is its cooldown in ticks, and 0 means
 * nothing fired.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spirit abilities by kind. Hooks called from {@link CursedSpirit}:
 * <ul>
 *   <li>{@link #onMeleeHit} - on-hit riders (mud slow, embers, stare weakness, freeze...).
 *   <li>{@link #passiveTick} - always-on effects (void gaze, drown swim, burning ground).
 *   <li>{@link #onHurt} - reactions when struck (void watcher blinking away).
 *   <li>the per-kind attacks, each returning its cooldown in ticks.
 * </ul>
 * {@link #trace} logs each ability as it fires when the {@code jjk.autotest} property is set.
 * All damage scales the kind's {@code damage} via {@link #dmg} and {@link #bite}.
 */
final class SpiritKindAbilities {
	/**
	 * Read once when the class loads, so setting the property later in the run changes nothing.
	 */
	private static final boolean TRACE = Boolean.getBoolean("jjk.autotest");
	static void trace(CursedSpirit s, String what) { if (TRACE) JJK.LOGGER.info("[curse4] {} -> {}", s.kind().id, what); }

	// palette
	private static final int MUD_COLOR = 0x4E4A2E, EMBER = 0xFF7A2A, PALE = 0xB8C4C8,
			MAGMA = 0xFF5A10, VOID = 0x8A4AD0, FROST = 0xDFF4FF;

	// ---------------------------------------------------------------- shared mechanics

	private static float dmg(CursedSpirit s, double mult) { return (float) (s.kind().damage * mult); }
	/**
	 * Uses a mob-attack source whose attacker is the spirit itself, so every hit built from it is
	 * attributed to the spirit.
	 */
	private static DamageSource bite(CursedSpirit s) { return s.damageSources().mobAttack(s); }

	/**
	 * Gives a horizontal unit vector toward the target, or along the spirit's facing when toward
	 * is null. Example: an offset of (3, 5, 4) flattens to (3, 0, 4) and normalizes to (0.6, 0,
	 * 0.8). When the flat length is below 0.01 it falls back to +Z rather than normalizing a
	 * near-zero vector.
	 */
	private static Vec3 flatForward(CursedSpirit s, @Nullable LivingEntity toward) {
		Vec3 f = toward != null ? toward.position().subtract(s.position()) : s.getForward();
		f = new Vec3(f.x, 0, f.z);
		return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
	}

	/** Vanilla freezing: adds frozen ticks, capped a little past the fully-frozen threshold. */
	static void freeze(LivingEntity e, int add) {
		// Entities that cannot freeze are skipped entirely.
		if (!e.canFreeze()) return;
		// Example: with a threshold of 140, current 200 and add 70, the result is min(240, 270) =
		// 240. Repeated calls therefore stop growing the meter 100 ticks past the threshold.
		e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 100, e.getTicksFrozen() + add));
	}

	// ---------------------------------------------------------------- on-hit riders

	static void onMeleeHit(CursedSpirit s, LivingEntity target, ServerLevel level) {
		// Switches on the kind's special rather than the kind itself, so any kinds sharing a
		// special share the rider; specials not listed here add nothing.
		switch (s.kind().special) {
			case PEEP -> {
				// Amplifier 1 is Slowness II; 30 ticks is a second and a half.
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
				Fx.sound(level, target.position(), SoundEvents.CREAKING_ATTACK, 0.8f, 1.3f);
			}
			case MUD -> {
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
				Fx.spawn(level, Fx.block(Blocks.MUD.defaultBlockState()),
						target.position().add(0, target.getBbHeight() * 0.5, 0), 12, 0.3, 0.1);
			}
			case SANDSTORM -> {
				// One chance in three of the slow; the sand puff always plays.
				if (s.getRandom().nextInt(3) == 0) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
				Fx.spawn(level, sand(), target.getEyePosition(), 10, 0.3, 0.05);
			}
			case EMBERS -> {
				target.igniteForSeconds(4);
				Fx.embers(level, target.position().add(0, target.getBbHeight() * 0.5, 0), EMBER, 8, 0.4);
			}
			case MAW -> {
				// Levitation lands on one hit in three.
				if (s.getRandom().nextInt(3) == 0)
					target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0));
			}
			case DROWN -> {
				// the grasp drags them under
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
				// Only targets already in water lose air, 60 per hit, floored at -15. Example: 30
				// air drops to -15, not -30.
				if (target.isInWater()) target.setAirSupply(Math.max(-15, target.getAirSupply() - 60));
			}
			case GLUTTON -> target.igniteForSeconds(3);
			case STARE -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
			case FROST -> {
				// 70 frozen ticks per hit, within the cap set in freeze.
				freeze(target, 70);
				Fx.spawn(level, ParticleTypes.SNOWFLAKE, target.position().add(0, target.getBbHeight() * 0.6, 0),
						12, 0.3, 0.05);
				Fx.sound(level, target.position(), SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.9f);
			}
			default -> {}
		}
	}

	// ---------------------------------------------------------------- passives

	static void passiveTick(CursedSpirit s, ServerLevel level) {
		// Unlike onMeleeHit, this switches on the kind itself.
		switch (s.kind()) {
			case CINDER_WRAITH -> {
				// Fires only while the spirit has a target, at most once every 30 ticks. The patch
				// goes on top of the first sturdy block within 4 below the spirit; if there is
				// none, nothing is placed that time.
				if (s.getTarget() != null && s.tickCount >= s.nextPassive) {
					s.nextPassive = s.tickCount + 30;
					BlockPos ground = groundBelow(level, s.blockPosition(), 4);
					if (ground != null)
						burningPatch(s, level, Vec3.atBottomCenterOf(ground.above()), 1.2, 80, false);
				}
			}
			// Runs every tenth tick; the gaze's effects last 40 to 70 ticks, so a player who keeps
			// looking stays affected without gaps.
			case VOID_WATCHER -> { if (s.tickCount % 10 == 0) voidGaze(s, level); }
			// Called every tick; swim itself returns at once unless the bride is in water.
			case DROWNED_BRIDE -> swim(s);
			default -> {}
		}
	}

	/**
	 * Only a void watcher hit by a damage source with a living attacker can blink. Each hit has
	 * one chance in three, and only after nextPassive has passed.
	 */
	static void onHurt(CursedSpirit s, ServerLevel level, DamageSource source) {
		if (s.kind() == SpiritKind.VOID_WATCHER && source.getEntity() instanceof LivingEntity attacker)
			if (s.getRandom().nextInt(3) == 0 && s.tickCount >= s.nextPassive) {
				// The 60-tick cooldown is set before the warp is tried, so a failed warp still
				// uses it up.
				s.nextPassive = s.tickCount + 60;
				// Picks a random point on a 9-block circle around the attacker. Example: angle 0
				// gives the attacker's position plus 9 on x.
				double a = s.getRandom().nextDouble() * Math.PI * 2;
				Vec3 want = attacker.position().add(Math.cos(a) * 9, 0, Math.sin(a) * 9);
				// allowWater false makes warp look for its spot with safeSpotNear.
				if (warp(s, level, want, false)) {
					// Math.min can only bring nextAlt earlier, never push it back, so stare may
					// come back within 50 ticks of the blink.
					s.nextAlt = Math.min(s.nextAlt, s.tickCount + 50);
					trace(s, "blink_away");
				}
			}
	}

	// ---------------------------------------------------------------- mud baby: lobbed mud + hatching

	static int mudBaby(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		s.getNavigation().stop();
		Fx.sound(level, s.position(), SoundEvents.WITCH_THROW, 1.2f, 0.6f);
		Fx.sound(level, s.position(), SoundEvents.MUD_BREAK, 1.0f, 0.7f);
		trace(s, "mud_baby");
		// The throw comes 6 ticks after the wind-up sounds; the liveness check drops it if either
		// side died in between.
		Scheduler.later(6, () -> {
			if (!s.isAlive() || !target.isAlive()) return;
			Vec3 from = s.position().add(0, s.getBbHeight() * 0.85, 0);
			Vec3 to = target.position().add(0, target.getBbHeight() * 0.4, 0);
			Vec3 d = to.subtract(from);
			// Flight time t is the horizontal distance at 0.75 blocks per tick, never below 4. The
			// extra 0.035 * t / 2 upward speed offsets the 0.035 per-tick drop added in onTick, so
			// the arc ends near the target after about t ticks. Example: 9 blocks flat gives t =
			// 12 and an extra 0.21 upward.
			double flat = Math.sqrt(d.x * d.x + d.z * d.z);
			double t = Math.max(4, flat / 0.75);
			Vec3 v = new Vec3(d.x / t, d.y / t + 0.035 * t * 0.5, d.z / t);
			var p = TechniqueProjectile.spawn(s, TechniqueProjectile.Visual.ORB, MUD_COLOR, 0.45f, from, v, 60,
					new TechniqueProjectile.Behavior() {
				@Override public boolean onHitEntity(TechniqueProjectile proj, ServerLevel lvl, LivingEntity hit) {
					// Friends are left untouched; others take 0.8x damage and Slowness II for 80
					// ticks.
					if (s.isFriend(hit)) return false;
					Aim.hurt(hit, bite(s), dmg(s, 0.8));
					hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
					return true;
				}
				@Override public void onTick(TechniqueProjectile proj, ServerLevel lvl) {
					// Per-tick gravity that the launch velocity above was computed against.
					proj.setDeltaMovement(proj.getDeltaMovement().add(0, -0.035, 0));
					Fx.spawn(lvl, Fx.block(Blocks.MUD.defaultBlockState()), proj.position(), 2, 0.15, 0);
					if (proj.tickCount % 3 == 0)
						Fx.spawn(lvl, ParticleTypes.FALLING_DRIPSTONE_WATER, proj.position(), 1, 0.1, 0);
				}
				@Override public void onExpire(TechniqueProjectile proj, ServerLevel lvl) {
					Vec3 at = proj.position();
					Fx.spawn(lvl, Fx.block(Blocks.MUD.defaultBlockState()), at, 36, 0.6, 0.15);
					Fx.smoke(lvl, at, 0x3A3420, 6, 0.6);
					Fx.sound(lvl, at, SoundEvents.MUD_BREAK, 1.4f, 0.6f);
					Fx.sound(lvl, at, SoundEvents.SLIME_SQUISH, 1.2f, 0.5f);
					// The splash slows every non-friend within 1.8 blocks of where the ball ends,
					// then tries to hatch a grub there.
					for (LivingEntity e : Aim.around(lvl, at, 1.8, s))
						if (!s.isFriend(e)) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
					hatch(s, lvl, at);
				}
			});
			// Same 0.8x multiplier as the direct hit in onHitEntity.
			p.damage = dmg(s, 0.8);
		});
		// Cooldown of 90 to 119 ticks.
		return 90 + s.getRandom().nextInt(30);
	}

	/** Hatches a grub where the mud ball lands, unless three grubs are already nearby. */
	private static void hatch(CursedSpirit s, ServerLevel level, Vec3 at) {
		// Counts grubs of any owner within 16 blocks of the parent spirit's box, not of the
		// landing point.
		int grubs = level.getEntitiesOfClass(CursedSpirit.class, s.getBoundingBox().inflate(16),
				e -> e.kind() == SpiritKind.GRUB).size();
		if (grubs >= 3) return;
		// create may return null; in that case no grub is made.
		CursedSpirit grub = ModEntities.spirit(SpiritKind.GRUB).create(level, EntitySpawnReason.MOB_SUMMONED);
		if (grub == null) return;
		// The grub needs a safe block within 2 of the landing point; if there is none, no grub is
		// spawned.
		BlockPos spot = SmartAi.safeSpotNear(level, grub, BlockPos.containing(at), 2);
		if (spot == null) return;
		// Centred on the chosen block, with a random yaw.
		grub.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, s.getRandom().nextFloat() * 360, 0);
		// The grub takes the parent's owner when it has one, a lifetime of 800, and the parent's
		// current target, which may be null.
		if (s.ownerEntity() != null) grub.setOwner(s.ownerEntity());
		grub.setLifetime(800);
		grub.setTarget(s.getTarget());
		level.addFreshEntity(grub);
		Fx.sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 1.0f, 0.6f);
	}

	// ---------------------------------------------------------------- sand: burrow + eruption

	private static BlockParticleOption sand() {
		return new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
	}

	static int sandBurrow(CursedSpirit s, ServerLevel level, double dist) {
		// A return of 0 means no burrow. It is refused while already burrowed, airborne, in water,
		// or more than 20 blocks from the target.
		if (s.isBurrowed() || !s.onGround() || s.isInWater() || dist > 20) return 0;
		// Within 5 blocks it burrows on only one check in 40, so at close range it mostly keeps
		// fighting above ground.
		if (dist < 5 && s.getRandom().nextInt(40) != 0) return 0;
		BlockState below = level.getBlockState(s.blockPosition().below());
		// Needs a non-air block under the feet to dig into.
		if (below.isAir()) return 0;
		SpiritAbilities.submerge(s, level);
		trace(s, "burrow");
		// Cooldown of 110 to 149 ticks.
		return 110 + s.getRandom().nextInt(40);
	}

	/** Eruption out of the ground: geyser effects and damage around the spot. */
	static void sandErupt(CursedSpirit s, ServerLevel level, Vec3 at) {
		// Leaves the burrowed state first. eruptIn goes back to -1 and surfacedAt records this
		// tick before the spirit is moved to the eruption point.
		s.setBurrowed(false);
		s.eruptIn = -1;
		s.surfacedAt = s.tickCount;
		s.setPos(at.x, at.y, at.z);
		// An upward push of 0.6 throws the spirit out of the ground.
		Aim.push(s, new Vec3(0, 0.6, 0));
		s.triggerAnim("action", "special");
		// Debris uses the block under the spot; over air, only the sand particles play.
		BlockState st = level.getBlockState(BlockPos.containing(at).below());
		if (!st.isAir()) {
			Fx.spawn(level, Fx.block(st), at.add(0, 0.5, 0), 30, 0.8, 0.3);
			Fx.cracks(level, Fx.block(st), at.add(0, 0.05, 0), 2.2, 6);
		}
		Fx.spawn(level, Fx.block(Blocks.SAND.defaultBlockState()), at.add(0, 1.0, 0), 30, 0.9, 0.3);
		Fx.spawn(level, sand(), at.add(0, 1.2, 0), 30, 1.4, 0.05);
		Fx.smoke(level, at.add(0, 0.8, 0), 0xD8C8A0, 8, 1.0);
		Fx.sound(level, at, SoundEvents.SAND_BREAK, 1.8f, 0.6f);
		Fx.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.7f);
		Fx.sound(level, at, SoundEvents.HUSK_AMBIENT, 1.4f, 0.55f);
		Scheduler.later(3, () -> Fx.sound(level, at, SoundEvents.SAND_FALL, 1.2f, 0.8f));
		// Hits non-friends within 2.6 blocks of a point one block above the spot. Each takes 1.4x
		// damage, an extra 0.65 upward on its current motion, and 60 ticks of Slowness II and
		// Mining Fatigue I.
		for (LivingEntity e : Aim.around(level, at.add(0, 1.0, 0), 2.6, s)) {
			if (s.isFriend(e)) continue;
			Hits.noFrames(e);
			Aim.hurt(e, bite(s), dmg(s, 1.4));
			Aim.push(e, e.getDeltaMovement().add(0, 0.65, 0));
			e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
			e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 60, 0));
		}
		trace(s, "erupt");
	}

	// ---------------------------------------------------------------- ember breath

	static int emberBreath(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		s.getNavigation().stop();
		Fx.sound(level, s.position(), SoundEvents.BREEZE_INHALE, 1.0f, 0.6f);
		// The release sounds play 4 ticks later, matching the 4 wind-up ticks of the breath below.
		Scheduler.later(4, () -> {
			Fx.sound(level, s.position(), SoundEvents.BLAZE_SHOOT, 1.2f, 0.6f);
			Fx.sound(level, s.position(), SoundEvents.FIRECHARGE_USE, 1.0f, 0.7f);
		});
		trace(s, "ember_breath");
		// Twenty runs indexed by i. A false return is given once the spirit has died.
		Scheduler.repeat(20, i -> {
			if (!s.isAlive()) return false;
			if (i < 4) return true; // wind-up
			Vec3 eye = s.getEyePosition();
			// Aims at the target's eyes on every run while it lives; after it dies, the cone
			// follows the spirit's own look angle.
			Vec3 dir = target.isAlive() ? target.getEyePosition().subtract(eye).normalize() : s.getLookAngle();
			if (target.isAlive()) s.getLookControl().setLookAt(target, 30, 30);
			if (i % 2 == 0) {
				// On even runs, particles go at 1.0, 2.6, 4.2 and 5.8 blocks along the aim,
				// spreading wider with distance.
				for (int k = 0; k < 4; k++) {
					Vec3 p = eye.add(dir.scale(1.0 + k * 1.6));
					Fx.spawn(level, ParticleTypes.FLAME, p, 3, 0.15 + k * 0.15, 0.03);
					Fx.spawn(level, ParticleTypes.ASH, p, 4, 0.2 + k * 0.2, 0.01);
					Fx.embers(level, p, EMBER, 2, 0.2 + k * 0.15);
				}
				if (i % 6 == 0) Fx.sound(level, eye, SoundEvents.BLAZE_BURN, 0.8f, 0.7f);
			}
			// Damage lands on runs 4, 8, 12 and 16. That gives each non-friend within 1.3 of the
			// 7-block line up to four hits of 0.35x, each with 5 seconds of fire.
			if (i % 4 == 0)
				for (LivingEntity e : Aim.along(level, eye, eye.add(dir.scale(7.0)), 1.3, s)) {
					if (s.isFriend(e)) continue;
					e.igniteForSeconds(5);
					Aim.hurt(e, bite(s), dmg(s, 0.35));
				}
			// On the last run, the breath leaves a patch on sturdy ground within 3 blocks under
			// the target.
			if (i == 19 && target.isAlive()) {
				BlockPos ground = groundBelow(level, target.blockPosition(), 3);
				if (ground != null)
					burningPatch(s, level, Vec3.atBottomCenterOf(ground.above()), 1.6, 100, false);
			}
			return true;
		});
		// Cooldown of 80 to 109 ticks.
		return 80 + s.getRandom().nextInt(30);
	}

	/** A patch of burning ground - ash and embers, or lava particles when {@code magma}. */
	static void burningPatch(CursedSpirit s, ServerLevel level, Vec3 at, double radius, int ticks, boolean magma) {
		// Plays one sound up front; the magma patch uses lava pops at a higher pitch.
		Fx.sound(level, at, magma ? SoundEvents.LAVA_POP : SoundEvents.FIRE_AMBIENT, 0.6f, magma ? 0.8f : 0.6f);
		// Runs for ticks runs with no check on the spirit, so the patch outlives it; s is still
		// used to spare its friends.
		Scheduler.repeat(ticks, i -> {
			// Particles every 4th run, embers every 8th.
			if (i % 4 == 0) {
				Fx.spawn(level, magma ? ParticleTypes.LAVA : ParticleTypes.ASH,
						at.add(0, 0.1, 0), magma ? 1 : 4, radius * 0.5, 0.01);
				Fx.spawn(level, ParticleTypes.SMOKE, at.add(0, 0.15, 0), 2, radius * 0.5, 0.01);
				if (i % 8 == 0) Fx.embers(level, at.add(0, 0.1, 0), magma ? MAGMA : EMBER, 2, radius * 0.6);
			}
			// Ignition every 10th run; a 100-tick patch therefore checks for victims 10 times.
			if (i % 10 == 0)
				for (LivingEntity e : Aim.around(level, at.add(0, 0.5, 0), radius, s)) {
					// Skips friends and anything more than 1.2 blocks above the patch's base, such
					// as mobs jumping or flying over it.
					if (s.isFriend(e) || e.getY() > at.y + 1.2) continue;
					e.igniteForSeconds(3);
				}
			return true;
		});
	}

	/**
	 * Checks the start block itself and then up to depth blocks below it, depth + 1 in all. It
	 * returns the first one that is non-air, holds no fluid (so water and waterlogged blocks are
	 * passed over) and has a sturdy top face. Callers place effects on top of it via above().
	 */
	private static @Nullable BlockPos groundBelow(ServerLevel level, BlockPos from, int depth) {
		for (int dy = 0; dy <= depth; dy++) {
			BlockPos p = from.below(dy);
			BlockState st = level.getBlockState(p);
			if (!st.isAir() && st.getFluidState().isEmpty() && st.isFaceSturdy(level, p, Direction.UP))
				return p;
		}
		return null;
	}

	// ---------------------------------------------------------------- maw: dash + bite

	static int mawLunge(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		// Vector from the spirit's centre to the target's centre, so the lunge aims at mid-body,
		// not at the feet.
		Vec3 d = target.position().add(0, target.getBbHeight() * 0.5, 0)
				.subtract(s.position().add(0, s.getBbHeight() * 0.5, 0));
		// Only sets dash state: a direction at 0.95 blocks per tick and 14 ticks of dash. No
		// motion is applied in this method.
		s.dashDir = d.normalize().scale(0.95);
		s.dashTicks = 14;
		Fx.spawn(level, ParticleTypes.PORTAL, s.position().add(0, 0.5, 0), 24, 0.4, 0.4);
		Fx.sound(level, s.position(), SoundEvents.PHANTOM_SWOOP, 1.4f, 0.8f);
		Fx.sound(level, s.position(), SoundEvents.ENDERMITE_AMBIENT, 1.2f, 0.5f);
		trace(s, "maw_lunge");
		// Cooldown of 70 to 99 ticks.
		return 70 + s.getRandom().nextInt(30);
	}

	/** The bite on arrival. */
	static void mawBite(CursedSpirit s, LivingEntity e, ServerLevel level) {
		// 1.2x damage, a knock away from the spirit, then 50 ticks of Levitation.
		Aim.hurt(e, bite(s), dmg(s, 1.2));
		Aim.knockFrom(e, s.position(), 0.5, 0.2);
		e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 50, 0));
		s.triggerAnim("action", "attack");
		Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
		Fx.spawn(level, ParticleTypes.REVERSE_PORTAL, at, 20, 0.4, 0.05);
		Fx.spawn(level, Fx.dust(0xB070E0, 1.0f), at, 10, 0.3, 0.02);
		Fx.sound(level, at, SoundEvents.PHANTOM_BITE, 1.3f, 0.6f);
		Fx.sound(level, at, SoundEvents.SHULKER_BULLET_HIT, 1.0f, 0.7f);
		trace(s, "maw_bite");
	}

	// ---------------------------------------------------------------- drowned bride: drowning grasp

	static int drownGrab(CursedSpirit s, LivingEntity target, ServerLevel level) {
		// Returns 0 with no effect for targets that are riding or taller than 3 blocks.
		if (target.isPassenger() || target.getBbHeight() > 3) return 0;
		s.triggerAnim("action", "special");
		s.getNavigation().stop();
		// Water mode holds if either one is in water. It sets the sound, the slow length and how
		// long the grasp lasts, and the mode is fixed once at the start.
		boolean water = target.isInWater() || s.isInWater();
		Fx.sound(level, s.position(), water ? SoundEvents.DROWNED_AMBIENT_WATER : SoundEvents.DROWNED_AMBIENT,
				1.4f, 0.5f);
		Fx.sound(level, target.position(), SoundEvents.PLAYER_SPLASH, water ? 1.2f : 0.5f, 0.6f);
		// Amplifier 2 is Slowness III.
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, water ? 60 : 30, 2));
		trace(s, water ? "drown_drag" : "drown_pull");
		// 50 runs in water and 20 on land. The grasp ends early on a death, a level change, or
		// when they are more than 10 blocks apart.
		Scheduler.repeat(water ? 50 : 20, i -> {
			if (!s.isAlive() || !target.isAlive() || target.level() != level
					|| s.distanceTo(target) > 10) return false;
			Vec3 hand = s.position().add(0, s.getBbHeight() * 0.6, 0);
			Vec3 body = target.position().add(0, target.getBbHeight() * 0.6, 0);
			if (i % 2 == 0) {
				Fx.line(level, Fx.dust(PALE, 0.7f), hand, body, 3, 0f);
				Fx.spawn(level, ParticleTypes.DRIPPING_WATER, body, 2, 0.2, 0);
			}
			// Offset from the target's feet to the spirit's hand.
			Vec3 pull = hand.subtract(target.position());
			// Checked again every run, so a target that leaves the water switches to the land
			// pull.
			if (target.isInWater()) {
				// Drags down at -0.22 plus 8% of the horizontal offset. Air drops 20 every 5th
				// run, and damage lands on runs 9, 19, 29, 39 and 49: up to five 0.35x hits.
				Aim.push(target, new Vec3(pull.x * 0.08, -0.22, pull.z * 0.08));
				if (i % 5 == 0) target.setAirSupply(Math.max(-15, target.getAirSupply() - 20));
				if (i % 10 == 9) {
					Aim.hurt(target, bite(s), dmg(s, 0.35));
					Fx.sound(level, body, SoundEvents.PLAYER_HURT_DROWN, 0.8f, 0.7f);
				}
				Fx.spawn(level, ParticleTypes.BUBBLE, body, 3, 0.3, 0.05);
			} else if (pull.length() > 1.6) {
				Aim.push(target, pull.normalize().scale(0.35).add(0, 0.05, 0));
			}
			return true;
		});
		// The ternary binds looser than the addition, so water gives a flat 140 and land gives 90
		// to 119.
		return water ? 140 : 90 + s.getRandom().nextInt(30);
	}

	/** Steers the bride toward her target while in water; drifts slowly down without one. */
	private static void swim(CursedSpirit s) {
		if (!s.isInWater()) return;
		LivingEntity t = s.getTarget();
		Vec3 v = s.getDeltaMovement();
		if (t != null && t.isAlive()) {
			// Aims at 30% of the target's height.
			Vec3 to = t.position().add(0, t.getBbHeight() * 0.3, 0).subtract(s.position());
			double d = to.length();
			// Within 1.2 blocks it stops steering and keeps its current motion.
			if (d > 1.2) {
				// Each tick it moves 20% of the way toward a velocity of 0.3 blocks per tick aimed
				// at the target.
				s.setDeltaMovement(v.lerp(to.scale(0.3 / d), 0.2));
				// Converts atan2 to Minecraft yaw. Example: a target straight along +Z gives
				// atan2(1, 0) = 90 degrees, minus 90 = 0, which faces +Z.
				float yaw = (float) (Math.atan2(to.z, to.x) * 180 / Math.PI) - 90;
				s.setYRot(yaw);
				s.yBodyRot = yaw;
			}
		} else {
			// With no live target, horizontal speed decays 10% a tick. Vertical speed falls by
			// 0.004 a tick but never below -0.05, so it sinks slowly.
			s.setDeltaMovement(v.x * 0.9, Math.max(v.y - 0.004, -0.05), v.z * 0.9);
		}
	}

	// ---------------------------------------------------------------- magma glutton: spit + swallow

	static int glutton(CursedSpirit s, LivingEntity target, ServerLevel level, double dist, boolean sees) {
		// Swallow wins when the target is within 3.4, nextAlt has passed and the target fits.
		// nextAlt is then set 240 to 319 ticks ahead.
		if (dist < 3.4 && s.tickCount >= s.nextAlt && canSwallow(target)) {
			s.nextAlt = s.tickCount + 240 + s.getRandom().nextInt(80);
			return swallow(s, target, level);
		}
		// Otherwise it spits only between 4.5 and 18 blocks with line of sight. Between 3.4 and
		// 4.5, or while swallow is on cooldown up close, it returns 0.
		if (dist > 4.5 && dist < 18 && sees) return magmaGlob(s, target, level);
		return 0;
	}

	private static boolean canSwallow(LivingEntity t) {
		// Only bodies up to 2.2 tall and 1.4 wide that neither ride nor carry anything can be
		// swallowed.
		return t.getBbHeight() <= 2.2 && t.getBbWidth() <= 1.4 && !t.isPassenger() && !t.isVehicle();
	}

	/** Lobbed magma glob after a short wind-up; leaves a burning patch where it lands. */
	static int magmaGlob(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		Fx.sound(level, s.position(), SoundEvents.HOGLIN_ANGRY, 1.2f, 0.6f);
		trace(s, "magma_glob");
		// The spit leaves 8 ticks after the growl, and only if both are still alive.
		Scheduler.later(8, () -> {
			if (!s.isAlive() || !target.isAlive()) return;
			// Launched from the front edge of the body at 60% of its height, facing the target.
			Vec3 from = s.position().add(flatForward(s, target).scale(s.getBbWidth() * 0.5))
					.add(0, s.getBbHeight() * 0.6, 0);
			Vec3 to = target.position().add(0, target.getBbHeight() * 0.4, 0);
			Vec3 d = to.subtract(from);
			double flat = Math.sqrt(d.x * d.x + d.z * d.z);
			// Same ballistic scheme as the mud ball, at 0.9 blocks per tick and 0.03 gravity.
			// Example: 18 blocks flat gives t = 20 and an extra 0.3 upward.
			double t = Math.max(4, flat / 0.9);
			Vec3 v = new Vec3(d.x / t, d.y / t + 0.03 * t * 0.5, d.z / t);
			var p = TechniqueProjectile.spawn(s, TechniqueProjectile.Visual.ORB, MAGMA, 0.5f, from, v, 60,
					new TechniqueProjectile.Behavior() {
				@Override public boolean onHitEntity(TechniqueProjectile proj, ServerLevel lvl, LivingEntity hit) {
					if (s.isFriend(hit)) return false;
					Aim.hurt(hit, bite(s), dmg(s, 0.9));
					hit.igniteForSeconds(4);
					return true;
				}
				@Override public void onTick(TechniqueProjectile proj, ServerLevel lvl) {
					proj.setDeltaMovement(proj.getDeltaMovement().add(0, -0.03, 0));
					Fx.spawn(lvl, proj.tickCount % 2 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
							proj.position(), 2, 0.1, 0.01);
					if (proj.tickCount % 4 == 0)
						Fx.spawn(lvl, ParticleTypes.DRIPPING_LAVA, proj.position(), 1, 0.1, 0);
				}
				@Override public void onExpire(TechniqueProjectile proj, ServerLevel lvl) {
					Vec3 at = proj.position();
					Fx.spawn(lvl, ParticleTypes.LAVA, at, 10, 0.4, 0.1);
					Fx.spawn(lvl, ParticleTypes.FLAME, at, 16, 0.5, 0.05);
					Fx.embers(lvl, at, MAGMA, 10, 0.6);
					Fx.sound(lvl, at, SoundEvents.LAVA_POP, 1.5f, 0.7f);
					Fx.sound(lvl, at, SoundEvents.BUCKET_EMPTY_LAVA, 1.2f, 0.8f);
					Fx.sound(lvl, at, SoundEvents.FIRECHARGE_USE, 0.8f, 0.6f);
					// A magma-style patch on sturdy ground within 3 blocks under where the glob
					// ends.
					BlockPos ground = groundBelow(lvl, BlockPos.containing(at), 3);
					if (ground != null)
						burningPatch(s, lvl, Vec3.atBottomCenterOf(ground.above()), 1.5, 100, true);
				}
			});
			p.damage = dmg(s, 0.9);
			Fx.sound(level, from, SoundEvents.LLAMA_SPIT, 1.4f, 0.5f);
		});
		// Cooldown of 60 to 84 ticks.
		return 60 + s.getRandom().nextInt(25);
	}

	/** Swallow: holds them in its mouth, burning, then spits them back out. */
	static int swallow(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		s.getNavigation().stop();
		Fx.sound(level, s.position(), SoundEvents.HOGLIN_ATTACK, 1.5f, 0.5f);
		Fx.sound(level, s.position(), SoundEvents.GENERIC_EAT.value(), 1.5f, 0.5f);
		// The false, false arguments mark these effects non-ambient and hide their particles.
		target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 30, 0, false, false));
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false));
		trace(s, "swallow");
		// Runs 0 to 27 hold the target; run 28 spits it out and ends the sequence, so runs 29 to
		// 33 never happen.
		Scheduler.repeat(34, i -> {
			if (!s.isAlive() || !target.isAlive() || target.level() != level) return false;
			// The facing is recomputed every run, so the held target moves with the spirit as it
			// turns.
			Vec3 f = flatForward(s, null);
			Vec3 mouth = s.position().add(f.scale(s.getBbWidth() * 0.25)).add(0, 0.25, 0);
			s.getNavigation().stop();
			if (i < 28) {
				// The target is put back into the mouth every run so it cannot walk or fall out.
				target.teleportTo(mouth.x, mouth.y, mouth.z);
				Aim.push(target, Vec3.ZERO); // cancel their momentum while held
				target.resetFallDistance();
				// Bites land on runs 3, 10, 17 and 24: four 0.3x hits, each with 2 seconds of
				// fire.
				if (i % 7 == 3) {
					Hits.noFrames(target);
					Aim.hurt(target, bite(s), dmg(s, 0.3));
					target.igniteForSeconds(2);
					Fx.spawn(level, ParticleTypes.LAVA, s.position().add(0, s.getBbHeight(), 0), 3, 0.4, 0.1);
					Fx.sound(level, mouth, SoundEvents.GENERIC_EAT.value(), 1.2f, 0.4f);
					Fx.sound(level, mouth, SoundEvents.LAVA_POP, 1.0f, 0.6f);
				}
			} else if (i == 28) {
				// the spit - out they come, flaming and staggered
				Vec3 out = mouth.add(f.scale(s.getBbWidth() * 0.5 + 0.6)).add(0, 0.3, 0);
				target.teleportTo(out.x, out.y, out.z);
				// Thrown forward at 1.5 with 0.55 lift, then 0.8x damage and 4 seconds of fire.
				Aim.push(target, f.scale(1.5).add(0, 0.55, 0));
				Hits.noFrames(target);
				Aim.hurt(target, bite(s), dmg(s, 0.8));
				target.igniteForSeconds(4);
				Fx.spawn(level, ParticleTypes.LAVA, out, 12, 0.4, 0.2);
				Fx.spawn(level, ParticleTypes.FLAME, out, 20, 0.4, 0.1);
				Fx.spawn(level, ParticleTypes.LARGE_SMOKE, out, 8, 0.4, 0.05);
				Fx.sound(level, out, SoundEvents.LLAMA_SPIT, 1.6f, 0.4f);
				Fx.sound(level, out, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.4f);
				Fx.sound(level, out, SoundEvents.HOGLIN_AMBIENT, 1.4f, 0.5f);
				trace(s, "spit");
				return false;
			}
			return true;
		});
		// Fixed 60-tick cooldown, whichever way the sequence ends.
		return 60;
	}

	// ---------------------------------------------------------------- the stare (blink + lock)

	static int stare(CursedSpirit s, LivingEntity target, ServerLevel level, double dist) {
		// Only off cooldown and between 2.5 and 30 blocks. nextAlt is set to 150 to 229 ahead
		// before the warp, so a failed warp still spends it.
		if (s.tickCount < s.nextAlt || dist < 2.5 || dist > 30) return 0;
		s.nextAlt = s.tickCount + 150 + s.getRandom().nextInt(80);
		Vec3 look = target.getViewVector(1.0f);
		// The spot is 2.6 blocks behind where the target is looking, ignoring pitch. A target
		// looking straight up or down gives a near-zero vector, which falls back to -Z.
		Vec3 back = new Vec3(look.x, 0, look.z);
		back = back.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, -1) : back.normalize().scale(-1);
		// When no spot is found or the run fails, it returns a short 20-tick cooldown before the
		// next try.
		if (!warp(s, level, target.position().add(back.scale(2.6)), true)) return 20;
		s.triggerAnim("action", "special");
		s.getLookControl().setLookAt(target, 180, 180);
		Fx.sound(level, target.position(), SoundEvents.ENDERMAN_STARE, 0.8f, 0.5f);
		// hold still, frozen in the stare
		Scheduler.repeat(30, i -> {
			if (!s.isAlive() || !target.isAlive()) return false;
			s.getNavigation().stop();
			s.getLookControl().setLookAt(target, 180, 180);
			return true;
		});
		trace(s, "appear_behind");
		return 30;
	}

	/** Short blink: burst out, run to the landing spot via FastRun, burst in. */
	private static boolean warp(CursedSpirit s, ServerLevel level, Vec3 want, boolean allowWater) {
		// allowWater picks fightSpotNear; otherwise safeSpotNear is used. Both search within 2
		// blocks of the wanted point.
		BlockPos spot = allowWater ? SmartAi.fightSpotNear(level, s, BlockPos.containing(want), 2)
				: SmartAi.safeSpotNear(level, s, BlockPos.containing(want), 2);
		if (spot == null) return false;
		Vec3 from = s.position();
		// The departure burst and sound play before the run starts, so they still show if
		// FastRun.run returns false.
		voidBurst(level, from, s.getBbHeight());
		Fx.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 1.0f, 0.6f);
		s.getNavigation().stop();
		// The callback passed to FastRun.run plays the arrival burst at the spirit's position when
		// it runs.
		if (!FastRun.run(s, new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5),
				() -> voidBurst(level, s.position(), s.getBbHeight())))
			return false;
		Fx.sound(level, s.position(), SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.5f);
		return true;
	}

	private static void voidBurst(ServerLevel level, Vec3 at, double h) {
		// Every particle layer is centred at half of the given height.
		Fx.spawn(level, ParticleTypes.PORTAL, at.add(0, h * 0.5, 0), 40, 0.4, 0.6);
		Fx.spawn(level, ParticleTypes.REVERSE_PORTAL, at.add(0, h * 0.5, 0), 12, 0.3, 0.05);
		Fx.spawn(level, Fx.dust(VOID, 1.2f), at.add(0, h * 0.5, 0), 10, 0.3, 0.02);
	}

	/** The void gaze: players who look at it are weakened and slowed. */
	private static void voidGaze(CursedSpirit s, ServerLevel level) {
		// Covers players within a 28-block box around the spirit, skipping spectators and creative
		// players.
		for (Player p : level.getEntitiesOfClass(Player.class, s.getBoundingBox().inflate(28),
				p -> !p.isSpectator() && !p.isCreative())) {
			if (s.isFriend(p) || !CurseSightRules.canPerceive(p)) continue;
			// Only players for whom SpiritAbilities.watchedBy(p, s, 0.94) holds are affected.
			if (!SpiritAbilities.watchedBy(p, s, 0.94)) continue;
			p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 70, 0));
			p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
			// Fatigue lasts 60 ticks but the gaze runs every 10, so the sound and trace play only
			// when fatigue is absent. Another source of Mining Fatigue also suppresses them.
			if (!p.hasEffect(MobEffects.MINING_FATIGUE)) {
				p.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 60, 0, false, false));
				Fx.sound(level, p.position(), SoundEvents.ENDERMAN_STARE, 0.6f, 0.6f);
				trace(s, "gaze " + p.getName().getString());
			}
			// The gaze runs on multiples of 10, so this draws the tether on every other call.
			if (s.tickCount % 20 == 0)
				Fx.line(level, Fx.dust(VOID, 0.5f), s.getEyePosition(), p.getEyePosition(), 1, 0f);
		}
	}

	// ---------------------------------------------------------------- yuki-onna: breath + whiteout

	static int frost(CursedSpirit s, LivingEntity target, ServerLevel level, double dist, boolean sees) {
		// Whiteout first, within 12 blocks once nextAlt has passed, then it is locked for 260 to
		// 339 ticks. Otherwise the breath fires under 8 blocks with sight.
		if (s.tickCount >= s.nextAlt && dist < 12) {
			s.nextAlt = s.tickCount + 260 + s.getRandom().nextInt(80);
			return whiteout(s, level);
		}
		if (dist < 8 && sees) return frostBreath(s, target, level);
		return 0;
	}

	/** Frost breath: a freezing cone that fills freeze meters on contact. */
	static int frostBreath(CursedSpirit s, LivingEntity target, ServerLevel level) {
		s.triggerAnim("action", "special");
		s.getNavigation().stop();
		Fx.sound(level, s.position(), SoundEvents.BREEZE_INHALE, 1.1f, 0.7f);
		trace(s, "frost_breath");
		// 34 runs: 4 of wind-up, then 30 of active cone.
		Scheduler.repeat(34, i -> {
			if (!s.isAlive()) return false;
			if (i < 4) return true;
			if (i == 4) {
				Fx.sound(level, s.position(), SoundEvents.BREEZE_IDLE_AIR, 1.4f, 0.5f);
				Fx.sound(level, s.position(), SoundEvents.POWDER_SNOW_BREAK, 1.2f, 0.6f);
			}
			Vec3 eye = s.getEyePosition();
			Vec3 dir = target.isAlive() ? target.getEyePosition().subtract(eye).normalize() : s.getLookAngle();
			if (target.isAlive()) s.getLookControl().setLookAt(target, 30, 30);
			if (i % 2 == 0) {
				for (int k = 0; k < 4; k++) {
					Vec3 p = eye.add(dir.scale(1.0 + k * 1.7));
					Fx.spawn(level, ParticleTypes.SNOWFLAKE, p, 4, 0.15 + k * 0.18, 0.03);
					Fx.spawn(level, Fx.dust(FROST, 1.1f), p, 2, 0.2 + k * 0.15, 0.01);
				}
				if (i % 8 == 0) Fx.sound(level, eye, SoundEvents.POWDER_SNOW_STEP, 1.0f, 0.6f);
			}
			// Contact adds 7 frozen ticks per run. Across runs 4 to 33 that is up to 210, limited
			// by freeze's cap.
			for (LivingEntity e : Aim.along(level, eye, eye.add(dir.scale(7.5)), 1.3, s)) {
				if (s.isFriend(e)) continue;
				freeze(e, 7);
				// Runs 10, 20 and 30 add Slowness II and 0.25x damage from the level's freeze
				// source, so the spirit is not named as the attacker.
				if (i % 10 == 0) {
					e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
					Aim.hurt(e, level.damageSources().freeze(), dmg(s, 0.25));
				}
			}
			return true;
		});
		// Cooldown of 90 to 119 ticks.
		return 90 + s.getRandom().nextInt(30);
	}

	/** Whiteout: cold burst that weakens, slows and freezes everything nearby; terrain untouched. */
	static int whiteout(CursedSpirit s, ServerLevel level) {
		s.triggerAnim("action", "special");
		Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
		Fx.sound(level, c, SoundEvents.BREEZE_WHIRL, 1.8f, 0.5f);
		Fx.sound(level, c, SoundEvents.STRAY_AMBIENT, 1.6f, 0.5f);
		// The delayed sound uses the centre captured now, even if the spirit moves.
		Scheduler.later(5, () -> Fx.sound(level, c, SoundEvents.POWDER_SNOW_BREAK, 1.5f, 0.5f));
		Fx.shockwave(level, s.position().add(0, 0.2, 0), Fx.UP, FROST, 10, 16);
		// One-time hit on non-friends within 10 blocks of the spirit's feet: Weakness, Slowness II
		// and 60 frozen ticks.
		for (LivingEntity e : Aim.around(level, s.position(), 10, s)) {
			if (s.isFriend(e)) continue;
			e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
			e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
			freeze(e, 60);
		}
		// the cloud hangs in the air for a few seconds
		Scheduler.repeat(60, i -> {
			if (!s.isAlive()) return false;
			if (i % 3 == 0) {
				Vec3 at = s.position().add(0, 1.5, 0);
				Fx.spawn(level, ParticleTypes.SNOWFLAKE, at, 25, 5.0, 0.08);
				Fx.spawn(level, Fx.dust(FROST, 1.6f), at, 8, 5.0, 0.02);
			}
			return true;
		});
		trace(s, "whiteout");
		// Short 40-tick cooldown; whiteout's real limit is the nextAlt lock set in frost.
		return 40;
	}

	// ---------------------------------------------------------------- entrances (one signature effect each)

	static void entrance(CursedSpirit s, ServerLevel level, @Nullable LivingEntity target) {
		// One-shot effects at the spawn position for five kinds; every other kind gets nothing.
		Vec3 c = s.position();
		switch (s.kind()) {
			case CINDER_WRAITH -> {
				Fx.ring(level, ParticleTypes.ASH, c.add(0, 0.2, 0), Fx.UP, 1.5, 30, 0.02f);
				Fx.sound(level, c, SoundEvents.BLAZE_BURN, 1.2f, 0.6f);
			}
			case VOID_WATCHER -> {
				voidBurst(level, c, s.getBbHeight());
				Fx.sound(level, c, SoundEvents.ENDERMAN_STARE, 1.0f, 0.5f);
			}
			case DROWNED_BRIDE -> {
				Fx.spawn(level, ParticleTypes.SPLASH, c.add(0, 0.5, 0), 30, 0.6, 0.1);
				Fx.sound(level, c, SoundEvents.DROWNED_AMBIENT, 1.2f, 0.5f);
			}
			case YUKI_ONNA -> {
				Fx.spawn(level, ParticleTypes.SNOWFLAKE, c.add(0, 1.2, 0), 40, 1.2, 0.05);
				Fx.sound(level, c, SoundEvents.POWDER_SNOW_BREAK, 1.2f, 0.6f);
			}
			case MAGMA_GLUTTON -> {
				Fx.spawn(level, ParticleTypes.LAVA, c.add(0, 1.0, 0), 12, 0.8, 0.1);
				Fx.sound(level, c, SoundEvents.HOGLIN_ANGRY, 1.4f, 0.5f);
			}
			default -> {}
		}
	}

	/**
	 * Static-only holder; it cannot be instantiated.
	 */
	private SpiritKindAbilities() {}
}
