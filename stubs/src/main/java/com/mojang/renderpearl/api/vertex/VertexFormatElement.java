// Stand-in for Minecraft (com.mojang.renderpearl.api.vertex.VertexFormatElement): only the members this mod calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormatElement {
}
