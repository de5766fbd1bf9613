// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.PrimitiveTopology): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
	QUADS
}
