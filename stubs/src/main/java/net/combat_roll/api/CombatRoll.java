// Stand-in for Combat Roll (net.combat_roll.api.CombatRoll): only the members this mod calls.
package net.combat_roll.api;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** Combat Roll's API. */
public final class CombatRoll {
	/** The attributes Combat Roll registers; an entry is null until registered. */
	public enum Attributes {
		RECHARGE;

		public Holder<Attribute> entry;
	}

	private CombatRoll() {
	}
}
