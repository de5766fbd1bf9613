// Stand-in for Minecraft (net.minecraft.advancements.AdvancementTree): only the members this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The advancements known to a side. */
public class AdvancementTree {
	private final List<AdvancementNode> nodes = new ArrayList<>();

	public Collection<AdvancementNode> nodes() {
		return nodes;
	}
}
