package com.melberel.jjk.games.outbreak;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Steers outbreak bosses, which are {@link CursedSpirit}s: their damage reduction, the opening
 * roar, the half-health enrage, and picking and pressing moves from the boss's own tick.
 *
 * <p>Every move goes through {@link Casting#press} and is skipped when {@link Casting#locked}
 * says so, like a player's would be.
 */
public final class OutbreakBoss {
	private OutbreakBoss() {
	}

	/** Divisor for the damage a boss takes, by grade. */
	public static float tough(SpiritKind k) {
		// The amount a boss takes is divided by this, e.g. 23.5 damage on a special grade becomes
		// 10.
		return switch (k.grade) {
			case SPECIAL, SPECIAL_PLUS -> 2.35f;
			case GRADE_1 -> 1.2f;
			default -> 1.0f;
		};
	}

	/** Scales incoming damage on outbreak bosses down by {@link #tough}. */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		Guard.accept("OutbreakBoss.onIncomingDamage", event, ev -> onIncomingDamageBody(ev));
	}

	private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof CursedSpirit cs) || !cs.kind().isOutbreak()) return;
		// Only outbreak kinds are scaled; other cursed spirits take full damage.
		event.setAmount(event.getAmount() / tough(cs.kind()));
	}

	// --- phases --------------------------------------------------------------------------------
	// Keys in persistent data instead of fields, so the state survives the boss being reloaded.
	static final String GAP = "jjk_ob_gap";
	static final String LAST = "jjk_ob_last";
	static final String PHASE = "jjk_ob_phase";
	static final String ROARED = "jjk_ob_roared";
	public static final String DIVE = "jjk_ob_dive";

	/** Below half health: hits harder, moves and casts faster. */
	public static boolean enraged(CursedSpirit b) {
		return b.getPersistentData().getBooleanOr(PHASE, false);
	}

	private static final Identifier ENRAGED_SPEED = JJK.id("outbreak_enraged_speed");

	/** Pick a move and press it when ready, from the boss's own tick. */
	public static void tick(CursedSpirit b, ServerLevel level) {
		if (b.isDeadOrDying()) return;
		CompoundTag tag = b.getPersistentData();

		// Mid-dive: hold still, and release once the dive is over 3 seconds old so the boss
		// can't be stranded invisible.
		if (tag.contains(DIVE)) {
			// A dive with no stored start reads as time 0, so it is always past 60 ticks and ends
			// at once.
			if (level.getGameTime() - tag.getLongOr(DIVE, 0) > 60) {
				tag.remove(DIVE);
				b.setInvisible(false);
			}
			// The boss is held still on every tick of the dive, even the tick that ends it.
			b.setDeltaMovement(Vec3.ZERO);
			return;
		}

		// The roar: once, early, always. It tells every player nearby that something just woke up.
		if (!tag.getBooleanOr(ROARED, false) && b.tickCount > 5) {
			tag.putBoolean(ROARED, true);
			tag.putInt(GAP, 70);
			roar(b, level, false);
			return;
		}

		// The enrage, once below half health: faster, and it roars again.
		if (!enraged(b) && b.getHealth() < b.getMaxHealth() * 0.5f) {
			tag.putBoolean(PHASE, true);
			AttributeInstance speed = b.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null) {
				// A fixed modifier id means re-applying it updates it rather than stacking; it is
				// transient, so it is not saved and only the PHASE flag persists.
				speed.addOrUpdateTransientModifier(new AttributeModifier(ENRAGED_SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
			roar(b, level, true);
			return;
		}

		// The gap keeps counting down while there is no target, so a boss that finds one after a
		// long wait acts at once.
		int gap = tag.getIntOr(GAP, 70) - 1;
		tag.putInt(GAP, gap);
		LivingEntity t = b.getTarget();
		if (gap > 0 || t == null || !t.isAlive()) return;
		if (b.tickCount % 2 != 0) return; // decide every 2 ticks, not every tick
		if (Stun.isStunned(b)) return;

		SorcererData d = b.getData(ModAttachments.SORCERER);
		if (!d.hasTechnique()) return; // nothing to cast
		if (b.distanceTo(t) > 32) return; // out of reach

		// The legal moves right now. `flaunt` is left out, as are domains and reverse cursed technique.
		List<MoveRef> options = new ArrayList<>();
		String last = tag.getStringOr(LAST, "");
		for (MoveRef ref : d.allMoves()) {
			Move m = ref.resolve();
			// Domains, reverse cursed technique and flaunt are never picked.
			if (m == null || m.isDomainExpansion() || m.isReverseCursed() || m.id().equals("flaunt")) continue;
			if (!d.unlocked(m) || d.cooldown(ref.key()) > 0) continue;
			// The same check that would stop a player casting this move.
			if (Casting.locked(b, m, t)) continue;
			options.add(ref);
			// Every move except the last one cast is listed twice, so the boss tends not to repeat itself.
			if (!ref.key().equals(last)) options.add(ref);
		}
		if (options.isEmpty()) return;
		MoveRef pick = options.get(b.getRandom().nextInt(options.size()));
		Casting.press(b, d, pick, t);
		int cd = d.cooldown(pick.key());
		// No cooldown after pressing means the cast did not happen, so the gap and last move stay
		// as they were.
		if (cd <= 0) return; // never cast — nothing to space out
		// Space out the next cast so the boss can walk between moves.
		float rest = enraged(b) ? 0.7f : 1.0f;
		// Enraged cuts both its rests and the new cooldown to 70%.
		if (enraged(b)) d.setCooldown(pick.key(), (int) (cd * 0.7f));
		// The gap is 50 to 89 ticks, or 35 to 62 when enraged.
		tag.putInt(GAP, (int) ((50 + b.getRandom().nextInt(40)) * rest));
		tag.putString(LAST, pick.key());
		JJK.devLog("[Outbreak] {} uses {} on {}", b.kind().id, pick.key(), t.getName().getString());
	}

	static void roar(CursedSpirit b, ServerLevel level, boolean enraged) {
		b.triggerAnim("action", "roar");
		Vec3 c = b.position().add(0, b.getBbHeight() * 0.6, 0);
		// A ravager roar layered over a warden roar: loud and unmistakable.
		Fx.sound(level, c, SoundEvents.RAVAGER_ROAR, 3.0f, enraged ? 0.55f : 0.45f);
		Fx.sound(level, c, SoundEvents.WARDEN_ROAR, 2.4f, 0.5f);
		// Special grade and above add an Ender Dragon growl.
		if (b.kind().grade.atLeast(Grade.SPECIAL))
			Fx.sound(level, c, SoundEvents.ENDER_DRAGON_GROWL, 2.5f, 0.5f);
		// The shockwave rises from the boss's feet.
		Fx.shockwave(level, b.position().add(0, 0.1, 0), Fx.UP, b.kind().color, 10, 22);
		for (LivingEntity e : victims(b, level, b.position(), 24)) {
			if (e instanceof ServerPlayer sp)
				Fx.rumble(sp, 18, 30);
			// Only the enrage roar slows: 2 seconds of Slowness II.
			if (enraged) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
		}
	}

	static float dmg(CursedSpirit b) {
		float base = (float) b.getAttributeValue(Attributes.ATTACK_DAMAGE);
		return enraged(b) ? base * 1.25f : base; // 25% more once enraged
	}

	static List<LivingEntity> victims(CursedSpirit b, ServerLevel level, Vec3 c, double r) {
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(r, r * 0.6 + 3, r))) {
			// The +9 adds a 3-block margin to the squared radius, e.g. 24 becomes about 24.19
			// blocks.
			if (e == b || !e.isAlive() || (e.distanceToSqr(c) > r * r + 9)) continue;
			// Wild cursed spirits are spared; owned ones are hit.
			if (e instanceof CursedSpirit cs && !cs.isOwned()) continue;
			if (e instanceof Player p && (p.isSpectator() || p.isCreative())) continue;
			out.add(e);
		}
		return out;
	}
}
