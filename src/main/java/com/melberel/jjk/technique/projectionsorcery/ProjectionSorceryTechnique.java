package com.melberel.jjk.technique.projectionsorcery;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.ImplodeStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Projection Sorcery - time as film frames. Frame dashes and frame strikes,
 *  clipped targets, the Freeze Frame trap, Accelerate, the Mach punch,
 *  Sonic Boom and Frame Drop. */
public class ProjectionSorceryTechnique extends CursedTechnique {
	public static final int CYAN = 0x8AD0FF, PALE = 0xE0E0E0;
	private static final int ICE = 0xCFEFFF, NAVY = 0x16233C;
	public static final String ACCELERATE = "projection_sorcery/accelerate";

	private static Supplier<SoundEvent> soundSupplier(SoundEvent event) {
		return () -> event;
	}

	private static Supplier<SoundEvent> soundSupplier(Holder<SoundEvent> event) {
		return event::value;
	}

	private static Sfx.Layer soundLayer(Supplier<SoundEvent> supplier, float volume, float pitch, int delay) {
		return new Sfx.Layer(supplier, volume, pitch, 0.04F, delay);
	}

	public static final Sfx.Cue SHUTTER = Sfx.cue("projection_shutter",
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.45F, 1.8F),
			Sfx.layer(SoundEvents.LEVER_CLICK, 0.35F, 1.6F));
	static final Sfx.Cue DASH = Sfx.cue("projection_dash",
			Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.5F),
			Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7F, 1.6F),
			Sfx.layer(SoundEvents.BREEZE_SLIDE, 0.5F, 1.5F),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.4F, 1.9F, 1));
	static final Sfx.Cue CRACK = Sfx.cue("projection_crack",
			Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.7F, 1.7F),
			Sfx.layer(SoundEvents.WIND_CHARGE_BURST, 0.7F, 1.4F),
			Sfx.layer(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.4F, 1.8F),
			Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.5F, 1.8F));
	static final Sfx.Cue FREEZE = Sfx.cue("projection_freeze",
			Sfx.layer(SoundEvents.GLASS_PLACE, 0.8F, 1.3F),
			Sfx.layer(SoundEvents.LEVER_CLICK, 0.6F, 1.2F),
			Sfx.layer(SoundEvents.CROSSBOW_LOADING_END, 0.5F, 1.5F),
			Sfx.layer(SoundEvents.POWDER_SNOW_HIT, 0.5F, 0.8F));
	static final Sfx.Cue MACH = Sfx.cue("projection_mach",
			Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.2F, 0.95F),
			Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 1.25F),
			Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.2F, 0.9F),
			Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.6F),
			Sfx.layer(SoundEvents.GLASS_BREAK, 0.6F, 1.1F),
			Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35F, 1.0F, 3));
	static final Sfx.Cue PALACE = Sfx.cue("projection_palace",
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.8F, 1.6F),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.8F, 1.7F, 2),
			Sfx.layer(SoundEvents.DISPENSER_DISPENSE, 0.8F, 1.8F, 4),
			Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 0.8F, 0.6F, 6),
			Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.7F, 1.1F, 6));

	static final int CLIP_TICKS = 8;
	static final double TRAIL_LENGTH = 9.0;
	/** Sonic Boom's target range. */
	public static final double BOOM_RANGE = 30.0;
	static final double BOOM_STEP = 1.3;
	static final double BOOM_SPEED = 2.6, BOOM_FAST = 3.6;
	static final int FRAMES_PER_TICK = 3;
	/** The run begins this many ticks after the command - the afterimages
	 *  are laid out (and sent to clients) first. */
	static final int RUN_DELAY = 5;

    public ProjectionSorceryTechnique() {
        super("projection_sorcery", "Projection Sorcery");
        description("Split every second into 24 frames and move through them: impossible speed, and anything you touch is frozen in a frame.");
        colors(CYAN, PALE);
        passive(Passive.of("24 FPS", "Sprinting runs at Speed I and you step up whole blocks without jumping.")
				.tick(ProjectionSorceryTechnique::frameRate));
        weight(8);
		Oomph.init();
        flightFrom(Grade.GRADE_2);

        addMove(Move.tap("frame_dash", "Frame Dash")
				.desc("Dash instantly forward, leaving an afterimage at every frame; anyone you pass through is clipped and staggered")
				.unlock(Grade.GRADE_4).cost(20).cooldownSeconds(2.4f).damage(6).anim("ps_frame_dash")
				.onCast(ProjectionSorceryTechnique::frameDash));
        addMove(Move.tap("freeze_frame", "Freeze Frame")
				.desc("Step in on a target up to 12 blocks away and touch it: it breaks the 24-frame rule and is trapped flat inside a frame. A fist or technique that breaks the glass lands a crushing blow")
				.unlock(Grade.GRADE_3).cost(35).cooldownSeconds(6f).damage(7).needsTarget(FREEZE_RANGE)
				.anim("ps_freeze_frame").releaseDelay(4).onCast(ProjectionSorceryTechnique::freezeFrame));
        addMove(Move.toggle("accelerate", "Accelerate")
				.desc("Keep accelerating: speed stacks up every second (and your dashes get longer). While it's on your blue afterimages follow you everywhere - and you run across water as long as you keep moving. Like flight, it drains your cursed energy the whole time")
				.unlock(Grade.GRADE_3).cost(20).upkeep(0.25f).cooldownSeconds(4f).anim("ps_accelerate")
				.onToggle(ProjectionSorceryTechnique::accelerateToggle)
				.whileActive(ProjectionSorceryTechnique::accelerateTick));
        addMove(Move.tap("frame_strikes", "Frame Strikes")
				.desc("Dash between up to five enemies, striking each one at 24 frames a second - each is staggered as you pass")
				.unlock(Grade.GRADE_2).cost(90).cooldownSeconds(11f).damage(19, "per hit")
				.anim("ps_frame_strikes").onCast(ProjectionSorceryTechnique::frameStrikes));
        addMove(Move.charge("mach_punch", "Mach Punch")
				.desc("Accelerate, then close the distance and punch at Mach speed: an explosion and enormous knockback")
				.unlock(Grade.GRADE_1).cost(170).cooldownSeconds(20f).damage(50, "max").charge(10, 40)
				.slowWhileCharging(0.5f).chargeAnim("ps_mach_charge").anim("ps_mach_punch")
				.whileCharging(ProjectionSorceryTechnique::machCharging).onCast(ProjectionSorceryTechnique::machPunch));
        addMove(Move.tap("sonic_boom", "Sonic Boom")
				.desc("Only at a target up to 30 blocks away (a player outside your faction or a cursed spirit first): your run is laid out ahead of you in blue afterimages, frame after frame, round anything in the way - then you break the sound barrier running it and slam into them, clipping everyone on the way")
				.unlock(Grade.SPECIAL).cost(320).cooldownSeconds(48f).damage(18)
				.requires((c, aim) -> boomTarget(c, aim) != null, "No target").anim("ps_sonic_boom")
				.onCast(ProjectionSorceryTechnique::sonicBoom));
        addMove(Move.toggle("frame_drop", "Frame Drop")
				.desc("Pick ONE target, at any range: for up to 45 s (or until you press it again) it drops to half the frame rate - it moves, swings, falls, turns and charges its techniques at half speed. Projection Sorcery users are immune")
				.unlock(Grade.GRADE_1).cost(150).cooldownSeconds(25f).needsTarget(400.0).anim("ps_accelerate")
				.color(CYAN).onToggle(ProjectionSorceryTechnique::frameDropToggle)
				.whileActive(ProjectionSorceryTechnique::frameDropTick));
        MoonPalace.init();
        domain(DomainSpec.builder("time_cell_moon_palace", "Time Cell Moon Palace")
                .subtitle("\u6642\u80de\u6708\u5bae\u6bbf")
                .unlock(Grade.GRADE_2).style(DomainStyle.ABYSS)
                .color(0xEDE6D3)
				.size(40).seconds(15).cost(0.6f).damageBonus(1.5f).burnoutSeconds(20)
                .outside(0x050506)
                .look(ShellLook.FLAT, ShellLook.WOMB_VOID)
                .sky(0, 0x060204).fog(0, 110f)
				.floor(MoonPalace.FLOOR).light(3)
                .metronome(Metronome.NONE)
				// the opening cuts in along hard frames, and the burst is stepped
				.timing(36, 14, 18).anim("ps_domain")
				.opening(OpeningScript.builder()
						.burst(BurstStyle.STEPPED, 6).implode(ImplodeStyle.CUT)
						.sharedGather(false).sharedHush(false)
						.burstCue(MoonPalace.CUT).revealDelay(10).onHush(MoonPalace::hush)
						.onBurst(MoonPalace::burst).build())
                .onCharge(MoonPalace::charge).interior(MoonPalace::interior)
                .onOpen(MoonPalace::open)
                .onTick(MoonPalace::tick).onClose(MoonPalace::close)
				.sureHitScale(MoonPalace::scale));
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
		// Clears this caster's Accelerate stacks and the passive's step-height modifier, so
		// neither outlives the technique.
		STACKS.remove(user.getUUID());
		AttributeInstance step = user.getAttribute(Attributes.STEP_HEIGHT);
		if (step != null) step.removeModifier(FRAME_STEP);
	}

	// === Accelerate stacks, keyed by UUID ===
	/** Acceleration stacks per caster. */
	private static final Map<UUID, Integer> STACKS = new HashMap<>();
	private static final int MAX_STACKS = 5;
	/** Ticks between the step-in and the touch. */
	private static final int TOUCH_DELAY = 4;
	/** Freeze Frame's target range, and the distance beyond which it steps in first. */
	static final double FREEZE_RANGE = 12.0, FREEZE_REACH = 3.5;

	private static int stacks(LivingEntity caster) {
		return STACKS.getOrDefault(caster.getUUID(), 0);
	}

	/** Glowing edge for the held line drawings, fading to cyan. */
	private static FxOptions edge(int color, int life) {
		return Fx.particle(FxKind.MOTE).color(color).to(CYAN)
				.size(0.045f).life(life).drag(0).hold().glowing().build();
	}

	/** Ghost mote for the afterimage silhouettes. */
	static FxOptions ghost(int color, int life) {
		return Fx.particle(FxKind.MOTE).color(color).to(CYAN)
				.size(0.07f, 0.02f).life(life).drag(0.4f).hold().glowing().build();
	}

	private static FxOptions vapor(float size, int life) {
		return Fx.particle(FxKind.SMOKE).color(0xF4F8FF).to(0xB8C4D0)
				.size(size * 0.4f, size).life(life).drag(0.88f).easeOut().build();
	}

	/** A horizontal, normalized copy of the direction (straight +Z if it has
	 *  no horizontal part). */
	static Vec3 flatDir(Vec3 v) {
		Vec3 h = new Vec3(v.x, 0, v.z);
		// Anything with less than 0.01 horizontal length squared counts as vertical and gets +Z,
		// so normalize never sees a near-zero vector.
		return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
	}

	/** A flat frame drawn on an afterimage: four glowing edges. */
	static void panel(ServerLevel level, Vec3 center, Vec3 normal,
					  double halfW, double halfH, int color, int life) {
		Vec3 n = flatDir(normal);
		// Because n is always horizontal and unit length, crossing it with UP gives a horizontal
		// side vector that is never zero.
		Vec3 right = n.cross(Fx.UP).normalize().scale(halfW);
		Vec3 up = Fx.UP.scale(halfH);
		Vec3 a = center.subtract(right).subtract(up), b = center.add(right).subtract(up),
				c = center.add(right).add(up), d = center.subtract(right).add(up);
		var p = edge(color, life);
		Fx.line(level, p, a, b, 5, 0);
		Fx.line(level, p, b, c, 5, 0);
		Fx.line(level, p, c, d, 5, 0);
		Fx.line(level, p, d, a, 5, 0);
	}

	/** A flash, a puff of vapor on strong cracks, and the crack sound. */
	private static void crack(ServerLevel level, Vec3 at, Vec3 dir, float strength) {
		Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(CYAN)
				.size(0.1f, 0.5f * (0.8f + 1.4f * strength)).life(7).easeOut().flash().build(), at, Vec3.ZERO);
		// Vapor is added only for cracks of strength 1 or more. The pitch drops with strength,
		// down to a floor at strength 2.
		if (strength >= 1.0f) Fx.one(level, vapor(0.8f + 0.4f * strength, 18),
				at, dir.scale(-0.05));
		Sfx.play(level, at, CRACK, 0.6f + 0.4f * strength, 1.1f - 0.1f * Math.min(2.0f, strength));
	}

	/** Clip a struck target: a short stun (at most 8 ticks) and a flare. */
	private static void clip(ServerLevel level, LivingEntity e, int ticks) {
		// Whatever duration is asked for, the stun never exceeds 8 ticks.
		Stun.apply(e, Math.min(8, ticks));
		Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
		Fx.flare(level, mid, ICE, 0.6f, 5);
	}

	/** Lay an afterimage trail from A to B: a ghost every 0.4 blocks (3 to 48),
	 *  frame panels at each end (and midway on long runs), and streaks. */
	private static void afterimages(ServerLevel level, LivingEntity c, Vec3 from, Vec3 to, boolean ghosts) {
		double len = from.distanceTo(to);
		// Example: an 8-block dash gives 20 ghosts, a 1-block dash still gets 3, and 30 blocks or
		// more is capped at 48.
		int frames = Math.max(3, (int) Math.min(48, len / 0.4));
		Vec3 dir = flatDir(to.subtract(from));
		double h = c.getBbHeight(), w = c.getBbWidth();
		for (int i = 0; ghosts && i < frames; i++) {
			Vec3 at = from.lerp(to, (double) i / frames);
			// Ghost lifetimes rise from 5 ticks at the start to just under 15 at the end, so the
			// trail fades from the origin forward.
			int life = 5 + i * 10 / frames;
			Fx.pillar(level, ghost(i % 2 == 0 ? ICE : CYAN, life), at, w * 0.3, h, 4);
		}
		panel(level, from.add(0, h * 0.5, 0), dir, w * 0.5 + 0.3, h * 0.5 + 0.25, ICE, 6);
		if (len > 6) panel(level, from.lerp(to, 0.5).add(0, h * 0.5, 0), dir, w * 0.5 + 0.3, h * 0.5 + 0.25, CYAN, 9);
		panel(level, to.add(0, h * 0.5, 0), dir, w * 0.5 + 0.3, h * 0.5 + 0.25, ICE, 12);
		Fx.streaks(level, from.add(0, h * 0.5, 0), to.add(0, h * 0.5, 0), PALE, 6 + (int) Math.min(14, len));
	}

	/** Where a dash along `dir` stops: at `distance`, or just short of the
	 *  first block it meets. */
	private static Vec3 dashEnd(MoveContext ctx, Vec3 dir, double distance) {
		LivingEntity c = ctx.caster();
		Vec3 from = c.position().add(0, 0.5, 0);
		Vec3 to = from.add(dir.scale(distance));
		BlockHitResult hit = Aim.clip(ctx.level(), from, to, c);
		Vec3 end = hit.getType() == HitResult.Type.MISS
				? to : hit.getLocation().subtract(dir.scale(0.7));
		return end.add(0, -0.5, 0);
	}

	private static void shutter(ServerLevel level, Vec3 at, float volume, float pitch) {
		Sfx.play(level, at, SHUTTER, volume, pitch);
	}

	// === Frame Dash --- the line drawing, and the clips along it =========

	private static void frameDash(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		Vec3 dir = ctx.look();
		Vec3 from = c.position();
		// The dash length grows 2 blocks per Accelerate stack: 8 blocks at 0 stacks, up to 18 at
		// 5.
		Vec3 end = dashEnd(ctx, dir, 8 + 2 * stacks(c));
		// anyone on the line is passed through - and clipped
		for (LivingEntity e : Aim.along(level, from.add(0, 1, 0), end.add(0, 1, 0), 0.7, c)) {
			Hits.noFrames(e);
			ctx.damage(e, 6);
			clip(level, e, 20);
			Oomph.hit(c, e, dir, CYAN, 0.8f, true);
		}
		afterimages(level, c, from, end, true);
		Fx.dustWave(level, from, 1.6, 6);
		// a ground kick at the start, and a smaller one at the end a tick later
		Oomph.groundKick(level, from, CYAN, 1.1f);
		final Vec3 stop = end;
		Scheduler.later(1, () -> Oomph.groundKick(level, stop, CYAN, 0.7f));
		crack(level, from.add(0, c.getBbHeight() * 0.5, 0).add(dir.scale(0.6)), dir, 0.5f);
		Sfx.play(level, from, DASH, 1.0f);
		// clear the run windup before the dash
		FastRun.noWindup(c);
		ctx.teleport(end);
		Aim.push(c, dir.scale(0.3));
		shutter(level, end, 0.8f, 1.1f);
		ServerPlayer sp = ctx.player();
		if (sp != null) {
			Fx.speedLines(sp, PALE, 0.45f, 8);
			Fx.kick(sp, 25);
		}
	}

	// === Freeze Frame --- step in on a target, touch, and they're stopped ==

	private static void freezeFrame(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		LivingEntity aim = ctx.target(FREEZE_RANGE);
		// afterimages all the way in: the step is a frame too
		if (aim != null && c.distanceTo(aim) > FREEZE_REACH) {
			Vec3 from = c.position();
			Vec3 end = dashEnd(ctx, aim.position().subtract(from).normalize(),
					c.distanceTo(aim) - 1.3);
			afterimages(level, c, from, end, true);
			Sfx.play(level, from, DASH, 0.8f);
			FastRun.noWindup(c);
			ctx.teleport(end);
		}
		shutter(level, ctx.hand(true), 0.6f, 1.0f);
		// wind up the touch at the hand
		Oomph.windup(level, ctx.hand(true), ctx.look(), ICE, TOUCH_DELAY, 0.7f);
		// The target picked at cast time is carried into the delayed touch, which checks again
		// whether it is still in reach.
		Scheduler.later(TOUCH_DELAY, () -> {
			if (!c.isAlive()) return;
			freezeTouch(ctx, aim);
		});
	}

	/** The touch: damage the target and trap it in a frame; with nothing in
	 *  reach, only a small glint at the hand. */
	private static void freezeTouch(MoveContext ctx, @Nullable LivingEntity aim) {
		ServerLevel level = ctx.level();
		// The original target is kept if it is alive and within 5 blocks; otherwise whatever is
		// aimed at within that reach is used.
		LivingEntity t = aim != null && aim.isAlive()
				&& aim.distanceTo(ctx.caster()) <= FREEZE_REACH + 1.5
				? aim : ctx.target(FREEZE_REACH + 1.5);
		shutter(level, ctx.hand(true), 0.8f, 1.2f);
		if (t == null) {
			Fx.one(level, Fx.particle(FxKind.GLOW).color(ICE).to(CYAN)
					.size(0.05f, 0.25f).life(6).easeOut().build(),
					ctx.hand(true).add(ctx.look().scale(0.6)), Vec3.ZERO);
			return;
		}
		Hits.noFrames(t);
		ctx.damage(t, 7);
		FrameTrap.trap(level, t, ctx.look().scale(-1));
		Oomph.hit(ctx.caster(), t, ctx.look(), CYAN, 0.9f, true);
		Vec3 mid = t.position().add(0, t.getBbHeight() * 0.5, 0);
		Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(CYAN)
				.size(0.1f, 0.55f).life(6).easeOut().flash().build(), mid, Vec3.ZERO);
		if (ctx.player() != null) Fx.hitStop(ctx.player(), 2, 30);
	}

	// === Accelerate --- speed stacks every second, for as long as you hold it ==

	private static void accelerateToggle(MoveContext ctx, boolean on) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		if (on) {
			// Stacks restart at 0 each time the toggle goes on.
			STACKS.put(c.getUUID(), 0);
			shutter(level, c.position(), 1.0f, 1.3f);
			Oomph.shock3d(level, c.position().add(0, 0.1, 0), Fx.UP, CYAN, 2.2, 10);
			ctx.sound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1.8f);
		} else {
			STACKS.remove(c.getUUID());
			shutter(level, c.position(), 0.8f, 0.9f);
			ctx.sound(SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.8f);
		}
	}

	/** Each second of holding it adds a stack (up to five): more speed, and
	 *  the afterimages start to trail you while you're moving. */
	private static void accelerateTick(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		int s = stacks(c);
		// A stack is added on every tick count that is a multiple of 20, up to MAX_STACKS.
		if (ctx.ticks() % 20 == 0 && s < MAX_STACKS) {
			s++;
			STACKS.put(c.getUUID(), s);
			shutter(level, c.position(), 0.9f, 1.0f + s * 0.15f);
			Oomph.groundKick(level, c.position(), CYAN, 0.4f + 0.12f * s);
			Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(CYAN)
					.size(0.2f, 0.5f * (1.2f + 0.3f * s)).life(7).easeOut().flash().build(),
					c.position().add(0, 0.1, 0), Vec3.ZERO);
			ctx.actionBar("Acceleration x" + s, CYAN);
		}
		// speed and jump boost scale with the stacks
		c.addEffect(new MobEffectInstance(MobEffects.SPEED, 12, s + 2, false, false, true));
		c.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 12, s / 2, false, false, true));
		// afterimages only while you're actually going somewhere
		Vec3 was = new Vec3(c.xo, c.yo, c.zo);
		double step = c.position().subtract(was).horizontalDistance();
		// Movement is measured from the previous-tick position; more than 0.1 horizontal blocks a
		// tick counts as moving.
		boolean moving = step > 0.1;
		// a moving non-player caster at the water surface is kept from sinking
		if (!(c instanceof Player) && moving
				&& c.isInWater() && !c.isUnderWater())
			c.setDeltaMovement(c.getDeltaMovement().x,
					Math.max(c.getDeltaMovement().y, 0.12), c.getDeltaMovement().z);
		if (moving && s >= 3 && ctx.ticks() % 10 == 0) {
			// flatDir falls back to +Z when the caster has no horizontal velocity, so the streak
			// always has a direction.
			Vec3 back = flatDir(c.getDeltaMovement()).scale(-2.5);
			Vec3 mid = c.position().add(0, c.getBbHeight() * 0.5, 0);
			Fx.streaks(level, mid.add(back), mid, PALE, 4);
		}
		if (moving && s >= 5 && ctx.ticks() % 20 == 0 && ctx.player() != null)
			Fx.speedLines(ctx.player(), PALE, 0.2f, 22);
	}

	// === Frame Strikes --- a line of dashes, one hit a frame, up to five ===

	private static void frameStrikes(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		List<LivingEntity> foes = new ArrayList<>(ctx.around(c.position(), 20));
		// Foes are struck nearest first, and only the first five are used.
		foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
		if (foes.isEmpty()) {
			ctx.actionBar("No targets", 0xB0B0B0);
			return;
		}
		int n = Math.min(5, foes.size());
		int gap = 3;
		// the closing crack comes 12 ticks after the last strike
		int end = 1 + (n - 1) * gap + 12;
		// Resistance III for the whole sequence
		c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, n * gap + 14, 2, false, false, true));
		for (int i = 0; i < n; i++) {
			LivingEntity e = foes.get(i);
			int k = i, at = 1 + i * gap;
			Scheduler.later(at, () -> {
				// The caster or foe may have died during the delay, so dead entries are skipped
				// without ending the rest of the sequence.
				if (!e.isAlive() || !c.isAlive()) return;
				Vec3 from = c.position();
				Vec3 side = from.subtract(e.position()).horizontal();
				// A foe standing exactly on the caster has no side offset, so the caster
				// approaches from +X instead.
				if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
				Vec3 to = e.position().add(side.normalize().scale(
						e.getBbWidth() * 0.5 + 1.0));
				Vec3 dir = flatDir(e.position().subtract(to));
				afterimages(level, c, from, to, false);
				FastRun.noWindup(c);   // a dash isn't a run
				// the strike lands when the run arrives
				ctx.runTo(to, () -> {
					if (!e.isAlive()) return;
					Hits.noFrames(e);
					ctx.damage(e, 19);
					// The stun asked for is the time left until the final crack, at least 4 ticks.
					// clip caps it at 8 ticks anyway.
					clip(level, e, Math.max(4, end - at));
					Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
					Fx.impact(level, mid, dir, CYAN, 0.8f);
					Oomph.hit(c, e, dir, CYAN, 1.0f, false);
					shutter(level, mid, 1.0f, 1.5f + 0.1f * k);
					if (ctx.player() != null) Fx.hitStop(ctx.player(), 2, 35);
				});
			});
		}
		Scheduler.later(end, () -> {
			if (!c.isAlive()) return;
			Sfx.play(level, c.position(), CRACK, 1.0f, 1.2f);
		});
	}

	// === Mach Punch --- charge, accelerate, and arrive at Mach speed ======

	private static void machCharging(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		float ch = ctx.charge();
		int t = ctx.ticks();
		// The shutter quickens with charge: every 8 ticks at no charge, every 2 ticks at full
		// charge.
		int interval = Math.max(2, 8 - (int) (6 * ch));
		if (t % interval == 0)
			shutter(level, c.position(), 0.5f + 0.4f * ch, 1.0f + ch);
		if (t % 3 == 0)
			Fx.cone(level, vapor(0.5f, 8), c.position().add(0, 1, 0),
					ctx.look().reverse(), 0.3f, (int) (2 + 4 * ch), 0.5f + ch);
		if (t >= 10 && t % 8 == 0)
			Fx.one(level, Fx.particle(FxKind.GLOW).color(ICE).to(CYAN)
					.size(0.2f, 0.5f * (1.4f + ch)).life(8).easeOut().build(),
					c.position().add(0, 0.1, 0), Vec3.ZERO);
		if (t == 30 && ctx.player() != null)
			Fx.speedLines(ctx.player(), PALE, 0.25f, 12);
	}

	private static void machPunch(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		float ch = ctx.charge(), p = ctx.power();
		Vec3 dir = ctx.look();
		// the reach grows with the charge
		LivingEntity t = ctx.target(48.0f + 48.0f * ch);
		Vec3 from = c.position();
		crack(level, from.add(0, c.getBbHeight() * 0.5, 0), flatDir(dir), 0.8f);
		if (t != null) {
			// aim the dash at where the target is now
			Vec3 d = t.position().subtract(from).horizontal();
			// If the target is directly above or below, the look direction is kept, because a zero
			// horizontal vector cannot be normalized.
			if (d.lengthSqr() > 1.0e-4) dir = new Vec3(d.x, 0, d.z).normalize();
			// The run stops half the target's width plus 1 block in front of it.
			Vec3 to = t.position().subtract(dir.scale(t.getBbWidth() * 0.5 + 1.0));
			afterimages(level, c, from, to, false);
			Vec3 d1 = dir;
			ctx.runTo(to, () -> {
				if (!t.isAlive() || !c.isAlive()) return;
				Vec3 h = t.position().add(0, t.getBbHeight() * 0.5, 0);
				Hits.noFrames(t);
				ctx.damage(t, 34 + 16 * ch);
				Aim.push(t, new Vec3(d1.x * (4 + 3 * ch), 0.6, d1.z * (4 + 3 * ch)));
				Vec3 path = h.add(d1.horizontal().scale(3));
				Oomph.explosionTrail(c, path, path.add(d1.horizontal().scale(18 + 10 * ch)),
						Math.min(5f, 2f * p), 5, 2, false);
				machImpact(ctx, h, d1, ch, p);
			});
			return;
		}
		// on a miss, dash toward the aim point and detonate there
		Vec3 aim = ctx.aimPoint(12.0f + 12.0f * ch);
		Vec3 path = aim.subtract(ctx.eye());
		// The dash stops 1.6 blocks short of the aim point and never goes further than the
		// horizontal distance, since the dash itself is flat.
		double reach = Math.max(0.0, path.length() - 1.6);
		Vec3 end = dashEnd(ctx, flatDir(path), Math.min(reach, path.horizontalDistance()));
		afterimages(level, c, from, end, false);
		ctx.teleport(end);
		Vec3 hit = aim.subtract(dir.scale(0.3));
		machImpact(ctx, hit, dir, ch, p);
	}

	/** The arrival: explosion, flashes, vapor and the Mach sound. */
	private static void machImpact(MoveContext ctx, Vec3 hit, Vec3 dir, float ch, float p) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		// The explosion radius is 3 + 3 × charge × power, capped at 10. For example, a full charge
		// at power 1 gives 6.
		Oomph.explode(c, hit, Math.min(10f, 3f + 3f * ch * p), false);
		Fx.impact(level, hit, dir, CYAN, 1.5f + 1.5f * ch);
		Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(CYAN)
				.size(0.2f, 0.5f * (3.0f + 3.0f * ch)).life(10).easeOut().flash().build(), hit, Vec3.ZERO);
		Vec3 d0 = dir;
		Scheduler.later(2, () -> Fx.one(level, Fx.particle(FxKind.GLOW).color(ICE).to(CYAN)
				.size(0.2f, 0.5f * (4.5f + 3.0f * ch)).life(12).easeOut().build(), hit.add(d0.scale(2)), Vec3.ZERO));
		Fx.cone(level, vapor(1.2f, 26), hit, dir, 0.45f, 14, 0.7f);
		Sfx.play(level, hit, MACH, 2.2f);
		ServerPlayer sp = ctx.player();
		if (sp != null) {
			Fx.hitStop(sp, ch > 0.7f ? 4 : 3, 70);
			Fx.speedLines(sp, PALE, 0.55f, 12);
			Fx.chroma(sp, 8, 50);
		}
		Scheduler.later(4, () -> Fx.dustWave(level, hit.add(0, -1, 0), 4f + 3f * ch, 10));
	}

	// === Sonic Boom --- accelerate to a run, to break the sound barrier ===

	/** Finds the boom's target. A non-player caster takes its aimed target if
	 *  it isn't an ally; a player gets the best-scoring enemy in range, the
	 *  aimed one first, then players and cursed spirits, weighed by distance
	 *  and how far off the look direction they are. */
	@Nullable
	public static LivingEntity boomTarget(LivingEntity c, @Nullable LivingEntity aim) {
		Vec3 eye = c.getEyePosition(), look = c.getLookAngle();
		aim = Casting.targetFor(c, aim, BOOM_RANGE);
		// A non-player caster never scans; it takes its aimed target if that target is not an
		// ally, or nothing.
		if (!(c instanceof Player)) return aim != null && !Aim.isAlly(aim, c) ? aim : null;
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : c.level().getEntitiesOfClass(LivingEntity.class,
				c.getBoundingBox().inflate(BOOM_RANGE),
				e -> e != c && e.isAlive() && !e.isSpectator()
						&& !(e instanceof Player pl
						&& pl.isCreative())
						// allies are never targets
						&& !Aim.isAlly(e, c) && !Factions.allies(c, e)
						&& e.distanceTo(c) <= BOOM_RANGE)) {
			boolean prime = e instanceof Player
					|| e instanceof CursedSpirit;
			// A mob that is neither a player nor a cursed spirit is only considered if it is the
			// aimed one.
			if (!prime && e != aim) continue;
			// lower is better: the aimed target first, then players and spirits
			Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
			double dist = to.length();
			// A target at the eye position counts as straight ahead, so the division is skipped.
			double dot = dist < 1.0e-4 ? 1 : to.scale(1 / dist).dot(look);
			// Lower is better. The aimed target gets +0 instead of +100, and anything that is not
			// a player or spirit gets +1000. The distance is weighed by 1.6 − dot, which runs from
			// 0.6 dead ahead to 2.6 straight behind. For example, an aimed player 10 blocks ahead
			// scores 6, and another player at the same spot scores 106.
			double score = (e == aim ? 0 : 100) + (prime ? 0 : 1000) + dist * (1.6 - dot);
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	private static void sonicBoom(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		LivingEntity t = boomTarget(c, ctx.target(BOOM_RANGE));
		if (t == null) return;
		List<Vec3> path = boomPath(level, c, t);
		lastBoomPath = path;
		double len = 0;
		for (int i = 1; i < path.size(); i++) len += path.get(i - 1).distanceTo(path.get(i));
		// Speed scales with how much longer the route is than the straight distance, so a detour
		// takes about as long as a straight run. For example, a 20-block route to a target 10
		// blocks away gives 2.6 × 2 = 5.2, which is capped at 3.6. A straight route stays at 2.6.
		// The max(1f, …) guards against dividing by a distance near zero.
		double speed = Math.min(BOOM_FAST, BOOM_SPEED * Math.max(1.0,
				len / Math.max(1f, c.distanceTo(t))));
		// the run is laid out first: the path, sampled at a fixed step, is
		// sent to the clients as afterimages before the caster runs it
		List<Vec3> frames = BoomPath.resample(path, BOOM_STEP);
		lastBoomFrames = frames.size();
		GhostPathPayload.send(c, frames, FRAMES_PER_TICK);
		// With a single-point path, index 0 is used instead of 1, so this never reads past the
		// end.
		Vec3 dir0 = flatDir(path.get(Math.min(1, path.size() - 1)).subtract(c.position()));
		// Slowness VI for 6 ticks holds the caster through the RUN_DELAY of 5 ticks while the
		// afterimages are sent.
		c.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 5, false, false, false));
		for (int k = 0; k < 5; k++) {
			int kk = k;
			Scheduler.later(k, () -> shutter(level, c.position(), 0.8f, 1.3f + kk * 0.2f));
		}
		crack(level, c.position().add(0, c.getBbHeight() * 0.5, 0).add(dir0.scale(0.6)), dir0, 1.0f);
		ServerPlayer sp = ctx.player();
		if (sp != null) Fx.speedLines(sp, PALE, 0.35f, 10);
		final float p = ctx.power();
		// The target and power are captured now. The landing uses them even if the caster's aim
		// changes during the delay.
		Scheduler.later(RUN_DELAY, () -> {
			if (!c.isAlive()) return;
			Vec3 from = c.position();
			Set<LivingEntity> clipped = new HashSet<>();
			// for up to 40 ticks, while the run lasts: clip everyone brushed
			// past and trail vapor behind the caster
			int[] age = {0};
			Scheduler.repeat(40, k -> {
				// The first pass skips the running check, so clipping isn't cut off before
				// FastRun.runPath (called just after this is scheduled) has started the run. After
				// that the repeat stops as soon as the run ends or the caster dies.
				if (!c.isAlive() || (age[0]++ > 0 && !FastRun.running(c))) return false;
				for (LivingEntity e : Aim.around(level, c.position().add(0, 1, 0), 2.0, c)) {
					// The target is left for the landing hit, and the set makes sure each
					// bystander is clipped at most once per boom.
					if (e == t || !clipped.add(e)) continue;
					Hits.noFrames(e);
					ctx.damage(e, 6);
					// tumble the clipped foe sideways, out of the run
					Vec3 side = e.position().subtract(c.position()).horizontal();
					// A bystander standing exactly on the caster's position has no horizontal
					// offset, so it is pushed along +X.
					if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
					else side = side.normalize();
					Aim.push(e, new Vec3(side.x * 0.8, 0.35, side.z * 0.8));
					e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, true, true));
				}
				if (k % 2 == 0)
					Fx.cone(level, vapor(0.6f, 14), c.position().add(0, 1, 0),
							flatDir(c.getDeltaMovement().lengthSqr() > 1.0e-4
									? c.getDeltaMovement() : dir0).reverse(), 0.3f, 2, 0.3f);
				return true;
			});
			FastRun.runPath(c, path, speed, () -> boomImpact(ctx, t, p));
			Sfx.play(level, from, MACH, 1.6f, 1.1f);
			Fx.flash(level, from.add(0, 1, 0), ICE, 1.6f, 6);
		});
	}

	/** Water surface shapes, cached per 1/64-block height step. */
	private static final VoxelShape[] WATER_TOP = new VoxelShape[65 + 1];

	/** Collision for water: while Accelerate is on and the entity is moving,
	 *  the water's surface can be stood on. */
	public static @Nullable VoxelShape waterRun(BlockState state,
			BlockGetter level, BlockPos pos,
			EntityCollisionContext ctx) {
		// Sneaking, descending, riding or spectating always falls back to normal water, as does
		// any entity that is not living.
		if (!(ctx.getEntity() instanceof LivingEntity e)
				|| ctx.isDescending() || e.isShiftKeyDown() || e.isPassenger() || e.isSpectator())
			return null;
		// Only a sorcerer with Accelerate toggled on gets a surface. Returning null leaves the
		// vanilla collision in place.
		if (!e.hasData(ModAttachments.SORCERER)
				|| !e.getData(ModAttachments.SORCERER)
						.toggled(ACCELERATE)) return null;
		// only while moving: a standing caster sinks like anyone else
		double dx = e.getX() - e.xo, dz = e.getZ() - e.zo;
		// The threshold is squared: 0.01 means about 0.1 blocks per tick. Either last-tick
		// displacement or current velocity counts, so the tick a run starts already qualifies.
		boolean moving = dx * dx + dz * dz > 0.01 || e.getDeltaMovement().horizontalDistanceSqr() > 0.01;
		if (!moving) return null;
		FluidState fs = state.getFluidState();
		// Only the topmost water block of a column is solid; any water block with fluid above it
		// falls through to normal behaviour.
		if (!fs.is(FluidTags.WATER)
				|| !level.getFluidState(pos.above()).isEmpty()) return null;
		// Quantizes the fluid height to 1/64-block steps so each level shares one cached box.
		// Adding 0.01 nudges heights just under a step upward, and the clamp keeps k within 1..65,
		// the array's range. For example, height 0.8889 gives (0.8989 × 64) rounded, which is 58,
		// and full water (1.0) gives 64.
		int k = Math.max(1, Math.min(65, Math.round(Math.min(1f, fs.getHeight(level, pos) + 0.01f) * 64f)));
		if (WATER_TOP[k] == null)
			WATER_TOP[k] = Shapes.box(0, 0, 0, 1, k / 64.0, 1);
		// The surface only collides for an entity that is already above it, so one that is in the
		// water or under it can still swim and is never pushed up through the surface.
		return ctx.isAbove(WATER_TOP[k], pos, true) ? WATER_TOP[k] : null;
	}

	public static List<Vec3> lastBoomPath = List.of();
	/** Number of frames the last boom laid out. */
	public static int lastBoomFrames;

	/** The Sonic Boom route: a curve if one is found, else a path around
	 *  obstacles, else a straight line to just short of the target. */
	static List<Vec3> boomPath(ServerLevel level, LivingEntity c, LivingEntity t) {
		List<Vec3> curved = BoomPath.curve(level, c, t);
		if (curved != null) return curved;
		Vec3 face = flatDir(t.position().subtract(c.position()));
		// Stops half the target's width plus 0.9 blocks short, so the run ends in front of it
		// rather than inside it.
		Vec3 stop = t.position().subtract(face.scale(t.getBbWidth() * 0.5 + 0.9));
		BlockPos a = BoomPath.ground(level, c, c.position());
		BlockPos b = BoomPath.ground(level, c, stop);
		List<Vec3> pts = null;
		if (a != null && b != null) {
			List<BlockPos> route = BoomPath.find(level, c, a, b, 38);
			if (route != null && route.size() > 1) {
				pts = BoomPath.smooth(level, c, BoomPath.points(route));
				pts = BoomPath.resample(pts, 1.0);
				pts = BoomPath.bend(level, c, pts, 0.9, level.getRandom());
				// start exactly where the caster stands
				pts.set(0, c.position());
			}
		}
		// Used when there is no curve and no route. The list is wrapped so callers can still
		// change it, as with the routed path.
		if (pts == null) pts = new ArrayList<>(List.of(c.position(), stop));
		return pts;
	}

	/** The landing hit: only if both are alive, in the same level and within
	 *  4.5 blocks of each other. */
	private static void boomImpact(MoveContext ctx, LivingEntity t, float p) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		if (FastRun.trace)
			JJK.LOGGER.info("[Projection] boom lands: {} at {} -> {} at {} ({})",
				c.getName().getString(), c.position(), t.getName().getString(), t.position(),
				String.format("%.2f", t.distanceTo(c)));
		// The hit is dropped if either side died, the target changed level, or the run ended more
		// than 4.5 blocks away. The trace log above still records the arrival.
		if (!c.isAlive() || !t.isAlive() || t.level() != level || t.distanceTo(c) > 4.5) return;
		Vec3 dir = flatDir(t.position().subtract(c.position()));
		Vec3 hit = t.position().add(0, t.getBbHeight() * 0.5, 0);
		Hits.noFrames(t);
		boolean hurt = ctx.damage(t, 18);
		if (FastRun.trace)
			JJK.LOGGER.info("[Projection] boom hit: {} (health now {})",
				hurt, t.getHealth());
		Aim.push(t, new Vec3(dir.x * 2.6, 0.55, dir.z * 2.6));
		Fx.punchHit(level, hit.subtract(dir.scale(0.4)), dir, CYAN, 2.0f, true);
		Fx.cone(level, Fx.particle(FxKind.SPARK).color(0xF4F8FF).to(0xCFEFFF)
				.size(0.3f, 0.05f).life(8).streak().drag(0.85f).inked().build(),
				hit, dir, 0.5f, 10, 0.9f);
		crack(level, hit, dir, 1.2f);
		Fx.impact(level, hit, dir, CYAN, 1.6f);
		Fx.cone(level, vapor(0.7f, 18), hit.add(dir.scale(1.2)), dir, 0.35f, 5, 0.5f);
		Sfx.play(level, hit, MACH, 2.4f);
		Fx.punchNear(level, hit, 48.0, 0.8f);
		ServerPlayer sp = ctx.player();
		if (sp != null) {
			Fx.hitStop(sp, 3, 70);
			Fx.speedLines(sp, PALE, 0.7f, 14);
			Fx.chroma(sp, 10, 60);
		}
	}

	// === Frame Drop =========================================================

	private static void frameDropToggle(MoveContext ctx, boolean on) {
		LivingEntity c = ctx.caster();
		if (!on) {
			FrameDrop.stop(c);
			shutter(ctx.level(), c.position(), 0.8f, 0.9f);
			return;
		}
		frameDrop(ctx);
	}

	private static void frameDropTick(MoveContext ctx) {
		// When the drop ends on its own (it ran out, or the target was lost), the toggle is
		// switched off so its state matches.
		if (!FrameDrop.active(ctx.caster()))
			Casting.setToggle(ctx.caster(), ctx.data(), ctx.technique(), ctx.move(), false, null);
	}

	/** Starts the drop on ONE picked target - everyone else is untouched. */
	private static void frameDrop(MoveContext ctx) {
		ServerLevel level = ctx.level();
		LivingEntity c = ctx.caster();
		LivingEntity t = ctx.target(400);
		// Nothing starts if there is no target or it is exempt, such as another Projection Sorcery
		// user.
		if (t == null || FrameDrop.exempt(t)) return;
		// 900 ticks is the 45 seconds in the move description.
		FrameDrop.start(c, t, 900);
		Vec3 feet = c.position().add(0, 0.1, 0);
		Sfx.play(level, feet, PALACE, 1.4f, 0.8f);
		Vec3 tm = t.position().add(0, t.getBbHeight() * 0.5, 0);
		panel(level, tm, c.position().subtract(t.position()),
				t.getBbWidth() * 0.5 + 0.4, t.getBbHeight() * 0.5 + 0.35, ICE, 10);
		Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(CYAN)
				.size(0.2f, 2.5f).life(12).flat(Fx.UP).easeOut().build(),
				t.position().add(0, 0.1, 0), Vec3.ZERO);
		Sfx.play(level, tm, SHUTTER, 1.0f, 0.7f);
		// a short run of shutter clicks at the caster
		for (int k = 0; k < 6; k++)
			Scheduler.later(k * 2, () -> shutter(level, c.position(), 0.9f, 0.75f));
		ServerPlayer sp = ctx.player();
		if (sp != null) Fx.kick(sp, 25);
	}

	// === Passive: 24 FPS ====================================================

	private static final Identifier FRAME_STEP =
			JJK.id("frame_step");

	private static void frameRate(LivingEntity user, SorcererData d) {
		// Speed I while sprinting, refreshed every 5 ticks
		if (user.tickCount % 5 == 0 && user.isSprinting()) {
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 15, 0,
					true, false, true));
			if (user.tickCount % 100 == 0) Passive.trace(user, "24 fps sprint");
		}
		// +0.5 step height, refreshed every 40 ticks
		if (user.tickCount % 40 == 0) {
			var inst = user.getAttribute(Attributes.STEP_HEIGHT);
			// The fixed id means each refresh replaces the modifier rather than stacking it. Being
			// transient, it is not saved with the entity.
			if (inst != null) inst.addOrUpdateTransientModifier(new AttributeModifier(
					FRAME_STEP, 0.5, AttributeModifier.Operation.ADD_VALUE));
		}
	}
}
