// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.background.MenuBackground): only the members this mod calls.
package de.keksuccino.fancymenu.customization.background;

import de.keksuccino.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.keksuccino.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A menu background drawn behind a customized screen. */
public abstract class MenuBackground<T extends MenuBackground<T>> {
	protected final MenuBackgroundBuilder<T> builder;
	private int screenWidth;
	private int screenHeight;

	public MenuBackground(MenuBackgroundBuilder<T> builder) {
		this.builder = builder;
	}

	/** Adds the background's options to the layout editor's menu. */
	protected abstract void initConfigMenu(ContextMenu menu, LayoutEditorScreen editor);

	public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

	public int getScreenWidth() { return screenWidth; }
	public int getScreenHeight() { return screenHeight; }
}
