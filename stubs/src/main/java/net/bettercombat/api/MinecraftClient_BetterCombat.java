// Stand-in for Better Combat (net.bettercombat.api.MinecraftClient_BetterCombat): only the members this mod calls.
package net.bettercombat.api;

/** What Better Combat adds to the game client: the local player's attack state. */
public interface MinecraftClient_BetterCombat {
	int getComboCount();

	boolean isWeaponSwingInProgress();

	int getUpswingTicks();

	void cancelUpswing();
}
