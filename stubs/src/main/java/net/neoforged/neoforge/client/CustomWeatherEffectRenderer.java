// Stand-in for NeoForge (net.neoforged.neoforge.client.CustomWeatherEffectRenderer): only the members this mod calls.
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

/** Draws and ticks a dimension's rain and snow instead of the game; true means the work is done. */
public interface CustomWeatherEffectRenderer {
	default boolean renderSnowAndRain(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState,
			Vec3 cameraPos, RenderPass renderPass) {
		return false;
	}

	default boolean renderSnowAndRainOit(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState,
			Vec3 cameraPos, OitStage stage, RenderPass renderPass) {
		return false;
	}

	default boolean tickRain(ClientLevel level, long ticks, Camera camera) {
		return false;
	}
}
