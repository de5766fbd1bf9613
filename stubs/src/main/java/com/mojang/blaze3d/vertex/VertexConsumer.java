// Stand-in for Minecraft (com.mojang.blaze3d.vertex.VertexConsumer): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
