// Stand-in for Minecraft (com.mojang.renderpearl.api.textures.GpuSampler): only the members this mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
