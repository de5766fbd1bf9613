// Stand-in for Minecraft (net.minecraft.client.input.InputWithModifiers): only the members this mod calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
	int modifiers();
}
