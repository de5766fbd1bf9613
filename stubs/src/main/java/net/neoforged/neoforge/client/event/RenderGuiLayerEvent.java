// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderGuiLayerEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** One named HUD layer being drawn. */
public abstract class RenderGuiLayerEvent extends Event {
	private final GuiGraphicsExtractor guiGraphics;
	private final DeltaTracker partialTick;
	private final Identifier name;

	protected RenderGuiLayerEvent(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick, Identifier name) {
		this.guiGraphics = guiGraphics;
		this.partialTick = partialTick;
		this.name = name;
	}

	public GuiGraphicsExtractor getGuiGraphics() {
		return guiGraphics;
	}

	public DeltaTracker getPartialTick() {
		return partialTick;
	}

	public Identifier getName() {
		return name;
	}

	public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
		public Pre(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick, Identifier name) {
			super(guiGraphics, partialTick, name);
		}
	}
}
