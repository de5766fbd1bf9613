// Stand-in for Controlify (dev.isxander.controlify.rumble.RumbleSource): only the members this mod calls.
package dev.isxander.controlify.rumble;

/** What a rumble comes from, for the player's volume settings. */
public enum RumbleSource {
	PLAYER
}
