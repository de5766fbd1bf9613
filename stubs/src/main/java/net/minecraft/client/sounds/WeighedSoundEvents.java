// Stand-in for Minecraft (net.minecraft.client.sounds.WeighedSoundEvents): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;

public class WeighedSoundEvents {
	private Component subtitle;

	public Component getSubtitle() {
		return subtitle;
	}
}
