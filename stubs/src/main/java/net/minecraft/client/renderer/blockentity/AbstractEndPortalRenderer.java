// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.Identifier;

public abstract class AbstractEndPortalRenderer {
	public static final Identifier END_SKY_LOCATION = null;
	public static final Identifier END_PORTAL_LOCATION = null;
}
