// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Collects the modifiers of the render states, kept by the renderer class they are for; each runs after a renderer of
 * that class has filled an entity's state for the frame.
 */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
	private static final Map<Class<?>, List<BiConsumer<Entity, EntityRenderState>>> MODIFIERS = new LinkedHashMap<>();

	public RegisterRenderStateModifiersEvent() {
	}

	/** A modifier of every player's (avatar's) render state, run by the avatar renderers. */
	public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
		MODIFIERS.computeIfAbsent(AvatarRenderer.class, c -> new ArrayList<>()).add((entity, state) -> {
			if (entity instanceof Avatar && entity instanceof ClientAvatarEntity && state instanceof AvatarRenderState avatar)
				accept(modifier, entity, avatar);
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Avatar & ClientAvatarEntity> void accept(AvatarRenderStateModifier modifier, Entity entity, AvatarRenderState state) {
		modifier.accept((T) entity, state);
	}

	/** Runs the modifiers registered for that renderer's class on the state it has just filled for the entity. */
	public static void modify(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
		MODIFIERS.forEach((rendererClass, modifiers) -> {
			if (rendererClass.isInstance(renderer)) modifiers.forEach(m -> m.accept(entity, state));
		});
	}
}
