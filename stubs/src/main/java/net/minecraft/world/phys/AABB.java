// Stand-in for Minecraft (net.minecraft.world.phys.AABB): only the members this mod calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public AABB(BlockPos pos) {
		this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
	}

	public AABB(Vec3 a, Vec3 b) {
		this(a.x, a.y, a.z, b.x, b.y, b.z);
	}

	public static AABB of(BoundingBox box) {
		return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
	}

	public static AABB ofSize(Vec3 center, double xs, double ys, double zs) {
		return new AABB(center.x - xs / 2, center.y - ys / 2, center.z - zs / 2, center.x + xs / 2, center.y + ys / 2, center.z + zs / 2);
	}

	public double getXsize() { return maxX - minX; }
	public double getYsize() { return maxY - minY; }
	public double getZsize() { return maxZ - minZ; }

	public Vec3 getCenter() {
		return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
	}

	public Vec3 getMinPosition() {
		return new Vec3(minX, minY, minZ);
	}

	public Vec3 getMaxPosition() {
		return new Vec3(maxX, maxY, maxZ);
	}

	public AABB inflate(double x, double y, double z) {
		return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
	}

	public AABB inflate(double d) {
		return inflate(d, d, d);
	}

	public AABB deflate(double d) {
		return inflate(-d);
	}

	public AABB expandTowards(double x, double y, double z) {
		double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
		if (x < 0) x0 += x; else x1 += x;
		if (y < 0) y0 += y; else y1 += y;
		if (z < 0) z0 += z; else z1 += z;
		return new AABB(x0, y0, z0, x1, y1, z1);
	}

	public AABB expandTowards(Vec3 v) {
		return expandTowards(v.x, v.y, v.z);
	}

	public AABB minmax(AABB o) {
		return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
				Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
	}

	public AABB move(double x, double y, double z) {
		return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
	}

	public AABB move(Vec3 v) {
		return move(v.x, v.y, v.z);
	}

	public AABB move(BlockPos p) {
		return move(p.getX(), p.getY(), p.getZ());
	}

	public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
		return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
	}

	public boolean intersects(AABB o) {
		return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
	}

	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
	}

	public boolean contains(Vec3 v) {
		return contains(v.x, v.y, v.z);
	}

	/** The point where the segment from..to first enters this box, if it does. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to) {
		double t0 = 0.0, t1 = 1.0;
		double[] o = {from.x, from.y, from.z};
		double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
		double[] lo = {minX, minY, minZ};
		double[] hi = {maxX, maxY, maxZ};
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-12) {
				if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
				continue;
			}
			double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
			if (a > b) { double s = a; a = b; b = s; }
			t0 = Math.max(t0, a);
			t1 = Math.min(t1, b);
			if (t0 > t1) return Optional.empty();
		}
		return Optional.of(from.add(d[0] * t0, d[1] * t0, d[2] * t0));
	}

	@Override
	public boolean equals(Object o) {
		// This compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike Minecraft,
		// which compares each bound with Double.compare.
		return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
				&& b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public String toString() {
		return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
