package com.melberel.jjk.client.curse;

import com.melberel.jjk.client.fx.CeVision;
import com.melberel.jjk.entity.curse.CurseSightRules;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.util.Guard;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side curse sight: which {@link CursedSpirit}s the local player can see right now.
 * <p>
 * When the player cannot perceive curses ({@link #blind}), a spirit is hidden unless one of the
 * {@link #REVEALERS} shows it; {@link CursedSpirit#clientHidden} is installed here and reads the
 * per-tick {@code VISIBLE} set. Hidden spirits within {@link #SHIMMER_RANGE} give off a faint ash
 * shimmer, unless grey cursed energy vision is on ({@link #greyOutline}).
 */
public final class CurseSight {

	/** Extra reasons a spirit is visible to a blind player (true = visible). */
	public static final List<BiPredicate<Player, CursedSpirit>> REVEALERS = new CopyOnWriteArrayList<>();

	public static final double MARGIN = 1.5;
	private static final double REACH = Math.sqrt(2.04) - 0.6;

	/** How long a curse that hurt the player is remembered. */
	public static final int HURT_REVEAL_TICKS = 160;
	/** Radius searched for spirits around the player. */
	private static final double RANGE = 128.0;
	/** Beyond this distance hidden spirits give no shimmer. */
	public static final double SHIMMER_RANGE = 24.0;

	/** Whether the local player cannot perceive curses this tick. */
	private static boolean blind;
	/** Spirit entity ids revealed this tick. */
	private static final IntOpenHashSet VISIBLE = new IntOpenHashSet();
	/** Curse id to the game time its hurt record expires. */
	private static final Int2LongOpenHashMap HURT_BY = new Int2LongOpenHashMap();
	/** Last damage source already handled, so each hit is recorded once. */
	private static DamageSource lastSource;

	public static void init() {
		// The hook reads state rebuilt by onTick, so before the first tick every spirit counts as
		// visible because blind starts false.
		CursedSpirit.clientHidden = CurseSight::hidden;
		NeoForge.EVENT_BUS.addListener(CurseSight::onTick);
	}

	/** A spirit is hidden when the player is blind and no revealer shows it this tick. */
	public static boolean hidden(CursedSpirit cs) {
		return blind && !VISIBLE.contains(cs.getId());
	}

	/** Hidden spirits are outlined grey under grey cursed energy vision. */
	public static boolean greyOutline(CursedSpirit cs) {
		return hidden(cs) && CeVision.grey();
	}

	/** Whether the local player currently cannot perceive curses. */
	public static boolean blind() {
		return blind;
	}

	private static void onTick(ClientTickEvent.Post event) {
		Guard.accept("CurseSight.onTick", event, CurseSight::onTickBody);
	}

	private static void onTickBody(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		Player p = mc.player;
		// The visible set is cleared every tick, so a revealer must keep returning true to keep a
		// spirit shown.
		VISIBLE.clear();
		if (p == null || mc.level == null) {
			blind = false;
			// Entity ids are reused between worlds, so stale hurt records could otherwise reveal
			// the wrong spirit.
			HURT_BY.clear(); // no world: forget everything
			lastSource = null;
			return;
		}
		blind = !CurseSightRules.canPerceive(p);
		// When the player can perceive curses, nothing below runs, so hurt records neither grow
		// nor expire during that time.
		if (!blind) return;
		boolean grey = CeVision.grey();
		long now = mc.level.getGameTime();
		// Record a curse that dealt the latest hit, once per damage source.
		DamageSource src = p.getLastDamageSource();
		// Comparing by identity means one damage source is recorded once, even though
		// getLastDamageSource returns it on many ticks.
		if (src != null && src != lastSource) {
			lastSource = src;
			// Both the attacker and the direct entity are recorded, so a spirit hitting by
			// projectile or in melee is revealed either way.
			if (src.getEntity() instanceof CursedSpirit byEntity) HURT_BY.put(byEntity.getId(), now + HURT_REVEAL_TICKS);
			if (src.getDirectEntity() instanceof CursedSpirit byDirect) HURT_BY.put(byDirect.getId(), now + HURT_REVEAL_TICKS);
		}
		// A record expires once its time is before now, so a hit at tick 1000 reveals the spirit
		// through tick 1160.
		HURT_BY.int2LongEntrySet().removeIf(e -> e.getLongValue() < now);
		for (CursedSpirit cs : mc.level.getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(RANGE), e -> true)) {
			if (revealed(p, cs)) {
				VISIBLE.add(cs.getId());
				continue;
			}
			// Shimmer is skipped while paused so particles do not pile up, and skipped under grey
			// vision because the outline already shows the spirit.
			if (!grey && !mc.isPaused()) shimmer(mc, p, cs, now);
		}
	}

	private static boolean revealed(Player p, CursedSpirit cs) {
		if (HURT_BY.containsKey(cs.getId())) return true;
		for (BiPredicate<Player, CursedSpirit> r : REVEALERS) {
			if (r.test(p, cs)) return true;
		}
		return false;
	}

	/** Faint ash particles over a hidden spirit's box, every other tick, thinning with distance. */
	private static void shimmer(Minecraft mc, Player p, CursedSpirit cs, long now) {
		double dist = cs.distanceTo(p);
		if (dist > SHIMMER_RANGE) return;
		// Adding the entity id staggers spirits so they do not all shimmer on the same ticks.
		if (((now + cs.getId()) % 2L) != 0L) return;
		AABB b = cs.getBoundingBox();
		// 2..8 particles, scaled by box volume
		double volume = b.getXsize() * b.getYsize() * b.getZsize();
		// For example, a 0.6×1.8×0.6 box has volume 0.648, ×1.5 ≈ 0.97, which rounds to 1 and is
		// then clamped up to 2.
		int count = (int) Math.max(2, Math.min(8, Math.round(volume * 1.5)));
		RandomSource r = cs.getRandom();
		for (int i = 0; i < count; i++) {
			// The chance of skipping grows with distance: at 12 blocks it is 12/33.6 ≈ 36%, and at
			// 24 blocks ≈ 71%.
			if (r.nextFloat() < dist / (SHIMMER_RANGE * 1.4)) continue;
			double x = b.minX + r.nextDouble() * b.getXsize();
			double y = b.minY + r.nextDouble() * b.getYsize();
			double z = b.minZ + r.nextDouble() * b.getZsize();
			// Every third particle is dark ash and the rest white ash, each drifting slightly
			// upward.
			mc.level.addParticle(i % 3 == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH, x, y, z, 0, 0.01, 0);
		}
	}

	/** Shortest distance between two boxes, 0 when they overlap. */
	private static double gap(AABB a, AABB b) {
		double dx = Math.max(0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
		double dy = Math.max(0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
		double dz = Math.max(0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static String debug() {
		return "blind=" + blind + " visible=" + VISIBLE + " hurtBy=" + HURT_BY.keySet();
	}

	private CurseSight() {
	}
}
