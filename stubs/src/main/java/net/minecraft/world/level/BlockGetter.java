// Stand-in for Minecraft (net.minecraft.world.level.BlockGetter): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
	default BlockState getBlockState(BlockPos pos) {
		// Air everywhere unless overridden; in Minecraft this has no default.
		return Blocks.AIR.defaultBlockState();
	}

	default FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	default BlockEntity getBlockEntity(BlockPos pos) {
		return null;
	}

	/**
	 * Block by block along the segment: the first block whose shape (its collision box for a collider clip, any
	 * block but air and liquids otherwise) or whose fluid (where the context asks for fluids) the segment enters.
	 */
	default BlockHitResult clip(ClipContext ctx) {
		Vec3 from = ctx.getFrom(), to = ctx.getTo(), d = to.subtract(from);
		BlockPos pos = BlockPos.containing(from), end = BlockPos.containing(to);
		int x = pos.getX(), y = pos.getY(), z = pos.getZ();
		int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
		// How far along the segment (0..1) the next x, y and z block borders lie, and the step between borders.
		double tx = border(from.x, x, sx, d.x), ty = border(from.y, y, sy, d.y), tz = border(from.z, z, sz, d.z);
		double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y),
				dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
		for (int n = 0; n < 1 << 16; n++) {
			BlockHitResult hit = clipBlock(ctx, new BlockPos(x, y, z), from, to);
			if (hit != null) return hit;
			if (Math.min(tx, Math.min(ty, tz)) > 1) break;
			if (tx <= ty && tx <= tz) { x += sx; tx += dx; }
			else if (ty <= tz) { y += sy; ty += dy; }
			else { z += sz; tz += dz; }
		}
		return BlockHitResult.miss(to, Direction.getApproximateNearest(-d.x, -d.y, -d.z), end);
	}

	private static double border(double start, int block, int step, double length) {
		if (step == 0) return Double.MAX_VALUE;
		return ((step > 0 ? block + 1 : block) - start) / length;
	}

	/** Where the segment enters that block's shape or fluid, with the face it crosses; null if it doesn't. */
	private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
		BlockState state = getBlockState(pos);
		List<AABB> boxes = new ArrayList<>();
		if (!state.isAir()) {
			// Every mode but COLLIDER uses a full cube here; Minecraft uses the block's matching
			// outline or visual shape.
			if (ctx.block == ClipContext.Block.COLLIDER) boxes.addAll(state.getCollisionShape(this, pos, ctx.collisionContext).toAabbs());
			else if (!state.liquid()) boxes.add(new AABB(0, 0, 0, 1, 1, 1));
		}
		FluidState fluid = state.liquid() ? state.getFluidState() : null;
		// Fluid.WATER matches no fluid here; Minecraft's matches water.
		if (fluid != null && !fluid.isEmpty() && (ctx.fluid == ClipContext.Fluid.ANY || ctx.fluid == ClipContext.Fluid.SOURCE_ONLY && fluid.isSource()))
			boxes.add(new AABB(0, 0, 0, 1, fluid.getHeight(this, pos), 1));
		Vec3 best = null;
		AABB bestBox = null;
		for (AABB b : boxes) {
			AABB placed = b.move(pos);
			Vec3 at = placed.clip(from, to).orElse(null);
			if (at != null && (best == null || from.distanceToSqr(at) < from.distanceToSqr(best))) {
				best = at;
				bestBox = placed;
			}
		}
		if (best == null) return null;
		return new BlockHitResult(best, face(bestBox, best, from.subtract(to)), pos, bestBox.contains(from));
	}

	/** The face of the box the point lies on (the one facing back along the segment where it is inside). */
	private static Direction face(AABB box, Vec3 p, Vec3 back) {
		double e = 1.0E-7;
		if (Math.abs(p.x - box.minX) < e && back.x < 0) return Direction.WEST;
		if (Math.abs(p.x - box.maxX) < e && back.x > 0) return Direction.EAST;
		if (Math.abs(p.y - box.minY) < e && back.y < 0) return Direction.DOWN;
		if (Math.abs(p.y - box.maxY) < e && back.y > 0) return Direction.UP;
		if (Math.abs(p.z - box.minZ) < e && back.z < 0) return Direction.NORTH;
		if (Math.abs(p.z - box.maxZ) < e && back.z > 0) return Direction.SOUTH;
		return Direction.getApproximateNearest(back.x, back.y, back.z);
	}
}
