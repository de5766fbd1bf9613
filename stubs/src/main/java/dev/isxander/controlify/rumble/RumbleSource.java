// Stand-in for Controlify (dev.isxander.controlify.rumble.RumbleSource): only the members this mod calls.
package dev.isxander.controlify.rumble;

public class RumbleSource {
}
