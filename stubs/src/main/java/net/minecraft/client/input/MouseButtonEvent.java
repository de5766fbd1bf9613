// Stand-in for Minecraft (net.minecraft.client.input.MouseButtonEvent): only the members this mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
	@Override
	public int modifiers() {
		return buttonInfo.modifiers();
	}

	public int button() {
		return buttonInfo.button();
	}
}
