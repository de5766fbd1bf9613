// Stand-in for Minecraft (net.minecraft.client.input.MouseButtonInfo): only the members this mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
