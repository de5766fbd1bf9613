package com.melberel.jjk.technique.photo;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Photo Manipulation: every edit photographs the target (shutter flash and frame), then applies
 * its transform a few ticks later.
 */
public class PhotoTechnique extends CursedTechnique {
	public static final String ID = "photo_manipulation";
	public static final int LIME = 0x9BE04A;
	public static final int FLASH = 0xFFFFF0;

	public PhotoTechnique() {
		super(ID, "Photo Manipulation");
		description("Snap a photo with your phone, then do as you like with whatever is in it: crumple it,"
				+ " swipe it away, zoom it in, tear it in two.");
		colors(LIME, FLASH);
		weight(8);

		// 1) Snap — a quick hit; the flash blinds.
		addMove(Move.tap("snap", "Snap").desc("Photograph the target and crush the picture in your fist:"
				+ " it's struck where it stands and dazzled by the flash")
				.unlock(Grade.GRADE_4).cost(12f).cooldownSeconds(2.5f).damage(6f).needsTarget(28d)
				.anim("nk_snap").onCast(ctx -> photo(ctx, PhotoTechnique::snap)));

		// 2) Swipe Away — the target gets flicked off to the side.
		addMove(Move.tap("swipe", "Swipe Away").desc("Photograph the target and swipe it off the screen:"
				+ " it's hurled sideways the way your thumb went")
				.unlock(Grade.GRADE_4).cost(18f).cooldownSeconds(4f).damage(5f).needsTarget(28d)
				.anim("nk_swipe").onCast(ctx -> photo(ctx, PhotoTechnique::swipe)));

		// 3) Zoom In — the target is yanked across the distance to you.
		addMove(Move.tap("zoom", "Zoom In").desc("Photograph the target and pinch to zoom: it's yanked"
				+ " straight across the distance to you")
				.unlock(Grade.GRADE_3).cost(22f).cooldownSeconds(6f).damage(4f).needsTarget(28d)
				.anim("nk_zoom").onCast(ctx -> photo(ctx, PhotoTechnique::zoom)));

		// 4) Burst — five quick photos in sequence, each one a hit, the 5th throwing the target away.
		addMove(Move.tap("burst", "Burst Shot").desc("Hold the shutter: a burst of photos, every one of"
				+ " them a blow - the last throws the target back")
				.unlock(Grade.GRADE_3).cost(30f).cooldownSeconds(7f).damage(3.5f, "x5")
				.needsTarget(28d).anim("nk_burst").onCast(PhotoTechnique::burst));

		// 5) Tear the Photo — charged: a heavy hit that presses the target down.
		addMove(Move.charge("tear", "Tear the Photo").desc("Take the picture, then slowly tear it in two:"
				+ " the target is wrenched apart where it stands - a heavy hit that slams it down")
				.unlock(Grade.GRADE_2).cost(45f).cooldownSeconds(12f).damage(14f, "+ charge")
				.needsTarget(28d).charge(10, 36).chargeAnim("nk_tear_charge").anim("nk_tear")
				.onCast(ctx -> photo(ctx, PhotoTechnique::tear)));

		// 6) Selfie Relocation — needs no target: teleport to the aimed spot, at a hunger cost.
		addMove(Move.tap("selfie", "Selfie Relocation").desc("Photograph a spot and put yourself in the"
				+ " picture: you're there in a flash. It wears you out (hunger)")
				.unlock(Grade.GRADE_2).cost(25f).cooldownSeconds(8f).anim("nk_snap")
				.onCast(PhotoTechnique::selfie));
	}

	interface Edit {
		void apply(MoveContext ctx, LivingEntity target);
	}

	/** The shared opening of every edit: validate, shutter flash, and the edit a few ticks later. */
	static void photo(MoveContext ctx, Edit edit) {
		// Range matches the needsTarget(28d) on each edit move; with no target nothing happens,
		// not even the flash.
		LivingEntity t = ctx.target(28d);
		if (t == null) return;
		shutter(ctx, t);
		// The edit lands five ticks after the shutter; the target is captured now, so a target
		// that has left range still takes the edit, but a dead target or caster cancels it.
		Scheduler.later(5, () -> {
			if (t.isAlive() && ctx.caster().isAlive()) edit.apply(ctx, t);
		});
	}

	/** The shared shutter: the photo-frame set piece at the target, a flash at the phone hand, and the shutter sounds. */
	static void shutter(MoveContext ctx, LivingEntity t) {
		ServerLevel level = ctx.level();
		Vec3 c = t.position().add(0, t.getBbHeight() / 2f, 0);
		// The frame is sized to the target's height and centred on its middle, facing the caster's
		// eye.
		SetPiece.send(level, SetPiece.PHOTO_FRAME, c, ctx.eye(), t.getBbHeight(), 0, 0f,
				12, 0xFFFFF0, LIME);
		Fx.flash(level, ctx.hand(true).add(ctx.look().scale(0.3)), FLASH, 0.8f, 3);
		ctx.sound(SoundEvents.UI_STONECUTTER_TAKE_RESULT, 1f, 1.9f);
		ctx.sound(SoundEvents.SPYGLASS_USE, 0.8f, 1.8f);
	}

