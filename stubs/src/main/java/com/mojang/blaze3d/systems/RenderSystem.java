// Stand-in for Minecraft (com.mojang.blaze3d.systems.RenderSystem): only the members this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
