// Stand-in for Minecraft (net.minecraft.client.MouseHandler): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The mouse: its cursor, its buttons and wheel reach the open screen, else the key mappings and the hotbar. */
public class MouseHandler {
	private double xpos;
	private double ypos;
	private boolean mouseGrabbed;

	public double xpos() {
		return xpos;
	}

	public double ypos() {
		return ypos;
	}

	public double getScaledXPos(Window window) {
		return xpos * window.getGuiScaledWidth() / window.getScreenWidth();
	}

	public double getScaledYPos(Window window) {
		return ypos * window.getGuiScaledHeight() / window.getScreenHeight();
	}

	public boolean isMouseGrabbed() {
		return mouseGrabbed;
	}

	/** The cursor is taken for turning, from the middle of the window. */
	public void grabMouse() {
		mouseGrabbed = true;
		centre();
	}

	/** The cursor is shown again, in the middle of the window. */
	public void releaseMouse() {
		mouseGrabbed = false;
		centre();
	}

	private void centre() {
		Window window = Minecraft.getInstance().getWindow();
		xpos = window.getScreenWidth() / 2.0;
		ypos = window.getScreenHeight() / 2.0;
	}

	public void onMove(long window, double x, double y, double dx, double dy) {
		// Only the cursor position is kept here, while Minecraft also gathers the motion to turn
		// the player when the mouse is grabbed.
		this.xpos = x;
		this.ypos = y;
	}

	/**
	 * A button pressed (action 1) or released (0): with a screen open, a press first posts the screen's pre event and,
	 * unless cancelled, clicks the screen, and a release releases it; with none, it holds or lets go of the key
	 * mappings bound to that button.
	 */
	public void onButton(long window, MouseButtonInfo info, int action) {
		Minecraft mc = Minecraft.getInstance();
		Screen screen = mc.gui.screen();
		if (screen != null) {
			double x = getScaledXPos(mc.getWindow()), y = getScaledYPos(mc.getWindow());
			MouseButtonEvent event = new MouseButtonEvent(x, y, info);
			if (action == 1) {
				if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y)).isCanceled()) screen.mouseClicked(event, false);
			} else {
				screen.mouseReleased(event);
			}
			return;
		}
		// No mouse-button input event is posted here, unlike NeoForge, which posts one before and
		// after the key mappings act.
		InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
		KeyMapping.set(key, action == 1);
		if (action == 1) KeyMapping.click(key);
	}

	/**
	 * The wheel turned: with a screen open, the screen's pre event and, unless cancelled, the screen scrolls; with
	 * none, the scrolling event and, unless cancelled, the hotbar selection moves.
	 */
	public void onScroll(long window, double xOffset, double yOffset) {
		Minecraft mc = Minecraft.getInstance();
		Screen screen = mc.gui.screen();
		if (screen != null) {
			double x = getScaledXPos(mc.getWindow()), y = getScaledYPos(mc.getWindow());
			if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, yOffset)).isCanceled())
				screen.mouseScrolled(x, y, xOffset, yOffset);
			return;
		}
		if (mc.player == null || yOffset == 0 || NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset)).isCanceled()) return;
		Inventory inventory = mc.player.getInventory();
		inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), Inventory.getSelectionSize()));
	}
}
