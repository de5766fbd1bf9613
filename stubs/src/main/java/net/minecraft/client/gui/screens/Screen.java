// Stand-in for Minecraft (net.minecraft.client.gui.screens.Screen): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Screen implements ContainerEventHandler, Renderable {
	protected final Component title;
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();
	private GuiEventListener focused;

	protected Screen(Component title) {
		this.title = title;
		this.minecraft = Minecraft.getInstance();
		this.font = minecraft.font;
	}

	public Minecraft getMinecraft() {
		return minecraft;
	}

	public Component getTitle() {
		return title;
	}

	protected void init() {
	}

	/** Laid out at that size: its widgets made anew, and then the listeners the screen's init event adds. */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
		clearWidgets();
		init();
		ScreenEvent.Init.Post post = NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, new ArrayList<>(children)));
		for (GuiEventListener listener : post.getListenersList()) {
			if (children.contains(listener)) continue;
			children.add(listener);
			if (listener instanceof Renderable r) renderables.add(r);
		}
	}

	public void tick() {
	}

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	public void removed() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	protected void rebuildWidgets() {
		clearWidgets();
		init();
	}

	protected void repositionElements() {
		rebuildWidgets();
	}

	protected void clearWidgets() {
		children.clear();
		renderables.clear();
		focused = null;
	}

	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return children;
	}

	@Override
	public GuiEventListener getFocused() {
		return focused;
	}

	@Override
	public void setFocused(GuiEventListener focused) {
		if (this.focused != null) this.focused.setFocused(false);
		if (focused != null) focused.setFocused(true);
		this.focused = focused;
	}

	/** Drawn as a frame draws it: its background (then the background event), then its widgets. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractBackground(graphics, mouseX, mouseY, partialTick);
		NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Background(this, graphics, mouseX, mouseY));
		for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Draws nothing in this stub, unlike Minecraft, which paints the screen's background behind
	 * its widgets.
	 */
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
	}

	protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (GuiEventListener child : children) {
			if (child.mouseClicked(event, doubleClick)) {
				setFocused(child);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		return focused != null && focused.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return focused != null && focused.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		for (GuiEventListener child : children) {
			if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.isEscape() && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(event);
	}
}
