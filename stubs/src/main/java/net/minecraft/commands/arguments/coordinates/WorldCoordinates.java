// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.WorldCoordinates): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Three coordinates as typed: each a number, or {@code ~} with an optional offset from the source's position; or all
 * three {@code ^} (local): left, up and forward of the source as its entity faces. Read as a position, a whole
 * absolute x or z is the middle of its block.
 */
public record WorldCoordinates(Coordinate x, Coordinate y, Coordinate z, boolean local) {
	public WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) {
		this(x, y, z, false);
	}

	/** One coordinate: relative to the source ({@code ~} or {@code ^}) or not, and its number. */
	public record Coordinate(boolean relative, double value) {
		public double get(double origin) {
			return relative ? origin + value : value;
		}

		static Coordinate parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
			if (!reader.canRead()) throw reader.error("Expected a coordinate");
			boolean relative = reader.peek() == '~' || reader.peek() == '^';
			if (relative) reader.skip();
			if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Coordinate(true, 0);
			if (!reader.canRead() || reader.peek() == ' ') throw reader.error("Expected a coordinate");
			int start = reader.getCursor();
			double value = reader.readDouble();
			boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
			return new Coordinate(relative, !relative && whole && centerCorrect ? value + 0.5 : value);
		}
	}

	/** Three coordinates separated by a space; x and z of a position are centred when whole and absolute. */
	static WorldCoordinates parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
		boolean local = reader.canRead() && reader.peek() == '^';
		Coordinate x = Coordinate.parse(reader, centerCorrect);
		expectSpace(reader);
		expectKind(reader, local);
		Coordinate y = Coordinate.parse(reader, false);
		expectSpace(reader);
		expectKind(reader, local);
		Coordinate z = Coordinate.parse(reader, centerCorrect);
		return new WorldCoordinates(x, y, z, local);
	}

	private static void expectKind(StringReader reader, boolean local) throws CommandSyntaxException {
		if (reader.canRead() && (reader.peek() == '^') != local)
			throw reader.error("Cannot mix world & local coordinates (everything must either use ^ or not)");
	}

	static void expectSpace(StringReader reader) throws CommandSyntaxException {
		if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
		reader.skip();
	}

	public Vec3 getPosition(CommandSourceStack source) {
		Vec3 at = source.getPosition() == null ? Vec3.ZERO : source.getPosition();
		if (local) {
			// Turns by the entity's facing, 0 0 without one; Minecraft uses the source's rotation
			// and anchor.
			Entity e = source.getEntity();
			double yaw = Math.toRadians(e == null ? 0 : e.getYRot());
			double pitch = Math.toRadians(e == null ? 0 : e.getXRot());
			Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
			double up = pitch - Math.PI / 2;
			Vec3 upward = new Vec3(-Math.sin(yaw) * Math.cos(up), -Math.sin(up), Math.cos(yaw) * Math.cos(up));
			Vec3 left = upward.cross(forward);
			return at.add(left.scale(x.value())).add(upward.scale(y.value())).add(forward.scale(z.value()));
		}
		return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
	}

	public BlockPos getBlockPos(CommandSourceStack source) {
		return BlockPos.containing(getPosition(source));
	}

	/** Read as a rotation (x is the yaw, y the pitch), relative to the given one. */
	public Vec2 getRotation(float yRot, float xRot) {
		return new Vec2((float) x.get(yRot), (float) y.get(xRot));
	}

	public boolean isXRelative() { return x.relative(); }
	public boolean isYRelative() { return y.relative(); }
}
