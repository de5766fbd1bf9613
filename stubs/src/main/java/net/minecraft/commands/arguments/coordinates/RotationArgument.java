// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.RotationArgument): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A turn: yaw then pitch, each a number or {@code ~} with an optional offset (kept in the x and y of the result). */
public class RotationArgument implements ArgumentType<WorldCoordinates> {
	public static RotationArgument rotation() {
		return new RotationArgument();
	}

	@Override
	public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
		// Takes ^ like ~; Minecraft refuses ^ in a rotation.
		WorldCoordinates.Coordinate yaw = WorldCoordinates.Coordinate.parse(reader, false);
		WorldCoordinates.expectSpace(reader);
		WorldCoordinates.Coordinate pitch = WorldCoordinates.Coordinate.parse(reader, false);
		return new WorldCoordinates(yaw, pitch, new WorldCoordinates.Coordinate(true, 0));
	}
}
