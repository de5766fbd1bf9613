// Stand-in for Minecraft (net.minecraft.commands.CommandSource): only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {
	default void sendSystemMessage(Component message) {
		System.out.println(message.getString());
	}

	default boolean acceptsSuccess() {
		return true;
	}

	default boolean acceptsFailure() {
		return true;
	}

	default boolean shouldInformAdmins() {
		return false;
	}
}
