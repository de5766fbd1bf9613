// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.DepthStencilState): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
	public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
}