	private static void snap(MoveContext ctx, LivingEntity t) {
		ctx.damage(t, 6f);
		t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
		Fx.impact(ctx.level(), t.position().add(0, t.getBbHeight() / 2f, 0), LIME, 0.6f);
		ctx.soundAt(t.position(), SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.6f);
	}

	private static void swipe(MoveContext ctx, LivingEntity t) {
		// Flicked to a random side of the caster's view.
		Vec3 side = ctx.look().cross(new Vec3(0, 1, 0)).normalize();
		side = side.scale(ctx.caster().getRandom().nextBoolean() ? 1 : -1);
		ctx.damage(t, 5f);
		Aim.push(t, side.scale(1.8).add(0, 0.35, 0));
		Fx.streaks(ctx.level(), t.position().add(0, t.getBbHeight() / 2f, 0),
				t.position().add(side.scale(4)).add(0, t.getBbHeight() / 2f, 0), LIME, 8);
		ctx.soundAt(t.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.4f);
	}

	private static void zoom(MoveContext ctx, LivingEntity t) {
		Vec3 to = ctx.caster().position().add(ctx.look().scale(1.8));
		Vec3 d = to.subtract(t.position());
		ctx.damage(t, 4f);
		// Pushes 22% of the gap toward a point 1.8 blocks in front of the caster, so a target 20
		// blocks away gets about 4.4 of velocity plus a small lift.
		Aim.push(t, d.scale(0.22).add(0, 0.25, 0));
		t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 2, false, false));
		Fx.streaks(ctx.level(), t.position().add(0, 1, 0), to.add(0, 1, 0), LIME, 10);
		ctx.soundAt(t.position(), SoundEvents.TRIDENT_RIPTIDE_2, 0.8f, 1.6f);
	}

	/** Five shutters three ticks apart, each a hit; the 5th knocks the target away from the caster. */
	private static void burst(MoveContext ctx) {
		LivingEntity t = ctx.target(28d);
		if (t == null) return;
		for (int i = 0; i < 5; i++) {
			final int n = i;
			// Shots land at ticks 0, 3, 6, 9 and 12; each checks liveness itself, so the burst
			// stops early if either side dies.
			Scheduler.later(i * 3, () -> {
				if (t.isAlive() && ctx.caster().isAlive()) {
					shutter(ctx, t);
					ctx.damage(t, 3.5f);
					// Called after each hit so the next shot three ticks later is not absorbed by
					// post-hit invulnerability.
					Hits.noFrames(t);
					// Only the fifth shot (n == 4) knocks back; earlier shots leave the target in
					// place so the hits land together.
					if (n == 4) Aim.knockFrom(t, ctx.caster().position(), 1.4, 0.35);
					Fx.impact(ctx.level(), t.position().add(0, t.getBbHeight() / 2f, 0), LIME, 0.4f);
				}
			});
		}
	}

	/** Tear: a heavy hit that presses the target down and slows it — the bigger the charge, the more damage. */
	private static void tear(MoveContext ctx, LivingEntity t) {
		float c = ctx.charge();
		ServerLevel level = ctx.level();
		Vec3 at = t.position().add(0, t.getBbHeight() / 2f, 0);
		// Damage grows linearly with charge: for example 0.5 gives 14 + 6 = 20.
		ctx.damage(t, 14f + 12f * c);
		Hits.noFrames(t);
		// Pressing down needs no lift, so the push is purely vertical.
		Aim.push(t, new Vec3(0, -1.2, 0)); // pressed down flat
		t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3, false, false));
		Fx.slash(level, at, ctx.look(), 90, FLASH, 2.4f, 8); // the rip, down the middle
		Fx.spawn(level, Fx.blood(0.3f), at, 12, 0.3, 0.1);
		Fx.sound(level, at, SoundEvents.BOOK_PUT, 1.4f, 0.5f); // paper tearing
		Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_CRIT, 1.2f, 0.7f);
		Fx.shakeNear(level, at, 8, 4);
	}

	/** Selfie: photograph the aimed spot, then teleport onto it a few ticks later; costs hunger on arrival. */
	private static void selfie(MoveContext ctx) {
		LivingEntity me = ctx.caster();
		// The destination is fixed at cast time; aiming elsewhere during the four-tick delay does
		// not move it.
		Vec3 to = ctx.aimPoint(24d);
		Vec3 c = to.add(0, 1, 0);
		SetPiece.send(ctx.level(), SetPiece.PHOTO_FRAME, c, ctx.eye(), 2f, 0,
				0f, 12, FLASH, LIME);
		Fx.flash(ctx.level(), me.position().add(0, 1, 0), FLASH, 1.4f, 4);
		ctx.sound(SoundEvents.UI_STONECUTTER_TAKE_RESULT, 1f, 1.9f);
		Scheduler.later(4, () -> {
			// Only the caster's life is checked; the relocation goes ahead even if the spot has
			// changed since.
			if (!me.isAlive()) return;
			ctx.relocate(to);
			Fx.flash(ctx.level(), me.position().add(0, 1, 0), FLASH, 1.6f, 5);
			Fx.sound(ctx.level(), me.position(), SoundEvents.ENDERMAN_TELEPORT, 0.7f, 1.6f);
			// Hunger is only charged to players; other casters teleport for free.
			if (me instanceof ServerPlayer sp) sp.causeFoodExhaustion(6f); // the relocation costs
		});
	}
}
