// Stand-in for Minecraft (com.mojang.blaze3d.pipeline.RenderTarget): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
