// Stand-in for Minecraft (net.minecraft.world.entity.player.PlayerSkin): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape, ClientAsset.ResourceTexture elytra,
		PlayerModelType model, boolean secure) {
}
