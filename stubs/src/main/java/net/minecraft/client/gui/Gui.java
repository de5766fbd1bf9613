// Stand-in for Minecraft (net.minecraft.client.gui.Gui): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
	public final Hud hud = new Hud();
	private Screen screen;
	/** The HUD's layers from the bottom up: the game's own (only the boss bars draw anything) and those registered. */
	private final List<Identifier> layerOrder = new ArrayList<>(List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
			VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaGuiLayers.CONTEXTUAL_INFO_BAR, VanillaGuiLayers.FOOD_LEVEL,
			VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.CHAT));
	private final Map<Identifier, GuiLayer> layers = new HashMap<>();

	public Gui() {
		for (Identifier id : layerOrder) layers.put(id, (graphics, delta) -> {
		});
		layers.put(VanillaGuiLayers.BOSS_OVERLAY, (graphics, delta) -> hud.getBossOverlay().render(graphics));
	}

	public Screen screen() {
		return screen;
	}

	/**
	 * The new screen, unless a listener of its opening cancels or swaps it: the old one is closed and removed, the
	 * new one laid out at the window's GUI size.
	 */
	public void setScreen(Screen screen) {
		// A null screen stays null here, unlike Minecraft, which opens the title screen when no
		// world is loaded.
		if (screen != null) {
			ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
			if (opening.isCanceled()) return;
			screen = opening.getNewScreen();
		}
		Screen old = this.screen;
		if (old != null && old != screen) {
			NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
			old.removed();
		}
		this.screen = screen;
		Window window = Minecraft.getInstance().getWindow();
		if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
	}

	/** A layer put just above or below the layer named {@code other}, or at the top or bottom when that is null. */
	public void addLayer(Identifier other, boolean above, Identifier id, GuiLayer layer) {
		layerOrder.remove(id);
		int at = other == null ? -1 : layerOrder.indexOf(other);
		layerOrder.add(at < 0 ? (above ? layerOrder.size() : 0) : above ? at + 1 : at, id);
		layers.put(id, layer);
	}

	/** The HUD, unless hidden: each layer from the bottom up unless its pre event is cancelled, then the HUD's post event. */
	public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		if (hud.isHidden() || Minecraft.getInstance().player == null) return;
		// No RenderGuiEvent.Pre is posted, unlike NeoForge, which posts it first and skips all
		// layers when it is cancelled.
		for (Identifier id : List.copyOf(layerOrder)) {
			if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, id)).isCanceled())
				layers.get(id).render(graphics, deltaTracker);
		}
		NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
	}
}
