// Stand-in for Minecraft (net.minecraft.world.entity.player.Input): only the members this mod calls.
package net.minecraft.world.entity.player;

public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
}
