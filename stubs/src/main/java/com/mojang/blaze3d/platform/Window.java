// Stand-in for Minecraft (com.mojang.blaze3d.platform.Window): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Window {
	public long handle;
	/**
	 * Fixed starting sizes that no display updates, unlike Minecraft's window.
	 */
	public int screenWidth = 854;
	public int screenHeight = 480;
	public int guiScaledWidth = 427;
	public int guiScaledHeight = 240;

	public long handle() {
		return handle;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getGuiScaledWidth() {
		return guiScaledWidth;
	}

	public int getGuiScaledHeight() {
		return guiScaledHeight;
	}
}
