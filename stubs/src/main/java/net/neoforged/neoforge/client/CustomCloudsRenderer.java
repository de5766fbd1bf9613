// Stand-in for NeoForge (net.neoforged.neoforge.client.CustomCloudsRenderer): only the members this mod calls.
package net.neoforged.neoforge.client;

import org.joml.Matrix4fc;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Draws a dimension's clouds instead of the game; true means the work is done. */
public interface CustomCloudsRenderer {
	default boolean renderClouds(LevelRenderState levelRenderState, CloudStatus cloudStatus, Matrix4fc modelViewMatrix,
			RenderPass renderPass) {
		return false;
	}

	default boolean renderCloudsOit(LevelRenderState levelRenderState, CloudStatus cloudStatus, Matrix4fc modelViewMatrix,
			OitStage stage, GpuTextureView texture, OitRenderPassProvider.Parameters parameters) {
		return false;
	}
}
