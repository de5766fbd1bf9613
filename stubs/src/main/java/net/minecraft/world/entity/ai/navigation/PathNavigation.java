// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.PathNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
	protected final Mob mob;
	protected final Level level;
	protected Path path;
	protected double speedModifier;
	private boolean canFloat;
	private boolean canOpenDoors;
	private float maxVisitedNodesMultiplier = 1.0f;

	protected PathNavigation(Mob mob, Level level) {
		this.mob = mob;
		this.level = level;
	}

	public boolean moveTo(double x, double y, double z, double speed) {
		this.speedModifier = speed;
		return false;
	}

	public boolean moveTo(Entity entity, double speed) {
		this.speedModifier = speed;
		return false;
	}

	public boolean moveTo(Path path, double speed) {
		this.path = path;
		this.speedModifier = speed;
		return path != null;
	}

	public Path createPath(BlockPos pos, int accuracy) {
		return null;
	}

	public Path createPath(Entity entity, int accuracy) {
		return null;
	}

	public Path createPath(double x, double y, double z, int accuracy) {
		return null;
	}

	public Path getPath() {
		return path;
	}

	public BlockPos getTargetPos() {
		return null;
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

	public void updatePathfinderMaxVisitedNodes() {
	}

	public void tick() {
	}
}
