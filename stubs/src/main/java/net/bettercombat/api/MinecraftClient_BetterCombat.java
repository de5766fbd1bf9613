// Stand-in for Better Combat (net.bettercombat.api.MinecraftClient_BetterCombat): only the members this mod calls.
package net.bettercombat.api;

public class MinecraftClient_BetterCombat {
}
