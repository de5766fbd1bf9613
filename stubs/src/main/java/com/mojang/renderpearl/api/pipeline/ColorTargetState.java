// Stand-in for Minecraft (com.mojang.renderpearl.api.pipeline.ColorTargetState): only the members this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
}
