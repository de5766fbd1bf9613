// Stand-in for Minecraft (net.minecraft.client.gui.Hud): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Hud {
	public int rightHeight;
	private boolean hidden;
	private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

	public boolean isHidden() {
		return hidden;
	}

	public void toggle() {
		hidden = !hidden;
	}

	public BossHealthOverlay getBossOverlay() {
		return bossOverlay;
	}
}
