// Stand-in for Minecraft (net.minecraft.util.Mth): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = (float) (Math.PI / 2);
	public static final float TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

	private Mth() {
	}

	/**
	 * Exact Math.sin here, and cos below likewise, whereas the game reads both from a 65536-entry
	 * table, so its values differ slightly.
	 */
	public static float sin(double a) {
		return (float) Math.sin(a);
	}

	public static float cos(double a) {
		return (float) Math.cos(a);
	}

	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}

	public static int floor(float v) {
		return (int) Math.floor(v);
	}

	public static int floor(double v) {
		return (int) Math.floor(v);
	}

	public static int ceil(float v) {
		return (int) Math.ceil(v);
	}

	public static int ceil(double v) {
		return (int) Math.ceil(v);
	}

	public static int clamp(int v, int lo, int hi) {
		return Math.min(Math.max(v, lo), hi);
	}

	public static long clamp(long v, long lo, long hi) {
		return Math.min(Math.max(v, lo), hi);
	}

	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : Math.min(v, hi);
	}

	public static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : Math.min(v, hi);
	}

	public static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	public static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	public static int lerpDiscrete(float t, int a, int b) {
		int d = b - a;
		return a + floor(t * (d - 1)) + (t > 0.0f ? 1 : 0);
	}

	public static float rotLerp(float t, float a, float b) {
		return a + t * wrapDegrees(b - a);
	}

	/**
	 * Exact Math.atan2 here, whereas the game uses its own faster approximation, so results can
	 * differ slightly.
	 */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static int wrapDegrees(int deg) {
		int d = deg % 360;
		if (d >= 180) d -= 360;
		if (d < -180) d += 360;
		return d;
	}

	public static float wrapDegrees(float deg) {
		float d = deg % 360.0f;
		if (d >= 180.0f) d -= 360.0f;
		if (d < -180.0f) d += 360.0f;
		return d;
	}

	public static double wrapDegrees(double deg) {
		double d = deg % 360.0;
		if (d >= 180.0) d -= 360.0;
		if (d < -180.0) d += 360.0;
		return d;
	}

	public static float approach(float from, float to, float step) {
		step = Math.abs(step);
		return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
	}

	public static float approachDegrees(float from, float to, float step) {
		float d = wrapDegrees(to - from);
		return approach(from, from + d, step);
	}

	public static int positiveModulo(int a, int b) {
		return Math.floorMod(a, b);
	}

	public static float positiveModulo(float a, float b) {
		return (a % b + b) % b;
	}

	public static double positiveModulo(double a, double b) {
		return (a % b + b) % b;
	}

	public static int square(int v) {
		return v * v;
	}

	public static long square(long v) {
		return v * v;
	}

	public static float square(float v) {
		return v * v;
	}

	public static double square(double v) {
		return v * v;
	}

	public static float frac(float v) {
		return v - floor(v);
	}

	public static double frac(double v) {
		return v - Math.floor(v);
	}

	public static int hsvToRgb(float h, float s, float v) {
		int i = (int) (h * 6.0f) % 6;
		float f = h * 6.0f - (float) Math.floor(h * 6.0f);
		float p = v * (1.0f - s), q = v * (1.0f - f * s), t = v * (1.0f - (1.0f - f) * s);
		float r, g, b;
		switch (i < 0 ? i + 6 : i) {
			case 0 -> { r = v; g = t; b = p; }
			case 1 -> { r = q; g = v; b = p; }
			case 2 -> { r = p; g = v; b = t; }
			case 3 -> { r = p; g = q; b = v; }
			case 4 -> { r = t; g = p; b = v; }
			default -> { r = v; g = p; b = q; }
		}
		return clamp((int) (r * 255.0f), 0, 255) << 16 | clamp((int) (g * 255.0f), 0, 255) << 8 | clamp((int) (b * 255.0f), 0, 255);
	}
}
