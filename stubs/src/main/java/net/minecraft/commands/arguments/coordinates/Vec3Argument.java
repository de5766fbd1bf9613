// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.Vec3Argument): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** A position: three coordinates, whole absolute x and z at the middle of their block. */
public class Vec3Argument implements ArgumentType<WorldCoordinates> {
	public static Vec3Argument vec3() {
		return new Vec3Argument();
	}

	public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
		return context.getArgument(name, WorldCoordinates.class).getPosition(context.getSource());
	}

	@Override
	public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
		return WorldCoordinates.parse(reader, true);
	}
}
