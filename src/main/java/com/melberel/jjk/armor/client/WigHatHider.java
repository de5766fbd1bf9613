/*
 * Registers, during the client's render-state modifier registration event, a modifier that runs on
 * avatar render states and clears their hat-layer flag when the head-slot item's registry path
 * ends in "_wig". The modifier only turns the flag off and touches nothing else in the state.
 */
package com.melberel.jjk.armor.client;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Hides the player-model HAT layer (= the hair) while a wig is worn in the
 * head slot, via {@link AvatarRenderState#showHat}.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class WigHatHider {
	@SubscribeEvent
	public static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
		// An anonymous class is used because accept declares its own type parameter T, and a
		// lambda cannot implement a generic method.
		event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
			@Override
			public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
				// An empty head slot gives an empty stack, which the isEmpty test filters out
				// before any registry lookup.
				ItemStack head = avatar.getItemBySlot(EquipmentSlot.HEAD);
				// Wigs are recognised by their registry name.
				if (!head.isEmpty() && BuiltInRegistries.ITEM.getKey(head.getItem()).getPath().endsWith("_wig")) {
					// This only ever sets the flag to false, never back to true, so an avatar
					// without a wig keeps whatever value the state already had.
					state.showHat = false;
				}
			}
		});
	}

	private WigHatHider() {
	}
}
