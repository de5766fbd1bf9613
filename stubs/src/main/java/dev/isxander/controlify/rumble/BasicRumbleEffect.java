// Stand-in for Controlify (dev.isxander.controlify.rumble.BasicRumbleEffect): only the members this mod calls.
package dev.isxander.controlify.rumble;

/** A rumble of a strong and a weak motor strength over some ticks. */
public record BasicRumbleEffect(float strong, float weak, int ticks) {
	public static BasicRumbleEffect constant(float strong, float weak, int ticks) {
		return new BasicRumbleEffect(strong, weak, ticks);
	}
}
