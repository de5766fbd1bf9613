package com.melberel.jjk.technique.projectionsorcery;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Frame Drop: slows the caster's target with attribute modifiers and, at full
// strength, skips every other server tick for it.
@EventBusSubscriber(modid = "jjk")
public final class FrameDrop {

	/**
	 * Default field duration in ticks: 45 seconds at 20 ticks per second.
	 */
	public static final int TICKS = 20 * 45;

	/** Adaptation time used for Mahoraga against the frame drop. */
	public static final int ADAPT_TICKS = 20 * 3;

	public static final String EXTRA = "frame_drop";
	/** Extra-data key of the frame drop's target. */
	public static final String TARGET = "frame_drop_target";

	/** The frame drop's target per caster. */
	private static final Map<LivingEntity, LivingEntity> TARGETS = new WeakHashMap<>();

	private static final Identifier SLOW_MOVE = JJK.id("frame_drop_move");
	private static final Identifier SLOW_JUMP = JJK.id("frame_drop_jump");
	private static final Identifier SLOW_SWING = JJK.id("frame_drop_swing");
	private static final Identifier SLOW_MINE = JJK.id("frame_drop_mine");
	private static final Identifier SLOW_FALL = JJK.id("frame_drop_fall");
	private static final Identifier SLOW_FLY = JJK.id("frame_drop_fly");

	/** caster -> expiry game time. */
	private static final Map<LivingEntity, Long> FIELDS = new WeakHashMap<>();
	/** entity -> last-slow game time + current strength (0..1). */
	private static final Map<Entity, double[]> SLOWED = new WeakHashMap<>();

	public static int lastCount;
	public static int skipped;

	/**
	 * Starting again replaces any previous field and target of this caster.
	 */
	public static void start(LivingEntity caster, LivingEntity target, int ticks) {
		if (!(caster.level() instanceof ServerLevel level)) return;
		long end = level.getGameTime() + ticks;
		FIELDS.put(caster, end);
		// One target per caster at a time.
		TARGETS.put(caster, target);
		if (caster.hasData(ModAttachments.SORCERER)) {
			SorcererData d = caster.getData(ModAttachments.SORCERER);
			d.extra().putLong(EXTRA, end);
			d.extra().putInt(TARGET, target.getId());
			d.markExtraChanged();
		}
	}

	public static void stop(LivingEntity caster) {
		FIELDS.remove(caster);
		if (caster.hasData(ModAttachments.SORCERER)) {
			SorcererData d = caster.getData(ModAttachments.SORCERER);
			d.extra().putLong(EXTRA, 0);
			d.markExtraChanged();
		}
	}

	public static boolean active(LivingEntity caster) {
		Long end = FIELDS.get(caster);
		return end != null && end > caster.level().getGameTime();
	}

	/** Whether the entity was slowed within the last tick at a strength above zero. */
	public static boolean slowed(Entity e) {
		double[] s = SLOWED.get(e);
		// Valid for the current or previous game time, so a refresh anywhere in the last tick
		// still counts.
		return s != null && s[0] >= e.level().getGameTime() - 1 && s[1] > 0;
	}

	/** Does this tick skip the entity? Only at full strength, on every other tick. */
	public static boolean skips(Entity e) {
		double[] s = SLOWED.get(e);
		if (s == null || s[0] < e.level().getGameTime() - 1 || s[1] < 0.99) return false;
		// The entity id offsets the parity so not everything skips on the same tick.
		return ((e.level().getGameTime() + e.getId()) & 1L) == 1L;
	}

	public static boolean exempt(Entity e) {
		// Spectators, creative players and users of this technique are never slowed.
		return e.isSpectator() || (e instanceof Player p && p.isCreative())
				|| (e instanceof LivingEntity le
				&& le.hasData(ModAttachments.SORCERER)
				&& le.getData(ModAttachments.SORCERER).hasTechnique("projection_sorcery"));
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Ticks run while only slowdowns remain so that they can be lifted after the last field
		// ends.
		if (FIELDS.isEmpty() && SLOWED.isEmpty()) return;
		Guard.run("FrameDrop", FrameDrop::tickFields);
	}

