/*
 * Spawns client-side trail particles for a technique projectile once per tick. tick reads the
 * projectile's position, size, color, velocity and tick count, stops early when Emit.near rejects
 * the position, and may pulse a light. It then routes to one of four shape helpers by the
 * projectile's visual, or draws a small inline trail for NONE. The helpers share only the UP
 * constant and Emit's random source. Checks on the tick count's parity or remainder spread heavier
 * effects across alternate ticks.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.FxKind;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick trail particles for a {@link TechniqueProjectile}, dispatched on its {@link TechniqueProjectile.Visual}.
 */
public final class ProjectileTrails {
	/**
	 * Reference vector for building a frame perpendicular to the flight direction. When the
	 * direction is nearly vertical the cross product with it collapses, and the helpers fall back
	 * to the x axis.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** Emit this tick's trail for the given projectile. */
	public static void tick(TechniqueProjectile proj) {
		Vec3 pos = proj.position();
		// When the position is rejected nothing is emitted, including the light pulse.
		if (!Emit.near(pos)) return;
		float size = proj.size();
		int color = proj.color();
		Vec3 vel = proj.getDeltaMovement();
		// Normalizing a near-zero velocity (squared length under 1e-6) is unstable, so a fixed +z
		// direction keeps the frame math working for a stationary projectile.
		Vec3 dir = vel.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : vel.normalize();
		int t = proj.tickCount;

		if (proj.visual() != TechniqueProjectile.Visual.NONE && !TechLight.ldl()) {
			// Light level grows with size, but size is capped at 1.7. Size 1 gives round(13) = 13,
			// and size 3 or more gives round(15.1) = 15.
			TechLight.pulse(pos, Math.round(10 + 3f * Math.min(1.7f, size)), 3);
		}
		switch (proj.visual()) {
			case ORB -> orb(proj, pos, dir, vel, color, size, t);
			case SLASH -> slash(proj, pos, dir, color, size, t);
			case ARROW -> arrow(pos, dir, vel, color, size, t);
			case PLANE -> plane(proj, pos, dir, color, size, t);
			case NONE -> {
				// Even ticks spawn a glowing mote and odd ticks a vanilla dust, both drifting
				// backward at 5% of the velocity.
				if (t % 2 == 0) {
					Emit.spawn(Emit.b(FxKind.MOTE).color(color)
							.size(0.07f, 0f).life(10).drag(0.9f).glowing().build(), pos, vel.scale(-0.05));
				} else {
					VanillaFx.add(VanillaFx.dust(color, 1.2f), pos, vel.scale(-0.05));
				}
			}
		}
	}

