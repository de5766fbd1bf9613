// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
	public RegisterRenderPipelinesEvent() {
	}

	/**
	 * Empty in this stub; NeoForge records the pipeline so it gets precompiled.
	 */
	public void registerPipeline(RenderPipeline pipeline) {
	}

	public void registerOitPipelineSet(OitPipelineSet pipelineSet) {
	}
}
