// Stand-in for Minecraft (net.minecraft.world.level.levelgen.feature.TreeFeature): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class TreeFeature {
	public static boolean validTreePos(LevelAccessor level, BlockPos pos) {
		return level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced();
	}
}
