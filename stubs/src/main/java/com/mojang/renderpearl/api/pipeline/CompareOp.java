// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.CompareOp): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
	LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL
}