	private static void tickFields() {
		int count = 0;
		// Iterates a copy because end removes entries from FIELDS during the loop.
		for (var it = new java.util.ArrayList<>(FIELDS.entrySet()).iterator(); it.hasNext(); ) {
			var entry = it.next();
			LivingEntity c = entry.getKey();
			if (!(c.level() instanceof ServerLevel level) || !c.isAlive()
					|| entry.getValue() <= level.getGameTime()) {
				end(c);
				continue;
			}
			long now = level.getGameTime();
			// Only the caster's target is slowed.
			LivingEntity e = TARGETS.get(c);
			if (e == null || !e.isAlive() || e.level() != level || exempt(e)) {
				end(c);
				continue;
			}
			// Mahoraga adapts to the frame drop: half strength at the first
			// stage, none from the second on.
			double strength = 1.0;
			if (e instanceof Shikigami s && s.kind() == ShikigamiKind.MAHORAGA) {
				int stage = TenShadowsTechnique.adaptOverTime(s, level, EXTRA, ADAPT_TICKS);
				// Stage 0 gives full strength, stage 1 half, stage 2 and beyond none, which also
				// stops tick skipping since that needs at least 0.99.
				strength = stage >= 2 ? 0 : stage == 1 ? 0.5 : 1.0;
			}
			double[] was = SLOWED.put(e, new double[] { now, strength });
			apply(e, strength);
			count++;
			fieldFx(level, e, now);
		}
		lastCount = count;
		// Lift slowdowns that were not refreshed, or whose entity died.
		var fit = new ArrayList<>(SLOWED.entrySet());
		long t = -1;
		for (var entry : fit) {
			Entity e = entry.getKey();
			// An entry not refreshed this tick or last, or whose entity died, is removed and its
			// modifiers taken off by applying strength zero.
			if (!(entry.getValue()[0] >= (t = e.level().getGameTime()) - 1) || !e.isAlive()) {
				SLOWED.remove(e);
				if (e instanceof LivingEntity le) apply(le, 0);
			}
		}
	}

	/** Tear the Frame Drop field down around its caster. */
	private static void end(LivingEntity c) {
		FIELDS.remove(c);
		TARGETS.remove(c);
		if (c.hasData(ModAttachments.SORCERER)) {
			SorcererData d = c.getData(ModAttachments.SORCERER);
			if (d.extra().contains(EXTRA)) {
				d.extra().remove(EXTRA);
				d.markExtraChanged();
			}
		}
		// Shutter sound as the field ends.
		if (c.level() instanceof ServerLevel level)
			Sfx.play(level, c.position(), ProjectionSorceryTechnique.SHUTTER, 1.0F, 0.8F);
	}

	private static void apply(LivingEntity e, double k) {
		// ADD_MULTIPLIED_TOTAL scales the final value; at full strength -0.5 halves movement speed
		// and jump drops to 70%.
		mod(e, Attributes.MOVEMENT_SPEED, SLOW_MOVE, -0.5 * k);
		mod(e, Attributes.FLYING_SPEED, SLOW_FLY, -0.5 * k);
		mod(e, Attributes.JUMP_STRENGTH, SLOW_JUMP, -0.3 * k);
		mod(e, Attributes.ATTACK_SPEED, SLOW_SWING, -0.5 * k);
		mod(e, Attributes.BLOCK_BREAK_SPEED, SLOW_MINE, -0.5 * k);
		mod(e, Attributes.GRAVITY, SLOW_FALL, -0.5 * k);
	}

	private static void mod(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount) {
		AttributeInstance inst = e.getAttribute(attr);
		if (inst == null) return;
		var cur = inst.getModifier(id);
		// Strength zero removes modifiers; otherwise they are rewritten only when the amount
		// changed, avoiding updates every tick.
		if (amount == 0) {
			if (cur != null) inst.removeModifier(id);
		} else if (cur == null || Math.abs(cur.amount() - amount) > 1.0e-6) {
			inst.addOrUpdateTransientModifier(new AttributeModifier(
					id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	private static void fieldFx(ServerLevel level, LivingEntity c, long now) {
		if (now % 10 != 0) return;
		// A ring of sparks around the entity every half second, slowly rotating.
		Vec3 feet = c.position().add(0, 0.12, 0);
		double r = Math.max(1.2, c.getBbWidth());
		int n = 16;
		// Offset cycles through four steps of pi/32, a quarter of the 2pi/16 gap between sparks,
		// so the ring seems to turn.
		double baseAlpha = (now / 10 % 4) * Math.PI / n / 2;   // quarter-step turn every half second
		for (int i = 0; i < n; i++) {
			double a = baseAlpha + i * Math.PI * 2 / n;
			Vec3 p = feet.add(Math.cos(a) * r, 0, Math.sin(a) * r);
			Vec3 along = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.04);
			Fx.one(level, Fx.particle(FxKind.SPARK).color(0xe8f6ff).to(0xb8e4ff)
					.size(0.9f, 0.8f).life(11).streak().drag(0f).inked().build(), p, along);
		}
		// Shutter sound once a second.
		if (now % 20 == 0) Sfx.play(level, c.position(), ProjectionSorceryTechnique.SHUTTER,
				0.5F, 0.6F);
	}

	// Cancels the skipped server ticks of slowed non-player living entities and projectiles.
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event) {
		if (SLOWED.isEmpty()) return;
		Entity e = event.getEntity();
		if (e.level().isClientSide()) return;
		// Players are never tick-skipped; they are only slowed through attributes.
		if (e instanceof Player) return;
		if (!(e instanceof LivingEntity) && !(e instanceof Projectile)) return;
		if (!skips(e)) return;
		// Cancelling the pre-tick event skips this entity's whole tick, halving its effective
		// update rate.
		event.setCanceled(true);
		skipped++;
	}

	private FrameDrop() {}
}
