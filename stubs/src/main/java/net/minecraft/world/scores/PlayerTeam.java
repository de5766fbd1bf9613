// Stand-in for Minecraft (net.minecraft.world.scores.PlayerTeam): only the members this mod calls.
package net.minecraft.world.scores;

public class PlayerTeam {
}
