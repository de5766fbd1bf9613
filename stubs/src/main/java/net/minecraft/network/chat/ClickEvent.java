// Stand-in for Minecraft (net.minecraft.network.chat.ClickEvent): only the members this mod calls.
package net.minecraft.network.chat;

public interface ClickEvent {
	record RunCommand(String command) implements ClickEvent {
	}

	record SuggestCommand(String command) implements ClickEvent {
	}
}
