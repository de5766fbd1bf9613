// Stand-in for Minecraft (com.mojang.blaze3d.platform.Lighting): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
	public void setupFor(Entry entry) {
	}

	public enum Entry {
		ENTITY_IN_UI
	}
}
