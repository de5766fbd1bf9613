// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.PathNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Steers straight at where it is sent (no path finding: a path is that one spot) until it gets there. */
public abstract class PathNavigation {
	protected final Mob mob;
	protected final Level level;
	protected Path path;
	protected double speedModifier;
	private boolean canFloat;
	private boolean canOpenDoors;
	private float maxVisitedNodesMultiplier = 1.0f;
	/** Where it is going. */
	private Vec3 goal;

	protected PathNavigation(Mob mob, Level level) {
		this.mob = mob;
		this.level = level;
	}

	public boolean moveTo(double x, double y, double z, double speed) {
		boolean moving = moveTo(createPath(x, y, z, 1), speed);
		goal = new Vec3(x, y, z);
		return moving;
	}

	public boolean moveTo(Entity entity, double speed) {
		return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
	}

	public boolean moveTo(Path path, double speed) {
		this.path = path;
		this.speedModifier = speed;
		if (path == null) return false;
		Node end = path.getNode(path.getNodeCount() - 1);
		goal = new Vec3(end.x + 0.5, end.y, end.z + 0.5);
		return true;
	}

	/**
	 * Accuracy is ignored here; in Minecraft's path search it sets how near the path must end.
	 */
	public Path createPath(BlockPos pos, int accuracy) {
		return new Path(List.of(new Node(pos.getX(), pos.getY(), pos.getZ())), true);
	}

	public Path createPath(Entity entity, int accuracy) {
		return createPath(entity.blockPosition(), accuracy);
	}

	public Path createPath(double x, double y, double z, int accuracy) {
		return createPath(BlockPos.containing(x, y, z), accuracy);
	}

	public Path getPath() {
		return path;
	}

	public BlockPos getTargetPos() {
		return path == null ? null : BlockPos.containing(goal);
	}

	public void stop() {
		this.path = null;
	}

	public boolean isDone() {
		return path == null;
	}

	public boolean isInProgress() {
		return path != null;
	}

	public void setSpeedModifier(double speed) {
		this.speedModifier = speed;
	}

	public void setCanFloat(boolean canFloat) {
		this.canFloat = canFloat;
	}

	public boolean canFloat() {
		return canFloat;
	}

	public void setCanOpenDoors(boolean canOpenDoors) {
		this.canOpenDoors = canOpenDoors;
	}

	public void setMaxVisitedNodesMultiplier(float multiplier) {
		this.maxVisitedNodesMultiplier = multiplier;
	}

	public void resetMaxVisitedNodesMultiplier() {
		this.maxVisitedNodesMultiplier = 1.0f;
	}

	/**
	 * Empty here; Minecraft rebuilds its path finder with the scaled node limit.
	 */
	public void updatePathfinderMaxVisitedNodes() {
	}

	/** At its spot it stops; short of it, its move control is told to go there. */
	public void tick() {
		if (path == null) return;
		if (reached(goal)) stop();
		else mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speedModifier);
	}

	/** Within half its width (at least half a block) across, and its body's height up or down. */
	protected boolean reached(Vec3 spot) {
		double dx = spot.x - mob.getX(), dz = spot.z - mob.getZ(), reach = Math.max(0.5, mob.getBbWidth() / 2);
		return dx * dx + dz * dz < reach * reach && Math.abs(spot.y - mob.getY()) < Math.max(1.0, mob.getBbHeight());
	}
}
