// Stand-in for Minecraft (com.mojang.math.Axis): only the members this mod calls.
package com.mojang.math;

public class Axis {
}
