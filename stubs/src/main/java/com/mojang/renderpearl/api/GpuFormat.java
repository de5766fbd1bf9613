// Stand-in for Minecraft (com.mojang.renderpearl.api.GpuFormat): only the members this mod calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
	RGBA8_UNORM
}
