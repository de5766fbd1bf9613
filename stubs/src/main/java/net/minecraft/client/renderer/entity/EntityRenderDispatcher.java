// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderDispatcher): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Each entity type's renderer, built once from the provider registered for the type; players get the player renderer. */
public class EntityRenderDispatcher {
	private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
	private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
	private EntityRenderer<?, ?> playerRenderer;

	/** The provider registered for {@code type} (through the renderer registration event). */
	public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
		providers.put(type, provider);
		renderers.remove(type);
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
		if (entity instanceof AbstractClientPlayer) {
			if (playerRenderer == null) playerRenderer = new AvatarRenderer<>(new EntityRendererProvider.Context(), new PlayerModel(new ModelPart()));
			return (EntityRenderer<? super T, ?>) playerRenderer;
		}
		EntityRendererProvider<?> provider = providers.get(entity.getType());
		if (provider == null) return null;
		return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(),
				t -> provider.create(new EntityRendererProvider.Context()));
	}

	/** The state drawn by the renderer of its entity type (a player's by the player renderer), moved to (x, y, z). */
	@SuppressWarnings("unchecked")
	public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack,
			SubmitNodeCollector collector) {
		EntityRenderer<?, ?> renderer = state instanceof AvatarRenderState ? playerRenderer : renderers.get(state.entityType);
		if (renderer == null) return;
		poseStack.pushPose();
		poseStack.translate(x, y, z);
		((EntityRenderer<?, S>) renderer).submit(state, poseStack, collector, camera);
		poseStack.popPose();
	}
}
