// Stand-in for Minecraft (net.minecraft.network.chat.ClickEvent): only the members this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
	public static class RunCommand {
	}
	public static class SuggestCommand {
	}
}
