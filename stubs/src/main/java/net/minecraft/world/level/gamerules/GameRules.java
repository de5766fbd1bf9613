// Stand-in for Minecraft (net.minecraft.world.level.gamerules.GameRules): only the members this mod calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
