// Stand-in for Minecraft (net.minecraft.world.InteractionResult): only the members this mod calls.
package net.minecraft.world;

public class InteractionResult {
}
