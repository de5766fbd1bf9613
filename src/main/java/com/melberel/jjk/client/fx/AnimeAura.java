package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Anime energy aura for living entities, built on {@link FlatAura}: upright bipeds get an emitter
 * shaped like their body and limbs (following the walk animation and any {@link HandFlames} fist),
 * everything else gets a field of discs around its box. The same look is also available as a flat
 * panel for UI use.
 */
public final class AnimeAura {

	/** Auras drawn. */
	public static int drawn;

	/** Cumulative nanoseconds spent in {@link #draw}. */
	public static long nanos;

	/**
	 * The aura of a living entity. {@code lv} is the caller's charge/state level; the pose is read
	 * from the entity (body and limbs when it stands upright, a field around the box otherwise),
	 * and the aura fades out when the camera is very close to the entity.
	 */
	static void draw(SubmitNodeCollector out, PoseStack ps, LivingEntity le, Vec3 cam,
					float pt, float lv, float m, int color, boolean sof, float vw, float vh) {
		long t0 = System.nanoTime();
		// Scale relative to a 1.8-block-tall body, clamped so tiny or huge boxes stay drawable; a
		// 0.9-tall mob gives 0.5, a 20-tall one stops at 6.
		float s = Mth.clamp(vh / 1.8F, 0.35F, 6.0F);
		// Alpha saturates at a third of the level, so lv 0.2 already gives 0.6 and anything from
		// about 0.34 up is fully opaque.
		float a = Mth.clamp(lv * 3F, 0F, 1F);
		if (a <= .02F) return;

		Vec3 feet = le.getPosition(pt);
		float fx = (float) (feet.x - cam.x), fy = (float) (feet.y - cam.y), fz = (float) (feet.z - cam.z);
		// Distance is taken to the middle of the box, not the feet, so the close-camera fade
		// matches what fills the view.
		float dist = Mth.sqrt(fx * fx + (fy + vh * .5F) * (fy + vh * .5F) + fz * fz);
		// Fades from nothing at 0.8 blocks to full at 1.6 blocks, which keeps a first-person or
		// near camera from sitting inside the aura.
		a *= Mth.clamp((dist - .8F) / .8F, 0F, 1F);
		if (a <= .02F) return;

		// forward (the way the body faces) and right, horizontal
		float yaw = (float) Math.toRadians(Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot));
		float Fx = -Mth.sin(yaw), Fz = Mth.cos(yaw);
		// Right is forward turned a quarter turn, so both stay unit length and horizontal for any
		// yaw.
		float Rx = -Mth.cos(yaw), Rz = -Mth.sin(yaw);
		// a biped that swims, glides or sleeps gets the box field instead
		boolean humanoid = vh >= vw * 1.25F && le.getPose() != Pose.SWIMMING
						&& le.getPose() != Pose.FALL_FLYING && le.getPose() != Pose.SLEEPING;

