// Stand-in for Combat Roll (net.combat_roll.api.CombatRoll): only the members this mod calls.
package net.combat_roll.api;

public class CombatRoll {
	public static class Attributes {
	}
}
