package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Stun;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The ICE KIT's WEIGHT FUNCTION — scales a move's weight for a mob by distance to the target, line of sight,
 * whether the mob was hurt and whether the target is frozen or stunned.
 */
public final class IceTactics {

	private IceTactics() {}

	public static int weigh(Mob mob, Move m, int w, double dist, boolean sees, boolean hurt, LivingEntity target) {
		// A weight of zero or less returns at once: a move already ruled out stays ruled out.
		if (w <= 0) return w;
		// Frozen and stunned both count as pinned: the dome is dropped, and hailfall,
		// icicle_barrage and glacial_spire get weighted up.
		boolean pinned = IceTrap.isFrozen(target) || Stun.isStunned(target); // target can't move
		switch (m.id()) {
			case "frost_breath" -> w = dist < 6 ? w * 3 : 0; // a cone needs close range
			case "frost_lance" -> w = dist > 14 ? w * 3 : (dist < 4 ? w / 2 : w); // favoured at range
			case "frozen_ground" -> w = dist >= 4 && dist < 30 ? w * 3 : w / 2;
			case "ice_wall" -> w = hurt && dist < 12 ? w * 4 : (dist < 5 ? w : 0);
			case "ice_dome" -> w = pinned ? 0 : (dist < 24 ? w * 4 : w); // no dome over a pinned foe
			case "direct_ice" -> w = dist >= 5 && dist < 24 ? w * 3 : 0;
			case "hailfall" -> w = pinned ? w * 8 : (dist > 10 ? w : w / 2); // barrages pound a pinned foe
			case "icicle_barrage" -> w = pinned ? w * 4 : (dist > 8 ? w * 2 : w / 2);
			case "glacial_spire" -> w = dist < 9 ? 0 : (pinned ? w * 3 : w * 2); // a pillar needs range
			default -> {} // unknown move: leave the weight
		}
		// Integer division: a weight of 2 without sight falls to 0, so weak moves drop out
		// completely when the mob cannot see its target.
		if (!sees && !"ice_wall".equals(m.id())) w /= 3; // without sight, everything but the wall loses weight
		// The clamp keeps the result from going negative, even though none of the factors above
		// can push it below zero.
		return Math.max(0, w);
	}
}