	private static void orb(TechniqueProjectile proj, Vec3 pos, Vec3 dir, Vec3 vel, int color, float size, int t) {
		// styles 1-3 emit nothing here while the anime orb style is enabled
		int style = proj.style();
		if (style >= 1 && style <= 3 && AnimeStyle.on(AnimeStyle.Category.ORBS)) return;
		switch (style) {
			case 1 -> { // motes imploding toward a point ahead + contracting ring
				VanillaFx.gather(pos.add(vel.scale(2)), color, 1.4f * size, Emit.n(2f));
				if (t % 3 == 0) {
					Emit.spawn(Emit.b(FxKind.RING).color(color).to(0xFFFFFF).size(1.3f * size, 0.2f * size).life(7).flat(dir).easeIn().build(), pos).bright(0.8F);
				}
				for (int i = 0; i < Emit.n(3f); i++) {
					// Each mote starts on a sphere of radius 1.6*size around the point two
					// velocity steps ahead. It is attracted to three steps ahead, so the motes
					// converge on a spot the projectile is about to reach.
					Vec3 from = pos.add(Emit.randomDir().scale(1.6 * size)).add(vel.scale(2));
					Emit.spawn(Emit.b(FxKind.MOTE).color(color).to(0xFFFFFF).size(0.06f, 0.02f).life(6).glowing().attract(pos.add(vel.scale(3))).hold().build(), from);
				}
			}
			case 2 -> { // dust exhaust + expanding ring
				VanillaFx.scatter(VanillaFx.dust(color, 1.6f), pos, Emit.n(2f), 0.3 * size, 0.08);
				if (t % 3 == 0) Emit.spawn(Emit.b(FxKind.RING).color(0xFFFFFF).to(color).size(0.3f * size, 1.5f * size).life(6).flat(dir).easeOut().flash().build(), pos);
				Moments.sparks(pos, Vec3.ZERO, color, Emit.n(2f), 0.25f, 1f);
			}
			case 3 -> { // portal swirl with three spinning motes
				VanillaFx.scatter(ParticleTypes.PORTAL, pos, Emit.n(4f), 0.8 * size, 0.6);
				VanillaFx.scatter(ParticleTypes.REVERSE_PORTAL, pos, Emit.n(2f), 0.5 * size, 0.05);
				Vec3 p = Emit.perpendicular(dir), q = dir.cross(p);
				for (int i = 0; i < 3; i++) {
					// The phase advances 0.7 radians per tick and the three motes sit 120 degrees
					// apart, so they circle the flight axis at radius size in the plane spanned by
					// p and q.
					double off = t * 0.7 + i * Math.PI * 2 / 3;
					Vec3 at = p.scale(Math.cos(off) * 1.0 * size).add(q.scale(Math.sin(off) * 1.0 * size));
					int cc = i == 0 ? 0xFF4060 : (i == 1 ? 0x4FA8FF : 0xFFFFFF);
					Emit.spawn(Emit.b(FxKind.MOTE).color(cc).to(color).size(0.12f * size, 0.02f).life(10).drag(0.85f).glowing().build(), pos.add(at), at.scale(0.05));
				}
				for (int i = 0; i < Emit.n(2f); i++) // dark energy wisps
					Emit.spawn(Emit.b(FxKind.MOTE).color(0x0A0012).size(Emit.rf(0.08f, 0.16f) * size, 0f).life(14).drag(0.9f).dark().build(), pos.add(Emit.randomDir().scale(0.9 * size)), Emit.randomDir().scale(0.03));
				if (t % 4 == 0) Emit.spawn(Emit.b(FxKind.RING).color(color).size(1.6f * size, 0.6f * size).life(8).flat(dir).easeIn().build(), pos).bright(0.7F);
			}
			// Any style outside 1-3 lands here, whether or not the anime orb style is on.
			default -> {
				Emit.spawn(Emit.b(FxKind.MOTE).color(color)
						.size(0.08f * size, 0f).life(10).drag(0.9f).glowing().build(), pos.add(Emit.randomDir().scale(0.2 * size)), vel.scale(-0.05));
				VanillaFx.add(VanillaFx.dust(color, 1.2f + 0.5f * size), pos.add(Emit.randomDir().scale(0.2 * size)), vel.scale(-0.05));
			}
		}
	}

	private static void slash(TechniqueProjectile proj, Vec3 pos, Vec3 dir, int color, float size, int t) {
		// anime ON: a crescent rides the blade, rolled to the swing angle; anime OFF: the freeform streak arcs
		if (AnimeStyle.on(AnimeStyle.Category.SLASHES)) {
			if (t % 2 == 0) {
				Vec3 arm = dir.cross(UP);
				if (arm.lengthSqr() < 1e-4) arm = new Vec3(1, 0, 0);
				arm = arm.normalize();
				Vec3 upv = arm.cross(dir).normalize();
				// The 90 degrees added to the roll means a roll angle of 0 gives cos 0 and sin 1,
				// so the blade axis lies along upv, perpendicular to both dir and arm.
				double roll = Math.toRadians(proj.rollAngle() + 90);
				// Scale is max(0.5, 0.9*size)*0.9, so size 0.4 gives 0.45 and size 2 gives 1.62.
				AnimeTechFx.crescentMoment(pos.subtract(dir.scale(0.3)), dir,
						arm.scale(Math.cos(roll)).add(upv.scale(Math.sin(roll))), Math.max(0.5f, 0.9f * size) * 0.9f, color, 4);
			}
			return;
		}
		// a moving arc segment plus a trailing edge of streaks and crits
		Moments.slash(pos, dir.scale(Math.max(0.5f, 0.9f * size)), color, proj.rollAngle() + 90.0f, 4, t % 3 == 0);
		// Even ticks add streaks over the last block of travel and odd ticks add a crit, so each
		// tick gets exactly one of the two.
		if (t % 2 == 0) Moments.streaks(pos.subtract(dir), pos, color, Emit.n(2f));
		if (t % 2 == 1) VanillaFx.add(VanillaFx.crit(color), pos, dir.scale(0.2));
	}

