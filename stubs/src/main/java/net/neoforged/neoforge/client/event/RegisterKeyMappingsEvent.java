// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	public RegisterKeyMappingsEvent() {
	}

	/** The key joins the game's options, where the controls list and every key lookup find it. */
	public void register(KeyMapping key) {
		Options options = Minecraft.getInstance().options;
		if (!Arrays.asList(options.keyMappings).contains(key)) {
			options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
			options.keyMappings[options.keyMappings.length - 1] = key;
		}
	}

	/**
	 * Ignored in this stub; NeoForge registers the category.
	 */
	public void registerCategory(KeyMapping.Category category) {
	}
}
