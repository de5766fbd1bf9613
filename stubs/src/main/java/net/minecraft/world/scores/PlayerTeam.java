// Stand-in for Minecraft (net.minecraft.world.scores.PlayerTeam): only the members this mod calls.
package net.minecraft.world.scores;

public class PlayerTeam {
	private final String name;
	private boolean allowFriendlyFire = true;

	public PlayerTeam(String name) { this.name = name; }

	public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
	public void setAllowFriendlyFire(boolean allowFriendlyFire) { this.allowFriendlyFire = allowFriendlyFire; }
}
