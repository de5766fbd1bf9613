/*
 * Tick-driven boss hazards: each one is a small state machine that counts its own ticks in t,
 * starting at 1 on the first call to tick, and returns false once it has nothing left to do. Most
 * follow the same shape: a telegraph phase of particles and sounds, then a strike that damages
 * foes through the boss. Several hazards schedule others through boss.addHazard: BreathCharge
 * fires Orbs, an Orb burst can leave a RotCloud, and Constellation queues StarLances when it is
 * built. The ground helper snaps strike spots onto the first colliding surface below a point.
 */
package com.melberel.jjk.entity.boss;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Timed hazards run by the Ouroboros on the server. Their visuals are sent as
 * particles through {@link Fx}.
 */
final class OuroborosHazards {

	/**
	 * One breath particle option shared by Orb and RotCloud, built once when the class loads.
	 */
	private static final PowerParticleOption BREATH = PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);

	/** A server-side timed event; returns false to discard itself. */
	interface Hazard {
		/**
		 * Each call advances the hazard by one step: true keeps it for another call, false means
		 * it is finished.
		 */
		boolean tick(ServerLevel level);
	}

	/** Finds the first solid surface scanning down from 6 blocks above a point, or null. */
	@Nullable
	static Vec3 ground(ServerLevel level, Vec3 at) {
		// The scan starts 6 blocks above the point so a spot slightly below a ledge still finds
		// its floor. For at.y = 64.3 the first block checked is y = 70, and 40 checks reach down
		// to y = 31.
		BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 6, at.z).mutable();
		for (int i = 0; i < 40; i++) {
			// Blocks with an empty collision shape, such as air or plants, are passed over; only
			// blocks that collide end the scan.
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
				// The result sits just above the top face of the found block, while x and z are
				// kept from the input and not snapped to the block grid.
				return new Vec3(at.x, p.getY() + 1.02, at.z);
			}
			p.move(0, -1, 0);
			// Falling below the world's lowest Y means there is only void under the point, so the
			// scan gives up with null.
			if (p.getY() < level.getMinY()) return null;
		}
		return null;
	}

	/** Charges breath at the mouth, then fires a fan of orbs at the target's predicted spot. */
	static final class BreathCharge implements Hazard {
		private final Ouroboros boss;
		private final LivingEntity target;
		private final int charge;
		private final int count;
		/**
		 * Tick counter; because it is incremented before any check, the first call sees t == 1.
		 */
		private int t;

		BreathCharge(Ouroboros boss, LivingEntity target, int charge, int count) {
			this.boss = boss;
			this.target = target;
			this.charge = charge;
			this.count = count;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			Vec3 m = boss.mouth();
			if (t == 1) BossFx.sound(level, m, SoundEvents.WARDEN_SONIC_CHARGE, 4.0f, 0.7f);
			// Charge phase: every tick before charge returns true. On tick charge the orbs fire
			// once and the hazard discards itself, so charge <= 1 fires on the very first tick,
			// right after the opening sound.
			if (t < charge) {
				if (BossFx.clear(level, m, 6)) {
					Fx.gather(level, m, 14046463, 3, 10, 5);
					// The glow grows by 0.05 per tick from 1.2 and reaches its cap of 2.0 at t =
					// 16.
					Fx.glow(level, m, 14046463, Math.min(2.0f, 1.2f + t * 0.05f), 3);
				}
				return true;
			}
			BossFx.sound(level, m, SoundEvents.ENDER_DRAGON_SHOOT, 6.0f, 0.55f);
			BossFx.sound(level, m, SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.8f);
			Fx.flare(level, m, 14046463, 3.0f, 8);
			// Lead the target by its horizontal motion.
			Vec3 aim = target.position().add(target.getDeltaMovement().multiply(1, 0, 1).scale(10));
			// The aim leads the target by ten ticks of its horizontal velocity, with vertical
			// motion ignored. A target moving 0.3 blocks per tick east is aimed at 3 blocks east
			// of where it stands.
			Vec3 dir = aim.subtract(m);
			// Orbs spread 8 degrees apart around the aim direction.
			for (int j = 0; j < count; j++) {
				// k centres the fan on the aim direction. For count = 3, k is -1, 0 and 1, giving
				// yaws of -8, 0 and +8 degrees. For count = 4, k is -1.5 to 1.5, giving -12, -4, 4
				// and 12 degrees.
				double k = j - (count - 1) / 2.0;
				double yaw = Math.toRadians(k * 8.0);
				// Rotates dir about the vertical axis by yaw and leaves its y part unchanged, so
				// every orb keeps the same drop toward the target.
				Vec3 d = new Vec3(dir.x * Math.cos(yaw) - dir.z * Math.sin(yaw), dir.y,
					dir.x * Math.sin(yaw) + dir.z * Math.cos(yaw));
				// Each orb's aim point lies 6 blocks past the target distance along its own
				// rotated direction; landing then pushes the ray further still.
				Vec3 to = m.add(d.normalize().scale(dir.length() + 6));
				BlockHitLanding land = landing(level, m, to);
				// Each orb gets its own landing point and ground flag. After queuing all of them
				// this hazard returns false and is dropped.
				boss.addHazard(new Orb(boss, m, land.point, land.ground));
			}
			return false;
		}
	}

	private record BlockHitLanding(Vec3 point, boolean ground) {}

	/** Where a shot from {@code from} toward {@code to} lands, and whether it hits a block. */
	private static BlockHitLanding landing(ServerLevel level, Vec3 from, Vec3 to) {
		// The ray is stretched to max(20, 1.6 × distance), so it can reach the floor behind the
		// target. A target 10 blocks away gives a 20-block ray; one 30 blocks away gives 48.
		Vec3 far = from.add(to.subtract(from).normalize().scale(Math.max(20.0, to.distanceTo(from) * 1.6)));
		// Only colliding blocks stop the ray, fluids are ignored, and the empty collision context
		// ties the clip to no entity.
		BlockHitResult hit = level.clip(new ClipContext(from, far,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		if (hit.getType() == HitResult.Type.BLOCK) return new BlockHitLanding(hit.getLocation(), true);
		// With no block hit, the orb flies to the far end of the ray and bursts in the air; ground
		// is false there, so no glyph warning is drawn.
		return new BlockHitLanding(far, false);
	}

	/** A breath orb that travels toward a spot and detonates there. */
	static final class Orb implements Hazard {
		private final Ouroboros boss;
		/**
		 * pos moves by vel each tick, and vel stays fixed after construction, so the path is a
		 * straight line.
		 */
		private Vec3 pos, vel;
		private final Vec3 to;
		private final boolean ground;
		private int t;

		Orb(Ouroboros boss, Vec3 from, Vec3 to, boolean ground) {
			// The default speed is 1.1 blocks per tick.
			this(boss, from, to, ground, 1.1);
		}

		/** Same orb at a chosen speed. */
		Orb(Ouroboros boss, Vec3 from, Vec3 to, boolean ground, double speed) {
			this.boss = boss;
			this.pos = from;
			this.to = to;
			this.ground = ground;
			// If from equals to, the normalized vector is zero and the orb never moves. It then
			// bursts on its first tick, since its distance to the target is 0.
			this.vel = to.subtract(from).normalize().scale(speed);
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			Vec3 next = pos.add(vel);
			if (BossFx.clear(level, next, 5)) Fx.glow(level, next, 14046463, 1.4f, 3);
			Fx.line(level, ParticleTypes.REVERSE_PORTAL, pos, next, 3, 0.03f);
			if (t % 2 == 0) level.sendParticles(BREATH, next.x, next.y, next.z, 3, 0.2, 0.2, 0.2, 0.01);
			// The landing glyph is drawn only for orbs that will hit a block, on ticks 1, 9, 17
			// and so on.
			if (ground && t % 8 == 1) Fx.glyphs(level, to.add(0, 0.05, 0), 14046463, 3.5, 6, 6);
			// A foe in the path detonates it early.
			for (LivingEntity e : Aim.along(level, pos, next, 1.0, boss)) {
				// The segment about to be travelled is tested before pos moves. The first foe
				// found ends the orb, and the burst is centred on that foe rather than on the orb.
				if (boss.isFoe(e)) {
					burst(level, e.position());
					return false;
				}
			}
			pos = next;
			// Squared distances avoid a square root. The orb heads straight at to in steps of 1.1,
			// which is shorter than the 2.6-block-wide arrival sphere, so one step always lands
			// inside it. The 160-tick cap ends stray orbs, about 176 blocks of travel at the
			// default speed.
			if (pos.distanceToSqr(to) < 1.3 * 1.3 || t > 160) {
				burst(level, pos);
				return false;
			}
			return true;
		}

		/**
		 * Deals 50 to foes within 3.5 of the blast and knocks them away from it, then may leave a
		 * rot cloud on the ground below.
		 */
		private void burst(ServerLevel level, Vec3 at) {
			Fx.impact(level, at, Fx.UP, 14046463, 1.8f);
			Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, 14046463, 4.0, 10);
			BossFx.groundBurst(level, at, Fx.UP, 10, 0.6f);
			BossFx.sound(level, at, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3.0f, 0.6f);
			for (LivingEntity e : boss.foesAround(level, at, 3.5)) {
				boss.techHit(e, 50.0f);
				boss.knock(e, at, 0.7, 0.4);
			}
			Vec3 g = ground(level, at);
			// A cloud is placed only if the ground found is less than 4 blocks below the blast. A
			// burst at y = 70 over a floor block at y = 60 finds ground at 61.02, which is too far
			// down, so no cloud is left.
			if (g != null && g.y > at.y - 4) boss.addHazard(new RotCloud(boss, g, 110, 3.8));
		}
	}

	/** Lingering rot left behind on the ground; hurts anyone standing in it. */
	static final class RotCloud implements Hazard {
		private final Ouroboros boss;
		private final Vec3 at;
		private final int life;
		private final double r;
		private int t;

		RotCloud(Ouroboros boss, Vec3 at, int life, double r) {
			this.boss = boss;
			this.at = at;
			this.life = life;
			this.r = r;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			// Particles are sent on every other tick.
			if (t % 2 == 0) {
				level.sendParticles(BREATH, at.x, at.y + 0.4, at.z, 4, r * 0.5, 0.2, r * 0.5, 0.005);
				level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y + 0.3, at.z, 2, r * 0.4, 0.1, r * 0.4, 0.002);
			}
			// Damage pulses every 10 ticks. With life = 110 the pulses come at t = 10 through 110,
			// because the damage runs before the final return: 11 hits of 10.
			if (t % 10 == 0) {
				for (LivingEntity e : boss.foesAround(level, at, r)) {
					// Foes more than 2.5 blocks above or below the cloud's surface are skipped,
					// even when foesAround returns them.
					if (Math.abs(e.getY() - at.y) < 2.5) boss.techHit(e, 10.0f);
				}
			}
			return t < life;
		}
	}

	/** A vertical column dropping on a telegraphed circle. */
	static final class Lance implements Hazard {
		private final Ouroboros boss;
		private final Vec3 at;
		private final int delay;
		private int t;
		/**
		 * Set only through echoOf. An echo deals 27 instead of 45.
		 */
		boolean echo;

		Lance(Ouroboros boss, Vec3 at, int delay) {
			this.boss = boss;
			this.at = at;
			this.delay = delay;
		}

		/** A copy of the same lance that deals reduced damage. */
		Lance echoOf() {
			// The copy has a fresh counter of 0, so it runs the full delay again, whatever point
			// the original had reached.
			Lance l = new Lance(boss, at, delay);
			l.echo = true;
			return l;
		}

		Vec3 at() {
			return at;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			if (t == 1) BossFx.sound(level, at, SoundEvents.SCULK_CLICKING, 2.0f, 0.6f);
			if (t < delay) {
				if (t % 6 == 1) Fx.glyphs(level, at.add(0, 0.05, 0), 14046463, 2.6, 6, 6);
				// A line of portal particles growing upward as the strike nears.
				if (t % 3 == 0 && BossFx.clear(level, at.add(0, 1.6, 0), 3)) {
					// The column rises linearly from 1 to 6 blocks over the delay. With delay 30,
					// at t = 15 it is 3.5 blocks tall.
					double h = 1.0 + 5.0 * t / (double) delay;
					Fx.line(level, ParticleTypes.REVERSE_PORTAL, at, at.add(0, h, 0), 2, 0.01f);
				}
				// Fires exactly 8 ticks before the strike; this needs delay >= 9, since t starts
				// at 1.
				if (delay - t == 8) {
					if (BossFx.clear(level, at, 5)) Fx.glow(level, at.add(0, 0.3, 0), 16175871, 1.2f, 8);
					BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 1.4f);
				}
				return true;
			}
			// The strike beam runs from 30 blocks above down to the spot.
			Vec3 top = at.add(0, 30, 0);
			Fx.beam(level, top, at, 14046463, 0.9f, 8);
			Fx.beam(level, top, at, 16175871, 0.35f, 6);
			Fx.impact(level, at, Fx.UP, 14046463, 1.6f);
			BossFx.groundBurst(level, at, Fx.UP, 12, 0.8f);
			BossFx.light(level, at.add(0, 1, 0), 14046463, 6, 14);
			BossFx.sound(level, at, SoundEvents.TRIDENT_THUNDER, 1.6f, 1.3f);
			for (LivingEntity e : boss.foesAround(level, at, 2.6)) {
				// Foes more than 4 blocks above or below the spot are not hit.
				if (Math.abs(e.getY() - at.y) > 4.0) continue;
				boss.techHit(e, echo ? 27.000002f : 45.0f);
				// Keeps 30% of the foe's horizontal velocity and sets an upward speed of 0.7.
				Aim.push(e, e.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 0.7, 0));
			}
			return false;
		}
	}

	/**
	 * A vortex that pulls foes toward its core, hurts those close to it and
	 * explodes when it ends.
	 */
	static final class Well implements Hazard {
		/**
		 * The same value is the pull range and the size of the glyph circle once wound up.
		 */
		static final double RADIUS = 16.0;
		private final Ouroboros boss;
		private final Vec3 at;
		private final int life;
		private int t;

		Well(Ouroboros boss, Vec3 at, int life) {
			this.boss = boss;
			this.at = at;
			this.life = life;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			Vec3 core = at.add(0, 1.2, 0);
			// Wind-up length in ticks: there is no pull or damage until t reaches it.
			final int wind = 22;
			if (t == 1) {
				BossFx.sound(level, at, SoundEvents.PORTAL_TRIGGER, 3.0f, 0.5f);
				BossFx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 4.0f, 0.5f);
			}
			if (t % 8 == 1) {
				// During the wind-up the glyph radius grows as 3.0 + 0.6t: 3.6 at t = 1 and 13.2
				// at t = 17. From t = 25 on it is drawn at RADIUS.
				Fx.glyphs(level, at.add(0, 0.05, 0), 14046463, t < wind ? 3.0 + t * 0.6 : RADIUS, 10, 6);
			}
			// Swirling particles around the core, widening as it winds up.
			if (t % 2 == 0) {
				// The vortex radius grows by 0.2 per tick from 2.0 and caps at 9.6 from t = 38.
				Fx.vortex(level, ParticleTypes.REVERSE_PORTAL, core, Math.min(9.6, 2.0 + t * 0.2), 16);
				level.sendParticles(ParticleTypes.SQUID_INK, core.x, core.y, core.z, 4,
					0.6, 0.6, 0.6, 0.01);
			}
			if (t < wind) return true;
			if (t == wind) {
				// Wound up: a sphere forms at the core.
				Fx.sphere(level, ParticleTypes.REVERSE_PORTAL, core, 3.0, 60, -0.3f);
				// The light lasts life − wind ticks, which matches the time left until the final
				// blast.
				BossFx.light(level, core, 14046463, 10, life - wind);
			}
			if (t % 30 == 0) {
				BossFx.sound(level, at, SoundEvents.PORTAL_AMBIENT, 3.0f, 0.5f);
				BossFx.sound(level, at, SoundEvents.BEACON_AMBIENT, 3.0f, 0.5f);
			}
			if (t % 2 == 0) {
				// Pull and damage run on even ticks only. Within that, the inner-core damage of 9
				// lands only when t is a multiple of 10.
				for (LivingEntity e : boss.foesAround(level, core, RADIUS)) {
					Vec3 d = core.subtract(e.position());
					// The distance is floored at 0.5, so dividing by it near the core cannot blow
					// up; dirH is the horizontal unit vector toward the core.
					double dist = Math.max(0.5, d.horizontalDistance());
					Vec3 dirH = new Vec3(d.x / dist, 0, d.z / dist);
					// Pull toward the core, weaker further out and in the air.
					double k = (e.onGround() ? 0.08 : 0.04) * (1 - 0.5 * dist / RADIUS);
					// Pull strength example: a foe on the ground at 8 blocks gets 0.08 × (1 −
					// 0.25) = 0.06 per pull, and at 16 blocks 0.04. Foes in the air get half.
					Aim.addPush(e, dirH.scale(k));
					// Damage close to the core.
					if (dist < 3.0 && t % 10 == 0) boss.techHit(e, 9.0f);
				}
			}
			// The end check comes after the wind-up return, so a life shorter than wind still
			// explodes at t = wind.
			if (t >= life) {
				Fx.explosionVisual(level, core, 14046463, 3);
				Fx.shockwave(level, core, Fx.UP, 14046463, 8.0, 12);
				BossFx.sound(level, at, SoundEvents.GENERIC_EXPLODE, 3.0f, 0.7f);
				// The closing blast hits foes within 4 of the core for 30 and knocks them away.
				for (LivingEntity e : boss.foesAround(level, core, 4)) {
					boss.techHit(e, 30.000002f);
					boss.knock(e, core, 1.0, 0.5);
				}
				return false;
			}
			return true;
		}
	}

	/** A rift that opens at a spot and summons a spirit of the given kind after a delay. */
	static final class Rift implements Hazard {
		private final Ouroboros boss;
		private final Vec3 at;
		private final SpiritKind kind;
		private final int delay;
		private int t;

		Rift(Ouroboros boss, Vec3 at, SpiritKind kind, int delay) {
			this.boss = boss;
			this.at = at;
			this.kind = kind;
			this.delay = delay;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			if (t == 1) BossFx.sound(level, at, SoundEvents.ENDERMAN_STARE, 1.5f, 0.5f);
			// A vertical seam of particles that grows while the summon gathers.
			if (t % 3 == 0 && BossFx.clear(level, at, 6)) {
				Fx.line(level, ParticleTypes.REVERSE_PORTAL,
					at.add(0, -1.5, 0), at.add(0, 1.5 + t * 0.03, 0), 3, 0.02f);
				Fx.glow(level, at, 14046463, Math.min(1.8f, 0.8f + t * 0.03f), 4);
			}
			if (t < delay) return true;
			Fx.explosionVisual(level, at, 14046463, 1.4f);
			BossFx.sound(level, at, SoundEvents.ENDERMAN_TELEPORT, 2.0f, 0.5f);
			BossFx.sound(level, at, SoundEvents.WARDEN_EMERGE, 1.5f, 1.2f);
			// The summon happens exactly once, on tick delay, and the rift is then discarded.
			boss.summon(level, kind, at);
			return false;
		}
	}

	/**
	 * A wide area attack: a long wind-up over a circle on the ground, then three
	 * shockwaves that hit foes within the radius.
	 */
	static final class Requiem implements Hazard {
		static final double RADIUS = 12.0;
		private final Ouroboros boss;
		private final Vec3 at;
		private final int wind;
		private int t;

		Requiem(Ouroboros boss, Vec3 at, int wind) {
			this.boss = boss;
			this.at = at;
			this.wind = wind;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			if (t == 1) {
				// The roar animation is triggered once, on the first tick.
				boss.triggerAnim("action", "roar");
				BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 5.0f, 0.45f);
				BossFx.sound(level, at, SoundEvents.EVOKER_PREPARE_ATTACK, 4.0f, 0.5f);
			}
			if (t < wind) {
				// Wind-up: glyph circle and ring marking the area.
				if (t % 8 == 1) {
					Fx.glyphs(level, at.add(0, 0.05, 0), 14046463, RADIUS, 18, 8);
					Fx.ring(level, ParticleTypes.REVERSE_PORTAL, at.add(0, 0.3, 0), Fx.UP, RADIUS, 24, 0);
				}
				if (t % 8 == 0) {
					// Every 8 ticks the heartbeat plays. Every 16 ticks the cracks spread to
					// RADIUS × t / wind: with wind 80, at t = 32 they reach 4.8 blocks.
					if (t % 16 == 0) {
						// Cracks spreading outward as the wind-up progresses.
						Fx.cracks(level, Fx.block(Blocks.END_STONE.defaultBlockState()), at, RADIUS * t / wind, 4);
					}
					// The heartbeat pitch rises by 0.01 per tick of wind-up.
					BossFx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 4.0f, 0.5f + t * 0.01f);
					// Players up to 6 blocks beyond the radius are shaken, with strength rising
					// from 0.1 toward 0.4 as the wind-up ends.
					for (LivingEntity e : boss.foesAround(level, at, RADIUS + 6)) {
						if (e instanceof ServerPlayer sp) Fx.shake(sp, 8, 0.1f + 0.3f * t / wind);
					}
				}
				if (BossFx.clear(level, boss.mouth(), 6)) {
					Fx.gather(level, boss.mouth(), 14046463, 5, 8, 4);
				}
				return true;
			}
			// The hazard lives wind + 20 ticks in all: it returns false once k reaches 20.
			int k = t - wind; // three impacts, ten ticks apart
			if (k == 0 || k == 10 || k == 20) {
				// The first impact is the main one, dealing 65 with a stronger knock; the two
				// after it deal 25.
				boolean main = k == 0;
				Fx.shockwave(level, at.add(0, 0.2, 0), Fx.UP, 14046463, RADIUS, main ? 16 : 12);
				Fx.shockwave(level, at.add(0, 0.6, 0), Fx.UP, 1706534, RADIUS * 0.8, 12);
				Fx.dustWave(level, at, RADIUS, main ? 30 : 16);
				BossFx.groundBurst(level, at, Fx.UP, main ? 30 : 12, main ? 1.0f : 0.6f);
				BossFx.light(level, at.add(0, 2, 0), 14046463, 14, 16);
				BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, main ? 6.0f : 3.0f, main ? 0.5f : 0.7f);
				BossFx.sound(level, at, SoundEvents.GENERIC_EXPLODE, main ? 5.0f : 2.5f, 0.5f);
				Fx.shakeNear(level, at, 50, main ? 20 : 10);
				for (LivingEntity e : boss.foesAround(level, at, RADIUS)) {
					// Only foes more than 6 blocks above the centre are skipped; foes below it are
					// still hit.
					if (e.getY() - at.y > 6) continue;
					boss.techHit(e, main ? 65.0f : 25.0f);
					boss.knock(e, at, main ? 1.6 : 0.8, main ? 0.8 : 0.4);
				}
			}
			return k < 20;
		}
	}

	/**
	 * A beam from the mouth, swept sideways across the arena after a charge. It
	 * hurts foes along the beam and along its run-on past the point it hits.
	 */
	static final class Gaze implements Hazard {
		private final Ouroboros boss;
		private final int charge, sweep;
		private final float yaw0;
		private final int side;
		private int t;

		Gaze(Ouroboros boss, int charge, int sweep) {
			this.boss = boss;
			this.charge = charge;
			this.sweep = sweep;
			// The sweep is measured from the boss's facing when the gaze was created, not from its
			// current facing.
			this.yaw0 = boss.getYRot();
			// A random sign picks which way the beam sweeps.
			this.side = boss.getRandom().nextBoolean() ? 1 : -1;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			Vec3 m = boss.mouth();
			if (t == 1) BossFx.sound(level, m, SoundEvents.WARDEN_SONIC_CHARGE, 5.0f, 0.6f);
			if (t < charge) {
				if (BossFx.clear(level, m, 6)) {
					Fx.gather(level, m, 14046463, 3, 12, 5);
					Fx.glow(level, m, 16175871, Math.min(2.0f, 1.0f + t * 0.06f), 3);
				}
				return true;
			}
			int k = t - charge;
			// u runs from 0 to 1 across the sweep. With sweep 40, k = 10 gives u = 0.25, an offset
			// of −27.5 degrees before side is applied.
			float u = k / (float) sweep;
			float yaw = yaw0 + side * Mth.lerp(u, -55f, 55f);
			// The boss's body is turned to follow the beam.
			boss.setYRot(yaw);
			// The pitch is at least 28 degrees downward, since a positive X rotation looks down,
			// so the beam always slants toward the ground.
			Vec3 dir = Vec3.directionFromRotation(Math.max(28f, boss.getXRot()), yaw);
			Vec3 far = m.add(dir.scale(44));
			BlockHitResult hit = level.clip(new ClipContext(m, far,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
			Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : far;
			// The beam continues along the ground past the point it hits.
			Vec3 runOn = end.add(new Vec3(dir.x, 0, dir.z).normalize().scale(10));
			// The run-on extends 10 blocks flat from the beam's end along the horizontal part of
			// the aim.
			if (k % 2 == 0) {
				Fx.beam(level, m, end, 14046463, 0.8f, 3);
				Fx.beam(level, m, end, 16175871, 0.3f, 3);
				Fx.beam(level, end, runOn, 14046463, 0.5f, 3);
				Fx.sparks(level, end, Fx.UP, 14046463, 6, 0.4f, 0.8f);
			}
			if (k % 6 == 0) BossFx.sound(level, end, SoundEvents.FIRECHARGE_USE, 2.0f, 0.5f);
			// Every 4 ticks both segments deal 15. A foe touching both the beam and the run-on is
			// hit by each of them.
			if (k % 4 == 0) {
				for (LivingEntity e : Aim.along(level, m, end, 1.2, boss)) {
					if (boss.isFoe(e)) boss.techHit(e, 15.0f);
				}
				for (LivingEntity e : Aim.along(level, end, runOn, 1.0, boss)) {
					if (boss.isFoe(e)) boss.techHit(e, 15.0f);
				}
			}
			if (k % 3 == 0) BossFx.blocks(level, end, Fx.UP, Blocks.END_STONE.defaultBlockState(), 2, 0.15f, 0.4f, 30, true);
			// k runs from 0 to sweep inclusive, so the beam is active for sweep + 1 ticks and u
			// ends at exactly 1.
			return k < sweep;
		}
	}

	/** A delayed bite that hits foes around the mouth. */
	static final class Bite implements Hazard {
		private final Ouroboros boss;
		private final int delay;
		private int t;

		Bite(Ouroboros boss, int delay) {
			this.boss = boss;
			this.delay = delay;
		}

		@Override
		public boolean tick(ServerLevel level) {
			// The increment comes before the check, so a delay of 0 or 1 bites on the first tick.
			if (++t < delay) return true;
			// The mouth is read at bite time, so the hit lands wherever the mouth is then, not
			// where it was when the bite was queued.
			Vec3 m = boss.mouth();
			Fx.impact(level, m, boss.look(), 14046463, 1.8f);
			BossFx.sound(level, m, SoundEvents.EVOKER_FANGS_ATTACK, 4.0f, 0.5f);
			BossFx.sound(level, m, SoundEvents.WARDEN_ATTACK_IMPACT, 4.0f, 0.6f);
			for (LivingEntity e : boss.foesAround(level, m, 5.5)) {
				// This is the only hazard here that uses bodyHit instead of techHit.
				boss.bodyHit(level, e, 60.0f);
				boss.knock(e, m, 1.4, 0.6);
			}
			return false;
		}
	}

	/**
	 * A column that follows the target's ground position for {@code track}
	 * ticks, stays locked for {@code lock} more, then strikes.
	 */
	static final class Return implements Hazard {
		private final Ouroboros boss;
		private final LivingEntity target;
		private final int track;
		private final int lock;
		/**
		 * Starts at the target's raw position and is re-snapped to the ground while tracking.
		 */
		private Vec3 at;
		private int t;

		Return(Ouroboros boss, LivingEntity target, int track, int lock) {
			this.boss = boss;
			this.target = target;
			this.track = track;
			this.lock = lock;
			this.at = target.position();
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			// Tracking covers ticks 1 to track. If the target dies, the column stays where it was
			// last placed, and with no ground found it uses the target's raw position.
			if (t <= track && target.isAlive()) {
				Vec3 g = ground(level, target.position());
				at = g != null ? g : target.position();
			}
			// The strike comes at t = track + lock. With lock = 0 it strikes on tick track, right
			// after the last tracking step.
			if (t < track + lock) {
				boolean locked = t > track;
				if (t % 6 == 1) Fx.glyphs(level, at.add(0, 0.05, 0), 14046463, locked ? 4.2 : 3.6, locked ? 10 : 6, 6);
				if (t % 3 == 0 && BossFx.clear(level, at.add(0, 1.6, 0), 3)) {
					// The telegraph column rises from 2 blocks toward 8 over the whole
					// track-and-lock time.
					Fx.line(level, ParticleTypes.REVERSE_PORTAL, at, at.add(0, 2.0 + 6.0 * t / (track + lock), 0),
						2, 0.02f);
				}
				if (t % 10 == 0) BossFx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 2.5f, 0.6f + t * 0.004f);
				// A one-time cue on the first locked tick, marking that the spot no longer moves.
				if (t == track + 1) {
					BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 3.0f, 0.8f);
					Fx.sparks(level, at.add(0, 0.3, 0), Fx.UP, 16175871, 12, 0.3f, 0.6f);
				}
				return true;
			}
			Vec3 top = at.add(0, 26, 0);
			Fx.beam(level, at, top, 14046463, 1.6f, 12);
			Fx.beam(level, at, top, 16175871, 0.6f, 10);
			Fx.impact(level, at, Fx.UP, 14046463, 2.2f);
			Fx.shockwave(level, at.add(0, 0.2, 0), Fx.UP, 14046463, 5.0, 12);
			BossFx.groundBurst(level, at, Fx.UP, 14, 0.9f);
			BossFx.light(level, at.add(0, 2, 0), 14046463, 10, 16);
			BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.7f);
			for (LivingEntity e : boss.foesAround(level, at, 3.8)) {
				// Foes more than 5 blocks above or below are skipped; those hit take 56 and are
				// thrown up at 1.2.
				if (Math.abs(e.getY() - at.y) > 5.0) continue;
				boss.techHit(e, 56.0f);
				Aim.push(e, e.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 1.2, 0));
			}
			return false;
		}
	}

	/**
	 * A wave rolling along the ground from an origin. Foes on the ground at its
	 * front are hit once each, except inside two random safe gaps.
	 */
	static final class Tsunami implements Hazard {
		private static final double STEP = 2.6;
		private final Ouroboros boss;
		private final Vec3 origin, dir, side;
		private final double halfWidth, speed, length;
		private final double[] gaps;
		/**
		 * Foes are keyed by UUID, so each is hit at most once per wave.
		 */
		private final Set<UUID> hit = new HashSet<>();
		private double dist;
		private int t;
		private boolean done;

		Tsunami(Ouroboros boss, Vec3 origin, Vec3 dir, double halfWidth, double speed, double length) {
			this.boss = boss;
			this.origin = origin;
			// The direction is flattened to horizontal, and side is that direction turned 90
			// degrees within the horizontal plane.
			this.dir = new Vec3(dir.x, 0, dir.z).normalize();
			this.side = new Vec3(-this.dir.z, 0, this.dir.x);
			this.halfWidth = halfWidth;
			this.speed = speed;
			this.length = length;
			RandomSource r = boss.getRandom();
			// Gap a falls in [−0.75, −0.20) × halfWidth and gap b in [0.20, 0.75) × halfWidth, one
			// on each side of the centre line. With halfWidth 20 they fall in [−15, −4) and [4,
			// 15), and inGap makes each one 4 blocks wide.
			double a = -halfWidth * 0.75 + r.nextDouble() * halfWidth * 0.55;
			double b = halfWidth * 0.20 + r.nextDouble() * halfWidth * 0.55;
			this.gaps = new double[]{a, b};
		}

		/** Centre of the wave front this tick. */
		Vec3 front() {
			return origin.add(dir.scale(dist));
		}

		/** Travel direction. */
		Vec3 dir() {
			return dir;
		}

		/** Whether the wave has ended. */
		boolean finished() {
			return done;
		}

		/** Whether a lateral offset lies in one of the safe gaps. */
		private boolean inGap(double lateral) {
			for (double g : gaps) if (Math.abs(lateral - g) < 2.0) return true;
			return false;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			// The front advances before sampling and hitting, so the first tick already works at
			// distance speed.
			dist += speed;
			Vec3 f = front();
			// One sample every STEP blocks across the width of the front.
			final int n = (int) (halfWidth * 2.0 / STEP);
			// Counts the samples that found usable ground this tick, which feeds the end check.
			// With halfWidth 20, n = (int)(40 / 2.6) = 15, giving 16 samples from −20 up to 19.0.
			int onGround = 0;
			BlockState chunk = Blocks.END_STONE.defaultBlockState();
			BlockParticleOption grit = Fx.block(chunk);
			for (int i = 0; i <= n; i++) {
				double lat = -halfWidth + i * STEP;
				boolean gap = inGap(lat);
				// Alternates between the odd and even samples on successive ticks, so each tick
				// draws about half of them.
				if ((i + t) % 2 != 0) continue;
				// The probe starts 4 blocks above the front, and ground adds 6 more, so the scan
				// begins 10 blocks above the front.
				Vec3 g = ground(level, f.add(side.scale(lat)).add(0, 4, 0));
				// Ground more than 14 blocks above or below the origin is ignored and does not
				// count toward onGround.
				if (g == null || Math.abs(g.y - origin.y) > 14) continue;
				onGround++;
				// Grit thrown ahead of the front, then flame, debris and sparks on it.
				Vec3 ahead = g.add(dir.scale(5));
				// Grit is thrown 5 blocks ahead of the front at each ground sample, gaps included.
				level.sendParticles(grit, ahead.x, ahead.y + 0.1, ahead.z, 2, 0.8, 0.05, 0.8, 0.08);
				if (gap) {
					// Gaps only show a faint marker.
					if (t % 4 == 0) {
						level.sendParticles(ParticleTypes.END_ROD, g.x, g.y + 0.3, g.z, 1, 0.3, 0.1, 0.3, 0.01);
					}
					continue;
				}
				level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, g.x, g.y + 1.0, g.z, 5, 0.7, 1.0, 0.7, 0.04);
				level.sendParticles(grit, g.x, g.y + 0.8, g.z, 6, 0.8, 0.8, 0.8, 0.22);
				if ((i + t) % 4 == 0) BossFx.blocks(level, g.add(0, 0.4, 0), Fx.UP.scale(1.3).add(dir.scale(0.7)), chunk, 2, 0.48f, 0.7f, 28, false);
				if ((i + t) % 12 == 0) BossFx.blocks(level, g.add(0, 0.4, 0), Fx.UP.add(dir.scale(0.5)), Blocks.OBSIDIAN.defaultBlockState(), 1, 0.4f, 0.8f, 28, false);
				if ((i + t) % 8 == 0) level.sendParticles(ParticleTypes.FLAME, g.x, g.y + 1.4, g.z, 2, 0.5, 0.6, 0.5, 0.02);
				if ((i + t) % 10 == 0) level.sendParticles(ParticleTypes.REVERSE_PORTAL, g.x, g.y + 1.8, g.z, 4, 0.6, 0.8, 0.6, 0.05);
			}
			if (t % 5 == 0) {
				BossFx.sound(level, f, SoundEvents.FIRECHARGE_USE, 3.0f, 0.45f);
				BossFx.sound(level, f, SoundEvents.DEEPSLATE_BREAK, 3.0f, 0.5f);
				BossFx.sound(level, f, SoundEvents.WARDEN_DIG, 2.5f, 0.6f);
				Fx.shakeNear(level, f, 30.0, 6);
			}
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(f, f).inflate(halfWidth + 2, 8, halfWidth + 2), boss::isFoe)) {
				if (hit.contains(e.getUUID())) continue;
				Vec3 rel = e.position().subtract(origin);
				// along and lat are the foe's offsets from the origin, projected onto the travel
				// and side directions.
				double along = rel.x * dir.x + rel.z * dir.z;
				double lat = rel.x * side.x + rel.z * side.z;
				// The hit band runs from 1.6 blocks behind the front to 1.0 ahead, 2.6 blocks
				// deep. A foe standing still is caught on some tick only while speed is at most
				// 2.6.
				if (along < dist - 1.6 || along > dist + 1.0) continue;
				if (Math.abs(lat) > halfWidth || inGap(lat)) continue; // safe in a gap
				Vec3 g = ground(level, e.position().add(0, 0.5, 0));
				// A foe more than 1.15 blocks above the ground under it is skipped without being
				// recorded, so it can still be hit if it lands while inside the band.
				if (g == null || e.getY() - g.y > 1.15) continue; // airborne = missed
				hit.add(e.getUUID());
				boss.techHit(e, 52.0f);
				Aim.push(e, e.getDeltaMovement().multiply(0.2, 0, 0.2).add(dir.scale(1.3)).add(0, 0.75, 0));
				Fx.impact(level, e.position().add(0, 0.8, 0), 14046463, 1.4f);
			}
			// Ends at its length, or once it has found no ground after a while.
			if (dist >= length || (t > 20 && onGround == 0 && dist > 30)) {
				// The wave ends when it reaches its length, or when, after tick 20 and 30 blocks
				// of travel, no sample found ground this tick. finished() then reports true.
				done = true;
				return false;
			}
			return true;
		}
	}

	/**
	 * Opens a rift high above the centre and drops star lances on spiral arms
	 * of spots around it, with lightning and rings at the rift.
	 */
	static final class Constellation implements Hazard {
		/**
		 * Ticks before the first lance can strike; the rings and lightning reach full size by
		 * then.
		 */
		static final int OPEN = 30;
		private final Ouroboros boss;
		private final Vec3 center, rift;
		private final int last;
		private int t;

		Constellation(ServerLevel level, Ouroboros boss, Vec3 center, int arms, int perArm) {
			this.boss = boss;
			this.center = center;
			this.rift = center.add(0, 34, 0);
			// All lances are queued when this is built and count their own ticks from then,
			// independently of this hazard's tick.
			pieces(level, boss, center, arms, perArm);
			// Covers the latest lance delay plus a margin. With 3 arms and 4 per arm, last = 30 +
			// 20 + 3 + 12 = 65, while the latest lance strikes at 30 + 15 + 2 = 47.
			this.last = OPEN + perArm * 5 + arms + 12;
		}

		private void pieces(ServerLevel level, Ouroboros boss, Vec3 center, int arms, int perArm) {
			// Lance spots on spiral arms; spots further out strike later.
			double twist = boss.getRandom().nextDouble() * Math.PI * 2;
			// A random twist and turning direction make each spiral differ from the last.
			int dir = boss.getRandom().nextBoolean() ? 1 : -1;
			int i = 0;
			for (int j = 0; j < perArm; j++) {
				for (int k = 0; k < arms; k++) {
					// Ring j lies at radius 1.5 + 2.6j. The arms are spaced evenly, and each ring
					// is turned 0.5 radians further in dir, which bends the arms into spirals.
					double r = 1.5 + j * 2.6;
					double a = twist + k * Math.PI * 2 / arms + dir * j * 0.5;
					Vec3 p = center.add(Math.cos(a) * r, 0, Math.sin(a) * r);
					Vec3 g = ground(level, p);
					// Delay OPEN + 5j + k: each ring strikes 5 ticks after the one inside it, with
					// the arms within a ring one tick apart. Every third spot in creation order is
					// loud, and spots with no ground are skipped but still advance i.
					if (g != null) boss.addHazard(new StarLance(boss, rift, g, OPEN + j * 5 + k, (i % 3) == 0));
					i++;
				}
			}
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			if (t == 1) {
				BossFx.sound(level, center, SoundEvents.WARDEN_SONIC_CHARGE, 5.0f, 0.4f);
				BossFx.sound(level, rift, SoundEvents.PORTAL_TRIGGER, 6.0f, 0.5f);
				BossFx.light(level, rift, 14046463, 22, last);
			}
			// At tick 26, four ticks before the first strikes can land, thunder and a shockwave
			// mark the rift opening.
			if (t == OPEN - 4) {
				BossFx.sound(level, center, SoundEvents.TRIDENT_THUNDER.value(), 5.0f, 0.6f);
				Fx.shockwave(level, rift, Fx.UP, 14046463, 18, 16);
			}
			// Lightning around the rift, spreading wider as it opens.
			if (t % 3 == 0) {
				// The first endpoint's reach grows to the full 4–16 block range by OPEN. The
				// second endpoint sits 0.6π to 1.4π around from the first, so bolts cross the
				// rift.
				RandomSource r = boss.getRandom();
				double a = r.nextDouble() * Math.PI * 2;
				double b = a + Math.PI * (0.6 + r.nextDouble() * 0.8);
				double ra = 4 + r.nextDouble() * 12 * Math.min(1, t / (double) OPEN);
				double rb = 4 + r.nextDouble() * 12;
				Fx.lightning(level,
					rift.add(Math.cos(a) * ra, r.nextDouble() * 2, Math.sin(a) * ra),
					rift.add(Math.cos(b) * rb, r.nextDouble() * 2, Math.sin(b) * rb),
					14046463, 0.8f, t % 6 == 0);
			}
			// Particle rings at the rift, widening as it opens.
			if (t % 4 == 0) {
				// The ring radius grows from 6 at the start to 16 at OPEN and then stays there.
				double ringR = 6 + 10 * Math.min(1, t / (double) OPEN);
				Fx.ring(level, ParticleTypes.END_ROD, rift, Fx.UP, ringR, 28, 0.02f);
				Fx.ring(level, ParticleTypes.REVERSE_PORTAL, rift, Fx.UP, ringR * 0.7, 20, 0.05f);
				level.sendParticles(ParticleTypes.SQUID_INK, rift.x, rift.y, rift.z, 6,
					ringR * 0.3, 0.3, ringR * 0.3, 0.01);
			}
			if (t % 6 == 0) Fx.glow(level, rift, 14046463, 4, 8);
			return t < last;
		}
	}

	/**
	 * One lance of the constellation: it warns at its spot for the last
	 * {@link #WARN} ticks, then strikes from the rift when its delay runs out.
	 */
	static final class StarLance implements Hazard {
		static final int WARN = 22;
		static final double RADIUS = 2.3;
		private final Ouroboros boss;
		private final Vec3 rift, at;
		private final int delay;
		private final boolean loud;
		private int t;

		StarLance(Ouroboros boss, Vec3 rift, Vec3 at, int delay, boolean loud) {
			this.boss = boss;
			this.rift = rift;
			this.at = at;
			this.delay = delay;
			this.loud = loud;
		}

		@Override
		public boolean tick(ServerLevel level) {
			t++;
			if (t < delay) {
				int left = delay - t;
				// Warnings show only in the last WARN ticks. Glyphs are drawn when the ticks left
				// are a multiple of 5, switching colour value once fewer than 8 remain.
				if (left <= WARN) {
					if (left % 5 == 0) Fx.glyphs(level, at.add(0, 0.05, 0),
						left < 8 ? 16175871 : 14046463, RADIUS, 6, 6);
					if (left % 3 == 0) {
						// u runs from 0 to 1 across the warning, so the line from the rift reaches
						// from 25% of the way down to the full way.
						double u = 1 - left / (double) WARN;
						Fx.line(level, ParticleTypes.END_ROD, rift, rift.lerp(at, 0.25 + 0.75 * u), 1, 0);
					}
					if (left == 6 && loud) BossFx.sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 1.5f);
				}
				return true;
			}
			Fx.beam(level, rift, at, 14046463, 0.8f, 8);
			Fx.beam(level, rift, at, 16175871, 0.3f, 6);
			Fx.impact(level, at, Fx.UP, 14046463, 1.5f);
			BossFx.groundBurst(level, at, Fx.UP, 8, 0.7f);
			BossFx.blocks(level, at, Fx.UP, Blocks.END_STONE.defaultBlockState(), 3, 0.35f, 0.7f, 50, false);
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.3, at.z, 10, 0.8, 0.3, 0.8, 0.04);
			if (loud) {
				BossFx.light(level, at.add(0, 1, 0), 14046463, 6, 12);
				BossFx.sound(level, at, SoundEvents.TRIDENT_THUNDER.value(), 1.4f, 1.4f);
				BossFx.sound(level, at, SoundEvents.GENERIC_EXPLODE, 1.2f, 1.1f);
			}
			// Hits foes within 2.3 and no more than 4 blocks above or below for 42, lifting them
			// by 0.6.
			for (LivingEntity e : boss.foesAround(level, at, RADIUS)) {
				if (Math.abs(e.getY() - at.y) > 4) continue;
				boss.techHit(e, 42.0f);
				Aim.push(e, e.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 0.6, 0));
			}
			return false;
		}
	}

	/**
	 * Static holder only; the private constructor keeps it from being instantiated.
	 */
	private OuroborosHazards() {
	}
}
