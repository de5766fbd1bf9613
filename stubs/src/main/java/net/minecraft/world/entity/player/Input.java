// Stand-in for Minecraft (net.minecraft.world.entity.player.Input): only the members this mod calls.
package net.minecraft.world.entity.player;

public class Input {
}
