// Stand-in for Minecraft (com.mojang.renderpearl.api.textures.FilterMode): only the members this mod calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
	LINEAR
}
