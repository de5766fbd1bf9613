// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderNameTagEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class RenderNameTagEvent extends Event {
	private final Entity entity;
	private Component content;

	/**
	 * This stub drops state, entityRenderer and partialTick, while the NeoForge event keeps them
	 * and has getters for them.
	 */
	protected RenderNameTagEvent(Entity entity, EntityRenderState state, Component content,
			EntityRenderer<?, ?> entityRenderer, float partialTick) {
		this.entity = entity;
		this.content = content;
	}

	public Entity getEntity() {
		return entity;
	}

	public Component getContent() {
		return content;
	}

	public void setContent(Component content) {
		this.content = content;
	}

	/** Whether the name tag is drawn: DEFAULT leaves it to the game. */
	public static class CanRender extends RenderNameTagEvent {
		private TriState canRender = TriState.DEFAULT;

		public CanRender(Entity entity, EntityRenderState state, Component content, EntityRenderer<?, ?> entityRenderer,
				float partialTick) {
			super(entity, state, content, entityRenderer, partialTick);
		}

		public TriState canRender() {
			return canRender;
		}

		public void setCanRender(TriState canRender) {
			this.canRender = canRender;
		}
	}
}
