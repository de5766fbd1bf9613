// Stand-in for Minecraft (net.minecraft.network.chat.CommonComponents): only the members this mod calls.
package net.minecraft.network.chat;

public final class CommonComponents {
	public static final Component GUI_DONE = Component.translatable("gui.done");
	public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

	private CommonComponents() {
	}
}
