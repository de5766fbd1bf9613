// Stand-in for Minecraft (net.minecraft.core.Direction): only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
	DOWN(0, 1, -1, "down", 0, -1, 0), UP(1, 0, -1, "up", 0, 1, 0), NORTH(2, 3, 2, "north", 0, 0, -1),
	SOUTH(3, 2, 0, "south", 0, 0, 1), WEST(4, 5, 1, "west", -1, 0, 0), EAST(5, 4, 3, "east", 1, 0, 0);

	private final int opposite;
	private final int data2d;
	private final String name;
	private final Vec3i normal;

	Direction(int data3d, int opposite, int data2d, String name, int dx, int dy, int dz) {
		this.opposite = opposite;
		this.data2d = data2d;
		this.name = name;
		this.normal = new Vec3i(dx, dy, dz);
	}

	public int getStepX() {
		return normal.getX();
	}

	public int getStepY() {
		return normal.getY();
	}

	public int getStepZ() {
		return normal.getZ();
	}

	public Vec3i getUnitVec3i() {
		return normal;
	}

	public Vec3 getUnitVec3() {
		return new Vec3(normal.getX(), normal.getY(), normal.getZ());
	}

	public Direction getOpposite() {
		return values()[opposite];
	}

	public Axis getAxis() {
		return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z;
	}

	public AxisDirection getAxisDirection() {
		return getStepX() + getStepY() + getStepZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
	}

	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public Direction getCounterClockWise() {
		return switch (this) {
			case NORTH -> WEST;
			case WEST -> SOUTH;
			case SOUTH -> EAST;
			case EAST -> NORTH;
			default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
		};
	}

	public int get2DDataValue() {
		return data2d;
	}

	public float toYRot() {
		return (data2d & 3) * 90.0f;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

	public static Direction from2DDataValue(int v) {
		return BY_2D[Math.abs(v % 4)];
	}

	public static Direction fromYRot(double yRot) {
		return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
	}

	public static Direction byName(String name) {
		for (Direction d : values()) if (d.name.equals(name)) return d;
		return null;
	}

	public static Direction getApproximateNearest(Vec3 v) {
		return getApproximateNearest(v.x, v.y, v.z);
	}

	public static Direction getApproximateNearest(double x, double y, double z) {
		Direction best = NORTH;
		// Starting from negative infinity, a zero vector gives DOWN, the first value, in this
		// stub. Minecraft starts from Float.MIN_VALUE, a tiny positive number, so a zero vector
		// keeps NORTH there.
		double bestDot = Double.NEGATIVE_INFINITY;
		for (Direction d : values()) {
			double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		return best;
	}

	@Override
	public String toString() {
		return name;
	}

	/** The three axes. */
	public enum Axis implements StringRepresentable {
		X("x"), Y("y"), Z("z");

		private final String name;

		Axis(String name) {
			this.name = name;
		}

		public boolean isHorizontal() {
			return this != Y;
		}

		public boolean isVertical() {
			return this == Y;
		}

		public int choose(int x, int y, int z) {
			return this == X ? x : this == Y ? y : z;
		}

		public double choose(double x, double y, double z) {
			return this == X ? x : this == Y ? y : z;
		}

		@Override
		public String getSerializedName() {
			return name;
		}
	}

	/** Positive or negative along an axis. */
	public enum AxisDirection {
		POSITIVE(1), NEGATIVE(-1);

		private final int step;

		AxisDirection(int step) {
			this.step = step;
		}

		public int getStep() {
			return step;
		}
	}

	/** Horizontal or vertical directions. */
	public enum Plane implements Iterable<Direction> {
		HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

		private final List<Direction> faces;

		Plane(Direction... faces) {
			this.faces = List.of(faces);
		}

		public Direction getRandomDirection(RandomSource random) {
			return faces.get(random.nextInt(faces.size()));
		}

		public Stream<Direction> stream() {
			return faces.stream();
		}

		@Override
		public Iterator<Direction> iterator() {
			return faces.iterator();
		}
	}
}
