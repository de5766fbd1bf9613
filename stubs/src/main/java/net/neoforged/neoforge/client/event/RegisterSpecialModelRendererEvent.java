// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
	public RegisterSpecialModelRendererEvent() {
	}

	/**
	 * Empty in this stub; NeoForge registers the codec under that id.
	 */
	public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
	}
}
