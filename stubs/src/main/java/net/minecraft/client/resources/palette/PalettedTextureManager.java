// Stand-in for Minecraft (net.minecraft.client.resources.palette.PalettedTextureManager): only the members this mod calls.
package net.minecraft.client.resources.palette;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.Identifier;

public class PalettedTextureManager {
	public Handle getOrPrepare(Identifier base, Identifier paletteId) {
		return new Handle(base);
	}

	public static class Handle {
		private final Identifier textureLocation;

		public Handle(Identifier textureLocation) {
			this.textureLocation = textureLocation;
		}

		public Identifier textureLocation() {
			return textureLocation;
		}

		public VertexConsumer wrap(VertexConsumer consumer) {
			return consumer;
		}
	}
}
