// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.Path): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
	private final List<Node> nodes;
	private final boolean reached;
	/**
	 * This stays 0 here, while Minecraft's Path advances it node by node.
	 */
	private int nextNodeIndex;

	public Path(List<Node> nodes, boolean reached) {
		this.nodes = nodes;
		this.reached = reached;
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public Node getNode(int index) {
		return nodes.get(index);
	}

	public int getNextNodeIndex() {
		return nextNodeIndex;
	}

	public boolean isDone() {
		return nextNodeIndex >= nodes.size();
	}

	public boolean canReach() {
		return reached;
	}
}
