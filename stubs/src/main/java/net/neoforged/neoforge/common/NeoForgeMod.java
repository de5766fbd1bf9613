// Stand-in for NeoForge (net.neoforged.neoforge.common.NeoForgeMod): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class NeoForgeMod {
	public static final Holder<Attribute> CREATIVE_FLIGHT =
			Holder.direct(new RangedAttribute("neoforge.creative_flight", 0.0, 0.0, 1.0));

	private NeoForgeMod() {
	}
}
