// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.CompareOp): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}
