// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
	public RegisterPictureInPictureRenderersEvent() {
	}

	/**
	 * Empty in this stub; NeoForge records the factory for that render state class.
	 */
	public <S extends PictureInPictureRenderState> void register(Class<S> stateClass,
			Supplier<? extends PictureInPictureRenderer<S>> factory) {
	}
}