		FlatAura.begin();
		float back;
		if (humanoid) {
			boolean crouch = le.isCrouching();
			float wp = le.walkAnimation.position(pt);
			float ws = Math.min(1F, le.walkAnimation.speed(pt));
			// torso from the hip to the neck, tilted forward by lean when crouching
			float hip = (crouch ? .6F : .74F) * s, neck = (crouch ? 1.22F : 1.42F) * s;
			float lean = crouch ? .22F * s : 0F;
			FlatAura.limb(fx, fy + hip, fz, fx + Fx * lean, fy + neck, fz + Fz * lean, .24F * s, .27F * s);
			Vec3 eye = le.getEyePosition(pt);
			// the head, centred just above the eyes
			FlatAura.disc((float) (eye.x - cam.x), (float) (eye.y - cam.y) + .04F * s, (float) (eye.z - cam.z), .27F * s);
			// legs swing in opposite phase about the hip with the walk animation
			for (int i = -1; i <= 1; i += 2) {
				// Legs use the vanilla biped walk frequency; the right leg is half a cycle from
				// the left, and the swing is capped by walk speed clamped to 1.
				float ang = Mth.cos(wp * .6662F + (i > 0 ? 0F : (float) Math.PI)) * 1.4F * ws * .6F;
				float px = fx + Rx * i * .12F * s, pz = fz + Rz * i * .12F * s;
				FlatAura.limb(px, fy + hip, pz,
					px + Fx * Mth.sin(ang) * hip,
					fy + hip - Mth.cos(ang) * hip + .08F * s,
					pz + Fz * Mth.sin(ang) * hip, .13F * s, .11F * s);
			}
			// each arm reaches to its HandFlames fist when one is near the shoulder, and swings
			// with the walk animation otherwise
			for (int h = 0; h < 2; h++) {
				float i = h == 0 ? 1F : -1F;
				float sx = fx + Fx * lean + Rx * i * .36F * s, sy = fy + neck - .06F * s, sz = fz + Fz * lean + Rz * i * .36F * s;
				float ex, ey, ez;
				Vec3 fist = HandFlames.fist(le.getId(), h);
				// A fist counts only within 2.5 scaled blocks of the shoulder height above the
				// feet, so a stale or distant HandFlames position can't stretch the arm across the
				// world.
				if (fist != null && fist.distanceTo(feet.add(0, sy - fy, 0)) < 2.5 * s) {
					ex = (float) (fist.x - cam.x); ey = (float) (fist.y - cam.y); ez = (float) (fist.z - cam.z);
				} else {
					// Arms swing opposite to the leg on the same side.
					float ang = Mth.cos(wp * .6662F + (h == 0 ? (float) Math.PI : 0F)) * ws * .7F;
					ex = sx + Fx * Mth.sin(ang) * .62F * s;
					ey = sy - Mth.cos(ang) * .62F * s;
					ez = sz + Fz * Mth.sin(ang) * .62F * s;
				}
				FlatAura.limb(sx, sy, sz, ex, ey, ez, .13F * s, .12F * s);
			}
			back = .42F * s;
		} else {
			// other shapes: discs at the corners of their own box, not limbs on a body they don't have
			float r = Math.min(vh, vw) * .42F;
			// Half-spans can't go below zero, so on a cube-like box all corner discs collapse into
			// one centre disc.
			float hw = Math.max(0F, vw * .5F - r), hh = Math.max(0F, vh * .5F - r);
			float cy = fy + vh * .5F;
			for (int i = 0; i < 8; i++) {
				// Bits 0, 1 and 2 of i pick the sign on the right, up and forward axes, giving the
				// eight box corners.
				float sx = (i & 1) == 0 ? -hw : hw, sy = (i & 2) == 0 ? -hh : hh, sz = (i & 4) == 0 ? -hw : hw;
				FlatAura.disc(fx + Rx * sx + Fx * sz, cy + sy, fz + Rz * sx + Fz * sz, r);
			}
			back = vw * .72F;
		}
		// the aura is oriented with the camera's up vector
		Minecraft mc = Minecraft.getInstance();
		Vector3fc up = mc.gameRenderer.mainCamera().upVector();
		style(s, m, a, sof, color, le.getId());
		// fewer rays at range, and the ink line and halo grow with distance so they survive minification
		FlatAura.ink = Math.max(FlatAura.ink, dist * (sof ? .0085F : .006F));
		FlatAura.halo = Math.max(FlatAura.halo, dist * .004F);
		// Ray count steps down at 20 and 40 blocks.
		FlatAura.rays = dist > 40 ? 32 : dist > 20 ? 48 : 64;
		drawn++;
		FlatAura.draw(out, ps, true, .0F, .0F, .0F, up.x(), up.y(), up.z(), .0F, 1F, .0F,
			fx, fy + vh * (humanoid ? .52F : .5F), fz, back, color);
		nanos += System.nanoTime() - t0;
	}

	// shared motion and look settings for world and panel auras
	private static void style(float s, float m, float a, boolean sof, int color, int seed) {
		FlatAura.pad = (sof ? .30F + .14F * m : .10F + .06F * m) * s;
		FlatAura.wave = (sof ? .12F + .06F * m : .05F + .02F * m) * s;
		FlatAura.rise = (sof ? .22F + .25F * m : .06F + .06F * m) * s;
		FlatAura.ink = (sof ? .06F : .04F) * s;
		FlatAura.halo = .06F * s;
		FlatAura.alpha = a * (sof ? 1F : .85F);
		FlatAura.lobes = sof ? 7 : 8;
		FlatAura.blobs = sof && m > .3F ? 2 + (int) (3F * m) : 0;
		// Wrapped to a thousand seconds before converting to float, so the time value stays small
		// enough to keep precision.
		FlatAura.time = System.nanoTime() % 1_000_000_000_000L / 1e9F;
		FlatAura.seed = seed;
	}

	/**
	 * A flat panel of the aura for UI use, with the same look as the world aura.
	 */
	static void panel(PoseStack ps, SubmitNodeCollector out, float w, float h, int color, float level, int seed) {
		float s = Mth.clamp(h / 1.8F, 0.35F, 6.0F);
		FlatAura.begin();
		if (h >= w * 1.25F) {
			// the same humanoid figure, laid out flat in the panel plane
			FlatAura.limb(0, .74F * s, 0, 0, 1.42F * s, 0, .24F * s, .27F * s);
			FlatAura.disc(0, 1.66F * s, 0, .27F * s);
			for (int i = -1; i <= 1; i += 2) {
				FlatAura.limb(i * .12F * s, .74F * s, 0, i * .14F * s, .08F * s, 0, .13F * s, .11F * s);
				FlatAura.limb(i * .36F * s, 1.36F * s, 0, i * .5F * s, .8F * s, -.1F * s, .13F * s, .12F * s);
			}
		} else {
			// discs at the four corners of the panel rect
			float r = Math.min(h, w) * .42F, hw = Math.max(0, w * .5F - r), hh = Math.max(0, h * .5F - r);
			for (int i = 0; i < 4; i++) {
				FlatAura.disc((i & 1) == 0 ? -hw : hw, h * .5F + ((i & 2) == 0 ? -hh : hh), 0, r);
			}
		}
		// Panels always use the sof style at full motion, then pad, rise and ink are enlarged to
		// read at UI scale.
		style(s, 1F, Mth.clamp(level * 3F, 0F, 1F), true, color, seed);
		FlatAura.pad *= 1.6F;
		FlatAura.rise *= 1.4F;
		FlatAura.ink *= 1.3F;
		FlatAura.rays = 72;
		// Eye sits 1000 units in front of the panel centre, so the aura faces the viewer with
		// almost no perspective.
		FlatAura.draw(out, ps, false, 0, h * .5F, -1000, 0, 1, 0, 0, 1, 0,
			0, h * .5F, 0, w * .75F + .3F * s, color);
	}

	private AnimeAura() {
	}
}
