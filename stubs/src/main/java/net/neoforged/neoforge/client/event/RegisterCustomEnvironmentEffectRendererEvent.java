// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.CustomCloudsRenderer;
import net.neoforged.neoforge.client.CustomWeatherEffectRenderer;

public class RegisterCustomEnvironmentEffectRendererEvent extends Event implements IModBusEvent {
	public RegisterCustomEnvironmentEffectRendererEvent() {
	}

	/**
	 * Both register methods are empty in this stub; NeoForge records each renderer under its
	 * effects id.
	 */
	public void registerCloudRenderer(Identifier effectsId, CustomCloudsRenderer renderer) {
	}

	public void registerWeatherEffectRenderer(Identifier effectsId, CustomWeatherEffectRenderer renderer) {
	}
}
