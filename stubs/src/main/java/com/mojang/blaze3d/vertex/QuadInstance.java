// Stand-in for Minecraft (com.mojang.blaze3d.vertex.QuadInstance): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
}
