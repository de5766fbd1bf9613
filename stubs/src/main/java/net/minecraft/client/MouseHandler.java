// Stand-in for Minecraft (net.minecraft.client.MouseHandler): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.input.MouseButtonInfo;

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

	public void grabMouse() {
		mouseGrabbed = true;
	}

	public void releaseMouse() {
		mouseGrabbed = false;
	}

	public void onMove(long window, double x, double y, double dx, double dy) {
		this.xpos = x;
		this.ypos = y;
	}

	public void onButton(long window, MouseButtonInfo info, int action) {
	}
}
