// Stand-in for Minecraft (net.minecraft.util.ARGB): only the members this mod calls.
package net.minecraft.util;

public final class ARGB {
	private ARGB() {
	}

	public static int alpha(int c) {
		return c >>> 24;
	}

	public static int red(int c) {
		return c >> 16 & 0xFF;
	}

	public static int green(int c) {
		return c >> 8 & 0xFF;
	}

	public static int blue(int c) {
		return c & 0xFF;
	}

	public static int color(int a, int r, int g, int b) {
		return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/**
	 * Rounds each channel to the nearest step, whereas the game floors f * 255, so 0.5 gives 128
	 * here but 127 there.
	 */
	public static int colorFromFloat(float a, float r, float g, float b) {
		return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

	public static int white(float a) {
		return color(Math.round(a * 255), 255, 255, 255);
	}

	public static int opaque(int c) {
		return c | 0xFF000000;
	}

	public static int multiply(int x, int y) {
		return color(alpha(x) * alpha(y) / 255, red(x) * red(y) / 255, green(x) * green(y) / 255, blue(x) * blue(y) / 255);
	}

	public static int srgbLerp(float t, int x, int y) {
		return color(Math.round(Mth.lerp(t, alpha(x), alpha(y))), Math.round(Mth.lerp(t, red(x), red(y))),
				Math.round(Mth.lerp(t, green(x), green(y))), Math.round(Mth.lerp(t, blue(x), blue(y))));
	}
}
