// Stand-in for Combat Roll (net.combat_roll.config.ServerConfig): only the members this mod calls.
package net.combat_roll.config;

/** Combat Roll's server settings. */
public class ServerConfig {
	public int roll_duration = 8;
	public int invulnerable_ticks_upon_roll = 0;
}
