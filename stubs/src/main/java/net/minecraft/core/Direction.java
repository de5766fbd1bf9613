// Stand-in for Minecraft (net.minecraft.core.Direction): only the members this mod calls.
package net.minecraft.core;

public class Direction {
	public static class Axis {
		public static class X {
		}
		public static class Y {
		}
		public static class Z {
		}
	}
	public static class Plane {
	}
}
