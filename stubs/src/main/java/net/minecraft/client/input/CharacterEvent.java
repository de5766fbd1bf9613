// Stand-in for Minecraft (net.minecraft.client.input.CharacterEvent): only the members this mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
