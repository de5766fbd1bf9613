// Stand-in for Minecraft (net.minecraft.client.player.AbstractClientPlayer): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player implements ClientAvatarEntity {
	protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
		super(level, profile);
	}

	/** No skin is downloaded: every player wears a default one, wide or slim, chosen by its UUID. */
	public PlayerSkin getSkin() {
		PlayerModelType model = (getUUID().hashCode() & 1) == 0 ? PlayerModelType.WIDE : PlayerModelType.SLIM;
		Identifier texture = Identifier.withDefaultNamespace(model == PlayerModelType.WIDE ? "entity/player/wide/steve" : "entity/player/slim/alex");
		return new PlayerSkin(new ClientAsset.ResourceTexture(texture), null, null, model, true);
	}
}