	private static void arrow(Vec3 pos, Vec3 dir, Vec3 vel, int color, float size, int t) {
		// core flame along the line, bright wisps, and smoke at shaft and tail
		VanillaFx.add(VanillaFx.flame(color), pos.subtract(vel.scale(Emit.R.nextDouble())), dir.scale(-0.03));
		for (int i = 0; i < Emit.n(2f); i++) {
			double back = Emit.R.nextDouble();
			Vec3 at = pos.subtract(vel.scale(back)).add(Emit.randomDir().scale(0.12 * size));
			Emit.spawn(Emit.b(FxKind.WISP).color(0xFFD080).to(color).size(0.2f * size, 0.05f).life(6 + Emit.R.nextInt(4)).gravity(-0.08f).flicker().build(), at, dir.scale(-0.05)).bright(0.7F);
		}
		if (t % 2 == 0) {
			// Smoke spawns a full velocity step behind and vanilla smoke half a step behind, so
			// the smoke layers stack along the tail.
			Emit.spawn(Emit.b(FxKind.SMOKE).color(0x2A2420).size(0.25f * size, 0.7f * size).life(24).gravity(-0.03f).drag(0.92f).easeOut().lit().build(), pos.subtract(vel), Vec3.ZERO).alpha(0.55F);
			VanillaFx.add(ParticleTypes.SMOKE, pos.subtract(vel.scale(0.5)), Vec3.ZERO); // dark smoke tail
			Moments.embers(pos, color, 0.2f * size, 1);                        // ember streak behind
		}
	}

	private static void plane(TechniqueProjectile proj, Vec3 pos, Vec3 dir, int color, float size, int t) {
		// a line scaled by size along an axis rolled by rollAngle
		Vec3 arm = dir.cross(UP);
		if (arm.lengthSqr() < 1e-4) arm = new Vec3(1, 0, 0);
		arm = arm.normalize();
		double a = Math.toRadians(proj.rollAngle());
		Vec3 up = arm.cross(dir).normalize();
		Vec3 axis = arm.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
		// crit particles along the edge
		int pts = Math.max(8, (int) (size * 3));
		for (int i = 1; i < pts; i += 3) {
			double u = ((double) i / (pts - 1) - 0.5) * size;
			// The parity check sits inside the loop, so on odd ticks the loop computes offsets but
			// spawns nothing.
			if (t % 2 == 0) VanillaFx.add(VanillaFx.crit(color), pos.add(axis.scale(u)), dir.scale(0.3));
		}
		if (t % 2 == 0) for (int i = 0; i < Emit.n(6f); i++) { // sparks blown off the edge
			// Spark positions are uniform along the same [-size/2, size/2] span of the rolled axis
			// as the crits.
			double u = (Emit.R.nextDouble() - 0.5) * size;
			Vec3 at = pos.add(axis.scale(u));
			Emit.spawn(Emit.b(FxKind.SPARK).color(0xFFFFFF).to(color).size(Emit.rf(0.2f, 0.4f), 0.05f).life(5).drag(0.8f).streak().flash().build(), at, dir.scale(0.5));
		}
	}

	/**
	 * Private constructor, since the class only holds static helpers.
	 */
	private ProjectileTrails() {}
}
