// Stand-in for Combat Roll (net.combat_roll.CombatRollMod): only the members this mod calls.
package net.combat_roll;

import net.combat_roll.config.ServerConfig;

/** Combat Roll's mod class: its loaded settings (null until loaded, so always here). */
public final class CombatRollMod {
	public static ServerConfig config;

	private CombatRollMod() {
	}
}
