// Stand-in for Minecraft (com.mojang.renderpearl.api.commands.RenderPass): only the members this mod calls.
package com.mojang.renderpearl.api.commands;

public interface RenderPass {
}
