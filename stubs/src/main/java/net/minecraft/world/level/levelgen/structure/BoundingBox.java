// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.BoundingBox): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
	private int minX;
	private int minY;
	private int minZ;
	private int maxX;
	private int maxY;
	private int maxZ;

	public BoundingBox(int x1, int y1, int z1, int x2, int y2, int z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public int minX() { return minX; }
	public int minY() { return minY; }
	public int minZ() { return minZ; }
	public int maxX() { return maxX; }
	public int maxY() { return maxY; }
	public int maxZ() { return maxZ; }

	public int getXSpan() { return maxX - minX + 1; }
	public int getYSpan() { return maxY - minY + 1; }
	public int getZSpan() { return maxZ - minZ + 1; }

	public boolean isInside(int x, int y, int z) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
	}

	public boolean isInside(Vec3i pos) {
		return isInside(pos.getX(), pos.getY(), pos.getZ());
	}

	public boolean intersects(BoundingBox o) {
		return maxX >= o.minX && minX <= o.maxX && maxY >= o.minY && minY <= o.maxY && maxZ >= o.minZ && minZ <= o.maxZ;
	}

	public BlockPos getCenter() {
		return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
	}

	public BoundingBox inflatedBy(int d) {
		return new BoundingBox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
	}

	public BoundingBox encapsulate(BoundingBox o) {
		minX = Math.min(minX, o.minX);
		minY = Math.min(minY, o.minY);
		minZ = Math.min(minZ, o.minZ);
		maxX = Math.max(maxX, o.maxX);
		maxY = Math.max(maxY, o.maxY);
		maxZ = Math.max(maxZ, o.maxZ);
		return this;
	}

	@Override
	public String toString() {
		return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
