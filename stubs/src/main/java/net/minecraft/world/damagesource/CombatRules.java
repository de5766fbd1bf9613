// Stand-in for Minecraft (net.minecraft.world.damagesource.CombatRules): only the members this mod calls.
package net.minecraft.world.damagesource;

public class CombatRules {
}
