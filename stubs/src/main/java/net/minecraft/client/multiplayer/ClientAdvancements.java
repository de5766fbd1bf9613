// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientAdvancements): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
	private final Tree tree = new Tree(new ArrayList<>());

	public AdvancementHolder get(Identifier id) {
		// Always null here; Minecraft looks up the received advancement.
		return null;
	}

	public Tree tree() {
		return tree;
	}

	public void setSelectedTab(AdvancementHolder tab, boolean tellServer) {
	}

	public record Tree(Collection<AdvancementNode> nodes) {
	}
}
