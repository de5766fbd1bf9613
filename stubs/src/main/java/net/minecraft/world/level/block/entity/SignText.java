// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SignText): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
	private final List<Component> messages;
	private final List<Component> filteredMessages;
	private final DyeColor color;
	private final boolean hasGlowingText;

	public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
		this.messages = messages;
		this.filteredMessages = filteredMessages;
		this.color = color;
		this.hasGlowingText = hasGlowingText;
	}
}
