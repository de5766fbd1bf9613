// Stand-in for Minecraft (net.minecraft.client.input.KeyEvent): only the members this mod calls.
package net.minecraft.client.input;

public class KeyEvent {
}
