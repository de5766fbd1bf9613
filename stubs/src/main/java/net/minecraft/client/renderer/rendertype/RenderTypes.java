// Stand-in for Minecraft (net.minecraft.client.renderer.rendertype.RenderTypes): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Each factory ignores its texture and gives a type with no setup, and entityCutoutNoCull gives
 * null, while Minecraft returns types bound to the texture.
 */
public class RenderTypes {
	private static RenderType of(String name, Identifier texture) {
		return RenderType.create(name, null);
	}

	public static RenderType entityCutoutNoCull(Identifier texture) { return null; }
	public static RenderType entityCutout(Identifier texture) {
		return of("entity_cutout", texture);
	}

	public static RenderType entityTranslucent(Identifier texture) {
		return of("entity_translucent", texture);
	}

	public static RenderType entityTranslucentCull(Identifier texture) {
		return of("entity_translucent_cull", texture);
	}

	public static RenderType entityTranslucentEmissive(Identifier texture) {
		return of("entity_translucent_emissive", texture);
	}

	public static RenderType text(Identifier texture) {
		return of("text", texture);
	}

	public static RenderType outline(Identifier texture) {
		return of("outline", texture);
	}

	public static RenderType beaconBeam(Identifier texture, boolean translucent) {
		return of("beacon_beam", texture);
	}

	public static RenderType armorTrim(Identifier texture, boolean decal) {
		return of("armor_trim", texture);
	}
}
