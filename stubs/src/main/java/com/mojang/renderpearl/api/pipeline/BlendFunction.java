// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.BlendFunction): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
	public static final BlendFunction TRANSLUCENT = new BlendFunction();
	public static final BlendFunction LIGHTNING = new BlendFunction();
}
