// Stand-in for NeoForge (net.neoforged.neoforge.client.event.EntityRenderersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
	protected EntityRenderersEvent() {
	}

	public static class RegisterLayerDefinitions extends EntityRenderersEvent {
		public RegisterLayerDefinitions() {
		}

		/**
		 * Empty in this stub, so nothing is recorded for the layer location; the NeoForge event
		 * records the supplied definition for that model layer.
		 */
		public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
		}
	}

	public static class RegisterRenderers extends EntityRenderersEvent {
		public RegisterRenderers() {
		}

		/**
		 * Empty in this stub, so the block entity type gets no renderer; the NeoForge event
		 * registers the provider for that type.
		 */
		public <T extends net.minecraft.world.level.block.entity.BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> void registerBlockEntityRenderer(net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T, S> p) {}
		public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
				EntityRendererProvider<T> provider) {
			Minecraft.getInstance().getEntityRenderDispatcher().register(entityType, provider);
		}
	}

	/** The renderers made so far, to which layers can be added. */
	public static class AddLayers extends EntityRenderersEvent {
		private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
		private final Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers;
		private final EntityModelSet entityModels;

		public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers,
				Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers, EntityModelSet entityModels) {
			this.renderers = renderers;
			this.playerRenderers = playerRenderers;
			this.entityModels = entityModels;
		}

		public Set<PlayerModelType> getSkins() {
			return playerRenderers.keySet();
		}

		@SuppressWarnings("unchecked")
		public <R extends EntityRenderer<?, ?>> R getPlayerRenderer(PlayerModelType skin) {
			return (R) playerRenderers.get(skin);
		}

		@SuppressWarnings("unchecked")
		public <R extends EntityRenderer<?, ?>> R getRenderer(EntityType<?> entityType) {
			return (R) renderers.get(entityType);
		}

		public EntityModelSet getEntityModels() {
			return entityModels;
		}
	}
}
