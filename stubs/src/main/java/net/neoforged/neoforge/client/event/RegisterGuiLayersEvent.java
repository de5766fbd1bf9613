// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterGuiLayersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** The HUD layers registered go into the game's HUD, above or below the layers they name. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
	public RegisterGuiLayersEvent() {
	}

	public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
		Minecraft.getInstance().gui.addLayer(other, true, id, layer);
	}

	public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
		Minecraft.getInstance().gui.addLayer(other, false, id, layer);
	}

	public void registerAboveAll(Identifier id, GuiLayer layer) {
		Minecraft.getInstance().gui.addLayer(null, true, id, layer);
	}

	public void registerBelowAll(Identifier id, GuiLayer layer) {
		Minecraft.getInstance().gui.addLayer(null, false, id, layer);
	}
}
